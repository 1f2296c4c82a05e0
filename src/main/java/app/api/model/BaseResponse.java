/*
 * Holds the login flag, result code and server error text that the response classes share, and
 * reads them from a JSON object. Subclasses call parseFromJson first in their own fromJson and
 * then read their own keys. A result code becomes user-facing text through the resource id that
 * ErrorCodeMapper returns for it.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfig;

public abstract class BaseResponse {
    public boolean loggedIn;
    public String errorMessage;
    public String resultCode;

    public BaseResponse(boolean loggedIn, String resultCode, String errorMessage) {
        this.loggedIn = loggedIn;
        this.resultCode = resultCode;
        this.errorMessage = errorMessage;
    }

    public int getTranslationResource() {
        return ErrorCodeMapper.lookupErrorCode(resultCode);
    }

    public String getTranslationString() {
        int translationResource = getTranslationResource();
        // AppConfig.appContext must be set before this runs; the id comes from
        // getTranslationResource, so a subclass override of that method changes this text too.
        return AppConfig.appContext.getString(translationResource);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isOk() {
        // A null result code gives false, not an exception.
        return "ok".equals(resultCode);
    }

    protected BaseResponse parseFromJson(JSONObject o) throws JSONException {
        // A key that is absent or holds JSON null leaves the current value, so values passed to
        // the constructor survive; the server key "error" fills errorMessage.
        if (o.has("loggedIn")) {
            if(o.get("loggedIn") != JSONObject.NULL) {
                loggedIn = o.getBoolean("loggedIn");
            }
        }
        if (o.has("error")) {
            if(o.get("error") != JSONObject.NULL) {
                errorMessage = o.getString("error");
            }
        }

        if (o.has("resultCode")) {
            if(o.get("resultCode") != JSONObject.NULL) {
                resultCode = o.getString("resultCode");
            }
        }

        return this;
    }

    public BaseResponse()  {
        super();
    }
}
