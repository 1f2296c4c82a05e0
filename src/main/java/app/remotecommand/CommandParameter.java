/*
 * Describes one parameter of a remote command: its type, current value, empty-field value, allowed
 * choices, numeric ranges and display hints. fromJson fills the fields from a JSON object and
 * toJson writes them back under the same key names, with valueType and decimalAllowed deciding
 * whether value, valueIfFieldEmpty and the choices hold String, Boolean, Double or Long. getLabel
 * turns the key into a localized label, optionally with a unit, and formatValue joins that label
 * with the current value into display text.
 */
package app.remotecommand;

import android.content.Context;

import com.telriria.realtimetracker2.R;
import app.labels.LabeledValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandParameter {
	public String key;
	public ValueType valueType;
	/**
	 * Its runtime type must match valueType and decimalAllowed (String, Boolean, Double when
	 * decimals are allowed, otherwise Long), because toJson casts it that way.
	 */
	public Object value; // long, double, String or Boolean
	public boolean optional;
	/**
	 * Multiplier applied only when formatValue shows the value; the stored and serialized value
	 * stay unscaled.
	 */
	public Double displayValueFactor;
	public String unitKey;
	/**
	 * formatValue shows the label of a choice in place of a matching raw value; entry values
	 * follow the same type rule as value.
	 */
	public List allowedValues; // list of LabeledValue
	/**
	 * When value equals this, formatValue shows the empty-value text instead of the value itself.
	 */
	public Object valueIfFieldEmpty; // long, double, String or Boolean
	public Double validRangeStart;
	public Double validRangeEnd;
	public Double suggestedRangeStart;
	public Double suggestedRangeEnd;
	public Double rangeStep;
	public String translation;
	public int setAtMostOneId;
	public int setAtLeastOneId;
	public boolean decimalAllowed;
	public Object valueDisplayedAsDefault;
	/**
	 * When true, RemoteCommand2.getParametersText leaves this parameter out of its summary.
	 */
	public boolean hideAndUseDefault;
	/**
	 * Neither read by fromJson nor written by toJson; RemoteCommand2.toCommandString uses it to
	 * send a set BOOLEAN parameter as its bare key.
	 */
	public boolean inlineFlag;

	public CommandParameter() {
	}

	/**
	 * Copies each present, non-null JSON key into its field and leaves fields for missing keys as
	 * they were. Type-specific keys are read only when valueType is known, so a missing or
	 * unrecognised valueType string leaves value, valueIfFieldEmpty, ranges and allowedValues
	 * untouched. A JSON value of the wrong kind makes a getter throw JSONException partway, with
	 * earlier fields already set.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		if (!json.isNull("parameterKey")) {
			this.key = json.getString("parameterKey");
		}
		if (!json.isNull("parameterTranslation")) {
			this.translation = json.getString("parameterTranslation");
		}
		if (!json.isNull("optional")) {
			this.optional = json.getBoolean("optional");
		}
		if (!json.isNull("displayValueFactor")) {
			this.displayValueFactor = json.getDouble("displayValueFactor");
		}
		if (!json.isNull("valueType")) {
			this.valueType = CommandParameter.ValueType.fromKey(json.getString("valueType"));
		}
		// Must be read before the switch below, because the NUMERIC case uses it to choose Double
		// or Long for value and for the choices.
		if (!json.isNull("decimalAllowed")) {
			this.decimalAllowed = json.getBoolean("decimalAllowed");
		}
		if (!json.isNull("hideAndUseDefault")) {
			this.hideAndUseDefault = json.getBoolean("hideAndUseDefault");
		}
		if (!json.isNull("unitKey")) {
			this.unitKey = json.getString("unitKey");
		}
		if (!json.isNull("setAtMostOneId")) {
			this.setAtMostOneId = json.getInt("setAtMostOneId");
		}
		if (!json.isNull("setAtLeastOneId")) {
			this.setAtLeastOneId = json.getInt("setAtLeastOneId");
		}
		if (!json.isNull("valueDisplayedAsDefault")) {
			this.valueDisplayedAsDefault = json.get("valueDisplayedAsDefault");
		}
		if (this.valueType != null) {
			switch (this.valueType) {
			case STRING:
				if (!json.isNull("value")) {
					if(!json.isNull("value")){
						this.value = json.getString("value");
					}
				}
				if (!json.isNull("valueIfFieldEmpty")) {
					if(!json.isNull("valueIfFieldEmpty")){
						this.valueIfFieldEmpty =  json.getString("valueIfFieldEmpty");
					}
				}

				if (!json.isNull("allowedValues")) {
					List allowedValues = new ArrayList();
					JSONArray jsonAllowedValues = json.getJSONArray("allowedValues");
					for (int j = 0; j < jsonAllowedValues.length(); j++) {
						JSONObject jsonAllowedValue = jsonAllowedValues.getJSONObject(j);
						// Each entry starts with null label and value, so an entry lacking
						// displayedValue or value keeps null there.
						LabeledValue allowedValue = new LabeledValue(null, null);
						if (jsonAllowedValue.has("displayedValue")) {
							allowedValue.label = jsonAllowedValue.getString("displayedValue");
						}
						if (jsonAllowedValue.has("value")) {
								allowedValue.value = jsonAllowedValue.getString("value"); 
						}
						allowedValues.add(allowedValue);
					}
					this.allowedValues = allowedValues;
				}
			
				break;
			case NUMERIC:
				if (!json.isNull("value")) {
					if(decimalAllowed){
							value = json.getDouble("value");
						} else {
							// Without decimals the value is stored as a Long; a fractional JSON
							// number such as 2.7 read through getLong becomes 2.
							value = json.getLong("value");
						}
				}
				
				if (!json.isNull("valueIfFieldEmpty")) {
					if(decimalAllowed){
							valueIfFieldEmpty = json.getDouble("valueIfFieldEmpty");
					} else {
							valueIfFieldEmpty =  json.getLong("valueIfFieldEmpty");
					}
				}
				
				// Range bounds and step are always kept as Double, whatever decimalAllowed says.
				if (!json.isNull("validRangeStart")) {
					this.validRangeStart = json.getDouble("validRangeStart");
				}
				if (!json.isNull("validRangeEnd")) {
					this.validRangeEnd = json.getDouble("validRangeEnd");
				}
				if (!json.isNull("suggestedRangeStart")) {
					this.suggestedRangeStart = json.getDouble("suggestedRangeStart");
				}
				if (!json.isNull("suggestedRangeEnd")) {
					this.suggestedRangeEnd = json.getDouble("suggestedRangeEnd");
				}
				if (!json.isNull("rangeStep")) {
					this.rangeStep = json.getDouble("rangeStep");
				}
				if (!json.isNull("allowedValues")) {
					List allowedValues = new ArrayList();
					JSONArray jsonAllowedValues = json.getJSONArray("allowedValues");
					for (int j = 0; j < jsonAllowedValues.length(); j++) {
						JSONObject jsonAllowedValue = jsonAllowedValues
								.getJSONObject(j);
						LabeledValue allowedValue = new LabeledValue(null,
								null);
						if (jsonAllowedValue.has("displayedValue")) {
							allowedValue.label = jsonAllowedValue
									.getString("displayedValue");
						}
						if (jsonAllowedValue.has("value")) {
							if(decimalAllowed){
								allowedValue.value = jsonAllowedValue
										.getDouble("value");
							} else {
								allowedValue.value = jsonAllowedValue
										.getLong("value");
							}
						}
						allowedValues.add(allowedValue);
					}
					this.allowedValues = allowedValues;
				}

				
				break;
			case BOOLEAN:
				if (!json.isNull("value")) {
					this.value =  json.getBoolean("value");
				}
				if (!json.isNull("valueIfFieldEmpty")) {
					this.valueIfFieldEmpty =  json.getBoolean("valueIfFieldEmpty");
				}
				if (!json.isNull("allowedValues")) {
					List allowedValues = new ArrayList();
					JSONArray jsonAllowedValues = json.getJSONArray("allowedValues");
					for (int j = 0; j < jsonAllowedValues.length(); j++) {
						JSONObject jsonAllowedValue = jsonAllowedValues.getJSONObject(j);
						LabeledValue allowedValue = new LabeledValue(null,
								null);
						if (jsonAllowedValue.has("displayedValue")) {
							allowedValue.label = jsonAllowedValue.getString("displayedValue");
						}
						if (jsonAllowedValue.has("value")) {
								allowedValue.value = jsonAllowedValue.getBoolean("value"); 
						}
						allowedValues.add(allowedValue);
					}
					this.allowedValues = allowedValues;
				}
				break;
			}

		}
	}
	
	/**
	 * A fixed set of known parameter keys maps to built-in string resources; any other key falls
	 * back to the translation from the JSON. With withUnit, six known unit keys add a bracketed
	 * suffix, e.g. key durationMs with unitKey seconds yields the duration label, a space and the
	 * seconds text in square brackets.
	 */
	public String getLabel(Context context, boolean withUnit) {
		String label; 
		if ("gpsUpdateIntervalSec".equals(key)) {
			label = context.getString(R.string.rm_dg_gps_update_interval);
		} else if ("gpsUpdateIntervalSecOnViewers".equals(key)) {
			label = context.getString(R.string.rm_dg_gps_update_interval2);
		} else if ("forcestartgps".equals(key)) {
			label = context.getString(R.string.rm_dg_force_start_gps);
		} else if ("forcestopgps".equals(key)) {
			label = context.getString(R.string.rm_dg_force_stop_gps);
		} else if ("forcestopgpsifstarted".equals(key)) {
			label = context.getString(R.string.rm_dg_force_stop_gps_if_started);
		} else if ("forcestartservice".equals(key)) {
			label = context.getString(R.string.rm_dg_force_start_service);
		} else if ("forcestopserviceifstarted".equals(key)) {
			label = context.getString(R.string.rm_dg_force_stop_service_if_started);
		} else if ("playringtone".equals(key)) {
			label = context.getString(R.string.rm_dg_makenoise_play_ringtone);
		} else if ("vibrate".equals(key)) {
			label = context.getString(R.string.rm_dg_makenoise_vibrate);
		} else if ("durationMs".equals(key)) {
			label = context.getString(R.string.rm_dg_duration_ms);
		} else if ("volumeFactor".equals(key)) {
			label = context.getString(R.string.rm_dg_volume_factor);
		} else if ("force".equals(key)) {
			label = context.getString(R.string.rm_dg_force);
		} else if ("disabledataconnection".equals(key)) {
			label = context.getString(R.string.rm_dg_disable_data_connection);
		} else if ("closeactivity".equals(key)) {
			label = context.getString(R.string.rm_dg_close_activity);
		} else if ("killprocess".equals(key)) {
			label = context.getString(R.string.rm_dg_kill_process);
		} else if ("startgps".equals(key)) {
			label = context.getString(R.string.rm_dg_start_gps);
		} else if ("downloadXtra".equals(key)) {
			label = context.getString(R.string.rm_dg_download_xtra);
		} else if ("deleteData".equals(key)) {
			label = context.getString(R.string.rm_dg_delete_data);
		} else if ("timeInjection".equals(key)) {
			label = context.getString(R.string.rm_dg_time_injection);
		} else if ("enableWifi".equals(key)) {
			label = context.getString(R.string.rm_dg_enable_wifi);
		} else if ("disableWifi".equals(key)) {
			label = context.getString(R.string.rm_dg_disable_wifi);
		} else if ("queryWifiState".equals(key)) {
			label = context.getString(R.string.rm_dg_query_wifi_state);
		} else if ("smsInvocationKeyword".equals(key)) {
			label = context.getString(R.string.rm_dg_sms_invocation_keyword);
		} else {
			label = translation;
		}
		if(withUnit) {
			if(unitKey!=null && unitKey.length()>0) {
				String unitLabel = null;
				if("seconds".equals(unitKey)) {
					unitLabel = context.getString(R.string.rm_units_seconds);
				} else if("meters".equals(unitKey) ) {
					unitLabel = context.getString(R.string.rm_units_meters);
				} else if("yards".equals(unitKey) ) {
					unitLabel = context.getString(R.string.rm_units_yards);
				} else if("minutes".equals(unitKey)) {
					unitLabel = context.getString(R.string.rm_units_minutes);
				} else if("hours".equals(unitKey)) {
					unitLabel = context.getString(R.string.rm_units_hours);
				} else if("days".equals(unitKey) ) {
					unitLabel = context.getString(R.string.rm_units_days);
				}
				
				// An unknown or empty unitKey leaves the label without a suffix.
				if(unitLabel != null) {
					label += " ["+unitLabel+"]";
				}
			}
		}
		return label;
	}
	
	/**
	 * Returns an empty string when there is no value or a BOOLEAN value is false, so unset or off
	 * flags drop out of summaries; a true BOOLEAN shows only the label. Other types show
	 * label=value, where the value text is, in order of priority, the empty-value text, the scaled
	 * number, a matching choice's label, or the value's own text.
	 */
	public String formatValue(Context conex) {
		String str = "";
		if(value!=null) {
			// The || skips the Boolean cast for every non-BOOLEAN type.
			if(valueType!=ValueType.BOOLEAN || ((Boolean)value)==true) {
				str += getLabel(conex, false);
				if(valueType!=ValueType.BOOLEAN) {
					str += "=";
					String valueToDisplay = ""+value;
					// equals is type-sensitive, so a Long 0 does not match a Double 0.0; fromJson
					// stores both fields with the same type, which keeps this match working.
					if(value.equals(valueIfFieldEmpty)){
						valueToDisplay = conex.getString(R.string.rm_empty_value);
					} else {
						if(displayValueFactor!=null) {
							// Example: value 30 with factor 0.5 gives 15.0, whose long value
							// equals it, so "15" is shown; factor 0.25 gives 7.5 and shows "7.5".
							Double d = Double.valueOf(value.toString())*displayValueFactor;
							if(d.longValue() == d) {
								valueToDisplay = ""+d.longValue();
							} else {
								valueToDisplay = ""+d;
							}
						} else {
							if(allowedValues != null && allowedValues.size()>0) {
								// The loop does not stop at a match, so when several choices share
								// the value the last one with a non-empty label wins; a match with
								// an empty label keeps the raw text.
								for(Iterator it=allowedValues.iterator(); it.hasNext();) {
									LabeledValue lv = (LabeledValue)it.next();
									if(value.equals(lv.value)) {
										if(lv.label!=null && lv.label.length()>0) {
											valueToDisplay = lv.label;
										}
									}
								}
							}
						}
					}
					str += valueToDisplay;
				}
				
			}
		}
		return str;
	}

	/**
	 * Writes the key names fromJson reads. org.json's put with a null value removes the key, so
	 * null object fields such as key, translation or unitKey are left out and read back as absent,
	 * while the primitive flags and ids are always written.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("parameterKey", key);
		json.put("parameterTranslation", translation);
		json.put("displayValueFactor", displayValueFactor);
		json.put("optional", optional);
		json.put("decimalAllowed", decimalAllowed);
		json.put("hideAndUseDefault", hideAndUseDefault);
		json.put("unitKey", unitKey);
		json.put("setAtMostOneId", setAtMostOneId);
		json.put("setAtLeastOneId", setAtLeastOneId);

		json.put("valueDisplayedAsDefault", valueDisplayedAsDefault);
		
		// Type-specific keys, valueType included, are written only when valueType is set; the
		// casts assume value and the choices hold the types fromJson produces, and any other type
		// throws ClassCastException.
		if (valueType != null) {
			json.put("valueType", valueType.getKey());
			switch (valueType) {
					case STRING:
						if (value != null) {
							json.put("value", (String)value);
						}
						if (valueIfFieldEmpty != null) {
							json.put("valueIfFieldEmpty", (String)valueIfFieldEmpty);
						}
						if (allowedValues != null) {
							JSONArray jsonAllowedValues = new JSONArray();
							for (Iterator ia = allowedValues.iterator(); ia
									.hasNext();) {
								LabeledValue lv = (LabeledValue) ia.next();
								JSONObject jvi = new JSONObject();
								jvi.put("displayedValue", lv.label);
								jvi.put("value", (String)lv.value);
								jsonAllowedValues.put(jvi);
							}
							json.put("allowedValues", jsonAllowedValues);
						}
						break;
				case NUMERIC:
					if (value != null) {
						if(decimalAllowed){
							json.put("value", ((Double)value).doubleValue());
						} else {
							json.put("value", ((Long)value).longValue());
						}
					}
					if (valueIfFieldEmpty != null) {
						if(decimalAllowed){
							json.put("valueIfFieldEmpty", ((Double)valueIfFieldEmpty).doubleValue());
						} else {
							json.put("valueIfFieldEmpty", ((Long)valueIfFieldEmpty).longValue());
						}
					}
					
					// Ranges are written only for NUMERIC parameters, matching fromJson, which
					// reads them only in that case.
					if (validRangeStart != null) {
						json.put("validRangeStart", validRangeStart.doubleValue());
					}
					if (validRangeEnd != null) {
						json.put("validRangeEnd", validRangeEnd.doubleValue());
					}
					if (suggestedRangeStart != null) {
						json.put("suggestedRangeStart", suggestedRangeStart.doubleValue());
					}
					if (suggestedRangeEnd != null) {
						json.put("suggestedRangeEnd", suggestedRangeEnd.doubleValue());
					}
					if (rangeStep != null) {
						json.put("rangeStep", rangeStep.doubleValue());
					}

					if (allowedValues != null) {
						JSONArray jsonAllowedValues = new JSONArray();
						for (Iterator ia = allowedValues.iterator(); ia.hasNext();) {
							LabeledValue lv = (LabeledValue) ia.next();
							JSONObject jvi = new JSONObject();
							jvi.put("displayedValue", lv.label);
							if(decimalAllowed){
								jvi.put("value", (Double)lv.value);
							} else {
								jvi.put("value", (Long)lv.value);
							}
							jsonAllowedValues.put(jvi);
						}
						json.put("allowedValues", jsonAllowedValues);
					}
					break;
				case BOOLEAN:
					if (value != null) {
						json.put("value", ((Boolean)value).booleanValue());
					}
					if (valueIfFieldEmpty != null) {
						json.put("valueIfFieldEmpty", ((Boolean)valueIfFieldEmpty).booleanValue());
					}
					if (allowedValues != null) {
						JSONArray jsonAllowedValues = new JSONArray();
						for (Iterator ia = allowedValues.iterator(); ia
								.hasNext();) {
							LabeledValue lv = (LabeledValue) ia.next();
							JSONObject jvi = new JSONObject();
							jvi.put("displayedValue", lv.label);
							jvi.put("value", (Boolean)lv.value);
							jsonAllowedValues.put(jvi);
						}
						json.put("allowedValues", jsonAllowedValues);
					}
					break;
			}
		}
		return json;
	}

	public enum ValueType {
		STRING("string"), BOOLEAN("boolean"), NUMERIC("numeric");

		private String key;

		ValueType(String key) {
			this.key = key;
		}

		/**
		 * Linear search over the constants by wire key; an unknown or null key returns null, which
		 * leaves valueType unset in fromJson.
		 */
		static public ValueType fromKey(String key) {
			for (ValueType type : ValueType.values()) {
				if (type.getKey().equals(key)) {
					return type;
				}
			}
			return null;
		}

		public String getKey() {
			return key;
		}

	}

	/**
	 * RemoteCommand2.fromJson obtains each empty parameter here before filling it with
	 * CommandParameter.fromJson.
	 */
	public static class ParameterFactory {
		public CommandParameter create() {
			return new CommandParameter();
		}
	}
}
