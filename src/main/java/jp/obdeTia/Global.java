package jp.obdeTia;

public class Global {
	/** Skips TextRenderer's package check when true. */
	public static boolean debugFedomiz = false;
}
