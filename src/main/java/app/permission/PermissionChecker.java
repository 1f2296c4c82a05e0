/*
 * Runs the main activity's runtime-permission flow. It collects the location, notification and,
 * depending on the SMS settings, SMS permissions not yet granted, and explains them in a rationale
 * dialog before the system request. When a location permission is granted it starts or refreshes
 * the tracking service. If permissions are still missing and the system offers no rationale, it
 * shows a dialog leading to the app's settings page and switches off SMS features whose permission
 * was denied. checkPermissions is the entry point. requestPending keeps rationale dialogs from
 * stacking, and activity.lastAutoStartTime is stamped at every dialog or result event.
 */
package app.permission;

import permission.PermissionHelper;

import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;
import app.tracking.notify.ServiceHelper;
import app.config.AppConfig;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.MainActivity;
import com.telriria.trackingservice.service.AbstractGpsService;
import com.telriria.trackingservice.service.NetworkLocationService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tracking.LocationError;

public class PermissionChecker {

    private MainActivity activity;
    /**
     * True only while the rationale dialog opened by checkPermissions is showing: set before it is
     * shown and cleared in its callback. While true, checkPermissions returns true at once without
     * opening anything.
     */
    private boolean requestPending;

    public PermissionChecker(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true once the missing list is non-empty, whatever the user later answers; the answer
     * arrives asynchronously in the callback below.
     */
    private boolean requestPermissions(boolean force) {
        boolean requestAccepted = false;

        try {
            List permList = getMissingPermissions();
            if (!permList.isEmpty()) {
                requestAccepted = true;

                try {
                    activity.requestPermissions(((String[]) permList.toArray(new String[0])), true, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permName, int[] permResult, boolean alreadyAllowedChanged) {
                            try {
                                // Stamped first so the activity sees a fresh timestamp even if the
                                // handling below throws.
                                activity.lastAutoStartTime = SystemClock.elapsedRealtime();

                                //check granted permissions
                                boolean foregoingGranted = false;
                                boolean backgroundGranted = false;
                                boolean sendSmsDenied = false;
                                boolean receiveSmsDenied = false;
                                boolean grantChanged= false;

                                // Only permissions that were part of this request appear in
                                // permName. Example: request [FINE_LOCATION, SEND_SMS] with
                                // results [GRANTED, DENIED] sets foregoingGranted and
                                // sendSmsDenied.
                                for (int i = 0; i < permName.length; i++) {
                                    if ((permName[i].equals(Manifest.permission.SEND_SMS))
                                            && (permResult[i] != PackageManager.PERMISSION_GRANTED)) {
                                        sendSmsDenied = true;
                                    }
                                    if ((permName[i].equals(Manifest.permission.RECEIVE_SMS))
                                            && (permResult[i] != PackageManager.PERMISSION_GRANTED)) {
                                        receiveSmsDenied = true;
                                    }

                                    if ((permName[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                                            && (permResult[i] == PackageManager.PERMISSION_GRANTED)) {
                                        foregoingGranted = true;
                                    }
                                    if ((permName[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                                            && (permResult[i] == PackageManager.PERMISSION_GRANTED)) {
                                        backgroundGranted = true;
                                    }
                                }

                                // A running service gets its network provider refreshed. If GPS
                                // tracking is also active with a tracker, tracking is paused and
                                // restarted through the activity; otherwise the service is started
                                // fresh.
                                if (foregoingGranted || backgroundGranted) {
                                    //start the service or refresh the running one
                                    if (TrackingService.isRunning){
                                        //refresh network provider
                                        NetworkLocationService.refresh(true);

                                        if (AbstractGpsService.running && TrackingService.getTracker() != null) {
                                            TrackingService.pauseTracking();
                                            activity.startTrackingService();
                                        }
                                    } else {
                                        TrackingService.startService(activity);
                                    }
                                }

                                //permissions that are still missing
                                List permList1 = getMissingPermissions();
                                // The missing list is re-read because the user may have granted
                                // only some permissions. If the system still allows a rationale,
                                // the flow loops back through checkPermissions(false); otherwise
                                // the permissions are treated as blocked and only the settings
                                // page can grant them.
                                if (!permList1.isEmpty()) {
                                    ServiceHelper.removeWarning(LocationError.PERMISSION_PROBLEM);
                                    boolean showPermDialog=PermissionHelper.shouldShowRationale(activity, ((String[]) permList1.toArray(new String[0])));
                                    if (showPermDialog) {
                                        checkPermissions(false);
                                    } else {
                                        showSettingsDialog();

                                        //deactivate SMS if permission is blocked
                                        if (sendSmsDenied) {
                                            AppConfig.allowRemoteCommandSms = false;
                                            grantChanged = true;
                                        }
                                        if (receiveSmsDenied) {
                                            AppConfig.smsInvocationKeyword="";
                                            grantChanged = true;
                                        }

                                        //save changed settings
                                        if (grantChanged) {
                                            // Preferences are written only when an SMS setting was
                                            // actually changed.
                                            AppConfig.savePreferences();
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                TrackerLog.logException("Ex1 checkPermission", e1);
                            }
                        }
                    });
                } catch (Exception e2) {
                    TrackerLog.logException("Ex2 checkPermission", e2);
                }

            }

            // Runs whether or not a request was made, and right after issuing it, before any
            // result arrives.
            activity.lastAutoStartTime = SystemClock.elapsedRealtime();
            ServiceHelper.removeWarning(LocationError.PERMISSION_PROBLEM);
        } catch (Exception e) {
            TrackerLog.logException("Exception checkPermission", e);
        }
        return requestAccepted;
    }

    /**
     * Adds one paragraph per recognised permission, separated by blank lines; unrecognised names
     * are skipped. trim drops the leading "\n\n". Example: [FINE_LOCATION, SEND_SMS] gives
     * "<foreground text>\n\n<sms sender text>", and an empty array gives "".
     */
    private String buildRationale(String[] permList) {
        String rationale="";

        for (String permName: permList) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permName)) rationale+="\n\n"+activity.getString(R.string.perm_rationale_foreground);
            if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permName)) rationale+="\n\n"+activity.getString(R.string.perm_rationale_background);
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permName)) rationale+="\n\n"+activity.getString(R.string.perm_rationale_notification);
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permName)) rationale+="\n\n"+activity.getString(R.string.perm_rationale_export);
            if (Manifest.permission.RECEIVE_SMS.equals(permName)) rationale+="\n\n"+activity.getString(R.string.perm_rationale_sms_receiver);
            if (Manifest.permission.SEND_SMS.equals(permName)) rationale+="\n\n"+activity.getString(R.string.perm_rationale_sms_sender);
        }

        return rationale.trim();
    }

    /**
     * Returns the permissions to request next. Arrays.asList gives a fixed-size list, so it is
     * copied into an ArrayList before remove. On API 30+, background location is dropped while
     * foreground location is also missing, and if it remains alongside others it is returned
     * alone. Examples: missing [FINE, BACKGROUND, NOTIFICATIONS] gives [FINE, NOTIFICATIONS];
     * missing [BACKGROUND, NOTIFICATIONS] gives [BACKGROUND]. Below API 30 the list is returned
     * unchanged.
     */
    private List getMissingPermissions() {
        List requestList = Arrays.asList(collectUngrantedPermissions());

        //remove background permission if foreground permission is missing too
        List<String> physPermList = new ArrayList<>(requestList);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List foregroundBackground = Arrays.asList(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION});
            if (physPermList.containsAll(foregroundBackground))
                physPermList.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION); //remove background permission
        }

        //API 30+: the background permission is requested on its own
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && physPermList.size() > 1 && physPermList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Immutable single-element list, so callers only read it.
            return Collections.singletonList(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        return physPermList;
    }

    /**
     * Checks in a fixed order: fine location, background location, notifications, then SMS.
     * RECEIVE_SMS is checked only when the keyword is non-blank (a keyword of "  " trims to length
     * 0 and skips it), and SEND_SMS only when remote command SMS is allowed.
     */
    private String[] collectUngrantedPermissions() {
        List<String> request = new ArrayList<>();

        if (!PermissionHelper.isGranted(Manifest.permission.ACCESS_FINE_LOCATION))
            request.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!PermissionHelper.isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            request.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (!PermissionHelper.isGranted(Manifest.permission.POST_NOTIFICATIONS))
            request.add(Manifest.permission.POST_NOTIFICATIONS);
        if ((AppConfig.smsInvocationKeyword != null) && (AppConfig.smsInvocationKeyword.trim().length() > 0)) {
            if (!PermissionHelper.isGranted(Manifest.permission.RECEIVE_SMS))
                request.add(Manifest.permission.RECEIVE_SMS);
        }
        if (AppConfig.allowRemoteCommandSms) {
            if (!PermissionHelper.isGranted(Manifest.permission.SEND_SMS))
                request.add(Manifest.permission.SEND_SMS);
        }

        return request.toArray(new String[0]);
    }

    /**
     * Reuses the rationale layout with its settings button made visible.
     */
    private void showSettingsDialog() {
        List missingPermList = getMissingPermissions();

        boolean goToSettings = missingPermList.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                || missingPermList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        String rationale = buildRationale((String[]) missingPermList.toArray(new String[0]));

        //show rationale with go-to-settings button
        View dlgView = activity.getLayoutInflater().inflate(R.layout.dlg_confirm_email, null);
        TextView tvMessage = (TextView) dlgView.findViewById(R.id.tvMessage);
        final TextView butGoToSettings = (TextView) dlgView.findViewById(R.id.butGoToSettings);

        tvMessage.setText(rationale);
        butGoToSettings.setVisibility(View.VISIBLE);

        AlertDialogUtil.showCustomConfirmationDialog(activity, activity.getString(R.string.perm_dialog_title), null, null, null, dlgView, new AlertDialogUtil.ConfirmationCallback() {
            @Override
            public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                // Stamped on any answer; only YES leaves the app.
                activity.lastAutoStartTime = SystemClock.elapsedRealtime();
                if (result == AlertDialogUtil.ConfirmationResult.YES) {
                    Intent intent2 = new Intent();
                    intent2.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Builds a "package:" URI for this app so ACTION_APPLICATION_DETAILS_SETTINGS
                    // opens this app's own details page.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent2.setData(uri);
                    activity.startActivity(intent2);
                }
            }
        });
    }

    /**
     * Returns true when a request flow was started or is already pending, and false when nothing
     * is missing.
     */
    public boolean checkPermissions(boolean force) {
        //already waiting for dialog result?
        if (requestPending) return true;

        List missingPermList = getMissingPermissions();
        if (!missingPermList.isEmpty()) {
            String rationale = buildRationale((String[]) missingPermList.toArray(new String[0]));

            if (((String[]) missingPermList.toArray(new String[0])).length > 0) {
                //show rationale without go-to-settings button
                View dlgView = activity.getLayoutInflater().inflate(R.layout.dlg_confirm_email, null);
                TextView tvMessage = (TextView) dlgView.findViewById(R.id.tvMessage);
                final TextView butGoToSettings = (TextView) dlgView.findViewById(R.id.butGoToSettings);

                tvMessage.setText(rationale);
                // The settings button is hidden here because the normal system request can still
                // be shown.
                butGoToSettings.setVisibility(View.GONE);

                //show the rationale dialog first for location permissions or when the system asks for a rationale
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && missingPermList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        || missingPermList.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                        || PermissionHelper.shouldShowRationale(activity, ((String[]) missingPermList.toArray(new String[0])))
                ) {
                    activity.lastAutoStartTime = SystemClock.elapsedRealtime();
                    // Set before showing so a second call made while the dialog is open returns
                    // early.
                    requestPending = true;
                    AlertDialogUtil.showCustomConfirmationDialog(activity, activity.getString(R.string.perm_dialog_title), null, null, null, dlgView, new AlertDialogUtil.ConfirmationCallback() {
                        @Override
                        public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                            // Cleared on every answer; only YES continues to the system request.
                            requestPending = false;
                            activity.lastAutoStartTime = SystemClock.elapsedRealtime();

                            if (result == AlertDialogUtil.ConfirmationResult.YES) {
                                requestPermissions(force);
                            }
                        }
                    });
                } else {
                    requestPermissions(force);
                }

                return true;
            }
        }

        return false;
    }
}
