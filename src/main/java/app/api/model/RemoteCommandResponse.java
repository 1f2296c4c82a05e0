/*
 * Response that may carry a remote command; readFromJson parses the base fields, then builds a
 * RemoteCommand from the nested remotecommand object when present.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.remotecommand.RemoteCommand;

public class RemoteCommandResponse extends BaseResponse {

	private RemoteCommand remoteCommand;

	public RemoteCommandResponse() {
	}
	public RemoteCommandResponse(boolean success, String pstatusCode, String pmessage) {
		super(success, pstatusCode, pmessage);
	}

	public RemoteCommand getRemoteCommand() {
		return remoteCommand;
	}

	public RemoteCommandResponse readFromJson(JSONObject andContentResponse) throws JSONException {
		super.parseFromJson(andContentResponse);

		// An absent key leaves remoteCommand null; a key holding JSON null passes has() and makes
		// getJSONObject throw.
		if (andContentResponse.has("remotecommand")) {
			remoteCommand = new RemoteCommand();
			remoteCommand.fromJson(andContentResponse.getJSONObject("remotecommand"));
		}

		return this;
	}
}
