/*
 * Runs a place search off the UI thread and shows the hits in a list dialog. show() puts up a
 * progress dialog and starts a background task. The task queries the platform Geocoder and an
 * offline Mapsforge POI file, collects the hits in a set, sorts them by distance from the current
 * position and hands the list to showDialog on the UI thread. The dialog fragment gets its results
 * and listener through setResults before it is shown, builds a DistanceListAdapter over them in
 * onCreateView, and passes a tapped entry to the listener before closing. Terms prefixed with
 * "osm:" skip the Geocoder and either use a tag query syntax or list all POI categories.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.TrackingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.ExactMatchPoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;

import adapter.DistanceListAdapter;
import app.config.AppConfig;
import app.map2.TrackInfoView;
import app.tracking.notify.ToastHelper;
import app.util2.TrackerLog;

public class SearchDialog extends androidx.fragment.app.DialogFragment implements
        AdapterView.OnItemClickListener {

    private SearchListener listener;
    private DistanceListAdapter adapter;
    /**
     * Hit list read by the adapter: null means neither source could be searched, and an empty list
     * means there were no hits.
     */
    private List results;

    public interface SearchListener
    {
        public void onResultSelected(SearchResult result);
    }

    /**
     * One list entry, built from a Geocoder address, from a POI or from the category listing. A
     * category entry carries only a title, a categoryId and a latitude marker.
     */
    public static class SearchResult
    {
        protected Address address;
        private String distanceText;
        /**
         * The value -1 marks that no current position was known; otherwise the search fills in
         * metres from Location.distanceBetween.
         */
        private float distance = -1;
        private String title;
        private String categoryId;
        private double longitude;
        private double latitude;
        private String tag;
        private double score;

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setScore(double score) {
            this.score = score;
        }

        public double getScore() {
            return score;
        }

        /**
         * Compares every field, the Geocoder address by its string form, so the HashSet used by
         * the search drops exact duplicates. For example, a place returned by both the nearby and
         * the worldwide Geocoder query is kept only once.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final SearchResult that = (SearchResult) o;

            if (Float.compare(that.distance, distance) != 0) return false;
            if (Double.compare(that.longitude, longitude) != 0) return false;
            if (Double.compare(that.latitude, latitude) != 0) return false;
            if (Double.compare(that.score, score) != 0) return false;
            if (!String.valueOf(address).equals(String.valueOf(that.address))) return false;
            if (distanceText != null ? !distanceText.equals(that.distanceText) : that.distanceText != null)
                return false;
            if (title != null ? !title.equals(that.title) : that.title != null) return false;
            if (categoryId != null ? !categoryId.equals(that.categoryId) : that.categoryId != null)
                return false;
            if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;

            return true;
        }

        /**
         * Hashes the same fields that equals compares, again using the address's string form, so
         * equal results land in the same HashSet bucket.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            result = String.valueOf(address).hashCode();
            result = 31 * result + (distanceText != null ? distanceText.hashCode() : 0);
            result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + (categoryId != null ? categoryId.hashCode() : 0);
            temp = Double.doubleToLongBits(longitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(latitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + (tag != null ? tag.hashCode() : 0);
            temp = Double.doubleToLongBits(score);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        public String getDistanceText() {
            return distanceText;
        }
        public float getDistance() {
            return distance;
        }

        public double getLatitude() {
            return latitude;
        }
        public double getLongitude() {
            return longitude;
        }
        public String getTitle() {
            return title;
        }

        public String getCategoryId() {
            return categoryId;
        }
        /**
         * Sets the title; the search code also writes the title field directly.
         */
        public void setTitle2(String title) {
            this.title = title;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }
        /**
         * Takes latitude first, even though the fields are assigned in the other order.
         */
        public void setLocation(double latitude, double longitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    /**
     * Returns the absolute path of the first readable mapsforge.poi found in a "files" folder
     * under one of the app's external media directories, for example <media
     * dir>/files/mapsforge.poi. It returns null when none is readable or when the scan throws, in
     * which case the exception is only logged.
     */
    private static String findPoiFile(Context context)
    {
        try {
            for (File dir : context.getExternalMediaDirs()) {
                File poiFile = new File(dir.getPath() + File.separator + "files", "mapsforge.poi");
                if (poiFile.canRead()) {
                    return poiFile.getAbsolutePath();
                }
            }
        }
        catch (Exception e)
        {
            TrackerLog.logException("Exception getPoiFilepath", e);
        }
        return null;
    }

    /**
     * Must be called before the fragment's view is built, because onCreateView reads results for
     * the adapter and onItemClick reads listener.
     */
    private void setResults(List results, SearchDialog.SearchListener listener)
    {
        this.results = results;
        this.listener = listener;
    }
    /**
     * Entry point from the activity: blocks input with a progress dialog and runs the search on an
     * AsyncTask. When the task finishes it either opens this dialog with the hits or, when the
     * search yields null, shows a noWeb toast.
     */
    public static void show(final NavigationDrawerActivity activity, final String searchTerm, final SearchDialog.SearchListener listener)
    {
        final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.search));
        final AsyncTask<Void, Void, List> task = new AsyncTask<Void, Void, List>()
        {
            protected List searchLocations(final Void... params) {

                // A set, so identical hits from several queries appear only once; it is copied
                // into a list for sorting at the end.
                final Set<SearchDialog.SearchResult> results = new HashSet<>();
                // Prefers the cached fix and falls back to a GPS fix limited by
                // AppConfig.gpsLocationMaxAge. If every lookup gives null, distances and the
                // nearby Geocoder query are skipped.
                Location currentLocation = TrackingService.getCachedLocation(60000);
                if (currentLocation == null) {
                    currentLocation = TrackingService.getGpsLocation(AppConfig.gpsLocationMaxAge);
                }
                if (currentLocation == null)
                {
                    currentLocation = TrackingService.getGpsLocation(AppConfig.gpsLocationMaxAge);
                }

                // Stays false if the Geocoder throws, and that source then counts as unavailable.
                boolean loadedGoogleResults = false;
                try {
                    Geocoder coder = new Geocoder(activity);
                    List<Address> list = new ArrayList<>();
                    // Terms starting with "osm:" are POI-file queries only, so the Geocoder is not
                    // asked.
                    if (!searchTerm.startsWith("osm:")) {
                        if (currentLocation != null) {
                            // First asks for up to 5 hits inside a box of plus or minus 0.1
                            // degrees around the position, so latitude 48.0 gives 47.9 to 48.1. It
                            // then asks for up to 20 worldwide hits; both lists are merged and
                            // duplicates fall out in the set.
                            list.addAll(coder.getFromLocationName(searchTerm, 5,
                                    currentLocation.getLatitude() - 0.1f,
                                    currentLocation.getLongitude() - 0.1f,
                                    currentLocation.getLatitude() + 0.1f,
                                    currentLocation.getLongitude() + 0.1f));
                        }
                        list.addAll(coder.getFromLocationName(searchTerm, 20));
                    }
                    for (Address address : list) {
                        SearchResult result = new SearchResult();
                        result.setLocation(address.getLatitude(), address.getLongitude());
                        // Joins all address lines with ", ", so the lines "Main St 1" and
                        // "Springfield" give "Main St 1, Springfield". An address without lines
                        // falls back to the feature name, then to the country name.
                        String title = "";
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            title += address.getAddressLine(i);
                            if (i < address.getMaxAddressLineIndex()) {
                                title += ", ";
                            }
                        }
                        result.address = address;
                        if (title.length() > 0) {
                            result.title = title;
                        } else if (address.getFeatureName() != null && address.getFeatureName().length() > 0) {
                            result.title = address.getFeatureName();
                        } else {
                            result.title = address.getCountryName();
                        }
                        if (currentLocation != null) {
                            // distanceBetween writes the distance in metres to index 0 and the
                            // initial bearing in degrees to index 1; the bearing becomes the
                            // direction text.
                            final float[] dist = new float[2];
                            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                    result.latitude, result.longitude,
                                    dist);

                            result.distance = dist[0];
                            result.distanceText = TrackInfoView.getDirectionName(activity, dist[1]);
                        }
                        results.add(result);
                    }
                    loadedGoogleResults = true;
                } catch (Throwable t) {
                    TrackerLog.logException("searchGooglePois", t);
                }
                // The POI file is searched whether or not the Geocoder worked, and pm is closed in
                // the finally block below on every path.
                String poiFile = findPoiFile(activity);
                boolean loadMapsforgePois = false;
                PoiPersistenceManager pm = null;
                boolean searchForCategories = false;
                if (poiFile != null) {
                    try {
                        pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(poiFile, true);
                        final List<org.mapsforge.core.model.Tag> nameTags = new ArrayList<>();
                        final PoiCategoryManager categoryManager = pm.getCategoryManager();
                        Collection<PointOfInterest> mapsforgeResult = null;
                        ExactMatchPoiCategoryFilter categoriesFilter = null;
                        // After "osm:" the rest is either a request to list categories (text
                        // starting with "categories" or "cats") or a list of tag filters.
                        if (searchTerm.startsWith("osm:")) {
                            final String tagsSearchTerm = searchTerm.substring("osm:".length()).trim();
                            if (tagsSearchTerm.startsWith("categories") || tagsSearchTerm.startsWith("cats")) {
                                searchForCategories = true;
                            }

                            if (!searchForCategories) {
                                // comma separated "key:value" pairs, "category"/"cat" takes ids or titles separated by '|'
                                for (final String tagPair : tagsSearchTerm.split(",")) {
                                    // For example, "osm: amenity:cafe, cat:12|Bakery" gives the
                                    // name tag amenity=cafe plus a category filter holding
                                    // category 12 and the category titled Bakery. A bare word such
                                    // as "Bakery" becomes a tag with an empty key. A pair with two
                                    // or more colons splits into three or more parts and is
                                    // ignored, as is an empty pair.
                                    String[] tag = tagPair.split(":");
                                    if (tag.length == 1 && tag[0].trim().length() > 0) {
                                        tag = new String[]{"", tag[0].trim()};
                                    }
                                    if (tag.length == 2) {
                                        tag[0] = tag[0].trim();
                                        tag[1] = tag[1].trim();
                                        if (tag[0].equals("category") || tag[0].equals("cat")) {
                                            final ExactMatchPoiCategoryFilter catFilter = new ExactMatchPoiCategoryFilter();
                                            for (final String catTag : tag[1].split("\\|")) {
                                                final String trimmedCatTag = catTag.trim();
                                                // Integer.MIN_VALUE marks "not a number", so the
                                                // entry is looked up by title instead. A lookup that
                                                // throws leaves category null, and the entry is
                                                // skipped.
                                                Integer catId = Integer.MIN_VALUE;
                                                try {
                                                    catId = Integer.valueOf(trimmedCatTag, 10);
                                                } catch (Exception t) {
                                                }
                                                PoiCategory category = null;
                                                if (catId != Integer.MIN_VALUE) {
                                                    try {
                                                        category = categoryManager.getPoiCategoryByID(catId.intValue());
                                                    } catch (Exception t) {
                                                    }
                                                } else {
                                                    try {
                                                        category = categoryManager.getPoiCategoryByTitle(trimmedCatTag);
                                                    } catch (Exception t) {
                                                    }
                                                }
                                                if (category != null) {
                                                    catFilter.addCategory(category);
                                                }
                                            }
                                            // A filter that resolved no category is passed on as
                                            // null rather than as an empty filter.
                                            categoriesFilter = catFilter.getAcceptedCategories().size() == 0 ? null : catFilter;
                                        } else {
                                            nameTags.add(new org.mapsforge.core.model.Tag(tag[0], tag[1]));
                                        }
                                    }
                                }
                            }
                        } else {
                            // plain search term: search it as POI name
                            nameTags.add(new org.mapsforge.core.model.Tag("", searchTerm));
                        }
                        // Without a current position no POI query runs and this empty list adds
                        // nothing, but the source still counts as loaded.
                        mapsforgeResult = new ArrayList<>();
                        if (!searchForCategories) {
                            if (currentLocation != null) {
                                // Queries a box spanning the whole globe with the category filter
                                // and name tags, passing the current position and a cap of 500
                                // hits.
                                mapsforgeResult = pm.findInRect(new BoundingBox(-90, -180, 90, 180), categoriesFilter, nameTags, new LatLong(currentLocation.getLatitude(), currentLocation.getLongitude()), 500, true);
                            }
                            for (PointOfInterest pointOfInterest : mapsforgeResult) {
                                final SearchResult result = new SearchResult();
                                result.setLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
                                result.title = pointOfInterest.getName();
                                if (currentLocation != null) {
                                    final float[] dist = new float[2];
                                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                            result.latitude, result.longitude,
                                            dist);

                                    result.distance = dist[0];
                                    result.distanceText = TrackInfoView.getDirectionName(activity, dist[1]);
                                }

                                results.add(result);
                            }
                        }
                        loadMapsforgePois = true;
                    } catch (Throwable t) {
                        TrackerLog.logException("search Mapsforge Pois", t);
                    } finally {
                        if (pm != null) {
                            try {
                                pm.close();
                            } catch (Exception e) {
                                TrackerLog.logException("Exception MapsForgePersistanceManager.close", e);
                            }
                        }
                    }
                }
                // In tag and plain-name mode, null is returned only when both sources failed, and
                // show() reports that with the noWeb toast.
                if (!searchForCategories) {
                    if (loadedGoogleResults || loadMapsforgePois) {
                        // Sorts by distance in metres. Results without a position keep -1 and
                        // always sort first.
                        final List<SearchResult> reslist = new ArrayList<>(results);
                        Collections.sort(reslist, new Comparator<SearchResult>() {
                            public int compare(final SearchResult result, final SearchResult result2) {
                                return Float.compare(result.distance, result2.distance);
                            }
                        });

                        return reslist;
                    }
                    return null;
                }
                else
                {
                    // Category mode: results is empty here because the Geocoder is skipped for
                    // "osm:" terms, so the list holds only the categories.
                    try {
                        PoiCategoryManager categoryManager = pm.getCategoryManager();
                        final List<SearchResult> reslist = new ArrayList<>(results);
                        // Sorted by title; categories sharing a title count as equal in this
                        // TreeSet, so only the first one added is kept.
                        SortedSet<PoiCategory> allCategories = new TreeSet<>(new Comparator<PoiCategory>() {
                            public int compare(final PoiCategory cat, final PoiCategory cat2) {
                                return cat.getTitle().compareTo(cat2.getTitle());
                            }
                        });
                        allCategories.addAll(categoryManager.getRootCategory().deepChildren());
                        for (PoiCategory category : allCategories) {
                            final SearchResult result = new SearchResult();
                            // For example, a category "Cafe" with ID 12 is listed as "Cafe (ID:
                            // 12)", and its ID is also stored as the string "12" in categoryId.
                            result.setTitle2(category.getTitle() + " (ID: " + category.getID() + ")");
                            // category entries carry no position, only this latitude marker
                            result.latitude = Double.MIN_VALUE;
                            result.setCategoryId("" + category.getID());
                            reslist.add(result);
                        }
                        return reslist;
                    }
                    catch (Exception e)
                    {
                        TrackerLog.logException("search Mapsforge categories", e);
                    }
                }
                // Reached when the category listing throws.
                return null;
            }

            // Runs on the UI thread. Any exception from dismissing the progress dialog is ignored
            // so that the results are still shown.
            protected void showResults(final List results) {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                if (results != null) {
                    SearchDialog.showDialog(activity, results, listener);
                } else {
                    ToastHelper.showToast(activity, R.string.noWeb);
                }
            }

            @Override
            protected void onPostExecute(final List list) {
                showResults(list);
            }

            // Runs on the AsyncTask's worker thread, which keeps the blocking Geocoder and file
            // queries off the UI thread.
            @Override
            protected List doInBackground(final Void[] objects) {
                return searchLocations(objects);
            }
        };
        task.execute();
    }

    /**
     * Creates a fresh fragment for each search; a failure to show it is only logged.
     */
    private static void showDialog(NavigationDrawerActivity activity, List results, SearchListener listener)
    {
        try {
            final SearchDialog dialog = new SearchDialog();
            dialog.setResults(results, listener);

            ((androidx.fragment.app.DialogFragment) dialog).show(activity.getSupportFragmentManager(), "dialog");
        }
        catch (Exception e)
        {
            TrackerLog.logException("Exception SearchDialog.showDialog", e);
        }
    }
    /**
     * Inflates the list layout and shows the empty text: noWeb when results is null, no_result
     * when it is empty.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                   final ViewGroup container, final Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.search_dialog,
                container, false);

        if (getDialog() != null) {
                getDialog().setTitle(R.string.title_search);
        }

        // The adapter reads the list stored by setResults, so results must be set before the view
        // is created.
        adapter = new DistanceListAdapter(getContext(), -1, results);

        final ListView listView = (android.widget.ListView) layout
                .findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        TextView empty = layout.findViewById(R.id.emptyText);
        if (results == null || results.size() == 0) {
            empty.setVisibility(View.VISIBLE);
            if (results == null) {
                empty.setText(R.string.noWeb);
            } else {
                empty.setText(R.string.no_result);
            }
        }
        else {
            empty.setVisibility(View.GONE);
        }
        return layout;
    }


    /**
     * Passes the tapped entry to the listener first and only then closes the dialog. An exception,
     * including one from the listener, is logged and leaves the dialog open.
     */
    @Override
    public void onItemClick(final AdapterView parent, final View view,
                            final int position, final long id) {
        try {
            final SearchResult poiCategory = ((SearchResult) adapter.getItem(position));
            if (listener != null) {
                listener.onResultSelected(poiCategory);
            }
            dismiss();
        } catch (Exception ex) {
            TrackerLog.logException("Ex on SearchDialog.onItemClick", ex);
        }
    }
}
