/*
 * Wizard page that turns the collected answers into one of three tracking modes, shows a matching
 * description and status line, and applies the mode. Each time the page becomes visible,
 * setMenuVisibility writes the mode's GPS flags and, for standard GPS, the interval into
 * AppConfig. It then saves the preferences and, if the tracking service is running, resumes or
 * pauses tracking so GPS follows the new settings. Confirm dispatches CLOSE and the restart button
 * dispatches RESTART.
 */
package app.ui.wizard;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.config.AppConfig;
import app.util2.TrackerLog;
import com.telriria.trackingservice.service.AbstractGpsService;
import com.telriria.trackingservice.service.TrackingService;
import com.telriria.realtimetracker2.R;
import ui.setup.SetupPageFragment;

import java.util.Map;

public class BatteryModeFragment extends SetupPageFragment {
    public enum TrackingMode {
        NETWORK_LOCATION,
        GPS_ON_VIEWERS,
        STANDARD_GPS;
    }
    View statusContainer;
    TextView statusText;
    private ScrollView scrollView;
    private Button confirmButton;

    private int okColor = Color.parseColor("#1C8000");
    private int warnColor = Color.parseColor("#D60F0F");

    /**
     * Missing keys count as false. trackAllData alone gives STANDARD_GPS, whatever highAccuracy
     * is; otherwise highAccuracy gives GPS_ON_VIEWERS, and neither gives NETWORK_LOCATION.
     * Example: high_accuracy=true, track_all_data=false gives GPS_ON_VIEWERS.
     */
    public static TrackingMode resolveTrackingMode(Map<String, Object> map) {
        boolean highAccuracy = map.containsKey("high_accuracy") ? (boolean) map.get("high_accuracy") : false;
        if (map.containsKey("gps_update_interval")) {
            ((Integer) map.get("gps_update_interval")).intValue();
        }
        boolean trackAllData = map.containsKey("track_all_data") ? (boolean) map.get("track_all_data") : false;

        return (!highAccuracy && !trackAllData) ? TrackingMode.NETWORK_LOCATION :
                (trackAllData) ? TrackingMode.STANDARD_GPS :
                                 TrackingMode.GPS_ON_VIEWERS;
    }

    public static BatteryModeFragment newInstance(Map<String, Object> resultMap) {
        BatteryModeFragment batteryMode = new BatteryModeFragment();
        batteryMode.results = resultMap;
        return batteryMode;
    }

