/*
 * Volley request that sends a gzip-compressed JSON body and signs each call with an HMAC-SHA256
 * HTTP signature. The URL is fixed at construction from the request code, and callers fill
 * postParamsStore through addPostParameter or addPostHashTable before Volley calls getBody. When
 * Volley performs the request, getHeaders runs createSecurityHeaders to set dateValue and
 * signatureValue and sends them as the Date and signature headers, while getBody serializes the
 * parameters with getPostData and compresses them. The reply is inflated when gzip-encoded and
 * handed to the listener as a String.
 */
package com.draviza.ca_analytics.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.draviza.ca_analytics.logger.LogManager;
import com.goebl.david.WebbException;
import org.json.JSONObject;
import org.tomitribe.auth.signatures.Signature;
import org.tomitribe.auth.signatures.Signer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.spec.SecretKeySpec;

/**
 * Used for sending web requests
 */
public class StringRequest extends Request {
	private static String letterE = "e";
	private final String TAG = "info_Http";

	public static enum RequestMethod {
		/**
		 * The codes match Volley's Request.Method constants, so getValue can be passed straight to
		 * Request's constructor.
		 */
		GET(0), POST(1), PUT(2), DELETE(3);

		int value = 0;

		public int getValue() {
			return value;
		}

		RequestMethod(int code) {
			this.value = code;
		}
	};

	private Response.Listener listener;
	private RequestMethod requestMethod;
	/**
	 * Internal parameters to handle request
	 */
	private final String KEY_DATE = "Date";
	private final String KEY_SECURE_KEY = "signature";

	private final String letterC = "c";
	private final String letterT = "t";
	private final String letterR = "r";

	/**
	 * Created lazily by addReturnValue; its values are not written into the body or headers.
	 */
	private Hashtable<String, Object> returnValuesStore = null;
	/**
	 * Created lazily on the first added parameter; while it is null getPostData returns an empty
	 * string.
	 */
	private Hashtable<Object, Object> postParamsStore = null;
	private String contentType = null;

	/**
	 * Both are overwritten on each successful createSecurityHeaders call; if signing fails they
	 * keep their earlier values, which are null before the first success.
	 */
	private String dateValue;
	private String signatureValue;

	public StringRequest(RequestMethod requestMethod, int requestCode, Response.Listener listener, Response.ErrorListener errorListener) {
		// The URL is resolved once here, so a later change to the release type does not affect an
		// existing request.
		super(requestMethod.getValue(), NetworkConstants.uriSetup(requestCode), errorListener);
		this.requestMethod = requestMethod;
		this.listener = listener;
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		String encodingType = response.headers.get("Content-Encoding");

		String jsonString	=	"";

		try {
			// A gzip reply is inflated and read line by line; the lines are joined with no
			// separator, so line breaks in the reply are dropped.
			if ("gzip".equals(encodingType) || "binary/octet stream".equals(encodingType))
			{
				GZIPInputStream	gStream = new GZIPInputStream(new ByteArrayInputStream(response.data));// binary/octet-stream gzip

				InputStreamReader reader = new InputStreamReader(gStream);

				BufferedReader	in = new BufferedReader(reader);

				String	read;

				while((read = in.readLine()) != null) {

					jsonString +=	read;

				}

				reader.close();

				in.close();

				gStream.close();
			}
			else
			{
				// Other replies are decoded with the charset from the Content-Type header, or
				// UTF-8 if none is given.
				jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			}

		} catch (IOException e) {
			// A failed inflate reaches the error listener as a ParseError.
			return Response.error(new ParseError(e));
		}

		return Response.success(jsonString,
                HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Object response) {
		// Volley passes the String built in parseNetworkResponse; listener must not be null.
		listener.onResponse(response);
	}

	@Override
	public Map getHeaders() throws AuthFailureError
	{
		String url =	getUrl();

		// The last path segment becomes the signed request target: a URL ending in
		// analytics/recordDownloads is signed as "/recordDownloads" with method POST.
		String[] arr = url.split("/");

		// Signing runs on every getHeaders call, so each attempt gets a fresh Date and signature.
		createSecurityHeaders(requestMethod.name(), "/"+arr[arr.length-1]);

		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "application/json");

		headers.put("Accept-Encoding", "gzip");

		// Matches the body, which getBody compresses with gzip.
		headers.put("Content-Encoding", "gzip");

		headers.put(KEY_DATE, dateValue);

		headers.put(KEY_SECURE_KEY, signatureValue );

		return headers;
	}

