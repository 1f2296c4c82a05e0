/*
 * Runs a place search in the background by merging Android Geocoder address matches with points of
 * interest read from a Mapsforge POI file on external storage, then shows the merged list in a
 * ListView. A caller invokes startSearch, which shows a progress dialog, builds the results on a
 * worker thread, stores them in the static results list and starts this activity for a result.
 * onCreateActivity then binds that same static list to the adapter. Tapping a row stores it in the
 * static result field and finishes with RESULT_OK, so the caller reads the choice from that field
 * and not from the Intent.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telriria.realtimetracker2.AppSettings;
import com.telriria.realtimetracker2.ErrorLog;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.TrackingService;
import com.telriria.realtimetracker2.map.poi.MapsForgePersistenceManager;
import com.telriria.realtimetracker2.util.format.DistanceFormatter;
import com.telriria.realtimetracker2.views.adapter.SearchResultAdapter;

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
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.storage.ExactMatchPoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PointOfInterest;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String POI_FILE_PATH = Environment.getExternalStorageDirectory() + "/mapsforge.poi";
	/**
	 * Written by onPostExecute before this activity is launched and read by onCreateActivity;
	 * being static, it hands the list across instances.
	 */
	private static List<SearchResult> results;
	/**
	 * The returned Intent carries no extras, so callers read the picked entry here after
	 * RESULT_OK.
	 */
	public static SearchResult result;
	private SearchResultAdapter adapter = null;

	/**
	 * One row of the list, built from a geocoder address, a POI or a category. When no location is
	 * known, distance stays -1, so the distance sort puts such rows first, since Float.compare(-1,
	 * 250) is negative.
	 */
	public static class SearchResult {

		// beachte zusätzlich zu Änderungen, dass equals() und hashCode() überschrieben sind
		protected Address address;
		private String title, distanceText;
		private float distance = -1;
		private double latitude, longitude, score;
		private String categoryId;
		private String extra;

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		/**
		 * Compares every field, and compares addresses by their string form, so that the HashSet
		 * in doInBackground collapses identical hits from the bounded and the unbounded geocoder
		 * queries into one entry.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || SearchResult.class != o.getClass())
				return false;

			SearchResult that = (SearchResult) o;

			if (Float.compare(that.distance, distance) != 0)
				return false;
			if (Double.compare(that.longitude, longitude) != 0)
				return false;
			if (Double.compare(that.latitude, latitude) != 0)
				return false;
			if (Double.compare(that.score, score) != 0)
				return false;
			if (!String.valueOf(address).equals(String.valueOf(that.address)))
				return false;
			if (distanceText != null ? !distanceText.equals(that.distanceText) : that.distanceText != null)
				return false;
			if (title != null ? !title.equals(that.title) : that.title != null)
				return false;
			if (categoryId != null ? !categoryId.equals(that.categoryId) : that.categoryId != null)
				return false;
			return extra != null ? extra.equals(that.extra) : that.extra == null;

		}

		/**
		 * Hashes the same fields that equals compares, so results that are equal land in the same
		 * HashSet bucket.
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
			result = 31 * result + (extra != null ? extra.hashCode() : 0);
			temp = Double.doubleToLongBits(score);
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			return result;
		}

		public float getDistance() {
			return distance;
		}

		public String getDistanceText() {
			return distanceText;
		}

		public void setExtra(String extra) {
			this.extra = extra;
		}

		public void setCategoryId(String categoryId) {
			this.categoryId = categoryId;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * Takes latitude first and longitude second.
		 */
		public void setCoordinates(double lat, double lon) {
			longitude = lon;
			latitude = lat;
		}

		public double getScore() {
			return score;
		}

		public void setScore(double score) {
			this.score = score;
		}

		public String getTitle() {
			return title;
		}

		public String getCategoryId() {
			return categoryId;
		}
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		setContentView(R.layout.search_list_activity_view);
		// Opening this activity without a prior search still gives the adapter an empty list
		// instead of null.
		if (results == null) {
			results = new ArrayList<SearchActivity.SearchResult>();
		}

		adapter = new SearchResultAdapter(this, R.layout.search_list_activity_view, results);

		ListView listView = (ListView) findViewById(android.R.id.list);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
		SearchResult currentResult = adapter.getItem(pos);
		Intent intent = new Intent();
		result = currentResult;
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Shows a dialog and calls AsyncTask.execute, so it must run on the UI thread; activityResult
	 * is the request code passed to startActivityForResult.
	 */
	public static void startSearch(final Activity activity, final String term, final int activityResult) {
		final ProgressDialog waitingDialog = ProgressDialog.show(activity, "", activity.getString(R.string.progressbar_please_wait));
		AsyncTask<Void, Void, List<SearchResult>> task = new AsyncTask<Void, Void, List<SearchResult>>() {

			@Override
			protected List<SearchResult> doInBackground(Void... urls) {
				// A set, so the same result found by both geocoder queries is kept once.
				Set<SearchResult> foundResults = new HashSet<SearchResult>();
				// Counts the sources (geocoder, POI file) whose block finished without throwing;
				// if both throw, doInBackground returns null and a toast is shown.
				int foundSth = 0;
				boolean onlyCategories = false;

				// Uses a recent fix if one exists, otherwise the last known location; it may still
				// be null, which disables the distance values and the POI search.
				Location lastLocation = TrackingService.getRecentLocation(60000);
				if (lastLocation == null)
					lastLocation = TrackingService.getLastKnownLocation(AppSettings.context);
				if (lastLocation == null)
					lastLocation = TrackingService.getLastKnownLocation(AppSettings.context);

				try {
					Geocoder gCoder;
					gCoder = new Geocoder(activity);
					List<Address> arr = new ArrayList<Address>();
					// Terms prefixed "osm:" are meant only for the POI file, so the geocoder is
					// skipped.
					if (!term.startsWith("osm:")) {
						if (lastLocation != null) {
							// First asks for up to 5 matches inside a box of ±0.1 degrees around
							// the user, e.g. latitude 47.9 to 48.1 for a user at 48.0, then asks
							// for up to 20 matches with no bounds.
							arr.addAll(gCoder.getFromLocationName(term, 5, lastLocation.getLatitude() - .1f, lastLocation.getLongitude() - .1f, lastLocation.getLatitude() + .1f,
									lastLocation.getLongitude() + .1f));
						}
						arr.addAll(gCoder.getFromLocationName(term, 20));
					}

					for (Address address : arr) {
						SearchResult ownAddress = new SearchResult();
						ownAddress.setCoordinates(address.getLatitude(), address.getLongitude());
						String addressLine = "";
						// Joins all address lines with ", ", e.g. "Main St 1" and "Town" give
						// "Main St 1, Town"; an empty join falls back to the feature name, then
						// the country.
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							addressLine += address.getAddressLine(i);
							if (i < address.getMaxAddressLineIndex()) {
								addressLine += ", ";
							}
						}
						ownAddress.address = address;
						if (addressLine.length() > 0) {
							ownAddress.title = addressLine;
						} else {
							if (address.getFeatureName() != null && address.getFeatureName().length() > 0) {
								ownAddress.title = address.getFeatureName();
							} else {
								ownAddress.title = address.getCountryName();
							}
						}
						if (lastLocation != null) {
							// Location.distanceBetween writes the distance in meters into element
							// 0.
							float[] distances = new float[2];
							Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), ownAddress.latitude, ownAddress.longitude, distances);
							if (distances.length > 1) {
								ownAddress.distance = distances[0];
								ownAddress.distanceText = DistanceFormatter.format(activity, distances[0]);
							}
						}
						foundResults.add(ownAddress);
					}
					foundSth++;
				} catch (Throwable t) {
					ErrorLog.log("searchGooglePois", t);
				}

				MapsForgePersistenceManager pm = null;
				try {
					pm = new MapsForgePersistenceManager(POI_FILE_PATH, true);
					ExactMatchPoiCategoryFilter filter = null;
					List<Tag> tagsToFilter = new ArrayList<Tag>();
					PoiCategoryManager cm = pm.getCategoryManager();
					if (!term.startsWith("osm:")) {
						// A plain term becomes a single tag with an empty key.
						tagsToFilter.add(new Tag("", term));
					} else {
						// Parses comma-separated groups, e.g. "osm: amenity:cafe, cat:12|Bars"
						// gives the tag (amenity, cafe) and a category filter holding ID 12 and
						// the category titled "Bars". A group without a colon becomes a tag with
						// an empty key, and a group with more than one colon is dropped.
						String suffix = term.substring(4).trim();

						// "categories" or "cats" switches to listing all categories instead of
						// searching.
						boolean categoryShow = suffix.startsWith("categories") || suffix.startsWith("cats");
						onlyCategories = categoryShow;
						if (!categoryShow) {
							String[] groups = suffix.split(",");
							for (String g : groups) {
								String[] parts = g.split(":");
								if (parts.length == 1 && parts[0].trim().length() > 0) {
									parts = new String[] { "", parts[0].trim() };
								}
								if (parts.length == 2) {
									parts[0] = parts[0].trim();
									parts[1] = parts[1].trim();
									if (parts[0].equals("category") || parts[0].equals("cat")) {
										ExactMatchPoiCategoryFilter catFilter = new ExactMatchPoiCategoryFilter();
										String[] cats = parts[1].split("\\|");
										for (String catNameOrID : cats) {
											catNameOrID = catNameOrID.trim();
											// a numeric entry is taken as category ID, anything else as title
											int id = Integer.MIN_VALUE;
											try {
												id = Integer.valueOf(catNameOrID, 10);
											} catch (Exception e) {
											}

											// An entry whose lookup throws or returns null is
											// skipped, so unknown IDs or titles narrow nothing.
											PoiCategory category = null;
											try {
												if (id != Integer.MIN_VALUE) {
													category = cm.getPoiCategoryByID(id);

												} else {
													category = cm.getPoiCategoryByTitle(catNameOrID);
												}
											} catch (Exception e) {
											}
											if (category != null) {
												catFilter.addCategory(category);
											}
										}
										// A filter left without any category is replaced by null.
										// Each later category group replaces the filter from an
										// earlier one.
										if (catFilter.getAcceptedCategories().size() == 0) {
											catFilter = null;
										}
										filter = catFilter;
									} else {
										tagsToFilter.add(new Tag(parts[0], parts[1]));
									}
								}
							}
						}
					}
					Collection<PointOfInterest> osmPoiResults = new ArrayList<PointOfInterest>();

					// Searches the whole world, ordered by nearness to the user, for at most 500
					// POIs; without a location this step is skipped, but the source still counts
					// as succeeded.
					if (!onlyCategories && lastLocation != null) {
						double latitude = lastLocation.getLatitude();
						double longitude = lastLocation.getLongitude();
						BoundingBox outerBoundary = new BoundingBox(-90, -180, 90, 180);
						osmPoiResults = pm.findNearPosition(outerBoundary, latitude, longitude, filter, tagsToFilter, 500);
						for (PointOfInterest poi : osmPoiResults) {
							SearchResult ownPoi = new SearchResult();
							ownPoi.setCoordinates(poi.getLatitude(), poi.getLongitude());
							ownPoi.title = poi.getName();
							if (lastLocation != null) {
								float[] distances = new float[2];
								Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), ownPoi.latitude, ownPoi.longitude, distances);
								if (distances.length > 1) {
									ownPoi.distance = distances[0];
									ownPoi.distanceText = DistanceFormatter.format(activity, distances[0]);
								}
							}
							foundResults.add(ownPoi);

						}
					}
					foundSth++;
				} catch (Throwable t) {
					ErrorLog.log("search Mapsforge Pois", t);
				} finally {
					if (pm != null) {
						try {
							pm.close();
						} catch (Exception e) {
							ErrorLog.log("Exception MapsForgePersistanceManager.close", e);
						}
					}
				}
				// In this mode the geocoder and the POI query were both skipped, so foundResults
				// is empty and only category rows are returned.
				if (onlyCategories) {
					try {
						PoiCategoryManager cm = pm.getCategoryManager();
						List<SearchResult> results = new ArrayList<SearchActivity.SearchResult>(foundResults);
						// Orders categories by title; since the TreeSet treats equal titles as
						// duplicates, only one category per title is listed.
						SortedSet<PoiCategory> orderedSet = new TreeSet<PoiCategory>(new Comparator<PoiCategory>() {

							public int compare(PoiCategory arg0, PoiCategory arg1) {
								return arg0.getTitle().compareTo(arg1.getTitle());
							}
						});
						PoiCategory root = cm.getRootCategory();
						orderedSet.addAll(root.deepChildren());
						for (PoiCategory category : orderedSet) {
							SearchResult res = new SearchResult();
							res.title = category.getTitle() + " (ID: " + category.getID() + ")";
							res.latitude = Double.MIN_VALUE;
							// The ID is stored as a string so a caller can reuse it, for example
							// in a "cat:" group.
							res.setCategoryId("" + category.getID());
							results.add(res);
						}
						return results;
					} catch (Exception e) {
						ErrorLog.log("search Mapsforge categories", e);
					}
				} else {
					// Rows are sorted by ascending distance, with -1 rows (no location) first.
					if (foundSth > 0) {
						List<SearchResult> results = new ArrayList<SearchResult>(foundResults);
						Collections.sort(results, new Comparator<SearchResult>() {

							public int compare(SearchResult arg0, SearchResult arg1) {
								return Float.compare(arg0.distance, arg1.distance);
							}
						});
						return results;
					}
				}
				// Reached when neither source succeeded or the category listing threw.
				return null;
			}

			@Override
			protected void onPostExecute(List<SearchResult> apps) {
				// Dismissal is wrapped so that an exception from dismiss() cannot stop the result
				// handling below.
				if (waitingDialog != null) {
					try {
						waitingDialog.dismiss();
					} catch (Exception e) {
					}
				}
				if (apps != null) {
					// Must be stored before the launch, because onCreateActivity reads this static
					// list.
					results = apps;
					Intent intent = new Intent(activity, SearchActivity.class);
					activity.startActivityForResult(intent, activityResult);
				} else {
					Toast.makeText(activity, R.string.warning_location_search_failed, Toast.LENGTH_LONG).show();
				}
			}
		};

		task.execute();
	}

}
