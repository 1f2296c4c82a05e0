/*
 * Sends extra commands to the GPS location provider: deleting aiding data, forcing time injection
 * and forcing XTRA injection. sendGpsExtraCommands first records the reset time and resets a
 * running GPS service, then issues only the requested commands. It reports each command's outcome
 * in a GpsCommandResult.
 */
package app.util2;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

import app.config.AppConfig;
import com.telriria.trackingservice.service.AbstractGpsService;

/**
 * Tool for resetting GPS.
 */
public abstract class GpsTool {
	/**
	 * Each flag stays false unless its command was requested and the provider reported success.
	 */
	public static class GpsCommandResult {
		boolean deleteAidingResult;
		boolean timeInjected;
		boolean xtraInjected;
	}

	private static boolean deleteAidingData(LocationManager locationManager,
			JSONObject jsonObject) {
		Bundle bundle = new Bundle();
			// A null object or "all" set to true deletes everything. Otherwise the else-if chain
			// keeps only the first true key in this order. For example,
			// {"almanac":true,"time":true} sends only almanac, and no true key sends an empty
			// bundle.
			if (jsonObject != null && !jsonObject.optBoolean("all")) {
				if (jsonObject.optBoolean("ephemeris")) {
					bundle.putBoolean("ephemeris", true);
				} else if (jsonObject.optBoolean("almanac")) {
					bundle.putBoolean("almanac", true);
				} else if (jsonObject.optBoolean("position")) {
					bundle.putBoolean("position", true);
				} else if (jsonObject.optBoolean("time")) {
					bundle.putBoolean("time", true);
				} else if (jsonObject.optBoolean("iono")) {
					bundle.putBoolean("iono", true);
				} else if (jsonObject.optBoolean("utc")) {
					bundle.putBoolean("utc", true);
				} else if (jsonObject.optBoolean("health")) {
					bundle.putBoolean("health", true);
				} else if (jsonObject.optBoolean("svdir")) {
					bundle.putBoolean("svdir", true);
				} else if (jsonObject.optBoolean("svsteer")) {
					bundle.putBoolean("svsteer", true);
				} else if (jsonObject.optBoolean("sadata")) {
					bundle.putBoolean("sadata", true);
				} else if (jsonObject.optBoolean("rti")) {
					bundle.putBoolean("rti", true);
				} else if (jsonObject.optBoolean("celldb-info")) {
					bundle.putBoolean("celldb-info", true);
				}
			} else {
				bundle.putBoolean("all", true);
			}		
		return locationManager.sendExtraCommand(
				LocationManager.GPS_PROVIDER, "delete_aiding_data", bundle);
	}

	/**
	 * Sends the requested extra commands to the GPS provider.
	 * 
	 * @param performGpsInjection
	 * @param xtraOnly
	 * @param deleteAidingData
	 * @param aidingDataParameters
	 */
	public static GpsCommandResult sendGpsExtraCommands(boolean performGpsInjection,
			boolean xtraOnly, boolean deleteAidingData,
			JSONObject aidingDataParameters) {			
		GpsCommandResult result = new GpsCommandResult();
		// The reset time is recorded and saved before any command runs, so it is updated even if
		// every command fails.
		AppConfig.timeLastGpsReset = System
				.currentTimeMillis();
		AppConfig.savePreferences();
		try {
			if (AbstractGpsService.running) {
				// Only a running service is reset, with the value 15000.
				AbstractGpsService.resetGps(15000);
			}
			LocationManager locationManager = (LocationManager) AppConfig.appContext
					.getSystemService(Context.LOCATION_SERVICE);
			// The same empty bundle serves both injection commands.
			Bundle bundle = new Bundle();

			if (deleteAidingData) {
				result.deleteAidingResult = deleteAidingData(locationManager,
						aidingDataParameters);
			}
			if (performGpsInjection) {
				result.timeInjected = locationManager.sendExtraCommand(
						LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
			}
			// Despite its name, xtraOnly does not stop the time injection; both injections run
			// when both flags are true.
			if (xtraOnly) {
				result.xtraInjected = locationManager.sendExtraCommand(
						LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
			}
		} catch (Exception e) {
			TrackerLog.logException(
					"Exception in GPS TOOL.sendGpsExtraCommand", e);
		}
		return result;
	}
}
