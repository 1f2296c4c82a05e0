package app.remotecommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.BaseResponse;

/**
 * Remote command configuration: the commands queued for a user, the command definitions and the
 * users with their remote command permission. Each list is empty when its key is absent.
 */
public class CommandConfigResponse extends BaseResponse {
	public List<RemoteCommand> remoteCommands = new ArrayList<RemoteCommand>();
	public List<RemoteCommand2> commandDefinitions = new ArrayList<RemoteCommand2>();
	public List<RemoteUser> userStates = new ArrayList<RemoteUser>();

	public CommandConfigResponse(boolean loggedIn, String resultCode, String errorMessage) {
		super(loggedIn, resultCode, errorMessage);
	}

	public CommandConfigResponse fromJson(JSONObject o) throws JSONException {
		super.parseFromJson(o);
		if (!o.isNull("remoteCommands")) {
			JSONArray array = o.getJSONArray("remoteCommands");
			for (int i = 0; i < array.length(); i++) {
				RemoteCommand c = new RemoteCommand();
				c.fromJson(array.getJSONObject(i));
				remoteCommands.add(c);
			}
		}
		if (!o.isNull("commandDefinitions")) {
			JSONArray array = o.getJSONArray("commandDefinitions");
			for (int i = 0; i < array.length(); i++) {
				RemoteCommand2 c = new RemoteCommand2();
				c.fromJson(array.getJSONObject(i));
				commandDefinitions.add(c);
			}
		}
		if (!o.isNull("userStates")) {
			JSONArray array = o.getJSONArray("userStates");
			for (int i = 0; i < array.length(); i++) {
				userStates.add(new RemoteUser().fromJson(array.getJSONObject(i)));
			}
		}
		return this;
	}
}
