/*
 * Shows the remote command fragment on its own, with no user and no known commands, inside the
 * navigation drawer layout. Its selection listener is empty, so choosing a command does not change
 * this activity. The screen has no extra ads and uses the SMS command ad section.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;

import com.telriria.realtimetracker2.R;

import ads.AdOptions;
import app.fragment.RemoteCommandFragment;
import app.remotecommand.RemoteCommand;

public class SmsCommandActivity extends NavigationDrawerActivity {
    @Override
    protected void onAfterCreate(Bundle instanceState) {
		// Null user and null command list are the same arguments RemoteCommandActivity passes for
		// its all-commands mode.
		RemoteCommandFragment fragment =  RemoteCommandFragment.newInstance(null, null);
          fragment.setCommandListener(new RemoteCommandFragment.CommandListener() {
              @Override
              public void onCommandSelected(RemoteCommand remoteCommand) {

              }
          });

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();

    }

    @Override
    protected boolean isExtraAdEnabled() {
        return false;
    }

    @Override
    protected AdOptions.MenuSection getAdType() {
        return AdOptions.SMS_COMMANDS;
    }

}
