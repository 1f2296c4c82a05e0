/*
 * Models one remote command: its key, optional name key, server-supplied translation and an
 * ordered list of CommandParameter objects. fromJson builds that list from a JSON array;
 * getParametersText and getLabel then produce display text, toCommandString produces the text
 * command beginning with rttcmd=, and toJson writes the command back. toCommandString and toJson
 * iterate parameters without a null check, so the list must be set, for example by fromJson,
 * before either is called.
 */
package app.remotecommand;

import android.content.Context;

import com.telriria.realtimetracker2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCommand2 {
	public String commandKey;
	public String commandNameKey;
	public String commandTranslation;
	public List parameters;
	public boolean enabled;

	public RemoteCommand2() {
	}

	/**
	 * parameters is replaced with a new list on every call, empty when the JSON has no parameters
	 * array, so it is never null afterwards.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		if (!json.isNull("commandKey")) {
			this.commandKey = json.getString("commandKey");
		}
		if (!json.isNull("commandNameKey")) {
			this.commandNameKey = json.getString("commandNameKey");
		}
		if (!json.isNull("commandTranslation")) {
			this.commandTranslation = json.getString("commandTranslation");
		}
		List parameters = new ArrayList();
		if (!json.isNull("parameters")) {
			JSONArray jsonParameters = json.getJSONArray("parameters");
			for (int i = 0; i < jsonParameters.length(); i++) {
				JSONObject jsonObject = jsonParameters.getJSONObject(i);
				CommandParameter p = new CommandParameter.ParameterFactory().create();
				p.fromJson(jsonObject);
				parameters.add(p);
			}
		}
		this.parameters = parameters;
	}
	
	/**
	 * Joins the formatted text of visible parameters, each followed by ". ", then trims the
	 * trailing space; parameters with empty text, such as false BOOLEAN flags, are skipped.
	 * Example: texts "Duration=3000" and "Vibrate" give "Duration=3000. Vibrate.".
	 */
	public String getParametersText(Context context) {
		String str = "";
		if(parameters!=null) {
			for(Iterator it=parameters.iterator(); it.hasNext();) {
				CommandParameter param = (CommandParameter)it.next();
				if(!param.hideAndUseDefault) {
					String pt = param.formatValue(context);
					if(pt!=null && pt.length()>0) {
						str += pt+". ";
					}
				}
			}
			str = str.trim();
		}
		return str;
	}
	
	public String getLabel(Context conex) {
		String label;
		// commandNameKey takes precedence over commandKey when choosing a built-in label; the
		// translation is used when neither matches a known key.
		String cmdKey = commandNameKey;
		if(cmdKey == null) {
			cmdKey = commandKey;
		}
		if ("trackonce".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_trackonce);
		} else if ("makenoise".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_makenoise);
		} else if ("startservice".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_startservice);
		} else if ("stopservice".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_stopservice);
		} else if ("startgps".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_startgps);
		} else if ("stopgps".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_stopgps);
		} else if ("getnetworklocation".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_getnetworklocation);
		} else if ("getgpsinterval".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_getgpsinterval);
		} else if ("setgpsinterval".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_setgpsinterval);
		} else if ("getsmskeyword".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_getsmskeyword);
		} else if ("setsmskeyword".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_setsmskeyword);
		} else if ("gpsstatus".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_gpsstatus);
		} else if ("disabledataconnection".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_disable_data_connection);
		} else if ("gpsextracmd".equals(cmdKey)) {
			label = conex.getString(R.string.rm_label_gpsextracmd);
	} else if ("controlwifi".equals(cmdKey)) {
		label = conex.getString(R.string.rm_label_control_wifi);
		} else {
			label = ""+commandTranslation;
		}
		return label;
	}

	/**
	 * Appends one space-separated token per parameter in list order; a non-flag token is the key
	 * followed directly by the value with no separator, e.g. command makenoise with durationMs
	 * 3000 gives "rttcmd=makenoise durationMs3000".
	 */
	public String toCommandString() {
		String s = "rttcmd="+commandKey;
		for (Iterator it = parameters.iterator(); it.hasNext();) {
			CommandParameter parameter = (CommandParameter) it.next();
				// inline boolean flags are sent as the bare key, and only when set
				if(parameter.inlineFlag && parameter.valueType==CommandParameter.ValueType.BOOLEAN) {
					if(parameter.value!=null && ((Boolean)parameter.value)) {
						s += " "+parameter.key;
					}
				} else {
					s += " "+parameter.key + parameter.value;
				}
		}
		return s;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("commandKey", commandKey);
		json.put("commandNameKey", commandNameKey);
		json.put("commandTranslation", commandTranslation);
		JSONArray jsonParameters = new JSONArray();
		for (Iterator ip = parameters.iterator(); ip.hasNext();) {
			CommandParameter p = (CommandParameter) ip.next();
			jsonParameters.put(p.toJson());
		}
		json.put("parameters", jsonParameters);
		return json;
	}
}
