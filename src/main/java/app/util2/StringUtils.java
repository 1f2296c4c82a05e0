package app.util2;

/**
 * Null-safe string comparisons for settings.
 */
public abstract class StringUtils {

	/** True when both are null or both hold the same characters. */
	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Like equal, but ignores the case of letters. */
	public static boolean sameText(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
