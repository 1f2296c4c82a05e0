package app.util2;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import app.config.AppConfig;
import tracking.ScreenSleepMode;

import static org.robolectric.Shadows.shadowOf;
import com.telriria.trackingservice.service.FreshProcess;

/** WakeLockManager's and DataConnectionSwitcher's decisions. */
@RunWith(RobolectricTestRunner.class)
public class SwitchRulesTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	@Test
	public void wakeLockFollowsModeGpsHoldersAndService() {
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		AppConfig.wakeLockMode = ScreenSleepMode.NoSleepOnGPS;
		WakeLockManager.onServiceStateChanged(true, app);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		WakeLockManager.setGpsActive(false);
		assertFalse(lock.isHeld());
		WakeLockManager.setGpsActive(true);
		assertTrue(lock.isHeld());
		WakeLockManager.setGpsActive(false);
		assertFalse(lock.isHeld());

		AppConfig.wakeLockMode = ScreenSleepMode.None;
		Object holder = new Object();
		WakeLockManager.addHolder(holder);
		assertTrue(lock.isHeld());
		WakeLockManager.removeHolder(holder);
		assertFalse(lock.isHeld());

		AppConfig.wakeLockMode = ScreenSleepMode.NeverSleep;
		WakeLockManager.refresh();
		assertTrue(lock.isHeld());
		WakeLockManager.onServiceStateChanged(false, app);
		assertFalse(lock.isHeld());
		AppConfig.wakeLockMode = ScreenSleepMode.NoSleepOnGPS;
	}

	@Test
	public void dataIsSwitchedOnlyWhenTheStateDiffersOrSwitchingIsForced() {
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		shadowOf((TelephonyManager) AppConfig.appContext.getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setDataState(TelephonyManager.DATA_CONNECTED);
		assertTrue(DataConnectionSwitcher.isMobileDataConnected(AppConfig.appContext));
		assertSame(DataConnectionSwitcher.SwitchResult.ALREADY_IN_STATE, DataConnectionSwitcher.switchMobileData(true, false));
		assertNotSame(DataConnectionSwitcher.SwitchResult.ALREADY_IN_STATE, DataConnectionSwitcher.switchMobileData(true, true));
		assertNotSame(DataConnectionSwitcher.SwitchResult.ALREADY_IN_STATE, DataConnectionSwitcher.switchMobileData(false, false));
	}
}
