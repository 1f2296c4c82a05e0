package ads;

/**
 * Who serves the app's ads; the code is what the settings keep.
 */
public enum AdProvider {
	None(0), Admob(1);

	private final int code;

	AdProvider(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static AdProvider fromCode(int code, AdProvider defaultValue) {
		for (AdProvider v : values()) {
			if (v.code == code) return v;
		}
		return defaultValue;
	}
}
