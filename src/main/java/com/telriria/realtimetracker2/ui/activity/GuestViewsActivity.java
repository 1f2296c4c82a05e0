/*
 * Adds a GuestViewsFragment to the fragment container on a fresh start, with no arguments and no
 * tag. On recreation, nothing is added.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;

import com.telriria.realtimetracker2.R;

import unnamed.AppActivity;
import unnamed.FragmentOps;
import unnamed.FragmentRegistry;
import unnamed.GuestViewsFragment;

/**
 * Hosts {@link GuestViewsFragment}.
 */
public final class GuestViewsActivity extends AppActivity {

    @Override
    public int getScreenId() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_views);

        if (savedInstanceState == null) {
            final FragmentRegistry fm = getFragmentRegistry();
            final FragmentOps tx = new FragmentOps(fm);
            tx.add(R.id.fragment_container, new GuestViewsFragment(), null);
            tx.commit();
        }
    }
}
