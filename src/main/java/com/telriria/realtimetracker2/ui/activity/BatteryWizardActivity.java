/*
 * A setup wizard on the drawer activity's pager, whose pages all write their answers into one
 * shared setupValues map. The pages run summary, accuracy, track-all-data, then interval or
 * battery mode, and last battery mode. The adapter exposes only currentPage pages, and selectTab
 * resizes that count before moving, so later steps appear as earlier ones finish. onTabChanged
 * sends the user back to the first page with a missing answer, or to the interval page when
 * AppConfig warns about the interval. Each pause reloads the service.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;

import java.util.HashMap;
import java.util.Map;

import ads.AdOptions;
import app.config.AppConfig;
import app.tracking.notify.ToastHelper;
import app.ui.wizard.AccuracyFragment;
import app.ui.wizard.BatteryModeFragment;
import app.ui.wizard.IntervalFragment;
import app.ui.wizard.SummaryFragment;
import app.ui.wizard.TrackAllDataFragment;
import ui.setup.SetupPageFragment;

public class BatteryWizardActivity extends NavigationDrawerActivity {

    /**
     * Answers shared by every page fragment and read by the checks in onTabChanged, under keys
     * such as high_accuracy, track_all_data and gps_update_interval.
     */
    private Map setupValues = new HashMap();
    /**
     * Number of pages the adapter reports, starting at 4; selectTab sets it to the index plus one,
     * e.g. selectTab(2) leaves three pages.
     */
    private int currentPage = 4;
    /**
     * Set after the track-all-data step from the resolved tracking mode; it decides what page 3
     * asks for and whether the interval is checked.
     */
    private boolean standardGps = false;

    FragmentStateAdapter pagerAdapter2 = null;

    private Handler handler2 = new Handler();

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // No call for super().
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        setOffscreenPageLimit(1);
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState) {
        super.onBeforeCreate(savedInstanceState);
        setTabsVisible(false);
    }


    @Override
    public void onTabChanged(TabLayout.Tab tab) {
        super.onTabChanged(tab);
        final int selectedPage = tab.getPosition();
        // The checks are not exclusive: on page 3 with both keys missing, both toasts show and
        // selectTab(1) then selectTab(2) run, so page 2 is selected last.
        if (selectedPage > 1 && !setupValues.containsKey("high_accuracy")) {
            ToastHelper.showToast(this, R.string.msg_there_was_unexpected_input_please_try_again);
            selectTab(1);
        }
        if (selectedPage > 2 && !setupValues.containsKey("track_all_data")) {
            ToastHelper.showToast(this, R.string.msg_there_was_unexpected_input_please_try_again);
            selectTab(2);
        }
        if (standardGps && selectedPage > 3) {
            if (!setupValues.containsKey("gps_update_interval")) {
                ToastHelper.showToast(this, R.string.msg_there_was_unexpected_input_please_try_again);
                selectTab(3);
            } else {
                final String warning = AppConfig
                        .getGpsUpdateIntervalWarning((Integer) setupValues.get("gps_update_interval") * 1000);
                if (warning != null) {
                    ToastHelper.showTextToast(this, warning);
                    selectTab(3);
                }
            }
        }

    }

    @Override
    protected void selectTab(final int index) {
        // Resizing first makes the target index exist: the adapter then reports the index plus one
        // pages, so every later page is dropped.
        currentPage = index + 1;
        (pagerAdapter2).notifyDataSetChanged();
        // Posting defers the parent's selection to a later turn of this thread's message loop,
        // after this method and the data change notification return.
        handler2.post(new Runnable() {

            @Override
            public void run() {
                BatteryWizardActivity.super.selectTab(index);

            }
        });

    }

    @Override
    protected boolean isExtraAdEnabled() {
        return false;
    }

    @Override
    protected AdOptions.MenuSection getAdType() {
        return AdOptions.batteryWizard;
    }

    public class BatteryWizardPagerAdapter extends FragmentStateAdapter {

        public BatteryWizardPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(final int position) {
            SetupPageFragment fragment = null;

            // One listener serves every page: RESTART returns to the summary page, CLOSE finishes,
            // and BACK steps back one page through onBackIntercepted.
            SetupPageFragment.ResultListener resultListener = new SetupPageFragment.ResultListener() {

                @Override
                public void onResult(SetupPageFragment.WizardAction action) {
                    switch (action) {
                        case RESTART:
                            selectTab(0);
                            break;
                        case CLOSE:
                            finish();
                            break;
                        case BACK:
                            onBackIntercepted();
                            break;

                        default:
                            break;
                    }

                }
            };
            // Each page's step listener selects the next page only when the step is accomplished;
            // pages 1 to 3 post that move to a Handler, while pages 0 and 4 act at once.
            switch (position) {
                case 0:
                    fragment = SummaryFragment.newInstance(setupValues);
                    fragment.setWizard(new SetupWizardActivity.OnStepFinishedListener() {

                        @Override
                        public void onStepFinished(boolean accomplished) {
                            int requestedPage = currentPage;
                            if (accomplished) {
                                selectTab(1);
                            }
                        }
                    });
                    fragment.setListener(resultListener);
                    break;
                case 1:
                    fragment = AccuracyFragment.newInstance(setupValues);
                    fragment.setWizard(new SetupWizardActivity.OnStepFinishedListener() {

                        @Override
                        public void onStepFinished(boolean accomplished) {
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    int requestedPage = currentPage;
                                    if (accomplished) {
                                        selectTab(2);
                                    }

                                }
                            });

                        }
                    });
                    fragment.setListener(resultListener);
                    break;
                case 2:
                    fragment = TrackAllDataFragment.newInstance(setupValues);
                    fragment.setWizard(new SetupWizardActivity.OnStepFinishedListener() {

                        @Override
                        public void onStepFinished(boolean accomplished) {
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    // standardGps is resolved from the answers so far, before page
                                    // 3 is created, and this chooses page 3's fragment type.
                                    standardGps = BatteryModeFragment.TrackingMode.STANDARD_GPS == BatteryModeFragment
                                            .resolveTrackingMode(setupValues);
                                    final boolean isStandardGps = standardGps;
                                    if (accomplished) {
                                        selectTab(3);
                                    }

                                }
                            });

                        }
                    });
                    fragment.setListener(resultListener);
                    break;
                case 3:
                    // Under standard GPS page 3 asks for an interval; otherwise it shows battery
                    // mode, which page 4 then shows again.
                    if (standardGps) {
                        fragment = IntervalFragment.newInstance(setupValues);
                    } else {
                        fragment = BatteryModeFragment.newInstance(setupValues);
                    }
                    fragment.setWizard(new SetupWizardActivity.OnStepFinishedListener() {

                        @Override
                        public void onStepFinished(boolean accomplished) {
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    int requestedPage = currentPage;
                                    if (accomplished) {
                                        selectTab(4);
                                    }

                                }
                            });

                        }
                    });
                    fragment.setListener(resultListener);
                    break;
                case 4:

                    fragment = BatteryModeFragment.newInstance(setupValues);
                    fragment.setWizard(new SetupWizardActivity.OnStepFinishedListener() {

                        @Override
                        public void onStepFinished(boolean accomplished) {
                            int requestedPage = currentPage;
                            if (accomplished) {
                                // Finishing the last page closes the wizard, and the pause that
                                // follows reloads the service.
                                finish();
                            }
                        }
                    });
                    fragment.setListener(resultListener);

                    break;

            }

            return fragment;

        }

        @Override
        public int getItemCount() {
            return currentPage;
        }
    }


    @Override
    public FragmentStateAdapter createPagerAdapter() {
        pagerAdapter2 = new BatteryWizardPagerAdapter(this);
        return (pagerAdapter2);
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppConfig.reloadService(this);
    }


    @Override
    protected boolean onBackIntercepted() {
        boolean result = false;
        // On the first page nothing happens and false is returned; otherwise the previous page is
        // selected, which also trims the page count, e.g. going back from page 3 leaves three
        // pages.
        if (getCurrentTabIndex() > 0) {
            final int pageIndex = getCurrentTabIndex();
            selectTab(pageIndex - 1);
            result = true;
        }
        return result;
    }

}
