/*
 * Closing wizard page whose only action is its finish button, which calls notifyWizard(true); it
 * holds the shared results map but reads and writes nothing in it.
 */
package app.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.telriria.realtimetracker2.R;
import ui.setup.SetupPageFragment;

import java.util.Map;

public class SummaryFragment extends SetupPageFragment {
    private ScrollView scrollView;
    private Button confirmButton;

    /**
     * Keeps the caller's results map itself, the same way the other wizard pages do.
     */
    public static SummaryFragment newInstance(Map<String, Object> resultMap) {
        SummaryFragment fGps = new SummaryFragment();
        fGps.results = resultMap;
        return fGps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.ui_setup_summary_layout, container, false);

        scrollView = inflatedView.findViewById(R.id.ui_setup_wizard_scrollview);
        confirmButton = (Button)inflatedView.findViewById(R.id.ui_setup_wizard_finish_confirm);
        confirmButton.setOnClickListener(new Button.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    notifyWizard(true);
                                                }
                                            });


        return inflatedView;
    }

    @Override
    protected void onPageShown() {
        //nothing here
    }
    /**
     * The finish button is returned as the content view for the base class.
     */
    @Override
    protected View getContentView() {
        return confirmButton;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }
}
