/*
 * Fills the farewell body with the application name and sends the sign-in button to
 * NavClickListener mode 6. Back presses are routed to Callback mode 2.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.telriria.realtimetracker2.R;

import unnamed.AppActivity;
import unnamed.BackCallbackFactory;
import unnamed.Callback;
import unnamed.NavClickListener;
import unnamed.ScreenIds;

/**
 * Screen shown after the account has been deleted. The body text contains the
 * application name; the button leads on to sign-in.
 */
public final class FarewellActivity extends AppActivity {

    public static final int defaultIndex = 0;

    @Override
    public int getScreenId() {
        return ScreenIds.FAREWELL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farewell);

        // The name is substituted into the placeholder of the body's format string.
        final String appName = getString(R.string.app_name);

        ((TextView) findViewById(R.id.tv_farewell_body1)).setText(getString(R.string.delete_account_done_body_1, appName));

        ((MaterialButton) findViewById(R.id.btn_go_to_signin)).setOnClickListener(new NavClickListener(6, this));

        // Uses the same back-callback factory mode 5 as the deletion progress screen.
        getBackDispatcher().addCallback(this, new BackCallbackFactory(5, new Callback(2, this)));
    }
}
