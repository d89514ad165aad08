/*
 * Checked exception carrying only a message, passed straight to Exception.
 */
package com.draviza.ca_analytics.net;

public class NetworkException extends Exception{
	public static final String letterE = "e";
	public static final String letterC = "c";
	private static final long serialVersionUID = -8043406339662512214L;
	
	public NetworkException(String message){
		super(message);
	}
}
