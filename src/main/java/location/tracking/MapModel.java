/*
 * Keeps the model behind a map of the user's own position and friends' positions. Location
 * callbacks from the tracking and network services are handed to a Handler, where they update an
 * own-track recorder, the current friend list and a per-id table of marker state. Icons are
 * fetched per profile by IconLoader, retried on failure, given badge overlays, and pushed out
 * through fireIconChanged. MapModelListener instances register for own and/or friend positions,
 * and their count decides whether the model stays subscribed to NetworkService location updates.
 * FriendListener instances hear of list and icon changes, and loaded extra tracks are announced to
 * friend-location listeners.
 */
package location.tracking;

import com.telriria.realtimetracker2.R;
import app.api.model.MaxIntervalResponse;
import app.config.AppConfig;
import app.map.MarkerOptions2;
import app.util2.TrackerLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.telriria.trackingservice.dto.TrackPointBounds;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.service.AbstractGpsService;
import com.telriria.trackingservice.service.NetworkLocationService;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Manages a clean model of the current friends (positions) and then notifies
 * the registered listeners if changes to friends occured
 */
public class MapModel implements NetworkService.LocationUpdateListener,
		AbstractGpsService.GpsLocationListener,
		NetworkLocationService.CellLocationListener,
		NetworkService.LoginStateListener {
	/**
	 * Static, so every constructor call overwrites them. They are the fallback image and anchor
	 * used when a profile has no downloaded icon, or when its icon is reset.
	 */
	public static Bitmap defaultIcon;
	public static float defaultAnchorX;
	public static float defaultAnchorY;
	private float density;

	/**
	 * Source density given to BitmapFactory as inDensity when decoding downloaded icons. It is 240
	 * on screens with density below 1.0, otherwise 320. On a 120 dpi screen a 100 px icon decodes
	 * to 50 px instead of about 37.
	 */
	int iconDensity;
	/**
	 * Marker state per UserProfile.id, with MarkerOptions2 fields used as bookkeeping. title holds
	 * the iconKey the decorated icon was built for, and shadow holds the undecorated icon.
	 * createdAt is the icon version seen, draggable means an icon was applied, selected means a
	 * load was started, and visible gates loads on restoring calls.
	 */
	Map iconStates = new Hashtable();

	/**
	 * Friend-location listeners receive friend positions, extra-track events and icon changes for
	 * ids other than the current user. Own-location listeners receive the own position and icon
	 * changes for the current user's id.
	 */
	private Set locationListeners = new HashSet();
	private Set ownLocationListeners = new HashSet();
	private Set friendListeners = new HashSet();

	Context context;
	/**
	 * Set and cleared only by subscribe and unsubscribe, and read by updateSubscription so that it
	 * registers just once.
	 */
	private volatile boolean subscribed = false;

	/**
	 * List of friends. Null until the first location update occurs
	 */
	private List friendLocations;
	/**
	 * Set when an extra track loads with last true. fireExtraTracksSet hands it on and then clears
	 * it.
	 */
	private UserEntry extraTrack;
	/**
	 * Bound to the Looper of the thread that constructs the model; recording, friend updates, icon
	 * updates and notifications are all posted here.
	 */
	Handler handler = new Handler();

	/**
	 * Backing instance of the location
	 */
	private TrackRecorder ownLocation = new TrackRecorder();
	private List extraTracks = new ArrayList();

	/**
	 * AppConfig.appContext must already be set, since resources are read from it at once.
	 */
	public MapModel() {
		context = AppConfig.appContext;
		defaultIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.thumb_circle);
		defaultAnchorX = 0.5f;
		defaultAnchorY = 1.0f;

		density = context.getResources().getDisplayMetrics().density;
		iconDensity = 320;
		if (density < 1.0f) {
			iconDensity = 240;
		}

		// Registers this model with TrackingService through three listener calls;
		// onLoginStateChanged may later undo the remote one.
		TrackingService.addPositionListener(this);
		TrackingService.addLoopListener(this);
		TrackingService.addRemoteListener(this);
	}

	/**
	 * The two flags choose which sets the listener joins, while its wants methods decide which
	 * current state is replayed to it now: the own track, the friend list plus extra tracks, and
	 * the icons already loaded for active profiles. The method ends by rechecking the
	 * subscription, since the listener count may have risen from zero.
	 */
	public void addLocationListener(MapModelListener d,
			boolean includeOwnPosition, boolean includeFriends) {
		if (includeOwnPosition)
			ownLocationListeners.add(d);
		if (includeFriends) {
			locationListeners.add(d);
		}
		if (d.wantsOwnLocation() && ownLocation.track != null)
			fireOwnLocationTo(d, ownLocation.track);

		if (d.wantsFriendLocations() && friendLocations != null) {
			notifyFriendLocations(d, friendLocations, null);
			// Extra tracks are announced to every friend-location listener, not only the new one.
			fireExtraTracksSet();
		}

		if (d.wantsIconUpdates()) {
			if (ownLocation.track != null && ownLocation.track.active) {
				MarkerOptions2 data = (MarkerOptions2) iconStates
						.get(ownLocation.track.id);
				if (data != null && data.icon != null)
					fireIconChanged(ownLocation.track, data);
			}
			if (friendLocations != null) {
				for (Object o : friendLocations) {
					UserProfile track = (UserProfile) o;
					if (track.active) {
						MarkerOptions2 data = (MarkerOptions2) iconStates
								.get(track.id);
						if (data != null && data.icon != null)
							fireIconChanged(track, data);
					}
				}
			}
		}
		updateSubscription();
	}

	public void addFriendListener(FriendListener l) {
		friendListeners.add(l);
	}

	/**
	 * Removing the last listener drops the NetworkService subscription through updateSubscription.
	 */
	public void removeLocationListener(MapModelListener listener) {
		ownLocationListeners.remove(listener);
		locationListeners.remove(listener);

		updateSubscription();
	}

	public void removeFriendListener(FriendListener listener) {
		friendListeners.remove(listener);
	}

	public void removeExtraTrack(UserEntry track) {
		// Listeners hear of the removal only when the track was actually in the list, matched by
		// UserEntry equality.
		if (extraTracks != null && extraTracks.remove(track))
			fireExtraTrackRemoved(track);
	}

	/**
	 * Loads the track on the calling thread, posts the list update to the handler, and waits up to
	 * 20 × 200 ms = 4 s for it to run. Called on the handler's own thread, the posted work cannot
	 * run before the wait ends. Returns the response even when it is not ok, and returns null when
	 * loading throws.
	 */
	public MaxIntervalResponse requestExtraTrack(long userId, Date start,
			Date end, boolean last) {
		MaxIntervalResponse loaded = null;
		try {
			loaded = NetworkService.getInstance().loadTrack(userId, start, end);
			if (loaded.isOk()
					&& loaded.info.getPreferences().size() > 0) {
				// Lets the waiting thread stop sleeping as soon as the posted update has run.
				final AtomicBoolean called = new AtomicBoolean(false);
				final MaxIntervalResponse o = loaded;
				handler.post(new Runnable() {
					public void run() {
						extraTracks.add(o.info);
						called.set(true);
						// intervalDays becomes the total preference count over all extra tracks,
						// this one included; tracks with 3 and 2 entries give 5.
						int days = 0;
						for (Object t : extraTracks) {
							days += ((UserEntry) t).getPreferences().size();
						}
						o.intervalDays = days;

						if (last) {
							extraTrack = o.info;
						} else {
							extraTrack = null;
						}
						fireExtraTrackLoaded(o.info, last);
					}
				});
				for (int i = 0; i < 20; i++) {
					if (called.get())
						break;
					Thread.sleep(200);
				}
			}
		} catch (Exception ee) {
			TrackerLog.logException("MapModel.requestExtraTrack", ee);
		}
		return loaded;
	}

	/**
	 * @return list of friends, might be null
	 */
	public List getFriends() {
		return friendLocations;
	}

	public List getExtraTracks() {
		return extraTracks;
	}

	public UserProfile getOwnLocation() {
		if (ownLocation != null)
			if (ownLocation.track != null)
				return ownLocation.track;
		return null;
	}

	/**
	 * Moves the work onto the handler thread, so on this path the recorder and iconStates are
	 * changed only there.
	 */
	@Override
	public void onCellLocationChanged(final Location location,
			final long elapsedTime, final long nanoTime) {
		handler.post(new Runnable() {
			public void run() {
				try {
					// The next lines read ownLocation.track.id, so a null track after recording
					// ends in the catch block and fires nothing.
					ownLocation.recordLocation(location, elapsedTime);

					if (!iconStates.containsKey(ownLocation.track.id)) {
						MarkerOptions2 data = new MarkerOptions2();
						data.title = null;
						iconStates.put(ownLocation.track.id, data);
					}
					// restoring is true, so the own icon load starts only while its state is still
					// visible.
					updateFriendState(ownLocation.track, true, false);

					fireOwnLocation();
				} catch (Exception e) {
					TrackerLog.logException(
							"Exception MapModel.onLocationChanged.handler", e);
				}
			}
		});
	}

	/**
	 * Reached through onLocationsUpdated, it runs on the handler thread. For each active profile
	 * it ensures a marker state, trims statistics to the track window, may start an icon load,
	 * recomputes the badge flag, and redecorates the icon when the iconKey changed. It then finds
	 * profiles missing from the new list, adopts the new list, and posts the notification.
	 */
	public void updateFriendLocations(final UserProfile own, List active) {
		try {
			if (own != null) {
				if (((MarkerOptions2) iconStates.get(own.id)) == null) {
					MarkerOptions2 data = new MarkerOptions2();
					data.title = null;
					iconStates.put(own.id, data);
				}

				// Only the flags are copied onto the recorder's track; its position stays as
				// recorded locally.
				if (ownLocation != null && ownLocation.track != null) {
					ownLocation.track.active = own.active;
					ownLocation.track.createdTime = own.createdTime;
					updateFriendState(own, true, false);
				}
			}

			for (Object o : active) {
				UserProfile update = (UserProfile) o;

				if (!iconStates.containsKey(update.id)) {
					MarkerOptions2 data = new MarkerOptions2();
					data.title = null;
					iconStates.put(update.id, data);
				}

				TrackPointBounds bounds = update.statistics;
				// Removes points from the front whose duration is before the window's effective
				// start, which is computed from the current elapsed time and the newest point's
				// duration. The loop stops at the first point at or after the start, so only a
				// leading run is dropped.
				if (update.trackWindow != null) {
					if (bounds.size() > 0) {
						long time = SystemClock.elapsedRealtime();
						update.trackWindow.computeEffectiveStart(time, bounds.getLast().duration);
						while (bounds.size() > 0
								&& bounds.getFirst().duration < update.trackWindow.effectiveStart) {
							bounds.pollFirst();
						}
					}
				}
				updateFriendState(update, true, false);

				// Badge flag: set when endTimestamp is positive and either there are no settings or
				// settings.duration is below endTimestamp.
				update.notify = update.endTimestamp > 0
						&& (update.settings == null || update.settings.duration < update.endTimestamp);

				// Only notify and verified feed the key; for example notify true and verified
				// false give "true false".
				String iconKey = iconKey(update);

				// A new state starts with a null title, so the first update of a profile always
				// counts as modified.
				boolean modified = !iconKey.equals(((MarkerOptions2) iconStates
						.get(update.id)).title);

				if (modified) {
					// With no downloaded icon yet, the default image is decorated so the badges
					// still show.
					if (((MarkerOptions2) iconStates.get(update.id)).shadow == null) {
						((MarkerOptions2) iconStates.get(update.id)).shadow = defaultIcon;
						((MarkerOptions2) iconStates.get(update.id)).anchorX = defaultAnchorX;
						((MarkerOptions2) iconStates.get(update.id)).anchorY = defaultAnchorY;
					}
					((MarkerOptions2) iconStates.get(update.id)).icon = decorateIcon(
							((MarkerOptions2) iconStates.get(update.id)).shadow,
							update);
					((MarkerOptions2) iconStates.get(update.id)).title = iconKey;
				}

				if (modified && ((MarkerOptions2) iconStates.get(update.id)).icon != null)
					fireIconChanged(update,
							(MarkerOptions2) iconStates.get(update.id));
			}

			// Removals are found by comparing ids with the previous list. A change of size or any
			// removed id marks the list as changed.
			boolean changed = friendLocations == null
					|| friendLocations.size() != active.size();

			// Every previous profile whose id is absent from the new list counts as a removal.
			// Previous ids 1,2,3 and new ids 2,3,4 give diff [1], and changed is true even though
			// the sizes match.
			List diff = null;
			if (friendLocations != null) {
				diff = new ArrayList();
				for (Object prev : friendLocations) {
					boolean found = false;
					UserProfile prev2 = (UserProfile) prev;
					for (Object next : active) {
						UserProfile next2 = (UserProfile) next;
						if (prev2.id == next2.id) {
							found = true;
							break;
						}
					}

					if (!found) {
						diff.add(prev2);
					}
				}
				changed = changed || !diff.isEmpty();
			}

			// The passed list itself becomes the model's list, by reference.
			friendLocations = active;

			final boolean changedF = changed;
			final List diffF = diff;
			// Posting puts the listener calls after the current handler message.
			handler.post(new Runnable() {
				public void run() {
					notifyFriendsChanged(changedF, diffF);
				}
			});

		} catch (Exception e) {
			TrackerLog.logException("Exception onLocationUpdateInternal: ", e);
		}
	}

	/**
	 * FriendListeners learn only that the list changed. Every friend-location listener gets the
	 * removals first, then each current position with its marker state.
	 */
	private void notifyFriendsChanged(boolean changed, List removedFriends) {
		if (friendLocations == null)
			return;
		// Reads the list when this runs, which may be newer than the list the diff was computed
		// against.
		final List friends = friendLocations;

		if (changed) {
			for (Object o : friendListeners) {
				FriendListener listener = (FriendListener) o;
				try {
					listener.onFriendListChanged();
				} catch (Throwable e) {
					TrackerLog
							.logException(
									"Exception mapmodel.fireFriendLocationEvent.onFriendListChanged",
									e);
				}
			}
		}

		/*
		 * Notify location listeners
		 */
		for (Object o : locationListeners) {
			MapModelListener listener = (MapModelListener) o;
			notifyFriendLocations(listener, friends, removedFriends);
		}

	}

	/**
	 * Reports removed friends and then calls onLocationChanged for each friend
	 * on the passed listener
	 */
	private void notifyFriendLocations(MapModelListener to, List friends,
			List removedFriends) {
		// The try wraps both loops, so a throw from the listener ends delivery to that listener
		// for this call.
		try {
			if (removedFriends != null) {
				for (Object o : removedFriends) {
					UserProfile track = (UserProfile) o;
					to.onFriendRemoved(track.id);
				}
			}
			for (Object o : friends) {
				UserProfile track = (UserProfile) o;
				to.onLocationChanged(track,
						(MarkerOptions2) iconStates.get(track.id));
			}
		} catch (Throwable t) {
			TrackerLog.logException(
					"Exception mapmodel.fireFriendLocationEventInUIThread", t);
		}
	}

	private void fireOwnLocationTo(MapModelListener d, UserProfile location) {
		try {
			d.onLocationChanged(location,
					(MarkerOptions2) iconStates.get(location.id));
		} catch (Throwable t) {
			TrackerLog.logException(
					"Exception mapmodel.fireOwnLocationDataEvent", t);
		}
	}

	/**
	 * Subscribes to location updates while at least one listener is
	 * registered, unsubscribes otherwise
	 */
	private void updateSubscription() {
		// Unsubscribes on every call that finds no listeners, but subscribes only when not already
		// subscribed.
		if (ownLocationListeners.size() + locationListeners.size() == 0) {
			unsubscribe();
		} else if (!subscribed) {
			subscribe();
		}
	}

	/**
	 * GPS fixes take the same path as cell fixes, stamped with the current elapsed realtime.
	 */
	@Override
	public void onLocation(Location location, boolean hqOnly) {
		onCellLocationChanged(location, SystemClock.elapsedRealtime(), -1);
	}

	private void subscribe() {
		NetworkService.addLocationListener(this);
		subscribed = true;
	}

	private void unsubscribe() {
		NetworkService.removeLocationListener(this);
		subscribed = false;
	}

	/**
	 * Holds the two flags that decorateIcon draws, so a change in either one forces a new
	 * decoration.
	 */
	final String iconKey(UserProfile profile) {
		return profile.notify + " " + profile.verified;
	}

	/**
	 * Runs one profile's icon state machine. An inactive profile that had an icon applied is reset
	 * to the default image. A createdTime newer than the stored version clears the loaded and
	 * started flags, and stores that time. An active profile with no applied icon (or forceReload)
	 * and no started load begins one; a restoring call also needs visible to be true.
	 */
	private void updateFriendState(UserProfile update,
			boolean restoring, boolean forceReload) {

		MarkerOptions2 data = (MarkerOptions2) iconStates.get(update.id);
		if (data == null) {
			data = new MarkerOptions2();
			data.title = null;
			iconStates.put(update.id, data);
		}

		if (!update.active && data.draggable) {
			data.title = null;
			data.createdAt = 0L;
			data.selected = false;
			data.draggable = false;
			data.visible = true;
			data.shadow = defaultIcon;
			data.anchorX = defaultAnchorX;
			data.anchorY = defaultAnchorY;
			data.icon = data.shadow;
			update.picture = null;
			fireIconChanged(update, data);
		}

		// Stored version 100 and createdTime 150 store 150 and clear the flags, so the check below
		// can start a reload.
		if (data.createdAt < update.createdTime) {
			data.draggable = false;
			data.selected = false;
			data.visible = true;
			data.createdAt = update.createdTime;
		}

		if (update.active
				&& (forceReload || !data.draggable)
				&& !data.selected
				&& (!restoring || data.visible)) {
			// selected stops further updates from starting a second loader, and visible false
			// blocks restoring calls until a reset.
			data.selected = true;
			data.visible = false;
			// Passing null takes the invalid path, which posts IconRetryTask; that task sends the
			// first real request.
			new IconLoader(this, update).onResult(null);
		}
	}

	/**
	 * Serves as its own network callback, so every response and retry for one load shares the same
	 * profile and retryCount.
	 */
	private class IconLoader implements NetworkService.StringCallback {

		final UserProfile profile;
		final MapModel mapModel;
		NetworkService.StringCallback callback;
		/**
		 * Starts at -1, so the first IconRetryTask, posted by the initial onResult(null), raises
		 * it to 0 and sends a request. Counts 0–2 request at once and 3–10 after 30 s each, making
		 * eleven requests; count 11 gives up.
		 */
		int retryCount = -1;

		IconLoader(MapModel m, UserProfile p) {
			mapModel = m;
			profile = p;
			callback = this;
		}

		/**
		 * Decodes on the calling thread and posts only the result. When framed bytes are present,
		 * their decode result replaces the raw image as icon; the raw image is also stored on
		 * profile.picture.
		 */
		@Override
		public void onResult(String result) {
			boolean valid = false;

			String iconKey = null;
			Bitmap icon = null;
			Bitmap iconProcessed = null;
			JSONObject d = null;
			if (result != null) {

				try {
					d = new JSONObject(result);
					byte[] buffer = null;
					byte[] bufferSc = null;

					// An explicit JSON null is treated the same as a missing field.
					if (d.has("iconraw")
							&& d.get("iconraw") != null
							&& d.get("iconraw") != JSONObject.NULL) {

						buffer = Base64.decode(d.getString("iconraw"), 0);
					}

					if (d.has("iconframed")
							&& d.get("iconframed") != null
							&& d.get("iconframed") != JSONObject.NULL) {
						bufferSc = Base64.decode(d.getString("iconframed"), 0);
					}

					// The bitmap is scaled by densityDpi / iconDensity; a 96 px image on a 480 dpi
					// screen with iconDensity 320 decodes to 144 px.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDensity = mapModel.iconDensity;
					options.inTargetDensity = mapModel.context.getResources()
							.getDisplayMetrics().densityDpi;

					if (buffer != null && buffer.length > 0) {
						ByteArrayInputStream bais = new ByteArrayInputStream(
								buffer);
						icon = BitmapFactory.decodeStream(bais, null, options);
						profile.picture = icon;
					}
					if (bufferSc != null && bufferSc.length > 0) {
						ByteArrayInputStream bais = new ByteArrayInputStream(
								bufferSc);
						icon = BitmapFactory.decodeStream(bais, null, options);
					}

					if (icon != null) {
						valid = true;
						iconKey = mapModel.iconKey(profile);
						iconProcessed = decorateIcon(icon, profile);
					}
				} catch (Exception e) {
					// once an icon was decoded it is still applied, without decoration
					TrackerLog.logException(
							"Exception getIconBytes inner: ", e);
				}

			}

			if (valid) {
				final JSONObject dF = d;
				final Bitmap iconF = icon;
				final String iconKeyF = iconKey;
				final Bitmap finalIconF = iconProcessed;
				mapModel.handler.post(new IconUpdateTask(dF, iconF, iconKeyF,
						finalIconF));
			}

			if (!valid) {
				mapModel.handler.post(new IconRetryTask());
			}
		}

		/**
		 * Copies server fields into the marker state. hasIcon sets profile.active, iconVersion
		 * becomes createdAt so only a newer createdTime triggers a reload, and pixel anchors
		 * become fractions of the image size. It marks the icon applied but leaves selected set.
		 */
		private class IconUpdateTask implements Runnable {
			// Runs on the handler's thread

			final Bitmap rawIcon;
			final Bitmap decoratedIcon;
			final JSONObject info;
			final String key;

			IconUpdateTask(JSONObject d, Bitmap unprocessed, String key,
					Bitmap processed) {
				info = d;
				rawIcon = unprocessed;
				this.key = key;
				decoratedIcon = processed;

			}

			public void run() {
				try {
					if (info != null) {
						if (info.has("hasIcon"))
							profile.active = info.getBoolean("hasIcon");
						if (info.has("iconVersion"))
							((MarkerOptions2) iconStates.get(profile.id)).createdAt = info
									.getLong("iconVersion");
						// iconAnchorX 24 with iconWidth 48 gives anchorX 0.5.
						if (info.has("iconAnchorX") && info.has("iconWidth")) {
							((MarkerOptions2) iconStates.get(profile.id)).anchorX = (float) info
									.getInt("iconAnchorX")
									/ info.getInt("iconWidth");
						}

						if (info.has("iconAnchorY") && info.has("iconHeight")) {
							((MarkerOptions2) iconStates.get(profile.id)).anchorY = (float) info
									.getInt("iconAnchorY")
									/ info.getInt("iconHeight");
						}
					}
					((MarkerOptions2) iconStates.get(profile.id)).shadow = rawIcon;
					((MarkerOptions2) iconStates.get(profile.id)).title = key;
					((MarkerOptions2) iconStates.get(profile.id)).icon = decoratedIcon;
					((MarkerOptions2) iconStates.get(profile.id)).draggable = true;

					fireIconChanged(profile,
							(MarkerOptions2) iconStates.get(profile.id));
				} catch (Exception e) {
					TrackerLog.logException("Ex loadIcons.onIconProcessing", e);
				}
			}
		}

		private class IconRetryTask implements Runnable {
			public void run() {
				retryCount++;
				// After the last attempt, clearing selected lets a later update start a new
				// loader. Restoring calls still need visible, which stays false until a reset.
				if (retryCount <= 10) {
					mapModel.handler
							.postDelayed(
									new FriendIconRequest(),
									retryCount < 3 ? 0
											: 30000/* retry after 30s */);
				} else {
					((MarkerOptions2) iconStates.get(profile.id)).selected = false;
				}
			}

			/**
			 * Asks for this profile's icon with the loader as callback, so the response comes back
			 * into onResult.
			 */
			private class FriendIconRequest implements Runnable {

				public void run() {
					NetworkService.getInstance().enqueueStringRequest(
							"loadfriendicons.php?id=" + profile.id, null, null,
							callback, false, -1, true, false, false);
				}
			};
		}
	}

	/**
	 * Always posted, even from the handler thread. iconData is read when the runnable runs, so
	 * later edits to the same state object show through. FriendListeners get every icon change,
	 * while MapModelListeners are picked by id: own-location listeners for the current user's id,
	 * friend-location listeners otherwise.
	 */
	final void fireIconChanged(final UserProfile profile,
			final MarkerOptions2 iconData) {
		handler.post(new Runnable() {
			public void run() {

				/*
				 * Notify friend listeners
				 */
				for (Object lo : friendListeners) {
					FriendListener listener = (FriendListener) lo;

					try {
						listener.onFriendIconChanged(profile, iconData.icon,
								iconData.anchorX, iconData.anchorY);
					} catch (Throwable t) {
						TrackerLog
								.logException(
										"Exception mapmodel.fireFriendLocationEvent.fireIconChanged",
										t);
					}

				}

				Set listeners = profile.id == AppConfig.getUserId() ? ownLocationListeners
						: locationListeners;
				for (Object o : listeners) {
					MapModelListener listener = (MapModelListener) o;
					try {
						listener.onIconChanged(profile, iconData.icon,
								iconData.anchorX, iconData.anchorY);
					} catch (Throwable t) {
						TrackerLog.logException(
								"Exception mapmodel.onlocationupdate icon", t);
					}
				}
			}
		});
	}

	/**
	 * Draws on a mutable copy, so the source image stays unmarked and can be decorated again when
	 * the flags change; a null config falls back to ARGB_8888. Badges are drawn at the left edge,
	 * anchored to the bottom, with verified 10 px higher. A 32 px badge at density 320 on a
	 * 480-density canvas takes 48 px, so on a 100 px icon it starts at y=52; Math.max keeps it
	 * from going above the top.
	 */
	final Bitmap decorateIcon(Bitmap icon, UserProfile profile) {
		Bitmap.Config c = icon.getConfig();
		Bitmap iconProcessed = icon.copy(c == null ? Bitmap.Config.ARGB_8888 : c,
				true);

		if (profile.notify) {
			Canvas canvas = new Canvas(iconProcessed);
			Bitmap img = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.check32);
			canvas.drawBitmap(img,
					0,
					(int) Math.max(0, iconProcessed.getHeight()
							- (double) img.getHeight() * canvas.getDensity()
							/ img.getDensity()), null);
		}

		if (profile.verified) {
			Canvas canvas = new Canvas(iconProcessed);
			Bitmap img = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.verified48px);
			canvas.drawBitmap(img,
					0,
					(int) Math.max(0, iconProcessed.getHeight() - 10
							- (double) img.getHeight() * canvas.getDensity()
							/ img.getDensity()), null);
		}
		return iconProcessed;
	}

	/**
	 * Calls listeners directly on the current thread, unlike fireIconChanged.
	 */
	private void fireOwnLocation() {
		UserProfile location = ownLocation.track;
		if (location != null) {

			for (Object o : ownLocationListeners) {
				MapModelListener listener = (MapModelListener) o;
				fireOwnLocationTo(listener, location);
			}
		}
	}

	/**
	 * Extra-track events go only to friend-location listeners, and one listener's exception does
	 * not stop the others.
	 */
	private void fireExtraTrackLoaded(UserEntry track, boolean last) {
		for (Object o : locationListeners) {
			MapModelListener listener = (MapModelListener) o;
			try {
				listener.onExtraTrackLoaded(track, last);
			} catch (Throwable t) {
				TrackerLog.logException("fireExtraTrackLoaded", t);
			}
		}
	}

	private void fireExtraTrackRemoved(UserEntry track) {
		for (Object o : locationListeners) {
			MapModelListener listener = (MapModelListener) o;
			try {
				listener.onExtraTrackRemoved(track);
			} catch (Throwable t) {
				TrackerLog.logException("fireExtraTrackRemoved", t);
			}
		}
	}

	/**
	 * Sends the whole list together with the pending extraTrack, which is cleared once a
	 * listener's call returns.
	 */
	private void fireExtraTracksSet() {
		for (Object o : locationListeners) {
			MapModelListener listener = (MapModelListener) o;
			try {
				listener.onExtraTracksChanged(extraTracks, extraTrack);
				extraTrack = null;
			} catch (Throwable t) {
				TrackerLog.logException("fireExtraTrackLoaded", t);
			}
		}
	}

	/**
	 * On the caller's thread, replaces each active profile's statistics with a new
	 * TrackPointBounds built from the stats entry for its id, then posts updateFriendLocations to
	 * the handler. A null list is dropped.
	 */
	@Override
	public void onLocationsUpdated(final UserProfile own, final List active,
			Map stats) {
		if (active == null)
			return;
		for (Object o : active) {
			UserProfile update = (UserProfile) o;
			TrackPointBounds b = (TrackPointBounds) stats.get(update.id);

			update.statistics = new TrackPointBounds(b);

		}

		handler.post(new Runnable() {
			public void run() {
				updateFriendLocations(own, active);
			}
		});
	}

	/**
	 * On successful login, the own track's active flag follows AppConfig.hasSavedConfig. If the
	 * track is inactive or already has an icon applied, the model removes itself as
	 * TrackingService remote listener 1 ms later, outside this call. Otherwise a non-restoring
	 * updateFriendState is posted, which may start the own icon load whatever visible says.
	 */
	@Override
	public void onLoginStateChanged(boolean success) {
		
		if (success) {
			if (ownLocation != null)
				if (ownLocation.track != null) {
					UserProfile update = ownLocation.track;
					update.active = AppConfig.hasSavedConfig;
					if (!update.active
							|| (iconStates.get(update.id) != null && ((MarkerOptions2) iconStates
									.get(update.id)).draggable)) {
						handler.postDelayed(new Runnable() {
							public void run() {
								TrackingService.removeRemoteListener(MapModel.this);
							}
						}, 1);
					} else {
						handler.post(new Runnable() {
							public void run() {
								updateFriendState(
										ownLocation.track,
										false,
										false);
							}
						});
					}
				}
		}
	}
}
