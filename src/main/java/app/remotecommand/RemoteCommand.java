package app.remotecommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command queued on the server for one user's device: a command definition (RemoteCommand2)
 * plus the server's id, its status (0 waiting, 1 running, 2 done, 3 failed) and the result that
 * the user's device reported.
 */
public class RemoteCommand extends RemoteCommand2 {
	public long id;
	public int status;
	public String result;

	public RemoteCommand() {
	}

	/**
	 * Absent keys leave id and status at 0 and result null.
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
		if (!json.isNull("result")) {
			this.result = json.getString("result");
		}
	}
}
