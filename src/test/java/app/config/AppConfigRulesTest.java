package app.config;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracking.AccuracyLevel;
import tracking.AltitudeReference;
import tracking.GpsSuspendMode;
import tracking.MapSize;
import tracking.PremiumFeature;
import tracking.ScreenSleepMode;
import tracking.UnitSystem;
import com.telriria.trackingservice.service.FreshProcess;

/** Applying a server config, the export and preferences round trips, and the privileges signature. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigRulesTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	@Before
	public void setUp() {
		AppConfig.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void serverConfigAppliesValidValuesAndFlagsInvalidOnes() throws Exception {
		AppConfig.connectionControlMode = GpsSuspendMode.Disabled;
		int interval = AppConfig.getGpsUpdateIntervalSec(), network = AppConfig.getNetworkLocationSendIntervalSec();
		AppConfig.ApplyResult r = AppConfig.applyRemoteConfig(new JSONObject("{\"gpsUpdateIntervalSec\":-2,\"gpsUpdateIntervalSecOnCharging\":2,"
				+ "\"connectionControlMode\":9,\"username\":\"Anna\",\"unitId\":0,\"mapSize\":2,\"networkLocationSendIntervalSec\":10}"));
		assertEquals("invalid_parameter", r.errorCode);
		assertEquals(interval, AppConfig.getGpsUpdateIntervalSec());
		assertEquals(-1, AppConfig.getGpsChargingIntervalSec());
		assertSame(GpsSuspendMode.Disabled, AppConfig.connectionControlMode);
		assertEquals("anna", AppConfig.getUsername());
		assertSame(UnitSystem.Imperial, AppConfig.distanceUnit);
		assertSame(MapSize.LARGE_MAP, AppConfig.mapSize);
		assertEquals(network, AppConfig.getNetworkLocationSendIntervalSec());
		assertEquals(3, AppConfig.applyRemoteConfig(new JSONObject("{\"username\":\"bob\",\"unitId\":1,\"mapSize\":1}")).changeCount);

		// a new log code takes effect; applied again, like unknown unit, accuracy and provider codes, it changes nothing
		AppConfig.applyRemoteConfig(new JSONObject("{\"logConfigurationCode\":\"traceLogging\"}"));
		assertTrue(DebugFlags.traceLogging);
		assertEquals(0, AppConfig.applyRemoteConfig(new JSONObject("{\"logConfigurationCode\":\"traceLogging\",\"unitId\":9,"
				+ "\"gpsAccuracyLimitId\":99,\"networkLocationProviderId\":99,\"gpsLocationProviderId\":99}")).changeCount);
		assertSame(UnitSystem.Metric, AppConfig.distanceUnit);
		assertNotNull(AppConfig.gpsAccuracyLimit);
		assertNotNull(AppConfig.networkLocationProvider);
		assertNotNull(AppConfig.gpsLocationProvider);
	}

	@Test
	public void anExportedConfigAppliesBackWithoutChange() throws Exception {
		AppConfig.setNewsCheck(3, 1700000000000L);
		AppConfig.moveMonitorSampleDurationSec = 9;
		assertEquals(0, AppConfig.applyRemoteConfig(AppConfig.exportConfig(null)).changeCount);
		assertEquals(1700000000000L, AppConfig.timeLastNewsCheck);
		JSONObject only = AppConfig.exportConfig(new JSONObject("{\"newsId\":0}"));
		assertEquals(1, only.length());
		assertEquals(3, only.getInt("newsId"));
	}

	@Test
	public void savedPreferencesLoadBack() {
		AppConfig.gpsAccuracyLimit = AccuracyLevel.Poor;
		AppConfig.distanceUnit = UnitSystem.Imperial;
		AppConfig.wakeLockMode = ScreenSleepMode.NeverSleep;
		AppConfig.locationAltitudeDisplayVariant = AltitudeReference.WGS84;
		AppConfig.moveAccelerationThreshold = 0.9f;
		AppConfig.minimumAlarmManagerIntervalMs = 7000;
		AppConfig.trySetGpsUpdateIntervalSec(30);
		AppConfig.savePreferences();
		AppConfig.gpsAccuracyLimit = AccuracyLevel.Good;
		AppConfig.distanceUnit = UnitSystem.Metric;
		AppConfig.wakeLockMode = ScreenSleepMode.None;
		AppConfig.locationAltitudeDisplayVariant = AltitudeReference.MEAN_SEA_LEVEL;
		AppConfig.moveAccelerationThreshold = 0.1f;
		AppConfig.minimumAlarmManagerIntervalMs = 1;
		AppConfig.trySetGpsUpdateIntervalSec(60);
		AppConfig.reloadService(RuntimeEnvironment.getApplication());
		assertSame(AccuracyLevel.Poor, AppConfig.gpsAccuracyLimit);
		assertSame(UnitSystem.Imperial, AppConfig.distanceUnit);
		assertSame(ScreenSleepMode.NeverSleep, AppConfig.wakeLockMode);
		assertSame(AltitudeReference.WGS84, AppConfig.locationAltitudeDisplayVariant);
		assertEquals(0.9f, AppConfig.moveAccelerationThreshold, 0);
		assertEquals(7000, AppConfig.minimumAlarmManagerIntervalMs);
		assertEquals(30, AppConfig.getGpsUpdateIntervalSec());
	}

	@Test
	public void privilegesNeedTheirSignature() throws Exception {
		String text = "PRIVILEGES_SALT_PREFIX" + "carl" + "s1" + 32 + "PRIVILEGES_SALT_SUFFIX";
		String sig = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		AppConfig.setPrivileges("s1", 5, "carl", "pw", 32, sig.replace(sig.charAt(0), sig.charAt(0) == 'a' ? 'b' : 'a'));
		assertFalse(AppConfig.hasPrivilege(PremiumFeature.AD_FREE));
		AppConfig.setPrivileges("s2", 5, "carl", "pw", 32, sig);
		assertFalse(AppConfig.hasPrivilege(PremiumFeature.AD_FREE));
		AppConfig.setPrivileges("s1", 5, "carl", "pw", 32, sig);
		assertTrue(AppConfig.hasPrivilege(PremiumFeature.AD_FREE));
		assertEquals(5, AppConfig.getUserId());
		assertFalse(AppConfig.hasPrivilege(PremiumFeature.FREE_INTERVAL));
	}
}
