/*
 * Creates the telemetry API's connection client. buildClient passes its arguments to a new
 * TelemetryServiceClient, casting options to GuestRole. Options of any other type throw
 * ClassCastException.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import apicall.ConnectedListener;
import apicall.ConnectionFailedListener;

import apiclient.ApiDefinition;

import clientconfig.ClientConfig;
import clientconfig.GuestRole;

final class ClientFactory extends ApiDefinition.ClientBuilder {
    ClientFactory() {
    }

    @Override
    public final ApiDefinition.Client buildClient(Context context, Looper looper, ClientConfig config, Object options, ConnectedListener connectedListener, ConnectionFailedListener failedListener) {
        return new TelemetryServiceClient(context, looper, config, (GuestRole) options, connectedListener, failedListener );
    }
}
