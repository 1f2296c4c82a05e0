/*
 * Runs a five-page first-run wizard in a pager whose tabs are hidden, so pages change only through
 * step callbacks, swipes and the back key. Each page gets the shared settingsMap and an
 * OnStepFinishedListener that moves to the next tab when its step succeeds. onTabChanged sends the
 * user back to the account page if a later page is reached without a user id. The last page sets
 * RESULT_OK and finishes, first starting the battery wizard if the map asks for it.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.TrackingService;

import java.util.HashMap;
import java.util.Map;

import app.account.AccountFragment;
import ads.AdOptions;
import app.tracking.notify.ToastHelper;
import app.config.AppConfig;
import ui.setup.AccountSetupFragment;
import ui.setup.EmailAddressFragment;
import ui.setup.SetupDoneFragment;
import ui.setup.SetupHelpFragment;
import ui.setup.SetupPageFragment;
import app.util2.TrackerLog;

public class SetupWizardActivity extends NavigationDrawerActivity
{
    //number of pages in this wizard
    private int pageCount = 5;

    /**
     * Shared by all pages: each page writes its results here, and the final page reads
     * "primary_setup_completed_next_operation" from it.
     */
    private Map settingsMap = new HashMap();

    @Override
    public boolean buildOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.setup_menu, menu);
        return true;
    }

    @Override
    public void onTabChanged(TabLayout.Tab tab)
    {
        super.onTabChanged(tab);
        int position = tab.getPosition();
        // Hides the keyboard on the account setup page (1) and the email page (3).
        if (position == 1 || position == 3) {
            hideKeyboard();
        }
        //pages after the account page need an account
        if (position > 2 && AppConfig.getUserId() <= 0) {
            ToastHelper.showToast(this, R.string.account_required);
            selectTab(2);
        }
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState)
    {
        super.onBeforeCreate(savedInstanceState);
    	// Tabs stay hidden, so the pages are reached through the wizard's own navigation.
    	setTabsVisible(false);
    }
    
    @Override
	public FragmentStateAdapter createPagerAdapter() {
		return new SetupPagerAdapter(this);
	}

    @Override
    protected boolean isExtraAdEnabled()
    {
        return false;
    }

    @Override
    protected AdOptions.MenuSection getAdType()
    {
        return AdOptions.SETUP_WIZARD;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves settings each time the wizard leaves the foreground, so settings changed on pages
        // so far are kept even if the wizard is not completed.
        AppConfig.savePreferences();
    }

	/**
	 * Back steps to the previous page; only on page 0 does it return false and leave the default
	 * back handling to the base class.
	 */
	@Override
	protected boolean onBackIntercepted() {
		boolean handled = false;

		if (getCurrentTabIndex() > 0) {
			handled = true;
			selectTab(getCurrentTabIndex() - 1);
		}

		return handled;
	}

    //the wizard state is not saved
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

	@Override
    protected void onAfterCreate(Bundle instanceState)
    {
        // Keeps one page on each side alive, so the pages next to the current one are not
        // recreated when moving one step.
        setOffscreenPageLimit(1);
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private void startBatteryWizard(){
        try {
            Intent intent = new Intent(this, BatteryWizardActivity.class);
            startActivityForResult(intent, 0);
        } catch (Exception ex)
        {
            TrackerLog.logException("Ex", ex);
        }
    }

    /**
     * Callback each page uses to report that its step is done; success moves the wizard on.
     */
    public interface OnStepFinishedListener {
        public void onStepFinished(boolean success);
    }

    public class SetupPagerAdapter extends FragmentStateAdapter
    {
        public SetupPagerAdapter(FragmentActivity activity)
        {
            super(activity);
        }

        /**
         * Builds a new fragment for each position and wires its listener to select the next tab.
         */
        @Override
        public Fragment createFragment(int position)
        {
            Fragment fragment =  null;
            SetupPageFragment setupPage;

            switch (position) {
                case 0:
                    setupPage = SetupHelpFragment.newInstance(settingsMap);
                    setupPage.setWizard(new OnStepFinishedListener()
                    {
                        public void onStepFinished(boolean success)
                        {
                            if (success) {
                                selectTab(1);
                            }
                        }
                    });
                    fragment = setupPage;
                    break;

                case 1:
                    setupPage = AccountSetupFragment.newInstance(settingsMap);
                    setupPage.setWizard(new OnStepFinishedListener()
                    {
                        public void onStepFinished(boolean success)
                        {
                            if (success) {
                                selectTab(2);
                            }
                        }
                    });
                    fragment = setupPage;
                    break;

                case 2:
                    setupPage = new AccountFragment();
                    ((AccountFragment)setupPage).setHost(SetupWizardActivity.this);

                    setupPage.setResults(settingsMap);
                    setupPage.setWizard(new OnStepFinishedListener()
                    {
                        public void onStepFinished(boolean success)
                        {
                            if (success) {
                                // After a successful account step the tracking service is started
                                // if it is not already running, before the email page is shown.
                                if (TrackingService.isRunning == false){
                                    TrackingService.startService(SetupWizardActivity.this);
                                }
                                selectTab(3);
                            }
                        }
                    });
                    fragment = setupPage;
                    break;

                case 3:
                    setupPage = new EmailAddressFragment();
                    setupPage.setResults(settingsMap);
                    setupPage.setWizard(new OnStepFinishedListener()
                    {
                        public void onStepFinished(boolean success)
                        {
                            if (success) {
                                selectTab(4);
                            }
                        }
                    });
                    fragment = setupPage;
                    break;

                case 4:
                    setupPage = new SetupDoneFragment();
                    setupPage.setResults(settingsMap);
                    setupPage.setWizard(new OnStepFinishedListener()
                    {
                        public void onStepFinished(boolean success)
                        {
                            if (success) {
                                // Battery wizard is started before finish, so its screen opens as
                                // this wizard closes.
                                if ("next_operation_battery_wizard".equals(settingsMap.get("primary_setup_completed_next_operation"))){
                                    startBatteryWizard();
                                }
                                final Intent resultIntent = new Intent();

                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        }
                    });
                    fragment = setupPage;
                    break;

            }

            return fragment;
        }




        @Override
        public int getItemCount()
        {
            return pageCount;
        }
    }
}
