/*
 * Represents a command with its arguments, result, result code and execution times, tied to a
 * client id supplied by the caller. The JSON keys are id, command, arguments, result, resultcode,
 * executionStart and executionEnd. clientId is never written to JSON.
 */
package com.telriria.trackingservice.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCommand {
    public String commandId;
    public String command;
    public String arguments;
    public String result;
    public int resultCode;
    /**
     * -1 means the time is unset. toJson writes a time only when it is above -1, so 0 is still
     * written.
     */
    public long executionStart = -1;
    public long executionEnd = -1;
    public long clientId;

    public RemoteCommand(long clientId)
    {
        this.clientId = clientId;
    }

    /**
     * Every key is optional. Missing ones leave null strings, 0 for the result code and -1 for the
     * times.
     */
    public static RemoteCommand fromJson(JSONObject jobj, long clientId) throws JSONException
    {
        RemoteCommand result = new RemoteCommand(clientId);
        if (jobj.has("id"))
            result.commandId = jobj.getString("id");
        if (jobj.has("command"))
            result.command = jobj.getString("command");
        if (jobj.has("arguments"))
            result.arguments = jobj.getString("arguments");
        if (jobj.has("resultcode"))
            result.resultCode = jobj.getInt("resultcode");
        if (jobj.has("result"))
            result.result = jobj.getString("result");
        if (jobj.has("executionStart"))
            result.executionStart = jobj.getLong("executionStart");
        if (jobj.has("executionEnd"))
            result.executionEnd = jobj.getLong("executionEnd");
        return result;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject jobj = new JSONObject();
        jobj.put("id", commandId);
        jobj.put("command", command);
        jobj.put("arguments", arguments);
        jobj.put("result", result);
        jobj.put("resultcode", resultCode);
        if (executionStart > -1)
            jobj.put("executionStart", executionStart);
        if (executionEnd > -1)
            jobj.put("executionEnd", executionEnd);
        return jobj;
    }
}
