/*
 * Wizard page where the user picks network-based or GPS location, stored as a boolean under
 * "high_accuracy" in the results map shared with the wizard. The radio group listener writes the
 * value and reports it with notifyWizard(false). Picking the network option first needs a
 * confirmation dialog, and declining restores the previous choice. The confirm button insists on a
 * selection, writes the value again and calls notifyWizard(true); back dispatches BACK.
 * updateStatus turns the stored value into a coloured status line.
 */
package app.ui.wizard;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import com.telriria.realtimetracker2.R;
import ui.setup.SetupPageFragment;

import java.util.Map;

public class AccuracyFragment extends SetupPageFragment {
    RadioButton balancedRadio;
    RadioButton highAccuracyRadio;
    TextView statusText;
    private ScrollView scrollView;
    private Button confirmButton;
    private View headerView;
    private View statusContainer;

    private int okColor = Color.parseColor("#1C8000");
    private int warnColor = Color.parseColor("#D60F0F");
    /**
     * The stored value is true only when the high-accuracy button is checked, so confirming the
     * network option stores false; the status line is redrawn before the wizard is told.
     */
    private void saveHighAccuracy() {
        results.put("high_accuracy", highAccuracyRadio.isChecked());
        updateStatus();
        notifyWizard(false);
    }
    /**
     * Keeps the caller's map itself, so every page built from the same map reads and writes the
     * same results.
     */
    public static AccuracyFragment newInstance(Map<String, Object> resultMap) {
        AccuracyFragment fGps = new AccuracyFragment();
        fGps.results = resultMap;
        return fGps;
    }
    @Override
    protected void onPageShown() {
        //nothing here
    }
    @Override
    protected View getContentView() {
        return headerView;
    }
    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * A missing key hides the status container; true shows the high interval text in warnColor,
     * false the recommended text in okColor.
     */
    private void updateStatus() {
        int textId = -1, textColor = -1;
        if(results.containsKey("high_accuracy")) {
            if((boolean)results.get("high_accuracy")) {
                textId = R.string.ui_setup_interval_high;
                textColor = warnColor;
            } else {
                textId = R.string.ui_setup_interval_recommended;
                textColor = okColor;
            }
        }

        if(textId != -1) {
            statusText.setText(textId);
            statusText.setTextColor(textColor);
            statusContainer.setVisibility(View.VISIBLE);
        } else statusContainer.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.ui_setup_accuracy_layout, container, false);

        headerView = inflatedView.findViewById(R.id.ui_setup_wizard_content);
        scrollView = inflatedView.findViewById(R.id.ui_setup_wizard_scrollview);
        statusContainer = inflatedView.findViewById(R.id.ui_setup_status_container);
        balancedRadio = inflatedView.findViewById(R.id.ui_setup_accuracy_use_network_location);
        highAccuracyRadio = inflatedView.findViewById(R.id.ui_setup_accuracy_use_gps);
        final RadioGroup radioGroup = inflatedView.findViewById(R.id.ui_setup_accuracy_radio_group);
        statusText = inflatedView.findViewById(R.id.ui_setup_status_text);

        // The suffix labels are HTML font tags using the same hex colours as okColor and
        // warnColor.
        balancedRadio.setText(Html.fromHtml(getString(R.string.ui_setup_accuracy_use_network_location) + " <font color=\"#1C8000\">" + getString(R.string.ui_label_recommended)+"</font>"));
        highAccuracyRadio.setText(Html.fromHtml(getString(R.string.ui_setup_accuracy_use_gps) + " <font color=\"#D60F0F\">" + getString(R.string.ui_state_active)+"</font>"));

        // Posting defers attaching the listener and the first status refresh until the handler
        // runs this, so check changes made before then neither open the dialog nor write results.
        handler.post(new Runnable() {
            @Override
            public void run() {
                radioGroup.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if(balancedRadio.isChecked()) {
                                    AlertDialogUtil.showConfirmationDialog(getActivity(), getString(R.string.ui_desc_attention), getString(R.string.ui_setup_accuracy_warning_nonrecommended, getString(R.string.ui_tracking_service)), new AlertDialogUtil.ConfirmationCallback() {
                                        @Override
                                        public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                                            if(result == AlertDialogUtil.ConfirmationResult.YES) {
                                                saveHighAccuracy();
                                            } else {
                                                // Declined: a stored true re-checks the
                                                // high-accuracy button, which re-enters this
                                                // listener and saves true again; otherwise the group
                                                // is cleared, re-entering it with neither button
                                                // checked, so nothing is saved and only the status
                                                // is redrawn.
                                                if(results.containsKey("high_accuracy") && (boolean)results.get("high_accuracy"))
                                                    highAccuracyRadio.setChecked(true);
                                                else {
                                                    radioGroup.clearCheck();
                                                    updateStatus();
                                                }
                                            }
                                        }
                                    });
                                } else if(highAccuracyRadio.isChecked()) {
                                    saveHighAccuracy();
                                }
                            }
                        });
                radioGroup.getCheckedRadioButtonId();
                updateStatus();
            }
        });

        confirmButton = inflatedView.findViewById(R.id.ui_setup_wizard_confirm);
        confirmButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!balancedRadio.isChecked() && !highAccuracyRadio.isChecked()) {
                    //nothing has been selected
                    ToastHelper.showToast(getActivity(), R.string.ui_setup_generic_wizard_option_required);
                } else {
                    // Written again here so the stored value matches the buttons even when no
                    // change event saved it.
                    results.put("high_accuracy", highAccuracyRadio.isChecked());
                    notifyWizard(true);
                }
            }
        });

        Button backButton = inflatedView.findViewById(R.id.ui_setup_wizard_back);
        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchResult(WizardAction.BACK);
            }
        });
        return inflatedView;
    }
}
