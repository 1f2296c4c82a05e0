/*
 * Shows the user's privileges in a pull-to-refresh list and can open the purchase screen for one
 * privilege as soon as the fragment first appears. The constructor sets up a lazily created
 * AppViewModel and registers purchaseLauncher. onViewCreated then binds the views, hides the
 * credits hero section and attaches an empty PrivilegeAdapter. It starts the first load through
 * refreshPrivileges, which both the initial call and the swipe listener use. Only on a fresh
 * creation does it check the bundle held in o for a purchase request and launch
 * PrivilegeScheduleActivity through purchaseLauncher.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.PrivilegeScheduleActivity;
import com.telriria.realtimetracker2.ui.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.EnumSet;

import unnamed.AppViewModel;
import unnamed.EmbedType;
import unnamed.LazyViewModel;
import unnamed.ListUtils;
import unnamed.LoadPrivilegesTask;
import unnamed.PremiumCallback;
import unnamed.PremiumClickListener;
import unnamed.PremiumViewModelProducer;
import unnamed.PrivilegeAdapter;
import unnamed.PurchaseLauncher;
import unnamed.Reflection;
import unnamed.StartActivityContract;
import unnamed.ViewUtils;

public final class PremiumFragment extends Fragment {
    public ListView listView;
    public SwipeRefreshLayout swipeRefresh;
    public PrivilegeAdapter adapter;
    public boolean loaded;
    public TextView creditsCountView;
    public View btnEarnCredits;
    public View creditsHeroSection;

    public int pendingCount;
    public int selectedCount;
    public final LazyViewModel viewModel;
    public final PurchaseLauncher purchaseLauncher;

    public PremiumFragment() {
        viewModel = new LazyViewModel(Reflection.getOrCreateKotlinClass(AppViewModel.class), new PremiumViewModelProducer(this, 0), new PremiumViewModelProducer(this, 2), new PremiumViewModelProducer(this, 1));
        // Registered in the constructor, before any view exists, so it is ready when onViewCreated
        // launches the purchase screen; PremiumCallback with 1 receives the result.
        purchaseLauncher = (PurchaseLauncher) f0(new PremiumCallback(this, 1), new StartActivityContract(4));
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premium, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        ViewUtils.setEdgeToEdge(view, true);
        ((MaterialToolbar) view.findViewById(R.id.toolbar)).setNavigationOnClickListener(new PremiumClickListener(this, 0));
        View findViewById = view.findViewById(R.id.listview);
        this.listView = (ListView) findViewById;
        View findViewById2 = view.findViewById(R.id.swiperefresh);
        this.swipeRefresh = (SwipeRefreshLayout) findViewById2;
        View findViewById3 = view.findViewById(R.id.tv_credits_count);
        this.creditsCountView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.btn_earn_credits);
        this.btnEarnCredits = findViewById4;
        View findViewById5 = view.findViewById(R.id.creditsHeroSection);
        this.creditsHeroSection = findViewById5;
        // 8 is View.GONE, so the credits hero section starts hidden each time the view is built.
        findViewById5.setVisibility(8);
        View view_ = this.btnEarnCredits;
        if (view_ == null) {
            throw null;
        }
        view_.setOnClickListener(new PremiumClickListener(this, 1));
        // The adapter starts with an empty list; rows arrive only once a load has run.
        this.adapter = new PrivilegeAdapter(this, i0(), new ArrayList());
        ListView listView_ = this.listView;
        if (listView_ == null) {
            throw null;
        }
        PrivilegeAdapter adapter_ = this.adapter;
        listView_.setAdapter(adapter_);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefreshLayout_ = this.swipeRefresh;
        if (swipeRefreshLayout_ != null) {
            swipeRefreshLayout_.setOnRefreshListener(new PremiumCallback(this, 0));
            // Runs on every view creation, including after a restore, so the list is always
            // reloaded.
            this.refreshPrivileges();
            // savedInstanceState is null only on a first creation, so the purchase screen is not
            // launched again after recreation.
            if (savedInstanceState == null) {
                BaseBundle arguments_ = this.o;
                // A missing bundle or key yields 0, which skips the launch.
                int n4 = arguments_ != null ? arguments_.getInt("openPurchasePrivilege", 0) : 0;
                if (n4 > 0) {
                    // n4 is read as a set of EmbedType flags, and only the element returned by
                    // firstOrNull is used; a null result means the set gave nothing and no
                    // activity starts.
                    EnumSet<EmbedType> enumSets_ = EmbedType.parseFlags(n4);
                    EmbedType privilegeType_ = (EmbedType) ListUtils.firstOrNull(enumSets_);
                    if (privilegeType_ != null) {
                        Intent intent_ = new Intent(i0(), PrivilegeScheduleActivity.class);
                        intent_.putExtra("telriria_privilege_id", privilegeType_.privilegeId);
                        // Asks PrivilegeScheduleActivity to open its purchase dialog straight
                        // away, not just to show the schedule.
                        intent_.putExtra("open_purchase_dialog", true);
                        this.purchaseLauncher.launch(intent_, null);
                    }
                }
            }
        } else {
            throw null;
        }
    }

    /**
     * Turns the spinner on before starting LoadPrivilegesTask, so the user sees loading at once
     * whether the call came from onViewCreated or from a swipe.
     */
    public final void refreshPrivileges() {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefreshLayout_ = this.swipeRefresh;
        if (swipeRefreshLayout_ != null) {
            swipeRefreshLayout_.setRefreshing(true);
            new LoadPrivilegesTask(this, 1).execute(new Void[0]);
        } else {
            throw null;
        }
    }
}
