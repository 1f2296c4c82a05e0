/*
 * Lays map fragments out in a near-square grid inside a LinearLayout pager, and keeps a map from
 * grid position to container view id. arrangeGrid takes the existing containers out of the pager's
 * column layouts, adds FrameLayouts up to the configured item count, rebuilds the columns, and
 * fills each empty container with a map fragment chosen by its base layer provider. saveViewIds
 * reads positions back from the current layout and allocateViewId hands out ids for new
 * containers. Both feed getViewIdAt, which the fill step and addMapFragment use to find
 * containers. refreshMaps pushes stored configs into fragments that are already attached.
 */
package app.map2;

import com.telriria.realtimetracker2.R;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.AppConfig;
import app.fragment.BaseMapFragment;
import app.fragment.GoogleMapFragment;
import app.fragment.MapsforgeFragment;
import app.fragment.OsmdroidFragment;
import app.fragment.StreetViewFragment;
import app.map.config.MapConfigItem;
import app.util2.TrackerLog;

public class MapGridLayout {
    /**
     * Lowest container id; allocateViewId hands out ids between idBase and idBase + 100 and wraps
     * around inside that range.
     */
    private static int idBase = 100;
    /**
     * Raw map from grid position (Integer key) to the view id of the container at that position,
     * written by saveViewIds and allocateViewId.
     */
    private Map viewIds = new HashMap();

    private FragmentManager fragmentManager;
    private BaseMapFragment.CloseListener mapListener;
    private GenericMap.TrackListener pageListener;
    /**
     * Last id handed out; allocateViewId increments it before use, so a fresh instance's first id
     * is idBase + 1.
     */
    int nextId = idBase;

    /**
     * The fragment manager runs addMapFragment's transactions, and both listeners are attached to
     * every map fragment created there.
     */
    public MapGridLayout(FragmentManager fragmentManager,BaseMapFragment.CloseListener mapListener, GenericMap.TrackListener pageListener) {
        this.fragmentManager = fragmentManager;
        this.mapListener = mapListener;
        this.pageListener = pageListener;
    }

    /**
     * Returns -1 when no id is stored for the position; findViewById treats that as no id and
     * answers null, so arrangeGrid skips the position.
     */
    public int getViewIdAt(int index) {
        Integer result = (Integer) this.viewIds.get(index);
        return result != null ? result : -1;
    }

    /**
     * Reverse lookup by linear scan; -1 means the id is not stored, and if several positions hold
     * the same id, HashMap iteration order decides which one is returned.
     */
    public int findPositionForViewId(int viewId) {
        int position = -1;
        for (Map.Entry entry : (Set<Map.Entry>) this.viewIds.entrySet()) {
            if (((Integer) entry.getValue()).intValue() == viewId) {
                position = (Integer) entry.getKey();
                break;
            }
        }
        return position;
    }

    /**
     * Works on the pager's current children, so containers that are reused keep their map
     * fragments and only empty ones get new fragments. The pager must be a LinearLayout whose
     * children are all ViewGroups, unless it holds only the placeholder TextView.
     */
    public void arrangeGrid(Fragment fragment, ViewGroup pager) {
        int c = AppConfig.getMapScreenItemCount();
        if (c >= 0) {
            // A lone TextView is the hint added at the end of this method; it is cleared when maps
            // are configured, and with zero items the method returns and leaves the hint in place.
            if ((pager.getChildCount() == 1) && ((pager.getChildAt(0) instanceof TextView))) {
                if (c > 0) {
                    pager.removeAllViews();


                } else {
                    return;
                }
            }
        }

        List<ViewGroup> allNested = new ArrayList<>();
//extract views from original layout
        Set<ViewGroup> roots = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup childInPager = (ViewGroup) pager.getChildAt(i);
            roots.add(childInPager);
            // Removing a child shifts the next one into slot j, so j is stepped back to visit it.
            for (int j = 0; j < childInPager.getChildCount(); j++) {
                ViewGroup child = (ViewGroup) childInPager.getChildAt(j);
                if (child != null) {
                    childInPager.removeView(child);
                    j--;
                    allNested.add(child);
                }
            }
        }

