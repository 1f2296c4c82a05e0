/*
 * Models a chat message with sender, timestamps, text and delivery status, read from and written
 * to JSON under fixed key names. getDisplayName and getOtherUserId derive values for display and
 * for telling whether the sender is another user, and getEscapedMessage HTML-escapes the text.
 */
package com.telriria.trackingservice.dto;

import android.text.Html;

import java.util.Date;

import app.config.AppConfig;
import app.util2.TrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessage{
	
	public enum MessageStatus {
		SEND_IN_PROGRESS(0),
		SENT(1),
		RECEIVED(2);
		
		private int code;
		
		private MessageStatus(int code) {
			this.code = code;		
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Linear scan over the constants; a code other than 0, 1 or 2 returns defaultStatus, which
		 * may be null.
		 */
		public static MessageStatus fromCode(int code, MessageStatus defaultStatus) {
			for (MessageStatus status : MessageStatus.values()) {
				if (status.code == code)
					return status;
			}
			return defaultStatus;		
		}
		
		
	}
	
	public long id;
	public Date clientTime;
	public Date serverTime;
	public String username;
	public long userId=-1;
	public String nickname;
	public String message;
	public String clientId;
	public MessageStatus status;
	
	private String escapedMessageCache = null;
	
	
	public String getDisplayName() {
		if (nickname != null && nickname.length() > 0)
			return nickname;
		else
			return username;
	}
	
	public String getEscapedMessage() {
		// The cache is filled only when escaping leaves the text unchanged and is hit only while
		// message is the same String instance (reference ==), so text that needs escaping is
		// escaped again on every call.
		if (escapedMessageCache != null && escapedMessageCache == message)
			return escapedMessageCache;
		String escaped = Html.escapeHtml(message);
		if (escaped.equals(message))
			escapedMessageCache = message;
		return escaped;
	}
	
	public long getOtherUserId() {
		// -1 when the sender is the current app user or the message came from the web client;
		// otherwise the sender's id.
		if (userId == AppConfig.getUserId() || "WEB".equals(clientId))
			return -1;
		else
			return userId;
	}
	


	/**
	 * Any JSONException, such as a missing username, clienttime, servertime or message key, is
	 * logged and the partly filled message returned, so later fields keep defaults and status
	 * stays null.
	 */
	public static UserMessage fromJSON(JSONObject obj, MessageStatus status) {
		UserMessage msg = new UserMessage();
		try {
			if(obj.has("nickname")) {
				Object nickObject= obj.get("nickname");
				if (nickObject!= null && nickObject != JSONObject.NULL)
					msg.nickname = String.valueOf(nickObject);
				else
					msg.nickname=null;
			}

			msg.username = obj.getString("username");
			// get throws when userId is absent, so the key is required; JSON null maps to -1.
			if ((obj.get("userId") != null) && (obj.get("userId") != JSONObject.NULL))
				msg.userId = obj.getLong("userId");
			else
				msg.userId=-1;
			msg.clientTime = new Date(obj.getLong("clienttime"));
			msg.serverTime = new Date(obj.getLong("servertime"));
			msg.message = obj.getString("message");
			if (obj.has("clientId"))
				msg.clientId = obj.getString("clientId");
			msg.status = status;
		} catch (JSONException e) {
			TrackerLog.logException("Exception UserMessage.parseJSON",e);
		}		
		return msg;
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("nickname",nickname!=null?nickname:JSONObject.NULL);
			obj.put("username",username!=null?username:JSONObject.NULL);
			// Negative ids, including the -1 default, become JSON null, matching fromJSON; id and
			// status are not written.
			obj.put("userId", userId<0?JSONObject.NULL:userId);
			obj.put("clienttime",(clientTime!=null?clientTime.getTime():JSONObject.NULL));
			obj.put("servertime",(serverTime!=null?serverTime.getTime():JSONObject.NULL));
			obj.put("message",message!=null?message:JSONObject.NULL);
			obj.put("clientId",clientId!=null?clientId:JSONObject.NULL);
		} catch (JSONException e) {
			TrackerLog.logException("Exception Usermessage.toJSON",e);
		}
		return obj;
	}
	
	
}
