/*
 * Final wizard page: its two action buttons each record the next step in the shared results map
 * under "primary_setup_completed_next_operation" and let the wizard go forward, while a third
 * button opens help without touching the results.
 */
package ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.MainActivity;

public class SetupDoneFragment  extends SetupPageFragment {

    private ScrollView scrollView;
    private View contentView;

    @Override
    protected void onPageShown() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427417, container, false);
        contentView = view.findViewById(R.id.contentView);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);

        // results must have been set through setResults before these buttons are clicked, since
        // the listeners write into it; this class has no newInstance to do that.
        Button next = (Button) view.findViewById( R.id.button_finish);
        next.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons write the same key, so a later click overwrites the earlier value.
                results.put( "primary_setup_completed_next_operation", "next_operation_finish");
                notifyWizard(true);
            }
        });

        Button secondarySetup = (Button) view.findViewById( R.id.button_secondary_setup);
        secondarySetup.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                results.put( "primary_setup_completed_next_operation", "next_operation_battery_wizard");
                notifyWizard(true);
            }
        });

        Button contextHelp = (Button) view.findViewById( R.id.button_context_help);
        contextHelp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help opens from the hosting activity and leaves both the results and the wizard
                // state unchanged.
                MainActivity.openHelp(getActivity());
            }
        });

        return view;
    }
}