	@Override
	public String getBodyContentType() {

		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {

		byte[] gzip	=	null;

		try {
			// Parameters must already be added; with none, an empty string is compressed.
			String request = getPostData();

			LogManager.getInstance().safeLog("VolleyNetworkRequest", "Request Data : " , request,   LogManager.LogLevel.INFO, LogManager.LogTo.LOCAL);
			gzip = gzip(getPostData().getBytes());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			// On an encoding error the body falls back to Request's default.
			return super.getBody();
		}

		return gzip;
	}

	/**
	 * Null values are ignored, so the key keeps any earlier value; a repeated key replaces the
	 * earlier value, and a null key throws NullPointerException because Hashtable rejects it.
	 */
	public void addPostParameter(Object key, Object value) {
		if (value == null) {
			return;
		}

		if (postParamsStore == null) {
			postParamsStore = new Hashtable<Object, Object>();
		}

		this.postParamsStore.put(key, value);
	}

	/**
	 * Merges all entries of body, replacing values already stored under the same keys.
	 */
	public void addPostHashTable(Hashtable<String, Object> body) {
		if (body == null) {
			return;
		}
		if (postParamsStore == null) {
			postParamsStore = new Hashtable<Object, Object>();
		}
		this.postParamsStore.putAll(body);
	}

	public void addReturnValue(String key, Object value) {
		if (returnValuesStore == null) {
			returnValuesStore = new Hashtable<String, Object>();
		}

		returnValuesStore.put(key, value);
	}

	/**
	 * Returns null both when nothing was stored and when the key is absent.
	 */
	public Object getReturnValue(String key) {
		if (returnValuesStore == null) {
			return null;
		}
		return returnValuesStore.get(key);
	}

	/**
	 * Builds JSON by hand. Values for "stats", "height" and "width" are inserted raw and must
	 * already be valid JSON. All other values are JSON-escaped and placed in quotes as their toString gives
	 * them. Key order follows the Hashtable, not insertion order. With no parameters the result is
	 * "" and contentType stays unset.
	 */
	public String getPostData() throws UnsupportedEncodingException {

		if (postParamsStore != null) {
			StringBuilder sb = new StringBuilder();

			Enumeration<Object> keys = postParamsStore.keys();

			contentType = "application/json";

			sb.append("{");
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();

				Object value = postParamsStore.get(key);

				if ("stats".equals(key))
				{
					sb.append("\"").append(key).append("\":").append(value);
				}
				else  if ("height".equals(key) || "width".equals(key))
				{
					sb.append("\"").append(key).append("\":").append(value);
				}
				else
				{
					// Example: keys package=x and stats=[1] give {"package":"x","stats":[1]}, in
					// Hashtable order.
					sb.append("\"").append(key).append("\":").append(JSONObject.quote(String.valueOf(value)));
				}


				// The comma is added only when another key follows, so no trailing comma is
				// written.
				if (keys.hasMoreElements())
					sb.append(',');
			}
			sb.append("}");

			return sb.toString();
		}

		return "";
	}

	public byte[] gzip(byte[] input) {
		GZIPOutputStream gzipOS = null;

		try
		{
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

			gzipOS = new GZIPOutputStream(byteArrayOS);
			gzipOS.write(input);

			gzipOS.flush();
			// Closing writes the gzip trailer, so it must happen before toByteArray; setting the
			// stream to null keeps the finally block from closing it twice.
			gzipOS.close();
			gzipOS = null;

			return byteArrayOS.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure is rethrown as WebbException.
			throw new WebbException(e);
		}
		finally
		{
			if (gzipOS != null)
			{
				try
				{
					gzipOS.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Create Security header for each requests
	 *
	 * @param methodName - name of the method requested
	 */
	public void createSecurityHeaders(String httpType, String methodName){
		String security_key = "SIGNING_SECRET_PLACEHOLDER";
		Date currentDate	=	new Date();
		// The US locale keeps day and month names in English whatever the device language; the
		// time zone is the device default.
		SimpleDateFormat	simpledateformat	=	new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

		String date		=	simpledateformat.format(currentDate);

		// The signature covers two items, the request target and the date, under key id pda with
		// HMAC-SHA256.
		Signature signatureObject = new Signature("pda", "hmac-sha256", null, "(request-target)" , "date");
		Key key = new SecretKeySpec(security_key.getBytes(), "HmacSHA256");
		Signer signer = new Signer(key, signatureObject);
		Map<String, String> headers	=	new HashMap<String, String>();
		// Only the Date header is given to the signer, matching the header list above; the same
		// date string is later sent by getHeaders.
		headers.put("Date", date);

		try {
			signatureObject	=	signer.sign(httpType, methodName, headers);
			String signature	=	signatureObject.toString();
			// Removes the "Signature " text from the library's string form, leaving the parameter
			// list as the header value.
			signature	=	signature.replace("Signature ", "");

			dateValue =	date;
			signatureValue	=	signature;

			LogManager.getInstance().log(TAG, "Method name : " +methodName +" Date " +dateValue+ "Security " +signatureValue, LogManager.LogLevel.DEBUG, LogManager.LogTo.ALL);
		} catch (Exception e) {
			// On failure the fields keep their earlier values, so getHeaders still sends whatever
			// they last held.
			LogManager.getInstance().log(TAG, "Exception while creating security : Method name : " +methodName +" Date " +dateValue+ "Security " +signatureValue, LogManager.LogLevel.ERROR, LogManager.LogTo.ALL);
		}

	}

	/**
	 * Null until getPostData has run with at least one parameter.
	 */
	public String getContentType() {
		return contentType;
	}
}
