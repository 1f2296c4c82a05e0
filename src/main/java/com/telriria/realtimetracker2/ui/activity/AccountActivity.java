/*
 * A two-page account screen built on the drawer activity's pager: page 0 registers and page 1
 * signs in. Both pages are AccountFragment instances that differ only in the account_setup_mode
 * value handed to them. The pager opens on sign-in when AppConfig already holds a username, and on
 * register otherwise. A finished step, or the close menu item, ends the activity with
 * RESULT_CANCELED and an empty intent.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;

import java.util.HashMap;
import java.util.Map;

import app.account.AccountFragment;
import app.config.AppConfig;
import app.util2.TrackerLog;
import ui.setup.AccountSetupFragment;

public class AccountActivity extends NavigationDrawerActivity {

    private final int registerTab;
    private final int signInTab;

    public AccountActivity() {
        this.registerTab = 0;
        this.signInTab = 1;
    }

    @Override
    public void onTabConfigure(TabLayout.Tab tab, int position) {
        super.onTabConfigure(tab, position);
        // Positions other than 0 and 1 keep the text set by the parent.
        switch (position) {
            case 0:
                tab.setText(R.string.Register);
                break;
            case 1:
                tab.setText(R.string.SignIn);
                break;
        }
    }

    @Override
    public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close_account, menu);
        return true;
    }


    @Override
    protected boolean onExtraOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_account_close) {
            try {
                // Closing reports RESULT_CANCELED with an empty intent, the same as a finished
                // step.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            } catch (Exception e) {
                TrackerLog.logException(
                        "Exception AccountActivity.cancel", e);
            }
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    public class AccountPagerAdapter extends FragmentStateAdapter {

        public AccountPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {

            AccountFragment fragment = new AccountFragment();
            // A fresh map for each page carries its initial values into the fragment; a position
            // other than 0 or 1 leaves it empty.
            Map initValues = new HashMap();
            fragment.setHost(AccountActivity.this);
            fragment.setWizard(new SetupWizardActivity.OnStepFinishedListener() {
                @Override
                public void onStepFinished(boolean accomplished) {
                    if (accomplished) {
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                }
            });
            switch (position) {
                case 0:
                    initValues.put(
                            "account_setup_mode",
                            AccountSetupFragment.AccountMode.REGISTER);
                    break;
                case 1:
                    initValues.put(
                            "account_setup_mode",
                            AccountSetupFragment.AccountMode.SIGN_IN);
                    break;
            }

            fragment.setResults(initValues);
            return fragment;
        }

        @Override
        public int getItemCount() {
            // Must match the cases in createFragment and onTabConfigure.
            return 2;
        }
    }

    @Override
    public boolean isTabsVisibleOverride() {
        return false;
    }

    @Override
    public FragmentStateAdapter createPagerAdapter() {
        return new AccountPagerAdapter(this);
    }

    @Override
    public int getInitialPage() {
        // A null or empty username opens register (0); any stored name opens sign-in (1).
        return !(AppConfig.getUsername() == null || AppConfig
                .getUsername().length() == 0) ? 1 : 0;
    }

}
