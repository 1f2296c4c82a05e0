/*
 * Wizard help page whose done button lets the wizard advance without writing to the results, and
 * whose topic label opens the context help screen for a fixed string resource.
 */
package ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.ContextHelpActivity;

import java.util.Map;

public class SetupHelpFragment  extends SetupPageFragment {

    private ScrollView scrollView;
    private Button doneButton;

    /**
     * Stores the shared results map even though this page never writes to it.
     */
    public static SetupHelpFragment newInstance( Map results) {
        SetupHelpFragment ret = new SetupHelpFragment();
        ret.setResults(results);

        return ret;
    }

    @Override
    protected void onPageShown() {

    }

    /**
     * The done button is returned as the content view, so the base class auto-scroll brings that
     * button into sight.
     */
    @Override
    protected View getContentView() {
        return doneButton;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427418, container, false);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        doneButton = (Button) view.findViewById( R.id.button_done);

        doneButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is recorded; the step only reports that it may go forward.
                notifyWizard( true);
            }
        });

        TextView topicName = (TextView) view.findViewById(R.id.topicName);
        topicName.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The topic passed to the help screen is resolved from a string resource on each
                // click.
                ContextHelpActivity.start(getActivity(), getString(2131755793));
            }
        });

        return view;
    }
}
