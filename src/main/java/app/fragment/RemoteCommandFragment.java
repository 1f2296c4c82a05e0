package app.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.api.model.GeneralResponse;
import app.config.AppConfig;
import app.labels.LabeledValue;
import app.labels.StringPair;
import app.remotecommand.CommandConfigResponse;
import app.remotecommand.CommandParameter;
import app.remotecommand.RemoteCommand;
import app.remotecommand.RemoteCommand2;
import app.remotecommand.RemoteUser;
import app.tracking.notify.ToastHelper;
import app.util2.SmsSender;
import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a remote command and fill in its parameters. For a user, the command is
 * queued on the server for that user's device; without a user (SMS commands), its text is handed
 * to the SMS app. The CommandListener then gets the command. Without known command definitions,
 * they are loaded from the server.
 */
public class RemoteCommandFragment extends DialogFragment {

	public interface CommandListener {
		void onCommandSelected(RemoteCommand remoteCommand);
	}

	private RemoteUser user;
	private List<RemoteCommand2> knownCommands;
	private CommandListener commandListener;
	private Spinner commandSpinner;
	private ViewGroup parameterContainer;
	private Button sendButton;
	/** The editor of each shown parameter, by its index in the selected command's parameters. */
	private final Map<Integer, View> editors = new HashMap<Integer, View>();