    private void updateStatus() {
        int textId = -1;

        // Only standard GPS depends on the interval; its text comes from
        // IntervalFragment.getDescriptionRes, so for example 300 seconds gives the medium text.
        switch(resolveTrackingMode(results)) {
            case NETWORK_LOCATION:
                textId = R.string.ui_setup_interval_recommended;
                break;
            case GPS_ON_VIEWERS:
                textId = R.string.ui_setup_interval_medium;
                break;
            case STANDARD_GPS: {
                int gpsUpdateInterval;
                if (results.containsKey("gps_update_interval")) {
                    gpsUpdateInterval = (int) results.get("gps_update_interval");
                } else {
                    // Falls back to the interval already in AppConfig, logging the whole results
                    // map so the missing answer can be traced.
                    TrackerLog.error("BatteryWizardConfig has no value set for gps_update_interval. This is not expected. Config Dump: "
                            + results.toString());
                    gpsUpdateInterval = AppConfig.getGpsUpdateIntervalSec();
                }
                textId = IntervalFragment.getDescriptionRes(gpsUpdateInterval);
                break;
            }

        }

        int textColor;
        // Colour follows the text, not the mode: recommended gets okColor, medium opaque black,
        // and the high and not-recommended texts warnColor.
        switch(textId) {
            case R.string.ui_setup_interval_recommended: textColor = okColor;
                break;
            case R.string.ui_setup_interval_medium:
                textColor = 0xFF000000;
                break;
            default:
                textColor = warnColor;
                break;
        }

        if(textId != -1) {
            statusText.setText(textId);
            statusText.setTextColor(textColor);
            statusContainer.setVisibility(View.VISIBLE);
        } else statusContainer.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The description is chosen once, from the results at view creation; only the status line
        // is refreshed later, in setMenuVisibility.
        TrackingMode trackingMode = resolveTrackingMode(results);

        View inflatedView = inflater.inflate(R.layout.ui_setup_battery_layout, container, false);
        TextView descriptionText = inflatedView.findViewById(R.id.ui_setup_battery_description_text);
        statusContainer = inflatedView.findViewById(R.id.ui_setup_status_container);
        statusText = inflatedView.findViewById(R.id.ui_setup_status_text);

        String description = "";
        switch(trackingMode) {
            case NETWORK_LOCATION:
                description = getString(R.string.ui_setup_battery_result_network_no_gps) + "\n\n" + getString(R.string.ui_setup_battery_vendor_tip);
                descriptionText.setText(description);
                break;
            case GPS_ON_VIEWERS:
                description = getString(R.string.ui_setup_battery_result_network_and_gps) + "\n\n" + getString(R.string.ui_setup_battery_vendor_tip);
                descriptionText.setText(description);
                break;
            case STANDARD_GPS:
                descriptionText.setText(R.string.ui_setup_battery_result_only_gps);
                break;
        }
        scrollView = inflatedView.findViewById(R.id.ui_setup_wizard_scrollview);

        confirmButton = (Button)inflatedView.findViewById(R.id.ui_setup_battery_confirm);
        confirmButton.setOnClickListener(new Button.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dispatchResult(WizardAction.CLOSE);
                                                }
                                            });

        Button restartSetupButton = (Button)inflatedView.findViewById(R.id.ui_setup_battery_restart);
        restartSetupButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchResult(WizardAction.RESTART);
            }
        });
        return inflatedView;
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        // Runs on every switch to visible, so returning here after changing answers rewrites
        // AppConfig with the new mode; updateStatus relies on the views set in onCreateView.
        if(isVisibleToUser) {
            //also update status when the page is being displayed
            updateStatus();

            //save selected mode
            switch(resolveTrackingMode(results)) {
                // NETWORK_LOCATION turns GPS off at service start. GPS_ON_VIEWERS and STANDARD_GPS
                // both turn it on and differ only in gpsOnViewers. Only STANDARD_GPS stores the
                // interval, through trySetGpsUpdateIntervalSec.
                case NETWORK_LOCATION:
                    AppConfig.enableGpsOnServiceStart = false;
                    AppConfig.gpsOnViewers = false;
                    break;
                case GPS_ON_VIEWERS:
                    AppConfig.enableGpsOnServiceStart = true;
                    AppConfig.gpsOnViewers = true;
                    break;
                case STANDARD_GPS:
                    AppConfig.enableGpsOnServiceStart = true;
                    AppConfig.gpsOnViewers = false;
                    if(results.containsKey("gps_update_interval")) {
                        AppConfig.trySetGpsUpdateIntervalSec((int) results.get("gps_update_interval"));
                    }
                    break;
            }

            // Persisted before the service check, which reads the flags just set.
            AppConfig.savePreferences();

            //so we try to start/pause the service, as the gps may now be necessary or not. If the service is not running we just exit
            if(TrackingService.isRunning) {
                // GPS is needed only when enabled at start and either not limited to viewers or
                // the service state code is at least 1. Example: GPS_ON_VIEWERS with state code 0
                // gives false; STANDARD_GPS always gives true; NETWORK_LOCATION always false.
                boolean gpsNeeded = AppConfig.enableGpsOnServiceStart && (!AppConfig.gpsOnViewers || TrackingService.getStateCode() >= 1);

                // Acts only when the wanted state differs from AbstractGpsService.running, so an
                // unchanged state makes no resume or pause call.
                if(gpsNeeded != AbstractGpsService.running) {
                    if(gpsNeeded) {
                        TrackingService.resumeTracking();
                    } else {
                        TrackingService.pauseTracking();
                    }
                }
            }
        }
    }

    @Override
    protected void onPageShown() {
        //nothing here
    }

    /**
     * The confirm button is returned as this page's content view for the base class.
     */
    @Override
    protected View getContentView() {
        return confirmButton;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }
}
