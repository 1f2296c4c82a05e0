/*
 * A privacy menu screen that wires three rows to a single RowClickListener class, told apart by
 * index.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;

import com.telriria.realtimetracker2.R;

import unnamed.BaseActivity;
import unnamed.RowClickListener;
import unnamed.ScreenIds;

/**
 * Privacy hub with rows for visibility, deleting history and deleting the account.
 */
public final class PrivacyHubActivity extends BaseActivity {

    public static final int defaultIndex = 0;

    @Override
    public int getScreenId() {
        return ScreenIds.PRIVACY_HUB;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_hub);

        // Index 0 is visibility, 1 is delete history and 2 is delete account. Changing an index
        // changes which action a row triggers.
        findViewById(R.id.row_visibility).setOnClickListener(new RowClickListener(this, 0));
        findViewById(R.id.row_delete_history).setOnClickListener(new RowClickListener(this, 1));
        findViewById(R.id.row_delete_account).setOnClickListener(new RowClickListener(this, 2));
    }
}
