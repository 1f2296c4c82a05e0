/*
 * Remote operation that sends one TelemetryData record. accept casts the client to
 * TelemetryServiceClient and its service to TelemetryService, calls logTelemetry, then completes
 * the task with a null result.
 */
package app.telemetry;

import tasks.TaskCompletion;

import com.google.android.gms.common.internal.TelemetryData;

import apicall.RemoteOperation;

public final class TelemetryTask implements RemoteOperation {
    public final TelemetryData data;

    public TelemetryTask(com.google.android.gms.common.internal.TelemetryData data) {
        this.data=data;
    }

    /**
     * Any other client or completion type throws ClassCastException. If logTelemetry throws,
     * setResult is never reached.
     */
    @Override
    public final void accept(Object client, Object completion) {
        ((TelemetryService) ((TelemetryServiceClient) client).getService()).logTelemetry(data);
        ((TaskCompletion)completion).setResult(null);
    }
}
