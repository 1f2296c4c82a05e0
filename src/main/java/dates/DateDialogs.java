package dates;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import app.api.model.MatchingDatesResponse;
import app.fragment.MatchingDatesDialog;
import app.map.GeoPoint2;
import app.map.config.MapBounds;
import app.tracking.notify.ToastHelper;
import app.util2.TrackerLog;

import com.telriria.trackingservice.service.NetworkService;

/**
 * Dialogs that pick a date.
 */
public class DateDialogs {

    /**
     * Asks the server for the days on which the own positions fall inside bounds and lists them in
     * a MatchingDatesDialog. The listener gets the chosen day, or null when the request failed or
     * the dialog was closed without a choice.
     */
    public static void showMatchingDates(final FragmentActivity activity, final MapBounds bounds,
            final MatchingDatesDialog.DateSelectionListener listener) {
        JSONObject region;
        try {
            region = bounds.toJson();
        } catch (Exception e) {
            TrackerLog.logException("Exception DateDialogs.showMatchingDates", e);
            return;
        }
        NetworkService.getInstance().enqueueStringRequest("matchingdates.php", null, region, new NetworkService.StringCallback() {
            @Override
            public void onResult(String json) {
                MatchingDatesResponse response;
                try {
                    response = json != null ? new MatchingDatesResponse().fromJson(new JSONObject(json))
                            : new MatchingDatesResponse(false, "connection_error", null);
                } catch (Exception e) {
                    TrackerLog.logException("Exception DateDialogs.onResult", e);
                    response = new MatchingDatesResponse(false, "general_error", null);
                }
                final MatchingDatesResponse result = response;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (!result.isOk()) {
                            ToastHelper.showError(activity, result.getTranslationString());
                            listener.onDateSelected(null);
                            return;
                        }
                        GeoPoint2 center = new GeoPoint2((bounds.getSwLat() + bounds.getNeLat()) / 2,
                                (bounds.getSwLon() + bounds.getNeLon()) / 2);
                        MatchingDatesDialog dialog = MatchingDatesDialog.newInstance(center, result.matchingDates);
                        dialog.setDateListener(listener);
                        dialog.show(activity.getSupportFragmentManager(), "dialog");
                    }
                });
            }
        }, false, 0, true, false, false);
    }
}
