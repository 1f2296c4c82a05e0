/*
 * Turns a shortcut's launch intent into one SmsCommand, hands it to
 * TrackingService.processRemoteCommands, and then closes with RESULT_OK. The extras are checked in
 * a fixed order, and only the first one that is present and true sets flags and shows a toast.
 */
package com.telriria.realtimetracker2.ui.activity.shortcuts;

import app.tracking.notify.ToastHelper;

import commands.SmsCommand;

import app.util2.TrackerLog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles home screen shortcuts: passes the requested command to the tracking service and finishes.
 */
public class ShortcutLaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = getIntent();

            // Run a tracking command on the service
            SmsCommand command = new SmsCommand();
            // Order matters: if several extras are true, "trackonce" wins, then "startservice",
            // "stopservice", "startgps" and "stopgps". An extra that is present but false is
            // skipped.
            if (intent != null && intent.hasExtra("trackonce") && intent.getExtras().getBoolean("trackonce")) {
                ToastHelper.showToast(this, 2131755507);
                // A one-off track sets three flags together: request a position, start the service
                // for tracking, and send the result back to the sender.
                command.requestPosition        = true;
                command.startServiceForTracking = true;
                command.sendToSender           = true;

            } else if (intent != null && intent.hasExtra("startservice") && intent.getExtras().getBoolean("startservice")) {
                ToastHelper.showToast(this, 2131755504);
                command.startServiceForTracking  = true;

            } else if (intent != null && intent.hasExtra("stopservice") && intent.getExtras().getBoolean("stopservice")) {
                ToastHelper.showToast(this, 2131755506);
                command.shutdown                = true;

            } else if (intent != null && intent.hasExtra("startgps") && intent.getExtras().getBoolean("startgps")) {
                ToastHelper.showToast(this, 2131755503);
                command.startTracking = true;

            } else if (intent != null && intent.hasExtra("stopgps") && intent.getExtras().getBoolean("stopgps")) {
                ToastHelper.showToast(this, 2131755505);
                command.stopTracking = true;
            }

            // Run a tracking command on the service
            List commandsList = new ArrayList();
            // The list always holds exactly one command, even when no extra matched and the
            // command still has its default flags.
            commandsList.add(command);

            TrackingService.processRemoteCommands(this, commandsList);

        } catch (Exception ex) {
            TrackerLog.logException("ShortcutLaunch Ex", ex);
        }
        // These run after the try/catch, so the activity finishes with RESULT_OK even when
        // processing threw.
        setResult(RESULT_OK);
        finish();
    }
}