	public static RemoteCommandFragment newInstance(RemoteUser user, List knownCommands) {
		RemoteCommandFragment fragment = new RemoteCommandFragment();
		fragment.user = user;
		fragment.knownCommands = knownCommands;
		return fragment;
	}

	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_remote_command, container, false);
		if (getDialog() != null) {
			getDialog().setTitle(R.string.ui_action_send_remote_command);
		}
		commandSpinner = (Spinner) view.findViewById(R.id.remote_command_spinner);
		parameterContainer = (ViewGroup) view.findViewById(R.id.remote_command_parameters);
		sendButton = (Button) view.findViewById(R.id.remote_command_send);

		commandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				showParameters(knownCommands.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parameterContainer.removeAllViews();
				editors.clear();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCommand();
			}
		});
		view.findViewById(R.id.remote_command_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getShowsDialog()) {
					dismiss();
				} else {
					getActivity().finish();
				}
			}
		});

		if (knownCommands != null) {
			showCommands();
		} else {
			loadCommands();
		}
		return view;
	}

	private void loadCommands() {
		sendButton.setEnabled(false);
		new AsyncTask<Void, Void, CommandConfigResponse>() {
			@Override
			protected CommandConfigResponse doInBackground(Void... params) {
				return NetworkService.getInstance().getRemoteCommands(AppConfig.getUserId(), true);
			}

			@Override
			protected void onPostExecute(CommandConfigResponse result) {
				if (getActivity() == null) {
					return;
				}
				if (result.isOk()) {
					knownCommands = result.commandDefinitions;
					showCommands();
				} else {
					ToastHelper.showToast(getActivity(), result.getTranslationResource());
				}
			}
		}.execute();
	}

	private void showCommands() {
		List<String> labels = new ArrayList<String>();
		for (RemoteCommand2 command : knownCommands) {
			labels.add(command.getLabel(getActivity()));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		commandSpinner.setAdapter(adapter);
		sendButton.setEnabled(!knownCommands.isEmpty());
	}

	/**
	 * A check box for a yes/no parameter, a spinner for one with allowed values, a text field
	 * otherwise. Hidden parameters keep their default and get no editor.
	 */
	private void showParameters(RemoteCommand2 command) {
		parameterContainer.removeAllViews();
		editors.clear();
		for (int i = 0; i < command.parameters.size(); i++) {
			CommandParameter parameter = (CommandParameter) command.parameters.get(i);
			if (parameter.hideAndUseDefault) {
				continue;
			}
			View editor;
			if (parameter.allowedValues != null && parameter.allowedValues.size() > 0) {
				addLabel(parameter);
				Spinner spinner = new Spinner(getActivity());
				ArrayAdapter<LabeledValue> adapter = new ArrayAdapter<LabeledValue>(getActivity(),
						android.R.layout.simple_spinner_item, (List<LabeledValue>) parameter.allowedValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				for (int j = 0; j < parameter.allowedValues.size(); j++) {
					if (parameter.value != null && parameter.value.equals(((LabeledValue) parameter.allowedValues.get(j)).value)) {
						spinner.setSelection(j);
					}
				}
				editor = spinner;
			} else if (parameter.valueType == CommandParameter.ValueType.BOOLEAN) {
				CheckBox checkBox = new CheckBox(getActivity());
				checkBox.setText(parameter.getLabel(getActivity(), true));
				checkBox.setChecked(Boolean.TRUE.equals(parameter.value));
				editor = checkBox;
			} else {
				addLabel(parameter);
				EditText input = new EditText(getActivity());
				if (parameter.valueType == CommandParameter.ValueType.NUMERIC) {
					input.setInputType(InputType.TYPE_CLASS_NUMBER
							| (parameter.decimalAllowed || parameter.displayValueFactor != null ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
							| (parameter.validRangeStart != null && parameter.validRangeStart < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
				}
				if (parameter.value != null) {
					input.setText(displayValue(parameter));
				}
				if (parameter.valueDisplayedAsDefault != null) {
					input.setHint(String.valueOf(parameter.valueDisplayedAsDefault));
				}
				editor = input;
			}
			parameterContainer.addView(editor);
			editors.put(i, editor);
		}
	}

	private void addLabel(CommandParameter parameter) {
		TextView label = new TextView(getActivity());
		label.setText(parameter.getLabel(getActivity(), true));
		parameterContainer.addView(label);
	}

	/**
	 * A number is shown multiplied by displayValueFactor, as CommandParameter.formatValue does.
	 */
	private String displayValue(CommandParameter parameter) {
		if (parameter.valueType == CommandParameter.ValueType.NUMERIC && parameter.displayValueFactor != null) {
			double d = Double.valueOf(parameter.value.toString()) * parameter.displayValueFactor;
			return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
		}
		return String.valueOf(parameter.value);
	}

	/**
	 * Returns a copy of the selected command with the entered values, or null when a field holds
	 * no valid value (the field then shows an error). An empty field takes valueIfFieldEmpty; it
	 * is an error only for a parameter that is not optional and has no such value.
	 */
	private RemoteCommand readCommand() throws Exception {
		RemoteCommand2 definition = knownCommands.get(commandSpinner.getSelectedItemPosition());
		RemoteCommand command = new RemoteCommand();
		command.fromJson(definition.toJson());
		for (int i = 0; i < command.parameters.size(); i++) {
			CommandParameter parameter = (CommandParameter) command.parameters.get(i);
			View editor = editors.get(i);
			if (editor instanceof Spinner) {
				parameter.value = ((LabeledValue) ((Spinner) editor).getSelectedItem()).value;
			} else if (editor instanceof CheckBox) {
				parameter.value = ((CheckBox) editor).isChecked();
			} else if (editor instanceof EditText) {
				EditText input = (EditText) editor;
				String text = input.getText().toString().trim();
				if (text.length() == 0) {
					if (parameter.valueIfFieldEmpty == null && !parameter.optional) {
						input.setError(getString(R.string.invalid_parameter));
						return null;
					}
					parameter.value = parameter.valueIfFieldEmpty;
				} else if (parameter.valueType == CommandParameter.ValueType.NUMERIC) {
					try {
						double d = Double.parseDouble(text);
						if (parameter.displayValueFactor != null) {
							d = d / parameter.displayValueFactor;
						}
						parameter.value = parameter.decimalAllowed ? (Object) d : (Object) Math.round(d);
					} catch (NumberFormatException e) {
						input.setError(getString(R.string.invalid_parameter));
						return null;
					}
				} else {
					parameter.value = text;
				}
			}
		}
		return command;
	}

	private void sendCommand() {
		try {
			if (knownCommands == null || commandSpinner.getSelectedItemPosition() < 0) {
				return;
			}
			final RemoteCommand command = readCommand();
			if (command == null) {
				return;
			}
			if (user == null) {
				SmsSender.composeSmsMessage(getActivity(), command.toCommandString());
				if (commandListener != null) {
					commandListener.onCommandSelected(command);
				}
				return;
			}
			sendButton.setEnabled(false);
			final FragmentActivity activity = getActivity();
			List<StringPair> params = new ArrayList<StringPair>();
			params.add(new StringPair("userId", String.valueOf(user.getUserId())));
			NetworkService.getInstance().enqueueStringRequest("addremotecommand.php", params, command.toJson(),
					new NetworkService.StringCallback() {
						@Override
						public void onResult(final String json) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onCommandSent(activity, command, json);
								}
							});
						}
					}, false, 0, true, false, false);
		} catch (Exception e) {
			TrackerLog.logException("Exception RemoteCommandFragment.sendCommand", e);
		}
	}

	/**
	 * The server's reply holds the new command's id.
	 */
	private void onCommandSent(FragmentActivity activity, RemoteCommand command, String json) {
		try {
			if (sendButton != null) {
				sendButton.setEnabled(true);
			}
			if (json == null) {
				ToastHelper.showToast(activity, R.string.err_cannot_contact_service);
				return;
			}
			JSONObject o = new JSONObject(json);
			GeneralResponse response = new GeneralResponse().fromJson(o);
			if (!response.isOk()) {
				ToastHelper.showToast(activity, response.getTranslationResource());
				return;
			}
			command.id = o.optLong("id");
			if (commandListener != null) {
				commandListener.onCommandSelected(command);
			}
		} catch (Exception e) {
			TrackerLog.logException("Exception RemoteCommandFragment.onCommandSent", e);
		}
	}
}
