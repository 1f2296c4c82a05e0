/*
 * Holds a remote user's id, nickname and permission for remote commands, filled from JSON, and
 * exposes the id as its key and the nickname as its display name through TextProvider.
 */
package app.remotecommand;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.labels.TextProvider;

import com.telriria.trackingservice.dto.UserProfile;

public class RemoteUser implements TextProvider {
	private long userId;
	private String nickname;
	private boolean remoteCommandsAllowed;
	public UserProfile profile;

	@Override
	public String getKey() {
		return ""+userId;
	}

	@Override
	public String getDisplayName(Context context) {
		return this.nickname;
	}

	public String getNickname() {
		return nickname;
	}

	public long getUserId() {
		return userId;
	}

	public boolean isRemoteCommandsAllowed() {
		return remoteCommandsAllowed;
	}

	/**
	 * Only keys present in the JSON overwrite fields, so missing ones keep 0, null or false;
	 * returning this lets the call chain onto a new instance.
	 */
	public RemoteUser fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("userId")) {
			this.userId = jsonObject.getLong("userId");
		}
		if (jsonObject.has("nickname")) {
			this.nickname = jsonObject.getString("nickname");
		}
		if (jsonObject.has("remoteCommandsAllowed")) {
			this.remoteCommandsAllowed = jsonObject
					.getBoolean("remoteCommandsAllowed");
		}
		return this;
	}
}