        //remove the roots
        Iterator<ViewGroup> it = roots.iterator();
        // The now-empty column layouts are detached from their parent, the pager, which leaves the
        // pager empty for the rebuild.
        while (it.hasNext()) {
            ViewGroup root = it.next();
            ViewGroup rootParent = (ViewGroup) root.getParent();
            rootParent.removeView(root);
        }

        //generate additional items, if needed
        for (int i = 0; i < c; i++) {
            ViewGroup fr;
            // Existing containers are reused in their old order, and only missing positions get a
            // new weighted FrameLayout with a freshly allocated id; containers past the first c
            // are not placed back in the grid.
            if (allNested.size() > i) {
                fr = allNested.get(i);
            } else {
                fr = new FrameLayout(fragment.getActivity());
                fr.setId(allocateViewId(i));
                fr.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                allNested.add(fr);
            }
        }

        //render views into a reasonable grid
        boolean isLandscape = fragment.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Example with c = 5: cols and rows start at 2, and 4 < 5 grows cols to 3, giving 6 cells
        // and itemsInRows = 1, so the first column takes one container and the other two take two
        // each.
        int cols = (int) Math.sqrt(c);
        int rows = cols;
        while (cols * rows < c) {
            // The test reduces to rows >= cols, so the grid alternately gains a column and a row
            // until it holds at least c cells; a c of zero or below leaves zero columns.
            if ((cols < rows) || (rows >= cols)) {
                cols++;
            } else {
                rows++;
            }
        }
        // Number of spare cells; that many leading columns get one item fewer, so exactly c
        // containers are placed.
        int itemsInRows = rows * cols - c;

        // In landscape the outer layout runs horizontally with vertical columns; in portrait it is
        // vertical and each inner layout becomes a horizontal row.
        LinearLayout superColumns = (LinearLayout) pager;
        if (isLandscape)
            superColumns.setOrientation(LinearLayout.HORIZONTAL);
        else
            superColumns.setOrientation(LinearLayout.VERTICAL);

        int idx = -1;
        for (int column = 0; column < cols; column++) {
            LinearLayout col = new LinearLayout(fragment.getActivity());
            col.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            if (isLandscape)
                col.setOrientation(LinearLayout.VERTICAL);
            else
                col.setOrientation(LinearLayout.HORIZONTAL);
            int elms=rows;
            if (column<itemsInRows){
                elms=rows-1;
            }
            // idx runs through allNested across all columns, taking containers in order.
            for (int row = 0; row < elms; row++) {
                idx++;
                ViewGroup item = allNested.get(idx);
                col.addView(item);
            }
            superColumns.addView(col);
        }

