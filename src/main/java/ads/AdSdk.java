package ads;

import app.config.AppConfig;

/**
 * The app's entry to the ads library: what it needs before the first ad is asked for.
 */
public abstract class AdSdk {
	/** The publishers that the ads consent is asked for; none is configured in this build. */
	public static final String[] publisherIds = {};

	public static void initialize() {
		if (AppConfig.adState == null) AppConfig.adState = AdState.NOT_STARTED;
	}
}
