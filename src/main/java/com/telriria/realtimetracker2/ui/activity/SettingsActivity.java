/*
 * Hosts the settings fragment inside the navigation drawer layout and offers menu entries that
 * start the battery wizard (request 1) and the setup wizard (request 0). When either wizard
 * returns, whatever its result, this activity finishes. An intent extra "configureaccount" also
 * opens the account screen at first creation.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;

import com.telriria.realtimetracker2.R;

import app.fragment.SettingsFragment;
import app.util2.TrackerLog;

public class SettingsActivity extends NavigationDrawerActivity
{

    private void showSettingsFragment()
    {
        // The fragment gets an empty arguments bundle and replaces whatever is in
        // fragment_container.
        Fragment settingsFragment = new SettingsFragment();
		
        Bundle args = new Bundle();
        settingsFragment.setArguments(args);

        android.app.FragmentManager fragmentManager = getFragmentManager();
        android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, settingsFragment);
        fragmentTransaction.commit();
    }

    private void startBatteryWizard()
    {
        try {
            Intent intent = new Intent(this, BatteryWizardActivity.class);
            startActivityForResult(intent, 1);
        } catch (Exception ex)
        {
            TrackerLog.logException("Ex", ex);
        }
    }

    private void startSetupWizard()
    {
        try {
            Intent intent = new Intent(this, SetupWizardActivity.class);
            startActivityForResult(intent, 0);
        } catch (Exception ex)
        {
            TrackerLog.logException("Ex", ex);
        }
    }

    @Override
    public boolean buildOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    protected boolean onExtraOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.run_battery_wizard:
                startBatteryWizard();
                return true;

            case R.id.run_setup:
                startSetupWizard();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onAfterCreate(Bundle instanceState)
    {


        showSettingsFragment();
        Intent intent = getIntent();
        // Checking instanceState keeps the account screen from opening again when the activity is
        // recreated, e.g. after a rotation.
        if (instanceState == null && intent != null && intent.hasExtra("configureaccount")) {
            Intent config = new Intent(this, AccountActivity.class);
            startActivity(config);
        }
    }

	@Override
	protected List createGroups() {
		return null;
	}
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Request codes 0 and 1 match the two wizard starts above; other codes leave the activity
    	// open.
    	switch (requestCode) {
	        case 0:
	    		finish();
	            break;
	
	        case 1:
	        	finish();
	            break;

    	}   		
    }
	
	
}
