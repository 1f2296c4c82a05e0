package app.ui.styles;

import android.app.Activity;

import com.telriria.trackingservice.service.NetworkService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.api.model.GeneralResponse;
import app.labels.StringPair;

/**
 * Reports the credits a rewarded ad earned to the tracking server.
 */
public class RewardSender {

    public interface RewardCallback {
        /** Called on the activity's main thread with the server's answer. */
        void onResult(GeneralResponse result);
    }

    /**
     * Queues the report; a reply that cannot be read counts as a general error.
     */
    public void grant(final Activity activity, int amount, final RewardCallback callback) {
        List<StringPair> params = new ArrayList<>();
        params.add(new StringPair("amount", String.valueOf(amount)));
        NetworkService.getInstance().enqueueStringRequest("grantreward.php", params, null, new NetworkService.StringCallback() {
            @Override
            public void onResult(String json) {
                GeneralResponse response;
                try {
                    response = new GeneralResponse().fromJson(new JSONObject(json));
                } catch (Exception e) {
                    response = GeneralResponse.generalError(NetworkService.getInstance().isLoggedIn());
                }
                final GeneralResponse result = response;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }, false, 0, true, false, false);
    }
}
