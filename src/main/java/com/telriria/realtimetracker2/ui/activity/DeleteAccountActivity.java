/*
 * Gates the account-deletion screen on the credentials in AppSettings. The id must be positive,
 * and user and secret must be non-null and non-empty. Only when all three hold are the delete
 * button's listener set and the two AccountRunnable threads, modes 0 and 1, started.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;

import com.telriria.realtimetracker2.R;

import unnamed.AccountRunnable;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.DialogClickListener;
import unnamed.DialogParams;
import unnamed.DismissListener;
import unnamed.NavClickListener;
import unnamed.ScreenIds;

/**
 * Screen for deleting the account. Without stored account credentials it only
 * shows an explanatory dialog; otherwise it wires up the delete button and
 * starts two background tasks.
 */
public final class DeleteAccountActivity extends BaseActivity {

    public static final int defaultIndex = 0;

    @Override
    public int getScreenId() {
        return ScreenIds.DELETE_ACCOUNT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        final long accountId = AppSettings.accountId;

        final String user = AppSettings.accountUser;
        final String secret = AppSettings.accountSecret;
        // For example, an id of 0 or an empty secret takes the dialog path, even if the other two
        // values are present.
        if (accountId <= 0 || user == null || user.length() == 0 || secret == null || secret.length() == 0) {
            final DialogBuilder builder = new DialogBuilder(this, 0);
            builder.setTitle(R.string.delete_account_no_account_title);
            builder.setMessage(R.string.delete_account_no_account_body);
            builder.setPositiveButton(R.string.action_ok, new DialogClickListener(this, 1));
            ((DialogParams) builder.params).onDismissListener = new DismissListener(this, 0);
            builder.show();
            // Returning here leaves the delete button without a listener and starts no background
            // work.
            return;
        }

        findViewById(R.id.btn_delete_account).setOnClickListener(new NavClickListener(4, this));

        // The two threads run concurrently, with no ordering between them.
        new Thread(new AccountRunnable(this, 0)).start();
        new Thread(new AccountRunnable(this, 1)).start();
    }
}
