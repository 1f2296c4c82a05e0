/*
 * Lets the user view and change the server-side sharing settings: the VisibilityScope for the map,
 * the VisibilityScope for tracks, and the guest password. On create it refuses to build the screen
 * unless TrackingService.isRunning, fills the spinners with every VisibilityScope, then calls
 * loadAccount. Loading and saving each run a NetworkService call in an AsyncTask, and both end in
 * applyResult, which stores the returned config in account, pushes it into the widgets and
 * refreshes the notice. The progressDialog field doubles as a busy flag: refresh and onSaveClicked
 * start no new request while it is non-null.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.PermissionConfigResponse;
import app.config.AppConfig;
import app.labels.LabeledValue;
import markup.TextMarkup;
import app.tracking.notify.ToastHelper;
import tracking.VisibilityScope;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;
import app.util2.WhitespaceFilters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

public class PermissionActivity extends NavigationDrawerActivity {
    private EditText nameInput;
    private Spinner accessSpinner = null;
    private Spinner guestSpinner = null;

    /**
     * Last config returned by the server. It is null until the first successful load, and
     * onSaveClicked refuses to save while it is null. saveAccount changes this object in place
     * before sending it.
     */
    private PermissionConfigResponse.PermissionConfig account;
    /**
     * Non-null from showProgress(true) until applyResult or onDestroy dismisses it. refresh and
     * onSaveClicked treat a non-null value as a request still in flight.
     */
    private ProgressDialog progressDialog;

    /**
     * Fetches the config off the main thread and shows both the blocking dialog and the
     * swipe-refresh indicator. onPostExecute clears the indicator and applyResult clears the
     * dialog. A null result goes on to applyResult, which reports it as an error.
     */
    private void loadAccount() {
        showProgress(true);
        onRefreshStarted(getString(R.string.share_loading));
        new AsyncTask<Void, Void, PermissionConfigResponse>() {
            @Override
            protected PermissionConfigResponse doInBackground(Void... params) {
                return NetworkService.getInstance().getPermissionConfig();
            }

            @Override
            protected void onPostExecute(PermissionConfigResponse result) {
                hideRefresh();
                applyResult(result);
            }
        }.execute();
    }

    /**
     * Copies the widget state into account and sends it. The server's reply replaces account
     * through applyResult, so the form then shows what the server returned. It relies on account
     * being loaded, which onSaveClicked checks.
     */
    private void saveAccount() {
        // update data
        account.mapViewLevel = ((LabeledValue<VisibilityScope>) accessSpinner.getSelectedItem()).value;
        // The guest password is trimmed before saving, so leading or trailing spaces in the field
        // are not sent.
        account.guestPassword = nameInput.getText().toString().trim();
        account.trackViewLevel = ((LabeledValue<VisibilityScope>) guestSpinner.getSelectedItem()).value;
        showProgress(true);
        new AsyncTask<Void, Void, PermissionConfigResponse>() {
            @Override
            protected PermissionConfigResponse doInBackground(Void... params) {
                return NetworkService.getInstance().updatePermissionConfig(account);
            }

            @Override
            protected void onPostExecute(PermissionConfigResponse result) {
                applyResult(result);
            }
        }.execute();
    }

    /**
     * Showing while a dialog already exists does nothing, so load and save never stack dialogs.
     * Hiding nulls the field, so the busy checks in refresh and onSaveClicked pass again.
     */
    private void showProgress(boolean show) {
        if (show) {
            String statusText = getString(R.string.progress_please_wait);
            if (this.progressDialog == null)
                this.progressDialog = ProgressDialog.show(this, "", statusText);
        } else {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }
    }

    /**
     * Picks the notice text. A null argument means "derive from account": with the map scope set
     * to GUESTS it uses the stored password; with no account, or with any other scope, it shows an
     * error message. A non-null argument (typed text) is used directly as the password. A
     * non-empty password gives a two-colour message with the formatted guest name; otherwise any
     * error text is shown, and if there is none the notice is emptied and hidden.
     */
    private void updateStatus(String guestPassword) {
        boolean guestMode = true;
        String statusText = null;
        CharSequence shareGuestName;
        if (guestPassword == null) {
            // set based on fetched parameters
            if (account == null) {
                statusText = getString(R.string.err_no_share_param);
            } else if (account.mapViewLevel == VisibilityScope.GUESTS) {
                guestMode = true;
                guestPassword = account.guestPassword;
            } else {
                guestMode = false;
                CharSequence modeName = VisibilityScope.GUESTS.getIconLabel(this);
                statusText = getString(R.string.err_guest_disabled, modeName);
            }
        }
        if (guestMode && guestPassword != null && guestPassword.length() > 0) {
            // there is a name and should be made available to guest
            shareGuestName = TextMarkup.format(AppConfig.getUsername(), guestPassword, true, true);
            // Any error text set above is replaced here, so this branch always shows the black
            // header followed by the blue guest name from buildStatusText.
            statusText = getString(R.string.share_guestname_1) + "\n";
            showNotice(buildStatusText(statusText, shareGuestName));
            fadeInNotice();
        } else if (statusText != null && statusText.length() > 0) {
            showNotice(statusText);
            fadeInNotice();
        } else {
            showNotice("");
            hideNotice();
        }
    }

    /**
     * Only the positive button calls saveAccount; cancel leaves the form unsaved. Errors while
     * building or showing the dialog are logged rather than thrown.
     */
    private void confirmDisableGuestMode() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.confirm_unshare_guest)
                    .setMessage(R.string.note_guest_disabled);
            builder.setPositiveButton(R.string.note_disabled, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAccount();
                }
            }).setNegativeButton(R.string.cancel, null).show();
        } catch (Exception ex) {
            TrackerLog.logException("Exception PermissionActivity confirmDisableGuestMode", ex);
        }
    }

    /**
     * Shared completion path for load and save. It always dismisses the progress dialog first,
     * then either adopts the returned config or shows an error toast whose wording depends on
     * whether TrackingService is running. On failure account keeps its previous value, so an
     * earlier config stays editable.
     */
    private void applyResult(PermissionConfigResponse result) {
        showProgress(false);
        if (result != null && result.isOk()) {
            this.account = result.permissionConfig;
            nameInput.setText(account.guestPassword);
            // The selection is reset to -1 first. The loop then selects the entry whose value is
            // the same VisibilityScope as the stored one; enum values are compared by identity.
            accessSpinner.setSelection(-1);
            for (int i = 0; i < accessSpinner.getCount(); i++) {
                if (((LabeledValue<VisibilityScope>) accessSpinner.getItemAtPosition(i)).value == account.mapViewLevel) {
                    accessSpinner.setSelection(i);
                }
            }
            guestSpinner.setSelection(-1);
            for (int i = 0; i < guestSpinner.getCount(); i++) {
                if (((LabeledValue<VisibilityScope>) guestSpinner.getItemAtPosition(i)).value == account.trackViewLevel) {
                    guestSpinner.setSelection(i);
                }
            }

            // setText above has already fired the text watcher with the raw password. This call
            // re-evaluates from account, so a map scope other than GUESTS shows its message
            // instead of the guest name.
            updateStatus(null);
        } else {
            int toastResource;
            if (TrackingService.isRunning) {
                toastResource = R.string.err_load_share_param;
            } else {
                toastResource = R.string.err_service_not_running;
            }
            ToastHelper.showErrorToast(this,
                    toastResource);
        }
    }

    /**
     * Joins message and name into one Spannable, colouring [0, len1) black and [len1, len2) blue.
     * Example: a 7-character message and a 5-character name give black over 0 to 7 and blue over 7
     * to 12.
     */
    private Spannable buildStatusText(String message, CharSequence appendName) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(message);
        int len1 = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, len1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(appendName);
        int len2 = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.BLUE), len1, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Shared by the menu action and swipe refresh. While a request is in flight it only shows a
     * wait toast.
     */
    private void refresh() {
        if (progressDialog != null)
            ToastHelper.showToast(PermissionActivity.this, R.string.action_wait);
        else
            loadAccount();
    }

    /**
     * Guards in order: no loaded config, a request in flight, no access selection. GUESTS saves
     * straight away; any other scope goes through confirmDisableGuestMode first.
     */
    public void onSaveClicked() {
        if (account == null) {
            ToastHelper.showToast(PermissionActivity.this, R.string.err_try_later);
        } else if (progressDialog != null) {
            ToastHelper.showToast(PermissionActivity.this, R.string.action_wait);
        } else if (accessSpinner.getSelectedItem() == null) {
            ToastHelper.showToast(PermissionActivity.this, R.string.choose_option);
        } else {
            if (((LabeledValue<VisibilityScope>) accessSpinner.getSelectedItem()).value == VisibilityScope.GUESTS) {
                saveAccount();
            } else {
                confirmDisableGuestMode();
            }
        }
    }

    @Override
    public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.permission, menu);
        return true;
    }

    @Override
    public boolean onExtraOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            this.onSaveClicked();
            return true;
        } else if (itemId == R.id.action_refresh) {
            refresh();
            return true;
        }
        return false;
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        if (!TrackingService.isRunning) {

            AlertDialogUtil.showInfoDialog(this,
                    getString(R.string.cachedata_title_no_service),
                    getString(R.string.service_not_running_info),
                    new AlertDialogUtil.ActionCallback() {

                        @Override
                        public void onAction() {
                            finish();
                        }
                    });
            return;
        }

        setContentView(R.layout.activity_permission);

        this.nameInput = (EditText) findViewById(R.id.input_guestname);
        this.nameInput.setFilters(new InputFilter[]{WhitespaceFilters.getFilter()});
        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) { //refresh shared name if changed
                // Every edit re-renders the notice from the typed text, so the shown guest name
                // follows the field before saving.
                updateStatus(nameInput.getText().toString());
            }
        });

        this.accessSpinner = (Spinner) findViewById(R.id.spinner_access);
        ArrayAdapter<LabeledValue<VisibilityScope>> listAdapter = new ArrayAdapter<LabeledValue<VisibilityScope>>(this, R.layout.listitem_singleline_verticalpadding);
        listAdapter.setDropDownViewResource(R.layout.listitem_mapbuddy_select);

        this.guestSpinner = (Spinner) findViewById(R.id.spinner_guest);
        ArrayAdapter<LabeledValue<VisibilityScope>> listAdapter1 = new ArrayAdapter<LabeledValue<VisibilityScope>>(this, R.layout.listitem_singleline_verticalpadding);
        listAdapter1.setDropDownViewResource(R.layout.listitem_mapbuddy_select);

        // Adds one LabeledValue per VisibilityScope, in declaration order, each labelled with
        // getIconLabel.
        for (VisibilityScope item : VisibilityScope.values()) {
            listAdapter.add(new LabeledValue<VisibilityScope>(item.getIconLabel(this),
                    item));
            listAdapter1.add(new LabeledValue<VisibilityScope>(item.getIconLabel(this),
                    item));
        }
        this.guestSpinner.setAdapter(listAdapter);

        this.accessSpinner.setAdapter(listAdapter);

        this.accessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The password field is editable only while the access spinner shows GUESTS. A
                // position outside the adapter's range disables it.
                if (position >= 0 && position < accessSpinner.getCount()) {
                    nameInput.setEnabled(((LabeledValue<VisibilityScope>) accessSpinner.getItemAtPosition(position)).value == VisibilityScope.GUESTS);
                } else
                    nameInput.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The initial load comes after all widgets are wired, because applyResult writes into
        // nameInput and both spinners.
        loadAccount();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog from staying attached to the window of a destroyed
        // activity when a request is still running.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        super.onDestroy();
    }

}
