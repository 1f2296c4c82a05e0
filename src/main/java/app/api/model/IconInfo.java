/*
 * Response telling whether an icon exists, with its size and anchor point, parsed from server JSON
 * after the base response fields.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class IconInfo extends BaseResponse {
	private boolean hasIcon;

	/**
	 * Each size and anchor field stays -1 unless readFromJson finds its key, so -1 means the
	 * server sent no value.
	 */
	private int iconAnchorX = -1;


	private int iconAnchorY = -1;

	private int iconWidth = -1;
	private int iconHeight = -1;

	public boolean isHasIcon() {
		return this.hasIcon;
	}

	public IconInfo readFromJson(JSONObject response) throws JSONException {
		super.parseFromJson(response);
		if (response.has("hasIcon")) {
			this.hasIcon = response.getBoolean("hasIcon");
		}
		if (response.has("iconWidth")) {
			this.iconWidth = response.getInt("iconWidth");
		}
		if(response.has("iconHeight")){
			this.iconHeight = response.getInt("iconHeight");
		}

		if(response.has("iconAnchorX")){
			this.iconAnchorX = response.getInt("iconAnchorX");
		}

		if(response.has("iconAnchorY")){
			this.iconAnchorY = response.getInt("iconAnchorY");
		}

		return this;
	}

	public IconInfo(boolean success, String statusCode, String message) {
		super(success, statusCode, message);
	}

	public IconInfo() {
	}
}
