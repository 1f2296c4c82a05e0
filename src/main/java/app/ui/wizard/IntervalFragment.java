/*
 * Wizard page for the GPS update interval in seconds, edited through a text field and a seek bar
 * over a fixed table of steps, the two kept in step. The field's text is parsed to an int, with -1
 * for empty or unparsable text, and drives everything. It is written to "gps_update_interval" in
 * the shared results, moves the seek bar to the nearest step, and picks the description, its
 * colour and the warning. A seek bar move by the user writes the step into the field, which feeds
 * back through the same path. Confirm only accepts a value that
 * AppConfig.getGpsUpdateIntervalWarning does not reject.
 */
package app.ui.wizard;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config.AppConfig;
import app.map2.TrackInfoView;
import app.tracking.notify.ToastHelper;
import com.telriria.realtimetracker2.R;
import ui.setup.SetupPageFragment;

import java.util.Map;

public class IntervalFragment extends SetupPageFragment {
    TextView intervalInput;
    SeekBar intervalSeekBar;
    TextView hintLabel;
    TextView descriptionLabel;
    TextView warningLabel;

    private View contentView;
    private ScrollView scrollView;
    private Button confirmButton;

    /**
     * Seventeen steps from 5 seconds to 2 hours; their indexes are the seek bar positions, so the
     * bar's max is set to length-1.
     */
    int intervalSteps[] = buildIntervalSteps();

    private int okColor = Color.parseColor("#1C8000");
    private int warnColor = Color.parseColor("#D60F0F");

    private void updateIntervalDisplay() {
        int curVal = -1;
        if(intervalInput.getText().length() != 0) {
            try {
                curVal = Integer.valueOf(intervalInput.getText().toString());
            } catch (Exception e) {}
        }

        // Picks the first step strictly closer than the next one, or else the last step. Example:
        // 100 stops at 90 (distance 10 versus 20), a tie such as 105 moves on to 120, -1 lands on
        // 5, and anything above 7200 on the last step.
        for(int i=0; i<intervalSteps.length; i++) {
            if(i == intervalSteps.length-1 || Math.abs(curVal - intervalSteps[i]) < Math.abs(curVal - intervalSteps[i+1])) {
                // Skipped when already there; a value taken from the table maps back to its own
                // index, so a seek bar change written into the field does not move the bar again.
                if(intervalSeekBar.getProgress() != i) {
                    intervalSeekBar.setProgress(i);
                }
                break;
            }
        }

        // The warning is hidden below 60 seconds, including -1, and shown from 60 up, always
        // carrying the current value formatted as a duration.
        if(curVal < 60) {
            warningLabel.setVisibility(View.INVISIBLE);
        } else warningLabel.setVisibility(View.VISIBLE);

        warningLabel.setText(getString(R.string.ui_setup_interval_warning, TrackInfoView.formatDuration(getActivity(), curVal, false, false, false)));

        int colorResource = -1;
        int labelId = getDescriptionRes(curVal);

        // The not-recommended text shares warnColor with the high text.
        if(labelId == R.string.ui_setup_interval_recommended) {
            colorResource = okColor;
        } else if(labelId == R.string.ui_setup_interval_medium) {
            colorResource = 0xFF000000;
        } else if(labelId == R.string.ui_setup_interval_high) {
            colorResource = warnColor;
        } else {
            colorResource = warnColor;
        }
        descriptionLabel.setText(labelId);
        descriptionLabel.setTextColor(colorResource);
    }

    /**
     * Thresholds in seconds: 600 and up recommended, 180 to 599 medium, 60 to 179 high, anything
     * lower, including -1, not recommended.
     */
    public static int getDescriptionRes(int curVal) {
        return (curVal >= 600) ? R.string.ui_setup_interval_recommended :
                (curVal >= 180) ? R.string.ui_setup_interval_medium :
                        (curVal >= 60) ? R.string.ui_setup_interval_high :
                                R.string.ui_setup_interval_notrecommended;
    }
    private int[] buildIntervalSteps() {
        return
            new int[] {
                5,10,15,20,30,45,60,90,
                2*    60, 3*    60, 5*    60,10*    60,15*     60,
                20*   60,30*    60, 60*   60, 2*60*60,
        };
    }
    public static IntervalFragment newInstance(Map<String, Object> resultMap) {
        IntervalFragment intervalDisplay = new IntervalFragment();
        intervalDisplay.results = resultMap;
        return intervalDisplay;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.ui_setup_interval_layout, container, false);

        scrollView = inflatedView.findViewById(R.id.ui_setup_wizard_scrollview);

        contentView = inflatedView.findViewById(R.id.ui_setup_wizard_content);

        intervalInput = (TextView)inflatedView.findViewById(R.id.ui_setup_interval_input);
        intervalSeekBar = (SeekBar) inflatedView.findViewById(R.id.ui_setup_interval_seekbar);
        hintLabel = (TextView)inflatedView.findViewById(R.id.ui_setup_interval_hint_label);
        descriptionLabel = (TextView)inflatedView.findViewById(R.id.ui_setup_status_text);
        intervalSeekBar.setMax(intervalSteps.length-1);

        warningLabel = (TextView)inflatedView.findViewById(R.id.ui_setup_interval_attention);

        // Seeds the answer from AppConfig on first show, so the field never starts empty and
        // BatteryModeFragment finds the key.
        if(!results.containsKey("gps_update_interval")) {
            results.put("gps_update_interval", AppConfig.getGpsUpdateIntervalSec());
        }
        intervalInput.setText(Integer.toString((int)results.get("gps_update_interval")));

        // The watcher is attached a second later, so the initial setText above and any text change
        // in that first second are neither written to results nor reported to the wizard.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                intervalInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int newVal = -1;
                        if (intervalInput.getText().length() != 0) {
                            try {
                                newVal = Integer.valueOf(intervalInput.getText().toString());
                            } catch (Exception e) {
                            }
                        }

                        // An empty or invalid field is stored as -1, and the wizard is told with
                        // notifyWizard(false) before the display is refreshed.
                        results.put("gps_update_interval", newVal);
                        notifyWizard(false);


                        updateIntervalDisplay();
                    }
                });
            }
        }, 1000);


        // Sets the bar and labels for the seeded value; this runs before the seek bar listener
        // exists, and that listener ignores changes not made by the user anyway.
        updateIntervalDisplay();

        intervalSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            intervalInput.setText(Integer.toString(intervalSteps[progress]));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );

        confirmButton = inflatedView.findViewById(R.id.ui_setup_wizard_confirm);
        confirmButton.setOnClickListener(new Button.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int newVal = -1;
                                            if(intervalInput.getText().length() != 0) {
                                                try {
                                                    newVal = Integer.valueOf(intervalInput.getText().toString());
                                                } catch (Exception e) {}
                                            }

                                            // The seconds value is passed multiplied by 1000. A
                                            // null warning accepts it, stores it and calls
                                            // notifyWizard(true); otherwise the warning text is
                                            // shown as a toast and nothing is stored.
                                            String warning = AppConfig.getGpsUpdateIntervalWarning(newVal*1000);
                                            if(warning == null) {
                                                results.put("gps_update_interval", newVal);
                                                notifyWizard(true);
                                            } else {
                                                ToastHelper.showToastText(getActivity(), warning);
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
