package jp.obdeTia;

public class RectUtil {
	/**
	 * Writes the corners of a rectangle in the order drawQuad uses: top-left, bottom-left,
	 * bottom-right, top-right.
	 */
	public static void fillRect(float[] dst, float x, float y, float w, float h) {
		dst[0] = x;     dst[1] = y;
		dst[2] = x;     dst[3] = y + h;
		dst[4] = x + w; dst[5] = y + h;
		dst[6] = x + w; dst[7] = y;
	}
}