        // A fragment is added only to a container that is found by its stored id and is still
        // empty.
        for (int index=0;index<c;index++){
            ViewGroup container=pager.findViewById(getViewIdAt(index));
            if (container!=null){
                if (container.getChildCount()==0){
                    MapConfigItem mapConfig=AppConfig.getMapScreenItem(index);
                    if (mapConfig==null){
                        mapConfig=MapConfigItem.createDefault();
                    } else {

                        // A stored config with no followed user (below 1) is set to follow the
                        // current user; configs from createDefault are used as returned.
                        if (mapConfig.autoFollowUserId<1){
                            mapConfig.autoFollowUserId=AppConfig.getUserId();
                        }
                    }
                    // Passed as non-rigid, so no config is requested back or stored.
                    this.addMapFragment(fragment,index,mapConfig, false);
                }
            }
        }
        // When no columns were added, meaning an item count of zero or less, the pager shows a
        // hint text instead.
        if (pager.getChildCount() == 0) {
            TextView info = new TextView(fragment.getActivity());
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            info.setText(fragment.getString(R.string.act_map_not_configured,
                    fragment.getString(R.string.yes)));
            pager.addView(info);
        }
    }


    /**
     * Advances nextId to the next value that no position currently maps to, wrapping above idBase
     * + 100 back to idBase, then stores it for index and replaces any earlier id for that
     * position.
     */
    public int allocateViewId(int index) {

        boolean contains = true;
        do {
            nextId++;

            if (nextId > (idBase + 100)) {
                nextId = idBase;
            }
            contains = false;
            for (Map.Entry entry : (Set<Map.Entry>) this.viewIds.entrySet()) {
                if (((Integer) entry.getValue()).intValue() == nextId) {
                    contains = true;
                    break;
                }
            }
        } while (contains);
        viewIds.put(index, nextId);
        return nextId;
    }

    public void refreshMaps(FragmentManager fragmentManager, ViewGroup pager){
        // For each stored id, looks its position back up; ids of -1, from views that had no id
        // when saveViewIds ran, fail the viewId >= 0 check.
        for (int viewId:(Collection<Integer>) this.viewIds.values()){
            int position=findPositionForViewId(viewId);
            if ((viewId>=0)&&(position>=0)){
                // Uses the fragment manager passed in, not the field, and updates only when a
                // fragment sits in that container and a saved config exists for the position.
                BaseMapFragment mapContainer=(BaseMapFragment) fragmentManager.findFragmentById(viewId);
                MapConfigItem pref= AppConfig.getMapScreenItem( position);
                if ((pref!=null)&&(mapContainer!=null)){
                    mapContainer.updateMapConfig(pref);
                }
            }

        }
        // Reads item 0 and writes it back to AppConfig whenever at least one item is configured.
        if (AppConfig.getMapScreenItemCount()>0){
            MapConfigItem mapConfig=AppConfig.getMapScreenItem(0);
            AppConfig.setMapScreenItem(0,mapConfig);
        }

    }

    /**
     * Picks the fragment class from the base layer provider; a null config or any other provider
     * adds nothing. When rigid is true, the fragment is asked for its config and a non-null result
     * is saved at index; the Fragment argument is used only for that request.
     */
    public void addMapFragment(Fragment fragment,final int index, MapConfigItem config,final boolean rigid) {

        BaseMapFragment mapFragment=null;
        if (config!=null){

            switch (config.baseLayer.getProvider()){
                case GOOGLE_STREET_VIEW:
                    mapFragment= StreetViewFragment.newInstance(config);
                    break;
                case GOOGLE_MAPS:
                    mapFragment=GoogleMapFragment.newInstance(config);
                    break;
                case MAPSFORGE:
                    mapFragment=MapsforgeFragment.newInstance(config);
                    break;
                case OSM:
                    mapFragment=OsmdroidFragment.newInstance(config);
                    break;
            }
        }


        if (mapFragment != null) {
            mapFragment.setMapListener(pageListener);
            mapFragment.setCloseListener(mapListener);
            Bundle bundle = new Bundle();
            mapFragment.setArguments(bundle);
            int viewId = getViewIdAt(index);
            // replace removes any fragment already in the container with this id, using the
            // manager given to the constructor.
            fragmentManager.beginTransaction().replace(viewId, mapFragment).commit();

            final BaseMapFragment.MapConfigCallback callback =new BaseMapFragment.MapConfigCallback(){
                @Override
                public void onConfigReady(final MapConfigItem btc) {
                    try {
                        // Failures while saving are logged and swallowed, so the callback does not
                        // throw back into the fragment.
                        if ((rigid) && (btc!=null)){
                            AppConfig.setMapScreenItem(index,btc);
                        }

                    } catch (Exception e) {
                        TrackerLog.logException("Ex onMapConfigPrepared",e);
                    }
                }
            };
            if (rigid){
                 mapFragment.requestConfig(fragment,callback);
            } else {
                // Non-rigid callers run the callback at once with null, which stores nothing.
                callback.onConfigReady(null);
            }

        }
    }


    /**
     * Renumbers positions from the current layout: the pager's grandchildren are counted across
     * its children in child order and their ids are recorded. Children that are not ViewGroups,
     * such as the hint text, are skipped, but every grandchild is cast to ViewGroup.
     */
    public void saveViewIds(ViewGroup pager) {
        this.viewIds.clear();

        int i=-1;
        for (int el = 0; el < pager.getChildCount(); el++) {
            if (!(pager.getChildAt(el) instanceof ViewGroup)) {
                continue;
            }
            ViewGroup container = (ViewGroup) pager.getChildAt(el);
            for (int gch = 0; gch < container.getChildCount(); gch++) {
                i++;
                ViewGroup cont = (ViewGroup) container.getChildAt(gch);
                View view=cont;

                int id = view.getId();
                viewIds.put(i, id);
            }
        }
    }

}
