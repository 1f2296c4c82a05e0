/*
 * Static entry point holding shared location API instances, three created when the class loads and
 * the fused one taken from LocationClient, plus a factory giving a new LocationClient on each
 * call.
 */
package app.location.callbacks;

import android.content.Context;

import api.FusedLocationApi;
import app.util.GeofencingApiImpl;
import app.util.LocationClient;
import app.util.LocationProviderImpl;
import app.util.SettingsApiImpl;

public abstract class LocationServices {

    public static final FusedLocationApi fusedLocationApi = LocationClient.FUSED_LOCATION_API;
    public static final LocationProviderApi locationProviderApi = new LocationProviderImpl();
    public static final GeofencingApi geofencingApi = new GeofencingApiImpl();
    public static final SettingsApi settingsApi = new SettingsApiImpl();

    public static LocationUpdatesClient createLocationClient(Context pctx) {
        return new LocationClient(pctx);
    }

}
