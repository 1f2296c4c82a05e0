package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.fragment.EmbedOnWebsiteFragment;

import unnamed.AppActivity;
import unnamed.FragmentOps;
import unnamed.FragmentRegistry;

/**
 * Hosts {@link EmbedOnWebsiteFragment} for the "Embed On Website" action.
 * Accepts an optional {@code preselectUrl} extra that is handed to the fragment.
 */
public final class EmbedOnWebsiteActivity extends AppActivity {

    @Override
    public int getScreenId() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embed_on_website);

        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            final EmbedOnWebsiteFragment fragment = new EmbedOnWebsiteFragment();
            // Pass optional preselectUrl extra to fragment
            final String preselectUrl = getIntent().getStringExtra("preselectUrl");
            // Arguments are set only when the extra is present, so the fragment may receive none.
            if (preselectUrl != null) {
                final Bundle args = new Bundle();
                args.putString("preselectUrl", preselectUrl);
                fragment.setArguments(args);
            }
            final FragmentRegistry fm = getFragmentRegistry();
            final FragmentOps tx = new FragmentOps(fm);
            tx.add(R.id.fragment_container, fragment, null);
            tx.commit();
        }
    }
}
