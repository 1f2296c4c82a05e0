/*
 * Response carrying only the base success flag, status code and message; readFromJson fills them
 * and returns this for chaining.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AckResponse extends BaseResponse {

	public AckResponse(boolean success, String statusCode, String message) {
		super(success, statusCode, message);
	}

	public AckResponse readFromJson(JSONObject json) throws JSONException {
		super.parseFromJson(json);
		return this;
	}
}
