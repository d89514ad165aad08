/*
 * Tests StringRequest's own work without a network: building the JSON body, gzipping it, signing
 * the headers and decoding responses. Every request is made for the download-count code, with the
 * last two constructor arguments null.
 */
package com.draviza.ca_analytics.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class StringRequestTest {
	private StringRequest newRequest() {
		return new StringRequest(StringRequest.RequestMethod.POST, NetworkConstants.REQUESTCODE_DOWNLOAD_COUNT, null, null);
	}

	@Test
	public void postDataWritesStatsHeightAndWidthRawAndQuotesTheRest() throws Exception {
		StringRequest request = newRequest();
		// stats, height and width go out unquoted, so stats must already be JSON text; the other
		// values here come out as quoted strings.
		request.addPostParameter("stats", "{\"a\":1}");
		request.addPostParameter("height", 800);
		request.addPostParameter("width", 480);
		request.addPostParameter("is_mac", 0);
		request.addPostParameter("name", "first");
		// A repeated key keeps its last value, and a null value adds nothing.
		request.addPostParameter("name", "second");
		request.addPostParameter("skipped", null);
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("is_mac", "1");
		// Table entries go into the same parameters, so is_mac's 0 is replaced by the quoted
		// string "1".
		request.addPostHashTable(table);

		String body = request.getPostData();
		String[] entries = {"\"stats\":{\"a\":1}", "\"height\":800", "\"width\":480", "\"is_mac\":\"1\"", "\"name\":\"second\""};
		// The exact length is two braces, plus one comma between each pair of the five entries (2
		// + 4 = 6), plus the entries' text. That leaves no room for spaces or for the skipped key.
		int length = 2 + entries.length - 1;
		for (String entry : entries) {
			assertTrue(body, body.contains(entry));
			length += entry.length();
		}
		assertTrue(body.startsWith("{") && body.endsWith("}"));
		assertEquals(body, length, body.length());
		assertEquals("application/json", request.getContentType());

		request = newRequest();
		request.addPostParameter("uniqueDeviceID", "a\"b\\c\nd");
		// Quotes, backslashes and newlines must be escaped so that a JSON parser reads the id back
		// unchanged.
		assertEquals("a\"b\\c\nd", new JSONObject(request.getPostData()).getString("uniqueDeviceID"));
	}

	@Test
	public void noParametersGiveNoBody() throws Exception {
		StringRequest request = newRequest();
		assertEquals("", request.getPostData());
		assertNull(request.getContentType());
	}

	@Test
	public void bodyIsTheGzippedPostData() throws Exception {
		StringRequest request = newRequest();
		request.addPostParameter("package", "com.example.one");

		// getBody gives the post data gzipped; decompressing it as UTF-8 must yield the same text.
		byte[] body = new GZIPInputStream(new ByteArrayInputStream(request.getBody())).readAllBytes();
		assertEquals(request.getPostData(), new String(body, StandardCharsets.UTF_8));
	}

	@Test
	public void headersCarryADateAndASignatureOverIt() throws Exception {
		Map headers = newRequest().getHeaders();
		String date = (String) headers.get("Date");
		assertNotNull(date);
		assertEquals("gzip", headers.get("Content-Encoding"));

		Mac mac = Mac.getInstance("HmacSHA256");
		// Recomputes the signature independently: HMAC-SHA256 with the key StringRequest signs
		// with, over the request-target line for a POST to /recordDownloads and the Date header
		// sent, then Base64-encoded.
		mac.init(new SecretKeySpec("SIGNING_SECRET_PLACEHOLDER".getBytes(), "HmacSHA256"));
		String expected = Base64.getEncoder().encodeToString(
				mac.doFinal(("(request-target): post /recordDownloads\ndate: " + date).getBytes()));
		String signature = (String) headers.get("signature");
		assertTrue(signature, signature.contains("headers=\"(request-target) date\""));
		assertTrue(signature, signature.contains("signature=\"" + expected + "\""));
	}

	@Test
	public void responsesAreGunzippedOrDecodedInTheirCharset() {
		StringRequest request = newRequest();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Encoding", "gzip");
		byte[] gzipped = request.gzip("{\"downloads\":1}".getBytes());
		assertEquals("{\"downloads\":1}", request.parseNetworkResponse(new NetworkResponse(gzipped, headers)).result);

		headers.put("Content-Encoding", "identity");
		// Without gzip, the bytes are decoded in the charset that Content-Type names; é is one
		// byte in ISO-8859-1 and would be misread as UTF-8.
		headers.put("Content-Type", "application/json; charset=ISO-8859-1");
		byte[] latin = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("caf\u00e9", request.parseNetworkResponse(new NetworkResponse(latin, headers)).result);

		headers.put("Content-Encoding", "gzip");
		Response corrupt = request.parseNetworkResponse(new NetworkResponse(new byte[] {1, 2, 3}, headers));
		// Bytes that aren't valid gzip become a ParseError on the Response instead of a thrown
		// exception.
		assertTrue(corrupt.error instanceof ParseError);
	}
}
