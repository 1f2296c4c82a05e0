/*
 * Click handler for the floating action button that opens the purchase dialog of the activity that
 * ran the load task.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.view.View;

class ShowPurchaseDialogListener implements View.OnClickListener {
    ShowPurchaseDialogListener(LoadScheduleTask task) {
        this.task = task;
    }

    final LoadScheduleTask task;

    @Override
    public void onClick(View v) {
        task.owner.showPurchaseDialog();
    }
}
