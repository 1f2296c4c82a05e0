/*
 * Process-wide coordinator between the location MapModel and the registered map layers. init
 * builds the single instance once, and getInstance returns null until then. Track and friend
 * queries go to the model. Display calls go to an active layer, which is chosen lazily as the
 * layer with the newest event time. A time set while no layer exists is kept and handed to the
 * next layer added.
 */
package app.map;

import android.content.Context;

import app.api.model.MaxIntervalResponse;
import app.config.AppConfig;
import app.map2.GenericMap;
import app.map2.RegionSource;
import app.tracking.notify.ToastHelper;

import com.telriria.realtimetracker2.mapimpls.googlev2.MapRelativeLayout;
import com.telriria.trackingservice.dto.UserEntry;
import com.telriria.trackingservice.dto.UserProfile;

import location.tracking.FriendListener;
import location.tracking.MapModel;
import location.tracking.MapModelListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TrackMapManager {
    private static TrackMapManager instance;

    private final Context context;
    private final List layers = new ArrayList();
    private GenericMap activeLayer = null;
    /**
     * Deferred follow time; -1 means none, and addLayer applies only positive values.
     */
    private long pendingTime = -1;

    private final MapModel model;

    private TrackMapManager(MapModel mapModel) {
        context = AppConfig.appContext;
        model = mapModel;
    }

    public static TrackMapManager getInstance() {
        return instance;
    }

    public static void init() {
        if (instance == null) {
            MapModel mapModel = new MapModel();
            instance = new TrackMapManager(mapModel);
            // When a user id is set, the layers are told at once; otherwise a listener calls
            // notifyLayers on each later user change.
            if (AppConfig.getUserId() > 0) {
                instance.notifyLayers();
            } else {
                AppConfig.addPrivilegeListener(new AppConfig.PrivilegeListener() {
                    @Override // app.config.AppConfig.PrivilegeListener
                    public void onUserChanged(long userId) {
                        instance.notifyLayers();
                    }
                });
            }
        }
    }

    private void notifyLayers() {
        for (GenericMap layer : (List<GenericMap>) layers) {
            layer.onTrackSelected(null);
        }
    }

    public void loadTracks(MapModelListener locationListener, boolean requested, boolean repeated) {
        this.model.addLocationListener(locationListener, requested, repeated);
    }

    public void addTrackObserver(FriendListener observer) {
        this.model.addFriendListener(observer);
    }

    /**
     * Clears the active reference when it points at this layer, so later display calls pick
     * another layer through findLatestLayer. It then unregisters the layer as a location listener
     * and destroys it.
     */
    public void removeLayer(GenericMap layer) {
        layers.remove(layer);
        if (activeLayer == layer) {
            activeLayer = null;
        }
        removeTrackFilter(layer);
        layer.destroy();
    }

    /**
     * Hands the active layer's overlays to the caller and forgets that layer, or returns null when
     * none is active. takeRecordedTracks does the same with the layer's recorded tracks.
     */
    public List takeVisibleTracks() {
        List overlays = null;
        if (activeLayer != null) {
            overlays = activeLayer.detachOverlays();
            activeLayer = null;
        }
        return overlays;
    }

    public List takeRecordedTracks() {
        List records = null;
        if (activeLayer != null) {
            records = activeLayer.release();
            activeLayer = null;
        }
        return records;
    }

    /**
     * Picks the layer with the greatest getEventTime. Ties keep the earlier layer because the
     * comparison is strict: times 5, 9, 9 return the first 9.
     */
    public GenericMap findLatestLayer() {
        GenericMap latest;
        if (layers.size() > 0) {
            latest = (GenericMap) layers.get(0);
            for (GenericMap l : (List<GenericMap>) layers) {
                if (l.getEventTime() > latest.getEventTime()) {
                    latest = l;
                }
            }
        } else {
            latest = null;
        }
        return latest;
    }

    public List getTrackList() {
        MapModel mapModel = this.model;
        if (mapModel != null) {
            return mapModel.getExtraTracks();
        }
        return null;
    }

    /**
     * Scans getAllTracks for a matching id; it returns null when the id is absent or the list is
     * null.
     */
    public UserProfile findTrack(long id) {
        List tracks = getAllTracks();
        if (tracks != null) {
            Iterator it = tracks.iterator();
            while (it.hasNext()) {
                UserProfile tp = (UserProfile) it.next();
                if (tp.id == id) {
                    return tp;
                }
            }
            return null;
        }
        return null;
    }

    public List getAllTracks() {
        MapModel mapModel = this.model;
        if (mapModel != null) {
            return mapModel.getFriends();
        }
        return null;
    }

    public UserProfile getCurrentTrack() {
        MapModel mapModel = this.model;
        if (mapModel != null) {
            return mapModel.getOwnLocation();
        }
        return null;
    }

    public void addLayer(GenericMap layer, MapRelativeLayout trackView) {
        trackView.setListener(layer);
        if (pendingTime > 0) {
            layer.followTrack(pendingTime);
            pendingTime = -1;
        }
        layers.add(layer);
    }

    /**
     * With no layer yet, the time waits for addLayer: setTime(500) before any layer exists makes
     * the next addLayer call followTrack(500) and set pendingTime back to -1. A time of 0 or below
     * is stored but never applied.
     */
    public void setTime(long time) {
        GenericMap layer = findLatestLayer();
        if (layer != null) {
            layer.followTrack(time);
        } else {
            pendingTime = time;
        }
    }

    public void removeTrackFilter(MapModelListener locationListener) {
        this.model.removeLocationListener(locationListener);
    }

    public void removeTrackObserver(FriendListener observer) {
        this.model.removeFriendListener(observer);
    }

    /**
     * Removes the given entry from the model's extra tracks.
     */
    public void setTrackConfig(UserEntry info) {
        MapModel mapModel = this.model;
        if (mapModel != null) {
            mapModel.removeExtraTrack(info);
        }
    }

    public MaxIntervalResponse queryTrack(long id, Date from, Date to, boolean detailed) {
        MapModel mapModel = this.model;
        if (mapModel != null) {
            return mapModel.requestExtraTrack(id, from, to, detailed);
        }
        return null;
    }

    /**
     * Falls back to the newest layer when none is active and keeps it active for later calls. With
     * no layers at all, it only shows a toast built from string resources.
     */
    public void showTracks(boolean resetDrawings, List succeeded, RegionSource region) {
        if (activeLayer == null) {
            activeLayer = findLatestLayer();
        }
        if (activeLayer != null) {
            activeLayer.zoomToTracks(resetDrawings, succeeded, region);
        } else {
            ToastHelper.show(this.context, this.context.getString(2131755452, this.context.getString(2131755047)));
        }
    }

    public void showTrackList(List trackList, RegionSource area) {
        if (activeLayer == null) {
            activeLayer = findLatestLayer();
        }
        if (activeLayer != null) {
            activeLayer.zoomToTracksAfterClear(trackList, area);
        } else {
            ToastHelper.show(this.context, this.context.getString(2131755452, this.context.getString(2131755047)));
        }
    }

    /**
     * Affects only an already active layer; unlike showTracks, it does not fall back to the newest
     * one.
     */
    public void setLayersVisible(boolean visible) {
        if (activeLayer != null) {
            activeLayer.setFilled(visible);
        }
    }
}
