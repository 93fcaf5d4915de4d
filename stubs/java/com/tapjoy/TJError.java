package com.tapjoy;

/** Stand-in for Tapjoy's TJError: a failed request's code and message. */
public class TJError {
	public int code;
	public String message;
}
