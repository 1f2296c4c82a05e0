/*
 * Retry callback for a failed schedule load: a yes answer reloads the owner's schedule with the
 * task's purchase-dialog flag, and any other answer does nothing.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.util2.AlertDialogUtil;

class ReloadOnConfirmListener implements AlertDialogUtil.ConfirmationCallback {
    ReloadOnConfirmListener(LoadScheduleTask task) {
        this.task = task;
    }

    final LoadScheduleTask task;

    @Override
    public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
        if (result == AlertDialogUtil.ConfirmationResult.YES)
            task.owner.loadSchedule(task.openPurchaseDialog);
    }
}
