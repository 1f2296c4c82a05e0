/*
 * Shows a wizard page offering two account choices, and each click stores the chosen AccountMode
 * in the shared results map under "account_setup_mode" and tells the wizard it may go forward. The
 * content view and scroll view found in onCreateView are handed back to the base class, which uses
 * them to auto-scroll the content into view.
 */
package ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.telriria.realtimetracker2.R;

import app.labels.TextProvider;

import java.util.Map;

public class AccountSetupFragment extends SetupPageFragment {

    private View contentView;
    private ScrollView scrollView;
    private Button registerButton;

    /**
     * Factory that hands the fragment the results map it writes into; setResults keeps the
     * reference, so the choice is visible through the caller's map.
     */
    public static AccountSetupFragment newInstance( Map results ) {
        AccountSetupFragment ret = new AccountSetupFragment();
        ret.setResults(results);

        return ret;
    }

    /**
     * Account choices offered by the page; each constant carries a string resource id that
     * getDisplayName resolves against the given Context.
     */
    public enum AccountMode implements TextProvider {
        SIGN_IN( 2131755171), REGISTER( 2131755170);

        private int labelResId;

        private AccountMode( int labelResId) {
            this.labelResId = labelResId;
        }

        @Override
        public String getKey() {
            // The key is the constant name, for example "SIGN_IN", so it does not change with the
            // resolved display text.
            return name();
        }

        @Override
        public String getDisplayName(Context context) {
            return context.getString(labelResId);
        }


    }

    @Override
    protected void onPageShown() {
    }

    private void selectMode( AccountMode mode ) {
        // The enum constant itself is stored, not its key, so readers of the map get an
        // AccountMode.
        results.put( "account_setup_mode", mode);
        notifyWizard(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427401, container, false);
        contentView = view.findViewById(R.id.contentView);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);

        Button signInButton = (Button) view.findViewById( 2131230861);
        // The button with id button_next selects REGISTER instead of plain navigation, while
        // sign-in uses the button looked up by numeric id above.
        registerButton = (Button) view.findViewById( R.id.button_next);

        signInButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode( AccountMode.SIGN_IN);
            }
        });

        registerButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(AccountMode.REGISTER);
            }
        });

        return view;
    }

    @Override
    protected View getContentView() {
        return contentView;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }
}
