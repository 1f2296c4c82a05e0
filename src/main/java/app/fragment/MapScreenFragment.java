/*
 * Shows a tracking status panel of reorderable stat views above a grid of map fragments laid out
 * by MapGridLayout, and keeps both in step with TrackingService and AppConfig. onResume registers
 * the fragment with TrackingService's listener lists, seeds the fields through loadCurrentState
 * and starts a repeating task that blanks stale fields; onPause cancels that task and unregisters.
 * Service callbacks that touch views post their work with runOnUiThread and check again that the
 * fragment is still attached before writing. The map menus change the per-slot MapConfigItem
 * entries in AppConfig and then ask the grid manager to rebuild or refresh. Long-press drags swap
 * stat views, and the resulting tag order is saved to AppConfig.fieldOrder.
 */
package app.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.ViewerInfoActivity;
import com.telriria.trackingservice.dto.ItemList;
import com.telriria.trackingservice.dto.TrackingState;
import com.telriria.trackingservice.service.AbstractGpsService;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.config.AppConfig;
import listener.GpsStatusListener;
import listener.LocationListener2;
import app.map.config.MapConfigItem;
import app.map2.GenericMap;
import app.map2.MapGridLayout;
import app.map2.MapMenuOption;
import app.map2.TrackInfoView;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.DateFormats;
import app.util2.ScreenListeners;
import app.util2.TrackerLog;
import choice.ChoiceAdapter;
import choice.ChoiceDialogFragment;
import tracking.AccuracyLevel;
import tracking.MapOverlay;
import tracking.MapProvider;
import tracking.MapSize;
import tracking.MapType;
import tracking.UnitSystem;

public class MapScreenFragment extends Fragment implements NetworkService.ViewerCountListener, ScreenListeners.ScreenListener, GpsStatusListener, AbstractGpsService.GpsLocationListener, LocationListener2, TrackingService.TrackingListener, BaseMapFragment.CloseListener, NetworkService.TrackSyncListener {
    /**
     * SystemClock.elapsedRealtime stamps of the last location callback and of the last non-null
     * stats callback. clearStaleFields measures their age. Both start at zero, so on a device that
     * has been up for longer than the thresholds, the first check blanks those fields until data
     * arrives.
     */
    private long lastLocationTime, lastStatsTime;
    /**
     * Created in onCreateView with the child fragment manager. It maps grid slot indexes to the
     * view ids that hold each map fragment.
     */
    private MapGridLayout mapManager;
    private TextView statCountView;
    private TextView statElapsedView;
    private TextView statPointsView;
    private TextView accuracyView;
    private TextView speedView;
    private TextView statAverageView;
    private TextView statDurationView;
    private TextView statLastView;
    private View viewerInfoButton;
    /**
     * Accuracy text colours: goodColor when a fix meets the accuracy criteria, badColor when it
     * does not.
     */
    private int goodColor = Color.parseColor("#1C8000");
    private int badColor = Color.parseColor("#D60F0F");
    /**
     * Container that MapGridLayout fills with map rows. mapListLayout holds the draggable stat
     * views, and applyMapType switches its visibility.
     */
    private ViewGroup mapHostLayout = null;
    private ViewGroup mapListLayout = null;
    /**
     * Non-null only while the periodic stale-field check is scheduled. onPause sets it to null so
     * that a run already in progress does not post itself again.
     */
    private Runnable refreshTask = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * refreshTask runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The MapSize that is currently applied, which starts as NORMAL_MAP. applyMapType compares
     * against this field, not against AppConfig.mapSize, to decide whether window flags must
     * change.
     */
    private MapSize mapType = MapSize.NORMAL_MAP;
    /**
     * Held only in this field after newInstance and handed to MapGridLayout when the view is
     * created.
     */
    private GenericMap.TrackListener trackListener;

    /**
     * Fills the panel from TrackingService's static snapshot: status first, then a cached location
     * obtained with a 30000 limit, then the sync summary with its current-session fields, and
     * finally the count and elapsed fields.
     */
    private void loadCurrentState() {
        boolean trackerRunning = TrackingService.runningInstance != null;
        boolean trackingOn = TrackingService.isTrackingEnabled();
        TrackingState state = TrackingService.getLatestRecord();
        refreshStatusFields(trackerRunning, trackingOn, state);

        // A null result skips the speed and accuracy update, and those fields keep the placeholder
        // that was set earlier.
        Location lastLoc = TrackingService.getCachedLocation(30000);
        if (lastLoc != null) {
            boolean withinAccuracy = AbstractGpsService.isAccurate(lastLoc);
            onLocation(lastLoc, withinAccuracy);
        }

        NetworkService.TrackSyncInfo summary = TrackingService.getStatus();
        if (summary != null) {
            displayStats(summary, true);
        }
        // The service state code is passed in as the count, so any value of -1 or below shows the
        // placeholder instead of a number.
        onCountChanged(0, TrackingService.getStateCode(), "initializeStatFields");
        onElapsedTimeChanged(0, TrackingService.getLastFixTime());
    }

