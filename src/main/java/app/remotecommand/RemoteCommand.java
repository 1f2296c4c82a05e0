package app.remotecommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command queued on the server for one user's device: a command definition (RemoteCommand2)
 * plus the server's id and its status (0 waiting, 1 running, 2 done, 3 failed).
 */
public class RemoteCommand extends RemoteCommand2 {
	public long id;
	public int status;

	public RemoteCommand() {
	}

	/**
	 * Absent keys leave id and status at 0.
	 */
	@Override
	public void fromJson(JSONObject json) throws JSONException {
		super.fromJson(json);
		if (!json.isNull("id")) {
			this.id = json.getLong("id");
		}
		if (!json.isNull("status")) {
			this.status = json.getInt("status");
		}
	}
}
