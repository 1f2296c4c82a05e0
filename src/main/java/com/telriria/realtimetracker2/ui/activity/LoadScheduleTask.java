/*
 * Fetches the schedule for the owning activity's current privilege on a worker thread, then writes
 * the response into the activity's fields and views on the UI thread. Success fills the list, the
 * status line and the floating action button, while failure offers a retry dialog that reloads
 * with the same purchase-dialog flag.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.PrivilegeScheduleResponse;
import app.util2.AlertDialogUtil;

import android.os.AsyncTask;
import android.view.View;

import com.telriria.trackingservice.dto.ItemAvailability;
import com.telriria.trackingservice.service.NetworkService;

import java.util.List;

class LoadScheduleTask extends AsyncTask<Void, Void, PrivilegeScheduleResponse> {
    /**
     * Activity whose privilege is read in the background and whose views are updated afterwards;
     * both listeners reach it through this field.
     */
    final PrivilegeScheduleActivity owner;
    /**
     * Kept so that a retry after failure reopens the purchase dialog only if the first load would
     * have.
     */
    final boolean openPurchaseDialog;

    LoadScheduleTask(PrivilegeScheduleActivity owner, boolean openPurchaseDialog) {
        this.owner = owner;
        this.openPurchaseDialog = openPurchaseDialog;
    }

    protected PrivilegeScheduleResponse fetchSchedule(Void... params) {
        return NetworkService.getInstance().getPrivilegeSchedule(owner.privilege);
    }

    /**
     * Runs on the UI thread and stores the response in owner.schedule first, because the purchase
     * dialog and the list rows read it from there.
     */
    protected void applyResult(PrivilegeScheduleResponse privilegeSchedule) {
        owner.hideRefresh();
        owner.schedule = privilegeSchedule;
        if (privilegeSchedule.isOk()) {
            // An empty schedule hides the list view and shows the empty text instead.
            boolean hasSchedule = privilegeSchedule.getPrivilegeSchedule().size() > 0;

            owner.scheduleList.setVisibility(hasSchedule ? View.VISIBLE : View.GONE);
            owner.emptyText.setVisibility(hasSchedule ? View.GONE : View.VISIBLE);
            owner.emptyText.setText(owner.getString(2131755473, owner.privilege.getDisplayName(owner)));
            owner.setLoadingState(false);
            owner.scheduleAdapter.clear();
            for (ItemAvailability item : (List<ItemAvailability>) privilegeSchedule.getPrivilegeSchedule()) {
                owner.scheduleAdapter.add(item);
            }
            owner.scheduleAdapter.notifyDataSetChanged();

            // Countable privileges show the remaining amount itself; others pick one of two
            // strings by whether the amount is above zero, so an amount of 3 picks the first.
            String remaining = privilegeSchedule.isCountable() ?
                    owner.getString(2131755493, privilegeSchedule.getRemainingAmount()) :
                    owner.getString(2131755738, owner.getString(privilegeSchedule.getRemainingAmount() > 0 ? 2131755739 : 2131755740));

            owner.statusText.setText(owner.getString(2131756271, owner.getString(owner.privilege.getLabelRes()), remaining));
            // Cleared before showing, so the chooser opens only on the first load after an intent
            // that named no single privilege.
            if (owner.pendingToolsDialog) {
                owner.pendingToolsDialog = false;
                owner.showToolsDialog();
            }
            if (openPurchaseDialog)
                owner.showPurchaseDialog();
            // button text depends on countable privileges and whether anything is left
            int textRatherThanRent = privilegeSchedule.isCountable() ?
                    2131755053 : 2131755084;
            // A remaining amount of zero overrides both labels chosen above.
            if (privilegeSchedule.getRemainingAmount() == 0)
                textRatherThanRent = 2131755115;

            owner.setFabAction(new ShowPurchaseDialogListener(this), owner.getString(textRatherThanRent));
        }
        // On failure the list keeps its previous rows, and answering yes reloads.
        if (!privilegeSchedule.isOk())
            AlertDialogUtil.showConfirmationDialog(owner, owner.getString(2131756241),
                    owner.getString(2131756343), new ReloadOnConfirmListener(this));
    }

    @Override
    protected PrivilegeScheduleResponse doInBackground(Void... params) {
        return fetchSchedule(params);
    }

    @Override
    protected void onPostExecute(PrivilegeScheduleResponse privilegeSchedule) {
        applyResult(privilegeSchedule);
    }

}
