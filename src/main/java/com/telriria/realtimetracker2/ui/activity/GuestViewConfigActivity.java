/*
 * Hosts the guest view configuration fragment and forwards up to two intent extras as its
 * arguments. The fragment is added only on a fresh start.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.fragment.GuestViewConfigFragment;

import unnamed.AppActivity;
import unnamed.FragmentOps;
import unnamed.FragmentRegistry;

/**
 * Hosts {@link GuestViewConfigFragment}. Optional {@code viewConfigJson} and
 * {@code existingNames} extras are handed to the fragment.
 */
public final class GuestViewConfigActivity extends AppActivity {

    @Override
    public int getScreenId() {
        // Returns 1, the same screen id as GuestViewsActivity.
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_view_config);

        // On recreation, savedInstanceState is non-null, so no second fragment is added.
        if (savedInstanceState == null) {
            final GuestViewConfigFragment fragment = new GuestViewConfigFragment();
            // Pass viewConfigJson and existingNames extras to fragment
            final String configJson = getIntent().getStringExtra("viewConfigJson");
            final String[] existingNames = getIntent().getStringArrayExtra("existingNames");
            // An arguments bundle is attached only if at least one extra is present, and each key
            // is set only when its extra is non-null.
            if (configJson != null || existingNames != null) {
                final Bundle args = new Bundle();
                if (configJson != null) args.putString("viewConfigJson", configJson);
                if (existingNames != null) args.putStringArray("existingNames", existingNames);
                fragment.setArguments(args);
            }
            final FragmentRegistry fm = getFragmentRegistry();
            final FragmentOps tx = new FragmentOps(fm);
            // The fragment is added without a tag.
            tx.add(R.id.fragment_container, fragment, null);
            tx.commit();
        }
    }
}
