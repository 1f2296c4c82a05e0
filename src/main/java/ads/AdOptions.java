package ads;

/**
 * Where the app's screens show their banner and how, as the server's ad options code sets it.
 */
public abstract class AdOptions {

	/** Where a screen places its banner; RANDOM and DEFAULT resolve to a centre place. */
	public enum MenuSection {
		NONE, CENTER_TOP, CENTER_BOTTOM, DEFAULT, RANDOM
	}

	public enum BannerType {
		BANNER, ADAPTIVE_BANNER, SMART_BANNER
	}

	public static boolean adsEnabled = true;
	public static BannerType bannerType = BannerType.ADAPTIVE_BANNER;
	public static float topMarginMm = 0;
	public static float bottomMarginMm = 0;

	public static MenuSection menuSection = MenuSection.DEFAULT;
	public static MenuSection batteryWizard = MenuSection.DEFAULT;
	public static MenuSection geofenceSection = MenuSection.DEFAULT;
	public static MenuSection CHAT = MenuSection.DEFAULT;
	public static MenuSection FRIENDS = MenuSection.DEFAULT;
	public static MenuSection GEOFENCES = MenuSection.DEFAULT;
	public static MenuSection PRIVILEGE_CENTER = MenuSection.DEFAULT;
	public static MenuSection PRIVILEGE_SCHEDULE = MenuSection.DEFAULT;
	public static MenuSection REMOTE_COMMANDS = MenuSection.DEFAULT;
	public static MenuSection SETUP_WIZARD = MenuSection.DEFAULT;
	public static MenuSection SHARE_SECTION = MenuSection.DEFAULT;
	public static MenuSection SMS_COMMANDS = MenuSection.DEFAULT;
	public static MenuSection TRACKS = MenuSection.DEFAULT;
	public static MenuSection VIEWER_INFO = MenuSection.DEFAULT;

	/**
	 * The code is a list of name=value pairs separated by ';': the names are the fields of this
	 * class, the values a boolean, a number or the name of a constant. Unknown names and values
	 * are passed over; what the code does not name keeps its value.
	 */
	public static void parse(String code) {
		if (code == null) return;
		for (String pair : code.split(";")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			String name = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1).trim();
			try {
				switch (name) {
					case "adsEnabled": adsEnabled = Boolean.parseBoolean(value); break;
					case "bannerType": bannerType = BannerType.valueOf(value); break;
					case "topMarginMm": topMarginMm = Float.parseFloat(value); break;
					case "bottomMarginMm": bottomMarginMm = Float.parseFloat(value); break;
					case "menuSection": menuSection = MenuSection.valueOf(value); break;
					case "batteryWizard": batteryWizard = MenuSection.valueOf(value); break;
					case "geofenceSection": geofenceSection = MenuSection.valueOf(value); break;
					case "CHAT": CHAT = MenuSection.valueOf(value); break;
					case "FRIENDS": FRIENDS = MenuSection.valueOf(value); break;
					case "GEOFENCES": GEOFENCES = MenuSection.valueOf(value); break;
					case "PRIVILEGE_CENTER": PRIVILEGE_CENTER = MenuSection.valueOf(value); break;
					case "PRIVILEGE_SCHEDULE": PRIVILEGE_SCHEDULE = MenuSection.valueOf(value); break;
					case "REMOTE_COMMANDS": REMOTE_COMMANDS = MenuSection.valueOf(value); break;
					case "SETUP_WIZARD": SETUP_WIZARD = MenuSection.valueOf(value); break;
					case "SHARE_SECTION": SHARE_SECTION = MenuSection.valueOf(value); break;
					case "SMS_COMMANDS": SMS_COMMANDS = MenuSection.valueOf(value); break;
					case "TRACKS": TRACKS = MenuSection.valueOf(value); break;
					case "VIEWER_INFO": VIEWER_INFO = MenuSection.valueOf(value); break;
					default: break;
				}
			} catch (IllegalArgumentException e) {
				// a value this build does not know leaves the field as it is
			}
		}
	}
}
