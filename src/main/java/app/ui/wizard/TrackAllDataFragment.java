/*
 * Wizard page where the user chooses between standard and track-all tracking, stored as a boolean
 * under "track_all_data" in the shared results map, which BatteryModeFragment reads to pick
 * STANDARD_GPS. The radio group listener saves the choice with notifyWizard(false). Picking the
 * standard option requires a confirmation dialog, and declining restores the earlier state.
 * updateStatus shows a coloured status line and then asks the base class to scroll. The confirm
 * button saves nothing itself.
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

public class TrackAllDataFragment extends SetupPageFragment {
    RadioButton trackAllRadio;
    RadioButton standardRadio;
    TextView statusText;
    View statusContainer;

    private View contentView;
    private ScrollView scrollView;
    private Button confirmButton;

    private int okColor = Color.parseColor("#1C8000");
    private int warnColor = Color.parseColor("#D60F0F");

    /**
     * The stored value is true only when the track-all button is checked, so confirming the
     * standard option stores false.
     */
    private void saveTrackAllData() {
        results.put("track_all_data", trackAllRadio.isChecked());
        notifyWizard(false);
    }
    public static TrackAllDataFragment newInstance(Map<String, Object> resultMap) {
        TrackAllDataFragment instance = new TrackAllDataFragment();
        instance.results = resultMap;
        return instance;
    }

    /**
     * A missing key hides the container; true shows the high text in warnColor, false the
     * recommended text in okColor; scheduleAutoScroll runs after every refresh, whatever the
     * outcome.
     */
    private void updateStatus() {
        int textId = -1, textColor = -1;
        if(results.containsKey("track_all_data")) {
            if((boolean)results.get("track_all_data")) {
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
        scheduleAutoScroll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.ui_setup_track_all_layout, container, false);

        contentView = inflatedView.findViewById(R.id.ui_setup_wizard_content);
        statusContainer = inflatedView.findViewById(R.id.ui_setup_status_container);
        scrollView = inflatedView.findViewById(R.id.ui_setup_wizard_scrollview);
        statusText = inflatedView.findViewById(R.id.ui_setup_status_text);
        trackAllRadio = (RadioButton)inflatedView.findViewById(R.id.ui_setup_track_all_use_advanced);
        standardRadio = (RadioButton)inflatedView.findViewById(R.id.ui_setup_track_all_use_standard);
        // The suffix labels are HTML font tags using the same hex colours as okColor and
        // warnColor.
        standardRadio.setText(Html.fromHtml(getString(R.string.ui_setup_track_all_use_standard) + " <font color=\"#1C8000\">" + getString(R.string.ui_label_recommended)+"</font>"));
        trackAllRadio.setText(Html.fromHtml(getString(R.string.ui_setup_track_all_use_advanced) + " <font color=\"#D60F0F\">" + getString(R.string.ui_state_active)+"</font>"));
        final RadioGroup radioGroup = (RadioGroup) inflatedView.findViewById(R.id.ui_setup_track_all_radio_group);
        // Deferred through the handler so check changes made before this runs neither open the
        // dialog nor write results; the status line is filled here for the first time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                radioGroup.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if(standardRadio.isChecked()) {
                                    AlertDialogUtil.showConfirmationDialog(getActivity(), getString(R.string.ui_desc_attention), getString(R.string.ui_setup_track_all_warning_nonrecommended, getString(R.string.ui_tracking_service)), new AlertDialogUtil.ConfirmationCallback() {
                                        @Override
                                        public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                                            if(result == AlertDialogUtil.ConfirmationResult.YES) {
                                                saveTrackAllData();
                                            } else {
                                                // Declined: a stored true re-checks the track-all
                                                // button, which re-enters the listener and saves
                                                // true again; otherwise the group is cleared,
                                                // re-entering it with nothing checked, so nothing is
                                                // saved and only the status is redrawn.
                                                if(results.containsKey("track_all_data") && (boolean)results.get("track_all_data"))
                                                    trackAllRadio.setChecked(true);
                                                else {
                                                    radioGroup.clearCheck();
                                                    updateStatus();
                                                }
                                            }
                                        }
                                    });
                                } else if(trackAllRadio.isChecked()) {
                                    saveTrackAllData();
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
                // Only checks that a button is checked; the value in results is whatever the check
                // listener last saved.
                if (!trackAllRadio.isChecked() && !standardRadio.isChecked()) {
                    //nothing has been selected
                    ToastHelper.showToast(getActivity(), R.string.ui_setup_generic_wizard_option_required);
                } else {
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

    @Override
    public void onDestroyView() {
        trackAllRadio.setOnCheckedChangeListener(null);
        standardRadio.setOnCheckedChangeListener(null);
        super.onDestroyView();
    }

    @Override
    protected View getContentView() {
        return contentView;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    protected void onPageShown() {
        //nothing to do here
    }
}
