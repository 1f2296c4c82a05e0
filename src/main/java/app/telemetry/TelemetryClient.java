/*
 * Logs TelemetryData through a client API. The static block builds the API definition from a
 * client key and a ClientFactory. log wraps the data in a TelemetryTask, submits the call and
 * returns its task.
 */
package app.telemetry;

import tasks.ReviewTask;

import android.content.Context;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.common.internal.TelemetryData;

import apiclient.ApiClientBase;
import apiclient.ApiDefinition;

import clientconfig.GuestRole;
import clientconfig.TelemetryLogger;

import features.FeatureSet;

public final class TelemetryClient extends ApiClientBase implements TelemetryLogger {
    /**
     * Constructed in the static block, which runs at class initialisation and so before any
     * constructor can pass it to super.
     */
    private static final ApiDefinition API;
    private static final ApiDefinition.ClientBuilder FACTORY;
    private static final ApiDefinition.ClientKey CLIENT_KEY;
    public static final int API_VERSION =0;

    public TelemetryClient(Context context, GuestRole options) {
        super(context, API, options, ApiClientBase.Settings.DEFAULT);
    }

    @Override
    public final ReviewTask log(TelemetryData data) {
        // Assembles the call around a TelemetryTask, which performs the actual logging once the
        // connection is available.
        h_2.a_2 builder = h_2.a();
        builder.d(FeatureSet.DEFAULT);
        builder.c(false);
        builder.b(new TelemetryTask(data));
        return this.submitCall(builder.a());
    }

    static {
        CLIENT_KEY=new ApiDefinition.ClientKey();
        FACTORY = new ClientFactory();
        // CLIENT_KEY and FACTORY are assigned first because the ApiDefinition constructor receives
        // them.
        API = new ApiDefinition("ClientTelemetry.API", FACTORY, CLIENT_KEY);
    }
}
