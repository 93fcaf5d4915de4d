package jp.obdeTia;

/**
 * The body of the last server reply (AdServerRequest sets it before calling back).
 */
public class AdData {
	public static String response = null;

	/** Field index of response split at delim, as an int (0 when missing). */
	public static int pickGroup(String delim, int index) {
		AdServerRequest.Response r = new AdServerRequest.Response();
		r.body = response;
		return r.getIntToken(delim, index);
	}
}
