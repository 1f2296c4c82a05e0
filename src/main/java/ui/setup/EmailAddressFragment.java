/*
 * Wizard page that collects an email address, either typed in or picked from device accounts,
 * saves it to the server, and on success records it in the shared results map under
 * "email_address" before signalling the wizard. The autofill path runs from the fill button
 * through a permission request to fillEmail, which reads matching account names and fills the
 * field directly or through a chooser dialog. Cancelling records a null address instead. The page
 * starts fully transparent when no user id is stored yet and fades in once one appears while the
 * page is visible.
 */
package ui.setup;

import permission.PermissionHelper;
import app.api.model.GeneralResponse;
import choice.ChoiceAdapter;
import choice.ChoiceDialogFragment;
import app.config.AppConfig;
import app.labels.TextProvider;
import app.tracking.notify.ToastHelper;
import app.util2.TrackerLog;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class EmailAddressFragment extends SetupPageFragment {

    TextView emailField;

    Button fillButton;

    Button saveButton;

    private View contentView;
    private ScrollView scrollView;

    /**
     * Returns account names that look like email addresses, but only when both GET_ACCOUNTS and
     * READ_CONTACTS are granted; otherwise it returns an empty list, which fillEmail reports with
     * a toast.
     */
    public static List getEmailCandidates( Context context ) {
        if (PermissionHelper.hasPermission(Manifest.permission.GET_ACCOUNTS) && PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS) ) {
            return findAccountEmails(context);
        }
        else {
            return new ArrayList();
        }
    }

    private static List findAccountEmails( Context context) {
        List emails = new ArrayList();
        Pattern pat = Patterns.EMAIL_ADDRESS;

        AccountManager mgr = AccountManager.get(context);
        Account[] accounts = mgr.getAccounts();

        for (Account acc : accounts) {
            if (pat.matcher(acc.name).matches()) {
                emails.add(acc.name);
            }
        }
        return emails;
    }

    /**
     * Created in onCreateView and used both by the fill button's permission request and by
     * onRequestPermissionsResult, so both go through the same instance.
     */
    private PermissionHelper permissionHelper;


    /**
     * Chooses how to fill the field from the candidate count: zero shows a toast, exactly one is
     * written straight into the field, and two or more open a chooser. Any exception is logged,
     * not propagated.
     */
    private void fillEmail() {
        try {
            List emails = getEmailCandidates(getActivity());

            if (emails.size() == 0) {
                ToastHelper.showMessage(getActivity(), 2131755225);
            } else if (emails.size() == 1) {
                String email = (String) emails.get(0);
                emailField.setText(email);
            } else {
                showEmailChooser(emails);
            }
        }
        catch ( Exception ex) {
            TrackerLog.logException("Ex EmailAddressFrag.fillEmail", ex);
        }
    }

    public void showEmailChooser( List emails) {
        // Wraps each address in an EmailItem so the chooser can show it through TextProvider.
        final List<EmailItem> items = new ArrayList();
        for (String email : (List<String>) emails) {
            items.add(new EmailItem(email));
        }

        final ChoiceDialogFragment dialog = new ChoiceDialogFragment<>();

        // Starts with an empty selection set, so no address is preselected.
        dialog.setup(items, new HashSet<>(), null);

        ChoiceDialogFragment.DialogOptions options = new ChoiceDialogFragment.DialogOptions();
        options.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);
        // The first tap dismisses the dialog and copies that address into the field; nothing is
        // saved until the user presses save.
        options.setClickListener(new ChoiceAdapter.OnItemClickListener<EmailItem>() {
            @Override
            public void onItemClicked(int position, EmailItem item) {
                dialog.dismiss();
                emailField.setText(item.email);
            }
        });
        options.setTitle3(getString(2131756275));
        dialog.setOptions(options);

        dialog.show(getParentFragmentManager(), "dialog");
    }


    /**
     * Chooser item whose key and display name are both the raw address, so no resource lookup is
     * needed.
     */
    public static class EmailItem implements TextProvider {

        private String email;

        public EmailItem( String email ) {
            this.email = email;
        }

        @Override
        public String getKey() {
            return email;
        }

        @Override
        public String getDisplayName(Context context) {
            return email;
        }
    }

    /**
     * Validates locally first: null or a value not matching Patterns.EMAIL_ADDRESS shows a toast
     * and sends nothing. A valid address is sent to the server on a background thread while a
     * progress dialog covers the page.
     */
    private void saveEmail( final String email ) {
        try {
            if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ToastHelper.showMessage(getActivity(), 2131756308);
                return;
            }
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(2131756094));

            new AsyncTask<Void, Void, GeneralResponse>() {
                @Override
                protected GeneralResponse doInBackground(Void... params) {
                    // Runs off the main thread, keeping the network call away from the UI.
                    return NetworkService.getInstance().updatePersonalData(email);
                }

                @Override
                protected void onPostExecute(GeneralResponse response) {
                    // If getActivity() returns null, all UI work is skipped, including dismissing the
                    // progress dialog.
                    if (getActivity() != null) {
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // The server response picks the toast text on success and on failure
                            // alike.
                            int translationResource = response.getTranslationResource();
                            ToastHelper.showTranslatedMessage(getActivity(), translationResource);

                            // Only a successful save records the address and lets the wizard
                            // advance; on failure the page stays so the user can correct the
                            // entry.
                            if (response.isOk()) {
                                results.put("email_address", email);
                                notifyWizard(true);
                            }
                        }
                        catch ( Exception ex ) {
                            TrackerLog.logException("Exception EmailAddressFragment.saveEmail.onPostExecute", ex);
                        }
                    }
                }
            }.execute();
        }
        catch (Exception e) {
            TrackerLog.logException("Ex saveEmail", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        permissionHelper = new PermissionHelper();

        // Kept in a field rather than a local because setMenuVisibility later reads its alpha.
        rootView = inflater.inflate(2131427416, container, false);
        contentView = rootView.findViewById(R.id.contentView);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);

        emailField = rootView.findViewById(R.id.emailField);

        fillButton = rootView.findViewById(R.id.button_fill);
        saveButton = rootView.findViewById(R.id.button_save);

        Button cancel = rootView.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel writes null under the same key and still lets the wizard go forward, so
                // the step can be passed without an address.
                results.put("email_address", null);
                notifyWizard(true);
            }
        });

        saveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw field text; saveEmail does all validation.
                saveEmail(emailField.getText().toString());
            }
        });

        fillButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Requests both account-related permissions together; fillEmail runs only when the
                // callback reports all of them granted, and a partial grant does nothing.
                permissionHelper.requestPermissions(null, EmailAddressFragment.this, true,
                        0,
                        new String [] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS},
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionResult(int requestId, String[] permissions, int[] grantResults, boolean allGranted) {
                                if (allGranted) {
                                    fillEmail();
                                }
                            }
                        }
                );
            }
        });

        // A user id below 1 makes the page invisible through zero alpha; it stays laid out and
        // still receives touches until setMenuVisibility fades it in.
        if ( AppConfig.getUserId() < 1 ) {
            rootView.setAlpha(0f);
        }
        else {
            rootView.setAlpha(1f);
        }

        return rootView;
    }

    View rootView;

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        // The base call runs onPageShown and, when visible, schedules the auto-scroll before the
        // fade-in check below.
        super.setMenuVisibility(isVisibleToUser);

        if (isVisibleToUser && AppConfig.getUserId() > 0 && rootView.getAlpha() == 0f ) {
            // account has been created in the meantime, show animated
            rootView.setAlpha(1f);

            // Fades from transparent to opaque over 500 ms after a 500 ms start delay;
            // setFillAfter keeps the opaque end state.
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setStartOffset(500);
            anim.setDuration(500);
            anim.setFillAfter(true);
            anim.setInterpolator(new AccelerateInterpolator());
            rootView.startAnimation(anim);
        }

    }

    @Override
    protected void onPageShown() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the system result to the same helper that issued the request in the fill
        // button's listener.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    protected View getContentView() {
        return contentView;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }
}
