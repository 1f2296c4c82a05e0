/*
 * Carries a media item's id, optional YouTube and plain URLs and mime type, converting to and from
 * JSON with JSON null mapped to Java null.
 */
package com.telriria.trackingservice.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaReference {
	
	public String telririaId;
	public String youtubeUrl;
	public String url;
	public String mimetype;
	
	/**
	 * telririaId and mimetype must be present (get throws otherwise) but may be JSON null.
	 * youtubeUrl and url may be missing.
	 */
	public static MediaReference fromJSON (String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		
		MediaReference info=new MediaReference();
		info.telririaId = obj.get("telririaId")!=JSONObject.NULL?obj.get("telririaId").toString():null;
		info.youtubeUrl = obj.has("youtubeUrl") && obj.get("youtubeUrl")!=JSONObject.NULL?obj.get("youtubeUrl").toString():null;
		info.url = obj.has("url") && obj.get("url")!=JSONObject.NULL?obj.get("url").toString():null;
		info.mimetype = obj.get("mimetype")!=JSONObject.NULL?obj.get("mimetype").toString():null;
				
		return info;
	}
	
	/**
	 * A null field is passed straight to put, which in org.json drops the key instead of writing
	 * JSON null, so the output can lack keys that fromJSON requires.
	 */
	public JSONObject toJSON () {
		JSONObject obj = new JSONObject();
		try {
			obj.put("telririaId", telririaId);
			obj.put("youtubeUrl", youtubeUrl);
			obj.put("url", url);
			obj.put("mimetype", mimetype);
		} catch (JSONException e) {
			// ignore
		}
		return obj;
	}

}
