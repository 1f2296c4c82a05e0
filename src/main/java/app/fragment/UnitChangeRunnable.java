/*
 * Replays change events for both distance keys through the fragment, so their summaries are
 * rebuilt in the new unit after unitId changes.
 */
package app.fragment;

class UnitChangeRunnable implements Runnable
{

    final PrefChangeRunnable runnable;

    UnitChangeRunnable(PrefChangeRunnable prefchangerunnable)
    {
        runnable = prefchangerunnable;
    }

    @Override
    public void run()
    {
        runnable.fragment.onSharedPreferenceChanged(runnable.sharedPreferences, "minGPSDistanceMeters");
        runnable.fragment.onSharedPreferenceChanged(runnable.sharedPreferences, "moveMonitorNetworkLocationDistanceThresholdMeters");
    }
}
