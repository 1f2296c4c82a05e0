/*
 * Lists the user's loaded tracks and switches between an empty-state box and the track list.
 * onViewCreated binds the views, fills the empty-state box and builds an ExtraTrackAdapter. It
 * then wires the toolbar menu, row context menus, row clicks and the FAB, and shows a premium
 * banner unless EmbedType.TRACK_LOADING is among AppSettings.enabledPrivileges. loadTracks copies
 * the tracks in UserRepository.instance.tracksCache into the adapter, and updateEmptyState then
 * sets which views are visible. If the bundle in o carries a positive startDate and endDate and no
 * listed track has exactly that range, showTrackRangeDialog opens a TrackRangeDialog prefilled
 * with the range.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.widget.InfoBannerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import unnamed.AppSettings;
import unnamed.AppViewModel;
import unnamed.EmbedType;
import unnamed.ErrorLogger;
import unnamed.ExtraTrackAdapter;
import unnamed.LazyViewModel;
import unnamed.ModelClass;
import unnamed.Reflection;
import unnamed.RangeSelectionCallback;
import unnamed.TrackData;
import unnamed.TrackItem;
import unnamed.TrackItemClickListener;
import unnamed.TrackRangeDialog;
import unnamed.TracksClickListener;
import unnamed.TracksMenuItemListener;
import unnamed.TracksPremiumAction;
import unnamed.TracksViewModelProducer;
import unnamed.UserRepository;
import unnamed.ViewUtils;

public final class TracksFragment extends Fragment {
    public View generalInfoBox;
    public View extraTracksBox;
    public View hintTrackOnMapView;
    public ListView listView;
    public ExtraTrackAdapter tracksAdapter;
    public InfoBannerView infoBanner;
    public ExtendedFloatingActionButton fab;
    public final LazyViewModel viewModel;


    public TracksFragment() {
        super();
        // The AppViewModel is built lazily from the three TracksViewModelProducer instances, not
        // at construction time.
        this.viewModel = new LazyViewModel((ModelClass) Reflection.getOrCreateKotlinClass(AppViewModel.class), new TracksViewModelProducer(this, 0), new TracksViewModelProducer(this, 2), new TracksViewModelProducer(this, 1));
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        ViewUtils.setEdgeToEdge(view, true);
        Toolbar customToolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
        customToolbar.setNavigationOnClickListener(new TracksClickListener(this, 0));
        // The toolbar menu and the adapter rows below each get their own TracksMenuItemListener
        // bound to this fragment.
        customToolbar.inflateMenu(R.menu.loadtracks_menu);
        customToolbar.setOnMenuItemClickListener(new TracksMenuItemListener(this));
        View view2 = view.findViewById(R.id.listview);
        this.listView = (ListView) view2;
        View view3 = view.findViewById(R.id.gbGeneralInfo);
        this.generalInfoBox = view3;
        View view4 = view.findViewById(R.id.gbExtraTracks);
        this.extraTracksBox = view4;
        View view5 = view.findViewById(R.id.tvHintTrackOnMap);
        this.hintTrackOnMapView = view5;
        View view6 = view.findViewById(R.id.infoBanner);
        this.infoBanner = (InfoBannerView) view6;
        View view41 = view.findViewById(R.id.fab_standard);
        this.fab = (ExtendedFloatingActionButton) view41;

        View generalInfo_ = this.generalInfoBox;
        if (generalInfo_ != null) {
            ((ImageView) generalInfo_.findViewById(R.id.emptyStateIcon)).setImageResource(R.drawable.ic_nav_tracks);
            View generalInfo2_ = this.generalInfoBox;
            if (generalInfo2_ != null) {
                ((TextView) generalInfo2_.findViewById(R.id.emptyStateHeading)).setText(R.string.empty_tracks_heading);
                View generalInfo3_ = this.generalInfoBox;
                if (generalInfo3_ != null) {
                    ((TextView) generalInfo3_.findViewById(R.id.emptyStateSubtitle)).setText(R.string.empty_tracks_subtitle);
                    ArrayList<TrackItem> animals_ = new ArrayList<>();
                    Context androidContext_ = this.i0();
                    TracksMenuItemListener menuListener_ = new TracksMenuItemListener(this);
                    // The adapter begins empty; loadTracks fills it a few lines further on.
                    ExtraTrackAdapter extraTrackAdapter_ = new ExtraTrackAdapter(androidContext_, R.layout.extratrack_row, animals_, 3);
                    extraTrackAdapter_.menuListener = menuListener_;
                    // The rows use an inflater taken from the "layout_inflater" system service of
                    // the same context the adapter was given.
                    extraTrackAdapter_.inflater = (LayoutInflater) androidContext_.getSystemService("layout_inflater");
                    this.tracksAdapter = extraTrackAdapter_;
                    ListView listviewCurrent_ = this.listView;
                    if (listviewCurrent_ != null) {
                        ExtraTrackAdapter adapter_ = this.tracksAdapter;
                        listviewCurrent_.setAdapter(adapter_);
                        ListView listviewMenu_ = this.listView;
                        if (listviewMenu_ != null) {
                            // The fragment itself builds the context menu shown on a long press of
                            // a row.
                            listviewMenu_.setOnCreateContextMenuListener(this);
                            ListView listviewItems_ = this.listView;
                            if (listviewItems_ != null) {
                                listviewItems_.setOnItemClickListener(new TrackItemClickListener(3, this));
                                ExtendedFloatingActionButton fab_ = this.fab;
                                if (fab_ != null) {
                                    fab_.setOnClickListener(new TracksClickListener(this, 1));
                                    // The banner depends on whether the TRACK_LOADING privilege is
                                    // enabled: without it a premium banner with a purchase action
                                    // appears, otherwise the banner is hidden.
                                    boolean enabledPrivilege_ = AppSettings.enabledPrivileges.contains(EmbedType.TRACK_LOADING);
                                    if (!enabledPrivilege_) {
                                        String string_ = B(new Object[]{A(R.string.label_privilege_trackloading)}, R.string.ask_click_purchase_to_avoid_delete_track);
                                        InfoBannerView infoBanner_ = this.infoBanner;
                                        if (infoBanner_ != null) {
                                            infoBanner_.showPremium(string_, new TracksPremiumAction(this, 0));
                                        }
                                    } else {
                                        InfoBannerView infoBanner_ = this.infoBanner;
                                        if (infoBanner_ != null) {
                                            infoBanner_.hide();
                                        }
                                    }
                                    // The tracks must be in the adapter before the range check
                                    // below, since that loop reads them back from the adapter.
                                    this.loadTracks();
                                    BaseBundle bundle_ = this.o;
                                    if (bundle_ != null) {
                                        // Both dates default to -1 and must be positive, so a
                                        // bundle with startDate but no endDate opens no dialog;
                                        // fitMapToBounds defaults to true.
                                        long start_ = bundle_.getLong("startDate", -1L);
                                        long end_ = bundle_.getLong("endDate", -1L);
                                        boolean fit_ = bundle_.getBoolean("fitMapToBounds", true);
                                        if (start_ > 0L && end_ > 0L) {
                                            Date startDate_ = new Date(start_);
                                            Date endDate_ = new Date(end_);
                                            int n = this.tracksAdapter != null ? this.tracksAdapter.getCount() : 0;

                                            // A track for this exact range is already loaded
                                            for (int i = 0; i < n; i++) {
                                                TrackItem item_;
                                                if (this.tracksAdapter != null) {
                                                    item_ = (TrackItem) this.tracksAdapter.getItem(i);
                                                } else {
                                                    item_ = null;
                                                }
                                                // Date.equals compares millisecond values and is
                                                // false for null, so a null item or a track with no
                                                // start never counts as a match.
                                                boolean equalsStart_ = startDate_.equals(item_ != null ? item_.startDate : null);
                                                boolean equalsEnd_ = endDate_.equals(item_ != null ? item_.endDate : null);
                                                if (equalsStart_ && equalsEnd_) {
                                                    // This leaves onViewCreated without a dialog. For
                                                    // example, startDate 1000 and endDate 2000 against a
                                                    // listed track spanning 1000 to 2000 stops here.
                                                    return;
                                                }
                                            }

                                            this.showTrackRangeDialog(startDate_, endDate_, fit_);
                                        }
                                    }
                                } else {
                                    throw null;
                                }
                            } else {
                                throw null;
                            }
                        } else {
                            throw null;
                        }
                    } else {
                        throw null;
                    }
                } else {
                    throw null;
                }
            } else {
                throw null;
            }
        } else {
            throw null;
        }
    }

    /**
     * All three fields and the range callback are set before the dialog is shown, so the dialog
     * has its prefilled range when it appears; the callback receives the dialog itself.
     */
    public final void showTrackRangeDialog(Date startDate_, Date endDate_, boolean fitMapToBounds_) {
        TrackRangeDialog trackRangeDialog_ = new TrackRangeDialog();
        trackRangeDialog_.startDate = startDate_;
        trackRangeDialog_.endDate = endDate_;
        trackRangeDialog_.fitMapToBounds = fitMapToBounds_;
        trackRangeDialog_.onRangeSelected = new RangeSelectionCallback(this, 21, trackRangeDialog_);
        trackRangeDialog_.s0(this.u(), "dialog");
    }

    /**
     * The adapter is cleared even when the cache is null, so rows from an earlier load never stay
     * behind. Any exception is logged under "TracksFragment.loadTracks", and in that case
     * updateEmptyState is not reached and the visibility stays as it was.
     */
    public final void loadTracks() {
        try {
            TrackData cached_ = (TrackData) UserRepository.instance.tracksCache;
            ArrayList<TrackItem> tracks_ = null;
            if (cached_ != null) {
                tracks_ = cached_.tracks;
            }
            if (this.tracksAdapter != null) {
                this.tracksAdapter.clear();
            }
            if (tracks_ != null) {
                Iterator<TrackItem> iterator_ = tracks_.iterator();
                while (iterator_.hasNext()) {
                    TrackItem item_ = iterator_.next();
                    if (this.tracksAdapter != null) {
                        this.tracksAdapter.add(item_);
                    }
                }
            }
            // Counts as having tracks only when the cached list exists and holds at least one
            // item.
            this.updateEmptyState(tracks_ != null && !tracks_.isEmpty());
        } catch (Exception e_) {
            ErrorLogger.logError("TracksFragment.loadTracks", e_, false);
        }
    }

    /**
     * The adapter is notified first so the list redraws with the new rows. With tracks, the
     * empty-state box is set to GONE (8) and the extra box, list and hint to VISIBLE (0). Without
     * tracks, the empty-state box shows and the extra box and hint go, while the list's own
     * visibility is left unchanged.
     */
    public final void updateEmptyState(boolean hasTracks) {
        if (this.tracksAdapter != null) {
            this.tracksAdapter.notifyDataSetChanged();
        }
        if (hasTracks) {
            View generalInfo_ = this.generalInfoBox;
            if (generalInfo_ != null) {
                generalInfo_.setVisibility(8);
                View extraInfo_ = this.extraTracksBox;
                if (extraInfo_ != null) {
                    extraInfo_.setVisibility(0);
                    ListView listview_ = this.listView;
                    if (listview_ != null) {
                        listview_.setVisibility(0);
                        View hintOnMap_ = this.hintTrackOnMapView;
                        if (hintOnMap_ != null) {
                            hintOnMap_.setVisibility(0);
                            return;
                        }
                        throw null;
                    }
                    throw null;
                }
                throw null;
            }
            throw null;
        } else {
            View generalInfo_ = this.generalInfoBox;
            if (generalInfo_ != null) {
                generalInfo_.setVisibility(0);
                View extraInfo_ = this.extraTracksBox;
                if (extraInfo_ != null) {
                    extraInfo_.setVisibility(8);
                    View hintOnMap_ = this.hintTrackOnMapView;
                    if (hintOnMap_ != null) {
                        hintOnMap_.setVisibility(8);
                        return;
                    }
                    throw null;
                }
                throw null;
            }
            throw null;
        }
    }


}
