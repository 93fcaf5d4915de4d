package selvevik.app.util;

import java.util.Arrays;
import java.util.List;

/**
 * null検査のヘルパークラス。
 *
 */
public class NullChecks {

	/**
	 * Static helpers only; never instantiated.
	 */
	private NullChecks() {}

	/**
	 * オブジェクトがnullでないか検査します。
	 * <p>値がnullの場合、
	 * このクラスのフレームを省いたスタックトレースを持つ例外を投げます。</p>
	 *
	 * @param value 検査対象
	 * @param message エラーメッセージ
	 * @throws IllegalStateException 値がnullの場合。
	 */
	public static void checkNotNull(Object value, String message) {
		if (value == null) {
			throw withoutNullCheckFrames(
					new IllegalStateException(message + " must not be null"));
		}
	}

	/**
	 * メソッド引数がnullでないか検査します。
	 * <p>値がnullの場合、それがどのメソッドのどの引数であるかを示す例外を投げます。
	 * メソッド名は、このメソッドを呼び出したメソッドのものがスタックトレースから取得されます。
	 * </p>
	 *
	 * @param value 検査対象
	 * @param name パラメータ名
	 * @throws IllegalArgumentException 値がnullの場合
	 */
	public static void checkNotNullParam(Object value, String name) {
		if (value == null) {
			throwParamNotNull(name);
		}
	}

	/**
	 * Must be called directly from checkNotNullParam, because the caller is read from a fixed
	 * stack depth. An extra or removed call level would name the wrong method.
	 */
	private static void throwParamNotNull(String name) {
		// [0] は getStackTrace、[1] はこのメソッド、
		// [2] は checkNotNullParam、[3] がその呼び出し元である。
		StackTraceElement element = Thread.currentThread().getStackTrace()[3];
		String className = element.getClassName();
		String methodName = element.getMethodName();
		throw withoutNullCheckFrames(new IllegalArgumentException(
				"Parameter specified as non-null is null: "
						+ "method " + className + "." + methodName
						+ ", parameter " + name));
	}

	/**
	 * 2つのオブジェクトが等しいかのチェックを行います。
	 * <p>2つのオブジェクトがいずれもnullである場合、
	 * または {@link Object#equals(Object)} でtrueとなる場合に
	 * 等しいと判定されます。</p>
	 *
	 * @param a 比較対象a
	 * @param b 比較対象b
	 * @return オブジェクトが等しい場合はtrue
	 */
	public static boolean equal(Object a, Object b) {
		// When a is non-null, only a.equals decides, so the result follows a's equals even if b's
		// would differ.
		return a == null ? b == null : a.equals(b);
	}

	private static <T extends Throwable> T withoutNullCheckFrames(T e) {
		return withoutInternalFrames(e, NullChecks.class.getName());
	}

	/**
	 * 例外のスタックトレースから、指定したクラスのフレームが最後に現れる位置までを取り除きます。
	 * <p>指定したクラスのフレームが無い場合、スタックトレースはそのまま残ります。</p>
	 *
	 * @param e 例外オブジェクト
	 * @param className 取り除く対象のクラス名
	 * @return 例外オブジェクト
	 */
	static <T extends Throwable> T withoutInternalFrames(T e, String className) {
		StackTraceElement[] stackTrace = e.getStackTrace();
		int found = -1;
		int length = stackTrace.length;
		// found keeps the last matching frame, so recursive or repeated calls from this class are
		// all stripped.
		for (int index = 0; index < length; index++) {
			if (className.equals(stackTrace[index].getClassName())) {
				found = index;
			}
		}

		List<StackTraceElement> list = Arrays.asList(stackTrace);
		// With no match, found stays -1 and subList(0, length) keeps the whole trace.
		list = list.subList(found + 1, length);

		e.setStackTrace(list.toArray(new StackTraceElement[list.size()]));
		return e;
	}
}