    /**
     * Use this factory rather than the constructor, because trackListener can be set only here and
     * onCreateView passes it to MapGridLayout.
     */
    public static MapScreenFragment newInstance(GenericMap.TrackListener trackListener) {
        MapScreenFragment f = new MapScreenFragment();
        f.trackListener = trackListener;
        return f;
    }


    /**
     * Clears the GPS fields when the tracker is not running, when tracking is off, or when the
     * last record is active; otherwise it does nothing. Examples: (true, false, null) clears the
     * fields, and (true, true, null) leaves them as they are.
     */
    private void refreshStatusFields(boolean trackerRunning, boolean trackingOn, TrackingState lastRecord) {
        if (!trackerRunning || !trackingOn || (lastRecord != null && lastRecord.active)) {
            clearGpsFields();
        }
    }

    /**
     * Writes sync timestamps as medium date-time text. With includeSpeedAccuracy true it reads
     * fields d and e, and with false it reads b and c; field a is read in both cases. A value of
     * zero or less leaves the previous text in place and does not clear it.
     */
    private void displayStats(NetworkService.TrackSyncInfo summary, boolean includeSpeedAccuracy) {
        final NetworkService.TrackSyncInfo info = summary;
        final boolean current = includeSpeedAccuracy;

        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity can detach between posting the runnable and running it, and the
                // view fields would then belong to a discarded layout.
                if (getActivity() == null) {
                    return;
                }

                long value = current ? info.d : info.b;
                if (value > 0) {
                    String text = DateFormats.dateTimeMedium.format(value);
                    statDurationView.setText(text);
                }
                value = current ? info.e : info.c;
                if (value > 0) {
                    String text = DateFormats.dateTimeMedium.format(value);
                    statLastView.setText(text);
                }
                value = info.a;
                if (value > 0) {
                    String text = DateFormats.dateTimeMedium.format(value);
                    statAverageView.setText(text);
                }
            }   //end run method
        });
    }

    /**
     * Finds the grid slot of the given map through the id of the wrapper view that is the parent
     * of the fragment's view. It then offers each MapMenuOption in a single-select dialog and
     * dispatches the chosen action. Any failure while building the menu is logged and no dialog
     * appears.
     */
    public void showMapMenu(BaseMapFragment mapFrag) {
        try {
            ViewParent m2 = mapFrag.getView().getParent();
            ViewGroup wrapper = (ViewGroup) m2;
            int viewId = wrapper.getId();
            // Final and captured by the click listener, so the chosen action applies to the slot
            // that was found when the menu opened.
            final int mapIndex = mapManager.findPositionForViewId(viewId);
            final BaseMapFragment mapFragment = mapFrag;

            List<MapMenuOption> menuItems = new ArrayList<>();
            for (MapMenuOption option : MapMenuOption.values()) {
                boolean add;
                if (option == MapMenuOption.MAP_DISPLAY_OPTION) {
                    MapConfigItem config = AppConfig.getMapScreenItem(mapIndex);
                    // The display-options entry is offered only when the slot's base-layer
                    // provider has at least one overlay, so an empty overlay dialog never opens.
                    add = !config.baseLayer.getProvider().getOverlays().isEmpty();
                } else {
                    add = true;
                }
                if (add) {
                    menuItems.add(option);
                }
            }
            List<MapMenuOption> mapTypes = menuItems;
            final ChoiceDialogFragment<MapMenuOption> d = new ChoiceDialogFragment<MapMenuOption>();
            // Empty selection: in SELECT_ONCE mode no entry is preselected.
            HashSet<MapMenuOption> selectedItems = new HashSet<>();
            d.setup(mapTypes, selectedItems, null);

            ChoiceDialogFragment.DialogOptions<MapMenuOption> opts = new ChoiceDialogFragment.DialogOptions<MapMenuOption>();
            opts.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);
            opts.setClickListener(new ChoiceAdapter.OnItemClickListener<MapMenuOption>() {
                @Override
                public void onItemClicked(int position, MapMenuOption entry) {
                    try {
                        d.dismiss();
                        switch (entry) {
                            case BASE_MAP:
                                showMapTypeMenu(mapIndex, mapFragment);
                                break;
                            case MAP_DISPLAY_OPTION:
                                showMapOverlayMenu(mapIndex, mapFragment);
                                break;
                            case REMOVE_MAP:
                                removeMapAt(mapIndex);
                                break;
                            case ADD_ANOTHER_MAP:
                                addAnotherMap();
                                break;
                        }   //end switch
                    } catch (Exception ex) {
                        TrackerLog.logException("Exception in showMapMenu", ex);
                        Context ctx = getActivity();
                        if (ctx != null) {
                            try {
                                ToastHelper.showToast(ctx, ctx.getString(2131756109));
                            } catch (Exception ex2) {
                                TrackerLog.logException("Exception in showMapMenu2.toast", ex);
                            }
                        }
                    }
                }   //end onItemClicked
            });
            opts.setTitle3(getString(2131755649));
            d.setOptions(opts);

            d.show(getChildFragmentManager(), "dialog");
        } catch (Exception ex3) {
            TrackerLog.logException("Exception showMapMainMenu", ex3);
        }
    }   //end showMapMenu method

    /**
     * Clears the slot in AppConfig, removes that slot's fragment and its wrapper view, drops the
     * row container if it is now empty, and then saves the view ids and re-lays out the grid. Any
     * exception is logged and reported with a toast.
     */
    private void removeMapAt(int mapIndex) {
        try {
            AppConfig.setMapScreenItem(mapIndex, null);

            //locate the map fragment at this index, stop it and remove it
            int mapViewId = mapManager.getViewIdAt(mapIndex);
            BaseMapFragment mapFrag = (BaseMapFragment) getChildFragmentManager().findFragmentById(mapViewId);
            // The wrapper and its row are read before the remove transaction. commit() only
            // schedules the removal, so the view hierarchy is still reachable at this point.
            ViewGroup wrapper = (ViewGroup) mapFrag.getView().getParent();
            ViewGroup mapParent1 = (ViewGroup) wrapper.getParent();
            getChildFragmentManager().beginTransaction().remove(mapFrag).commit();

            mapParent1.removeView(wrapper);
            // A row left with no children is removed as well, so the grid keeps no empty row.
            if (mapParent1.getChildCount() == 0) {
                ViewGroup mapParent2 = (ViewGroup) mapParent1.getParent();
                mapParent2.removeView(mapParent1);
            }
            mapFrag.onMapSetup();

            // The id mapping is saved only after the views are removed, so it matches what is now
            // in mapHostLayout.
            mapManager.saveViewIds(mapHostLayout);

            mapManager.arrangeGrid(this, mapHostLayout);
        } catch (Exception ex) {
            TrackerLog.logException("Exception in MapScreenFragment.removeMap", ex);
            ToastHelper.showToast(getActivity(), getString(2131756109));
        }
    }

    /**
     * Each clear helper writes the same placeholder string resource and differs only in which
     * views it resets. clearStaleFields uses the narrower helpers because speed/accuracy and
     * points have different age limits.
     */
    private void clearGpsFields() {
        statPointsView.setText(2131755733);
        accuracyView.setText(2131755733);
        speedView.setText(2131755733);
    }

    private void clearAllFields() {
        statCountView.setText(2131755733);
        statElapsedView.setText(2131755733);
        statAverageView.setText(2131755733);
        statDurationView.setText(2131755733);
        statLastView.setText(2131755733);
        clearGpsFields();
    }

    private void clearSecondaryFields() {
        accuracyView.setText(2131755733);
        speedView.setText(2131755733);
    }

    private void clearStatPoints() {
        statPointsView.setText(2131755733);
    }

    private void clearCountAndGps() {
        statCountView.setText(2131755733);
        clearGpsFields();
    }

    /**
     * ENTERED moves the dragged view into the hovered view's position without saving, which gives
     * a live preview. DROP swaps with saving, which persists the order. EXITED only removes the
     * highlight. Returning true for every event, including ACTION_DRAG_STARTED, keeps this view
     * receiving the rest of the drag.
     */
    View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View currentView, DragEvent dgEvent) {
            int action = dgEvent.getAction();
            switch (action) {
                case DragEvent.ACTION_DROP:
                    tintView(currentView, 0);
                    // The argument order is the reverse of the ENTERED case: here the hovered view
                    // moves to the dragged view's index.
                    swapMapViews(currentView, (View) dgEvent.getLocalState(), true);
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    tintView(currentView, Color.parseColor("#3300FFFF"));
                    swapMapViews((View) dgEvent.getLocalState(), currentView, false);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    tintView(currentView, 0);
                    break;
            }
            return true;
        }
    };

    private void tintView(View view, int color) {
        view.setBackgroundColor(color);
    }

    @Override
    public void onActivityResult(int i1, int i2, Intent i3) {
        super.onActivityResult(i1, i2, i3);
        List<Fragment> subFragments = getChildFragmentManager().getFragments();
        if (subFragments != null) {
            for (Fragment f2 : subFragments) {
                if (f2 != null) {
                    f2.onActivityResult(i1, i2, i3);
                }
            }
        }
    }


    @Override
    public void onSignalLost() {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                clearGpsFields();
                // With tracking reported as off, refreshStatusFields clears the GPS fields a
                // second time.
                refreshStatusFields(true, false, null);
            }
        });
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void onStarted() {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // Order matters here: every field is blanked, then refilled from the service
                // snapshot, and then the GPS fields are cleared again by refreshStatusFields(true,
                // false, null).
                clearAllFields();
                loadCurrentState();
                refreshStatusFields(true, false, null);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }   //end onCreate method


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater i) {
        super.onCreateOptionsMenu(menu, i);
        i.inflate(2131558409, menu);
    }   //end onCreateOptionsMenu


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be built before arrangeGrid further down, and it needs the child manager and
        // trackListener.
        mapManager = new MapGridLayout(getChildFragmentManager(),this,trackListener);

        int listFragment = 2131427411;
        View topView = inflater.inflate(listFragment, container, false);

        statCountView = topView.findViewById(R.id.point_count);
        statElapsedView = topView.findViewById(R.id.elapsed_time);
        statPointsView = topView.findViewById(R.id.trackpoint_count);
        accuracyView = topView.findViewById(R.id.accuracy);
        speedView = topView.findViewById(R.id.speed);
        statAverageView = topView.findViewById(R.id.stat_avg);
        statDurationView = topView.findViewById(R.id.duration);
        statLastView = topView.findViewById(R.id.last_end_time);

        mapListLayout = topView.findViewById(R.id.map_list_fragment);

        // Each stat view is detached from index 0 until the container is empty, and gets the drag
        // and long-press handlers on the way out.
        List<View> viewsToOrder = new ArrayList<>(mapListLayout.getChildCount());
        while (mapListLayout.getChildCount() > 0) {
            final View v = mapListLayout.getChildAt(0);
            viewsToOrder.add(v);
            mapListLayout.removeViewAt(0);

            v.setOnDragListener(dragListener);
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View vx) {
                    return startViewDrag(vx);
                }   //end onLongClick
            });
        }   //end while

        // Re-adds views in the saved tag order. Null tags, unknown tags and repeated tags match
        // nothing, because each view is removed from the list once it is placed. Example: children
        // A, B, C with fieldOrder [C, X, A] gives C, A, and then B from the loop below.
        for (String currentTag : AppConfig.fieldOrder) {
            for (int k = 0; k < viewsToOrder.size(); k++) {
                View vx = viewsToOrder.get(k);
                if (currentTag != null && currentTag.equals(vx.getTag())) {
                    mapListLayout.addView(vx);
                    viewsToOrder.remove(k);
                    break;
                }   //end if
            }   //end for (check remaining views)

        }   //end for (order views)
        for (View vy : viewsToOrder) {
            //add views missing from the saved order at the end
            mapListLayout.addView(vy);
        }   //end for


        viewerInfoButton = topView.findViewById(R.id.viewer_info_button);
        // Shows placeholders until loadCurrentState in onResume supplies real values.
        clearAllFields();

        mapHostLayout = topView.findViewById(R.id.map_host_layout);

        mapManager.arrangeGrid(this, mapHostLayout);

        // A stored size other than the NORMAL_MAP default is applied here, so the window flags and
        // the stat list match it when the view is first shown.
        if (AppConfig.mapSize != mapType) {
            applyMapType(AppConfig.mapSize);
        }//end if


        viewerInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openViewerInfo();
            }
        });
        return topView;
    }   //end onCreateView method

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two map items are consumed and return true; every other item goes to the
        // superclass.
        switch (item.getItemId()) {

            case R.id.item_map_type:
                showMapTypeDialog();
                break;
            case R.id.item_map_add_another:
                addAnotherMap();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }   //end onOptionsItemSelected method

    private void showMapTypeDialog() {
        // Radio dialog over every MapSize, with the current AppConfig.mapSize preselected.
        final ChoiceDialogFragment<MapSize> d = new ChoiceDialogFragment<MapSize>();
        ArrayList<MapSize> allTypes = new ArrayList<>(Arrays.asList(MapSize.values()));
        HashSet<MapSize> initialValue = new HashSet<>();
        initialValue.add(AppConfig.mapSize);
        d.setup(allTypes, initialValue, null);

        ChoiceDialogFragment.DialogOptions<MapSize> opts = new ChoiceDialogFragment.DialogOptions<MapSize>();

        opts.setMode(ChoiceAdapter.ChoiceMode.RADIO);
        opts.setClickListener(new ChoiceAdapter.OnItemClickListener<MapSize>() {
            @Override
            public void onItemClicked(int position, MapSize entry) {
                d.dismiss();
                // applyMapType runs before AppConfig.mapSize is updated. It compares against the
                // mapType field, so the order does not change which window flags it sets.
                applyMapType(entry);
                AppConfig.mapSize = entry;
                AppConfig.savePreferences();
            }   //end onItemClicked
        });
        opts.setTitle3(getString(2131755104));
        d.setOptions(opts);

        d.show(getChildFragmentManager(), "dialog");
    }   //end showMapTypeDialog

    /**
     * Lets the user pick a base layer for one slot. If the provider changes, the slot's fragment
     * is replaced. If the provider stays the same, the existing fragment switches layers after it
     * hands back its config.
     */
    public void showMapTypeMenu(int mapScreenIndex, BaseMapFragment m) {

        ArrayList<MapType> baseTypes = new ArrayList<>(Arrays.asList(MapType.values()));

        final ChoiceDialogFragment<MapType> d = new ChoiceDialogFragment<>();
        HashSet<MapType> selectedValues = new HashSet<>();
        d.setup(baseTypes, selectedValues, null);

        ChoiceDialogFragment.DialogOptions<MapType> opts = new ChoiceDialogFragment.DialogOptions<MapType>();

        opts.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);
        opts.setClickListener(new ChoiceAdapter.OnItemClickListener<MapType>() {
            @Override
            public void onItemClicked(int position, final MapType type) {
                selectMapProvider(position, type);
            }   //end onItemClicked method

            private void selectMapProvider(int position, final MapType newBaseMapType) {

                d.dismiss();
                // The config is read again from AppConfig at click time, so edits made since the
                // menu opened are kept.
                MapConfigItem config = AppConfig.getMapScreenItem(mapScreenIndex);
                MapType baseType1 = config.baseLayer;

                // Providers are compared by identity. Only a provider change needs a new map
                // fragment.
                final boolean changeProvider = baseType1.getProvider() != newBaseMapType.getProvider();

                if (changeProvider) {
                    int viewId = mapManager.getViewIdAt(mapScreenIndex);
                    BaseMapFragment mapFragment = (BaseMapFragment) getChildFragmentManager().findFragmentById(viewId);
                    // The fragment at the slot's view id is told to set up again before its slot
                    // is rebuilt for the new provider.
                    mapFragment.onMapSetup();
                }

                config.baseLayer = newBaseMapType;
                mapManager.refreshMaps(getChildFragmentManager(),mapHostLayout);
                AppConfig.setMapScreenItem(mapScreenIndex, config);


                // On a provider change an info dialog is shown for the street-view provider, and
                // then the slot gets a new fragment built from the updated config.
                if (changeProvider) {
                    MapType currentBaseLayer = config.baseLayer;
                    if (currentBaseLayer != null && currentBaseLayer.getProvider() == MapProvider.GOOGLE_STREET_VIEW) {
                        AlertDialogUtil.showInfoDialog(getActivity(),
                                getString(2131756225),
                                getString(2131756310),
                                null);
                    }
                    mapManager.addMapFragment(MapScreenFragment.this, mapScreenIndex, config, true);
                } else {
                    // Same provider: the fragment supplies its current config asynchronously. A
                    // non-null result replaces the stored entry, null keeps the one saved just
                    // above, and then the new base layer is applied. Exceptions are logged only.
                    BaseMapFragment.MapConfigCallback m2 = new BaseMapFragment.MapConfigCallback() {
                        @Override
                        public void onConfigReady(MapConfigItem conf) {
                            try {
                                if(conf!=null) {
                                    AppConfig.setMapScreenItem(mapScreenIndex, conf);
                                }
                                m.setLayerState(newBaseMapType);
                            } catch (Exception ex) {
                                TrackerLog.logException("Ex onMapConfigPrepared2",ex);
                            }
                        }
                    };
                    m.requestConfig(MapScreenFragment.this,m2);
                }
            }   //end selectMapProvider

        });
        opts.setTitle3(getString(2131755539));
        d.setOptions(opts);

        d.show(getChildFragmentManager(), "dialog");

    }   //end showMapTypeMenu


    /**
     * The overlay choices come from the provider of the slot's base layer stored in AppConfig,
     * while the checked state comes from the live fragment's own config.
     */
    public void showMapOverlayMenu(int mapScreenIndex, BaseMapFragment m) {
        MapConfigItem config = AppConfig.getMapScreenItem(mapScreenIndex);

        ArrayList<MapOverlay> overlays = new ArrayList<>(config.baseLayer.getProvider().getOverlays());

        final ChoiceDialogFragment<MapOverlay> d = new ChoiceDialogFragment<MapOverlay>();
        MapConfigItem mc = m.getMapConfig();
        HashSet<MapOverlay> checkedItems = new HashSet<>(mc.displayOptions);
        d.setup(overlays, checkedItems, null);

        ChoiceDialogFragment.DialogOptions<MapOverlay> opts = new ChoiceDialogFragment.DialogOptions<MapOverlay>();

        opts.setMode(ChoiceAdapter.ChoiceMode.CHECKBOX);
        opts.setCheckedListener(new ChoiceAdapter.OnItemCheckedListener<MapOverlay>() {
            @Override
            public void onItemChecked(int position, final MapOverlay overlay, boolean checked) {

                // The config is re-read on each toggle, so several checks in one dialog add up in
                // AppConfig instead of overwriting one another.
                MapConfigItem config = AppConfig.getMapScreenItem(mapScreenIndex);
                if (checked) {
                    config.displayOptions.add(overlay);
                } else {
                    config.displayOptions.remove(overlay);
                }

                AppConfig.setMapScreenItem(mapScreenIndex, config);
                // The live map is updated after saving, so the stored state and the display agree
                // even if this call fails.
                m.setLayerEnabled(overlay, checked);
            }   //end onItemChecked

        });
        opts.setTitle3(getString(2131755643));
        d.setOptions(opts);

        d.show(getChildFragmentManager(), "dialog");

    }   //end showMapOverlayMenu

    /**
     * Window flags change only on transitions into or out of FULL_SCREEN_MAP, and the stat list is
     * visible only for NORMAL_MAP. Example: NORMAL to FULL clears FORCE_NOT_FULLSCREEN, sets
     * FULLSCREEN and hides the list; FULL back to NORMAL reverses the flags and shows the list. It
     * needs an attached activity.
     */
    private void applyMapType(MapSize entry) {
        if (mapType != MapSize.FULL_SCREEN_MAP && (entry == MapSize.FULL_SCREEN_MAP)) {
            //Full screen
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (mapType == MapSize.FULL_SCREEN_MAP && (entry != MapSize.FULL_SCREEN_MAP)) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        mapListLayout.setVisibility(entry == MapSize.NORMAL_MAP ? View.VISIBLE : View.GONE);
        mapType = entry;
    }   //end applyMapType method


    private void openViewerInfo() {
        // The viewer screen opens only while the service runs; otherwise a toast from a string
        // resource is shown. Its result comes back through onActivityResult with request code 1.
        if (TrackingService.isRunning) {
            Intent intent = new Intent(getActivity(), ViewerInfoActivity.class);
            startActivityForResult(intent, 1);
        } else {
            ToastHelper.showToastRes(getActivity(), 2131756404);
        }
    }


    private void addAnotherMap() {

        // The current count is used as the new index, so the default entry goes into the next free
        // slot. Example: two maps stored means index 2.
        int index = AppConfig.getMapScreenItemCount();
        AppConfig.setMapScreenItem(index, MapConfigItem.createDefault());
        mapManager.arrangeGrid(this, mapHostLayout);
    }   //end addAnotherMap method


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * With checks every 10000 ms, speed and accuracy stay on screen for up to about 40000 ms after
     * the last location, and points for up to about 20000 ms after the last stats. Example: a
     * location 35000 ms old clears speed and accuracy, and stats 12000 ms old clear the points.
     */
    private void clearStaleFields() {
        final long now = SystemClock.elapsedRealtime();
        if ((now - lastLocationTime) > 30000) {
            clearSecondaryFields();
        }
        if ((now - lastStatsTime) > 10000) {
            clearStatPoints();
        }
    }

    /**
     * Speed is written only when the location has one, and accuracy only when it has a value above
     * zero. Otherwise the earlier text stays.
     */
    public void updateSpeedDisplay(Location loc, boolean withinAccuracyCriteria) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        if (loc != null) {
            if (loc.hasSpeed()) {

                String speedDisplay;
                // The direction is added only when a bearing exists and the speed is positive. A
                // stopped fix shows speed alone.
                if (loc.hasBearing() && loc.getSpeed() > 0) {
                    double speed;
                    String speedFormat;
                    if (AppConfig.distanceUnit == UnitSystem.Metric) {
                        // Location speed is in metres per second: times 3.6 gives km/h, and times
                        // 2.2369 gives mph. Example: 10 m/s shows 36 in metric and 22 in imperial
                        // after rounding.
                        speed = loc.getSpeed() * 3.6;
                        speedFormat = getString(2131755735, (int) Math.round(speed), TrackInfoView.getDirectionName(a, loc.getBearing()));
                    } else {
                        speed = loc.getSpeed() * 2.2369;
                        speedFormat = getString(2131755737, (int) Math.round(speed), TrackInfoView.getDirectionName(a, loc.getBearing()));
                    }
                    speedDisplay = speedFormat;
                } else {

                    double speed;
                    String speedFormat;
                    if (AppConfig.distanceUnit == UnitSystem.Metric) {
                        speed = loc.getSpeed() * 3.6;
                        speedFormat = getString(2131755734, (int) Math.round(speed));
                    } else {
                        speed = loc.getSpeed() * 2.2369;
                        speedFormat = getString(2131755736, (int) Math.round(speed));
                    }
                    speedDisplay = speedFormat;
                }
                speedView.setText(speedDisplay);
            }   //end if has speed

            if (loc.hasAccuracy() && loc.getAccuracy() > 0) {
                AccuracyLevel level = AccuracyLevel.forAccuracy(loc.getAccuracy());
                // A null level leaves the previous accuracy text and its colour untouched.
                if (level != null) {
                    String displayValue = level.getIconLabel(a);
                    accuracyView.setText(displayValue);
                    if (withinAccuracyCriteria) {
                        accuracyView.setTextColor(goodColor);
                    } else {
                        accuracyView.setTextColor(badColor);
                    }
                }   //end if level is not null
            }   //end if location has accuracy
        }

    }

    @Override
    public void onStatusUpdate(final TrackingState state) {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                clearGpsFields();
                // A state that is not active leaves the fields as cleared on the line above, and
                // an active one clears them again.
                refreshStatusFields(true, true, state);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment in each listener role. onPause removes them, so callbacks arrive
        // only while the fragment is resumed.
        TrackingService.addConnectionListener(this);
        TrackingService.addLocationSink(this);
        TrackingService.addCommandListener(this);
        TrackingService.addEventListener(this);
        TrackingService.addStatusListener(this);
        TrackingService.addPositionListener(this);
        TrackingService.addStateListener(this);

        loadCurrentState();


        // Starts the stale-field check only once per resume. It runs immediately and then posts
        // itself every 10000 ms until onPause sets refreshTask to null.
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    clearStaleFields();

                    if (refreshTask != null) {
                        handler.postDelayed(refreshTask, 10000);
                    }
                }
            };
            refreshTask.run();
        }
    }

    @Override
    public void onPause() {
        // Callbacks are removed before the field is nulled, so no queued run survives the pause.
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
        TrackingService.removeStateListener(this);
        TrackingService.removePositionListener(this);
        TrackingService.removeStatusListener(this);
        TrackingService.removeEventListener(this);
        TrackingService.removeCommandListener(this);
        TrackingService.removeLocationSink(this);
        TrackingService.removeLoopListener(this);
        TrackingService.removeConnectionListener(this);

        mapManager.refreshMaps(getChildFragmentManager(),mapHostLayout);

        super.onPause();
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onTrackingEnabled() {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                clearGpsFields();
                // With the tracker running, tracking on and no record, refreshStatusFields clears
                // nothing more, so the line above does the only clearing.
                refreshStatusFields(true, true, null);
            }
        });
    }

    @Override
    public void onCountChanged(int sessionCount, final int currentCount, String totalCount) {

        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null) {
                    return;
                }

                // A count of zero or more is shown, and the view is made visible if it was hidden;
                // -1 or below shows the placeholder.
                if (currentCount > -1) {
                    if (statCountView.getVisibility() != View.VISIBLE) {
                        statCountView.setVisibility(View.VISIBLE);
                    }
                    statCountView.setText(Integer.toString(currentCount));

                } else {
                    statCountView.setText(2131755733);
                }
            }   //end run method
        });
    }   //end onCountChanged method

    @Override
    public void onElapsedTimeChanged(long elapsedTime, final long currentTimeMillis) {

        Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // The value is shown as its raw decimal digits and is not formatted as a time. Any
                // value of -1 or below shows the placeholder.
                if (currentTimeMillis > -1) {
                    if (statElapsedView.getVisibility() != View.VISIBLE) {
                        statElapsedView.setVisibility(View.VISIBLE);
                    }
                    statElapsedView.setText(Long.toString(currentTimeMillis));
                } else {
                    statElapsedView.setText(2131755733);
                }   //end if-else
            }
        });
    }   //end onElapsedTimeChanged method

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lays the grid out again for the new configuration, for example after rotation, because
        // the fragment is not recreated.
        mapManager.arrangeGrid(MapScreenFragment.this, mapHostLayout);
    }

    @Override
    public void onLocation(final Location loc, final boolean withinAccuracyCriteria) {
        // Stamped before the attachment check, so locations arriving while detached still count as
        // fresh for clearStaleFields.
        lastLocationTime = SystemClock.elapsedRealtime();
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // Only fixes from the "gps" provider update the display; other providers only
                // refresh the timestamp.
                if (loc != null && "gps".equals(loc.getProvider())) {
                    updateSpeedDisplay(loc, withinAccuracyCriteria);
                }
            }
        });
    }   //end onLocation method

    @Override
    public void onSuspended() {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                clearCountAndGps();
                // The tracker is reported as not running, so the GPS fields are cleared once more
                // after clearCountAndGps.
                refreshStatusFields(false, false, null);
            }
        });
    }   //end onSuspended method

    @Override
    public void onStatsUpdated(final ItemList previousDayStats) {
        // A null list neither updates the view nor refreshes the timestamp, so the points field is
        // blanked once it is more than 10000 ms old.
        if (previousDayStats != null) {
            lastStatsTime = SystemClock.elapsedRealtime();
            final Activity a = getActivity();
            if (a == null) {
                return;
            }
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    statPointsView.setText(Integer.toString(previousDayStats.getCount()));
                }
            });
        }
    }   //end onStatsUpdated method

    @Override
    public void onSummaryUpdated(NetworkService.TrackSyncInfo syncInfo) {
        // Passes false, so the summary's b and c fields are shown instead of d and e.
        displayStats(syncInfo, false);
    }

    /**
     * The view itself is the drag's local state, which dragListener reads back through
     * getLocalState. The clip data is empty because only that local state is used.
     */
    public boolean startViewDrag(View view) {
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
        view.startDrag(data, dragShadowBuilder, view, 0);

        try {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern {0, 100} with repeat -1 vibrates once for 100 ms with no delay.
            vibrator.vibrate(new long[]{0, 100}, -1);
        } catch (Exception ev) {
            //vibration feedback is optional
        }   //end try/catch
        return true;
    }   //end startViewDrag

    /**
     * Finds the child index of each view, then removes firstView from row1 and inserts it there at
     * secondView's index. Example: children A, B, C, D with A dragged onto C gives index1 0 and
     * index2 2, and removing A and inserting at 2 gives B, C, A, D.
     */
    private void swapMapViews(final View firstView, final View secondView, final boolean save) {
        ViewGroup row1 = (ViewGroup) firstView.getParent();
        ViewGroup row2 = (ViewGroup) secondView.getParent();
        int index1 = -1;
        int index2 = -1;
        for (int i1 = 0; i1 < row1.getChildCount(); i1++) {
            if (row1.getChildAt(i1) == firstView) {
                index1 = i1;
                break;
            }   //end if
        }   //end for i1
        for (int i2 = 0; i2 < row2.getChildCount(); i2++) {
            if (row2.getChildAt(i2) == secondView) {
                index2 = i2;
                break;
            }   //end if
        }   //end for i2
        row1.removeViewAt(index1);
        row1.addView(firstView, index2);

        if (save) {
            // Only String tags are saved, in their on-screen order. onCreateView replays this list
            // to restore the order.
            List<String> fieldOrder = new ArrayList<>();
            for (int j2 = 0; j2 < mapListLayout.getChildCount(); j2++) {
                View v = mapListLayout.getChildAt(j2);
                if (v.getTag() instanceof String) {
                    fieldOrder.add((String) v.getTag());
                }   //end if
            }   //end for j2
            String[] fieldOrderStr = fieldOrder.toArray(new String[0]);
            AppConfig.fieldOrder = fieldOrderStr;
            AppConfig.savePreferences();
        }   //end if
    }   //end swapMapViews

    @Override
    public void onCloseRequested(BaseMapFragment m) {
        showMapMenu(m);
    }

    @Override
    public boolean isMapOverlayEnabled() {
        return false;
    }


}   //end MapScreenFragment class
