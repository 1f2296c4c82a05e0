/*
 * Drives one wizard page where the user either registers a new account or checks existing
 * credentials. onPageShown picks the mode from the wizard results or, when there is none, from
 * whether a user id is stored. The action button then sends the fields through validateInput and
 * on to register or testAccount. Both paths run the network call on a background thread behind a
 * progress dialog and report back on the UI thread, where a success calls the AccountCallback
 * built in submit to store the credentials and advance the wizard. setHost must be called before
 * the view is created, because onCreateView and updateSummary use the host activity's notice area.
 */
package app.account;

import app.api.model.RegisteredIdResponse;
import app.api.model.UserIdResponse;
import app.config.AppConfig;
import app.util2.TrackerLog;
import app.util2.WhitespaceFilters;
import app.tracking.notify.ToastHelper;
import markup.TextMarkup;

import com.telriria.realtimetracker2.ui.activity.NavigationDrawerActivity;
import com.telriria.trackingservice.service.NetworkService;

import ui.setup.AccountSetupFragment;
import ui.setup.SetupPageFragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class AccountFragment extends SetupPageFragment {

	/**
	 * Counts failed registrations. It is sent with every register request, raised after each
	 * response that is not ok, and never reset within this class.
	 */
	private int registerAttempts = 0;
	/**
	 * Set by onPageShown and read by the action button to choose register or testAccount; it
	 * starts in register mode.
	 */
	private boolean registerMode = true;
	ScrollView scrollView;
	TextView statusText;
	/**
	 * These fields are package-private so that TestAccountThread and SaveAccountRunnable can read
	 * the typed credentials.
	 */
	TextView emailField;
	TextView passwordField, confirmField;
	private TextView hintText;
	private TextView titleText;
    /**
     * Both checkbox states are sent with register and check requests, and validateInput requires
     * both to be checked.
     */
    CheckBox termsCheckBox, privacyCheckBox;
    private TextView termsText;
    private TextView privacyText;
    /**
     * Set only through setHost. onCreateView and updateSummary call it without a null check.
     */
    private NavigationDrawerActivity hostActivity;
	Button actionButton;
    /**
     * Bound to the looper of the thread that creates the fragment; it is used only to post the
     * delayed wizard notification.
     */
    private Handler handler11 = new Handler();


	
	/**
	 * Update the layout for login
	 */
	private void showLoginLayout() {
		titleText.setText(2131756249);
		actionButton.setText(2131755158);
		hintText.setText(2131756289);
		registerMode = false;
		// Hiding the confirm field leaves only email and password. Only register compares against
		// the confirm field.
		confirmField.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);			
	}
	
	/**
	 * Update the layout for registration, includes
	 * showing the confirm password field
	 */
	private void showRegisterLayout() {
		titleText.setText(2131756267);
		actionButton.setText(2131755121);
		hintText.setText(2131756290);
		registerMode = true;
		// The confirm field shown here is what register compares the password against.
		confirmField.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Interface for callback after registration or login test.
	 * If the registration or login test was successful, this
	 * callback can be used to store the user id.
	 *
	 */
	interface AccountCallback {
		
		/**
		 * Store the user id, user name and password.
		 */
		void onSaved(long userId, String userName, String password);
	}

	/**
	 * Run the callback to store a valid userId
	 * in a thread. Runs a progress dialog during that period
	 * of time
	 * @param callback callback with the registered user id
	 */
	private void testAccount(final AccountCallback callback) {
		try {

            // Shown on the UI thread here and dismissed by TestResultRunnable once the check
            // returns.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(2131756098));
			Thread testThread = new TestAccountThread(this, progressDialog, callback);
			testThread.start();
		} catch (Exception e) {
			// Only failures to show the dialog or start the thread land here; errors from the
			// check itself are handled inside the thread.
			TrackerLog.logException("Exception Account.testAccount outer", e);
		}
		
	}
	
	/**
	 * Try to call the web service in order to find out if the user name
	 * and password are valid. 
	 *
	 * @return UserId with the registered user or its error object
	 */
	final UserIdResponse testAccountInternal(boolean acceptTerms,
									   boolean acceptPrivacy) {
		UserIdResponse userId = null;
		try {
			// This runs on TestAccountThread, so the blocking call stays off the UI thread; the
			// typed text is read straight from the fields.
			userId = NetworkService.getInstance().checkAccount(
					true, true, this.emailField.getText().toString(), this.passwordField.getText()
					.toString(), acceptTerms, acceptPrivacy);
		} catch (Exception e) {
			TrackerLog.logException("Exception testAccountInternal:", e);
			// Any exception becomes a general error response, so the caller gets a response object
			// rather than an exception.
			userId = UserIdResponse.generalError(false);
		}
		return userId;
	}

	/**
	 * Validate the input for entering a username and password
	 *
	 * @return true if input for username and password is valid, false otherwise
	 */
	private boolean validateInput() {
		// Checks run in a fixed order and only the first failure shows its alert: empty email,
		// empty password, unchecked terms, unchecked privacy. For example, a blank email with an
		// unchecked terms box reports only the email. Trimming makes whitespace-only input count
		// as empty. The confirm field is not checked here; register compares it.
		boolean result = false;
		if (this.emailField.getText().toString().trim().length() == 0) {

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setNeutralButton(2131755111, null).setMessage(
							2131756352).create();
			alertDialog.show();
		} else if (this.passwordField.getText().toString().trim().length() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setNeutralButton(2131755111, null).setMessage(
							2131756351).create();
			alertDialog.show();

		} else {
            if (!this.termsCheckBox.isChecked()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setNeutralButton(2131755111, null).setMessage(
                        2131756322).create();
                alertDialog.show();

            } else if (! this.privacyCheckBox.isChecked()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setNeutralButton(2131755111, null).setMessage(
                        2131756321).create();
                alertDialog.show();
            } else {
                result = true;
            }
		}
		return result;

	}


    /**
     * Builds a Spanned from HTML with legacy parsing on every API level. API 24 and later take the
     * mode flag; older versions only offer the one-argument form.
     */
    public static Spanned fromHtmlCompat(final String htmlText) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    /**
     * Returns the label resource plus a newline in black, followed by the status in blue. With a
     * 7-character label, l is 8, so black covers 0..8 and blue covers 8 to the end. Exclusive
     * spans do not grow when text is later inserted at their edges.
     */
    private Spannable buildStatusText(final String aggregatedStatus) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(getText(2131755602) + "\n");

        int l = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(aggregatedStatus);
        builder.setSpan(new ForegroundColorSpan(Color.BLUE), l, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }
	/**
	 * Called on each email edit. A non-empty address is formatted with TextMarkup and shown in the
	 * host notice with a fade-in; an empty one clears and hides the notice.
	 */
	private void updateSummary() {
        String emailStr = this.emailField.getText().toString();

		if (emailStr.length() > 0) {
            String emailHtmlStr = TextMarkup.format(emailStr, null, false, true);
            hostActivity.showNotice(buildStatusText(emailHtmlStr));
            hostActivity.fadeInNotice();
		} else {

			hostActivity.showNotice("");
            hostActivity.hideNotice();
		}
	}
	
	/**
	 * Start registration process. Make sure that password
	 * and confirm password match. Call the callback if the
	 * registration succeeded
	 * @param callback Callback that receives the user id (if successful)
	 */
	private void register(final AccountCallback callback) {
		try {
			// Ensure that password and confirm field matches
			if (!this.passwordField.getText().toString().trim().equals(this.confirmField.getText().toString().trim())) {
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setNeutralButton(2131755111, null).setCancelable(true).setMessage(
						2131756128).create();
				alertDialog.show();
			} else {
			
				// Shown here on the UI thread; the worker dismisses it after registerInternal
				// returns.
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(2131756097));
	
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
	
							registerInternal(callback);
							// When registerInternal has posted a result runnable, this dismissal
							// is queued after it, because posts from a worker thread run in order.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception dismissExp) {
                                        TrackerLog.logException("Exception AccountActivity.register:", dismissExp);
                                    }
								}
							});
						} catch (Exception e2) {
							// getActivity() returns null once the fragment is detached, so posting
							// can fail here; the exception is only logged.
							TrackerLog.logException("Exception register inner:", e2);
						}
					}
				};
	
				thread.start();
			}
		} catch (Exception e) {
			TrackerLog.logException("Exception AccountActivity.register outer:", e);
		}
	}

	/**
	 * Register the account and report the result on the UI thread.
	 * Failed attempts are counted.
	 *
	 * @param callback Optional callback to be notified of a successful registration
	 */
	private void registerInternal(final AccountCallback callback) {

		try {
			// Runs on the worker thread started by register. The attempt count and both checkbox
			// states go with the request.
			final RegisteredIdResponse userId = NetworkService.getInstance().register(this.emailField
					.getText().toString(), this.passwordField.getText().toString(),
                    this.confirmField.getText()
							.toString(), this.registerAttempts, termsCheckBox.isChecked(),
					privacyCheckBox.isChecked());

            // Success uses a fixed message resource and failure uses the resource supplied by the
            // response. Only failures raise registerAttempts, so after two rejected tries the
            // third request carries 2.
            int messageRes = userId.isOk() ? 2131755491 : userId.getTranslationResource();
            if (!userId.isOk()) {
                this.registerAttempts++;
            }

            // The callback reads the fields again on the UI thread, so it receives the text as it
            // stands when the runnable runs.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (userId.isOk()) {
                            // Hand the new user id to the callback
                            if (callback != null) {
                                callback.onSaved(userId.getRegisteredId(),
                                        emailField.getText().toString(),
										passwordField.getText().toString());
                            }

                            ToastHelper.show(getActivity(),messageRes);
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setNeutralButton(
                                    2131755111, null).setCancelable(
                                    true).setMessage(
                                       messageRes).create();
                            alertDialog.show();
                        }
                    } catch (Exception e) {
                        TrackerLog.logException("Exception AccountActivity.registerInternal():", e);
                    }
                }
            });

		} catch (Exception e) {
			// If the network call itself throws, the error is only logged and no alert is shown;
			// register still dismisses the progress dialog.
			TrackerLog.logException("Exception register:", e);
		}
	}
	
	/**
	 * Must be called before onCreateView, which uses the host to set the notice text size.
	 */
	public void setHost(final NavigationDrawerActivity host) {
		this.hostActivity = host;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the returned view is added to the container by the
        // fragment manager.
        View root = inflater.inflate(2131427400, container, false);

		this.scrollView = (ScrollView) root.findViewById(2131231364);
		this.hintText = (TextView) root.findViewById(2131231500);
		this.titleText = (TextView) root.findViewById(2131231501);
		this.actionButton = (Button) root.findViewById(2131230864);
		// registerMode is read at click time, so a later onPageShown call changes which path a
		// click takes.
		this.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				submit(registerMode);
			}
		});
		this.confirmField = (TextView) root.findViewById(2131231470);
		this.emailField = (TextView) root.findViewById(2131231477);
		this.passwordField = (TextView) root
				.findViewById(2131231469);
        this.termsCheckBox = (CheckBox) root
                .findViewById(2131230911);
        this.privacyCheckBox = (CheckBox) root
                .findViewById(2131230910);
        this.termsText = (TextView) root
                .findViewById(2131231523);
        this.privacyText = (TextView) root
                .findViewById(2131231522);
        // The resource is used only if it has text before an anchor with an empty href and
        // non-empty link text. Otherwise a built-in English sentence is used, so the replace below
        // always finds an empty href.
        String termText = this.getResources().getString(2131755408);
        if (! termText.matches(".+<a href=\"\">.+</a>.*")) {
            termText = "I have read and accept the <a href=\"\">terms and conditions</a>.";
        }
        // Set terms link with app=1 URL parameter
        termText = termText.replace("href=\"\"", "href=\"" + "https://www.vendor.example/realtimetracker/index.php?page=tac&app=1" + "\"");
        this.termsText.setText(fromHtmlCompat(termText));
        // LinkMovementMethod makes the anchor respond to taps; without it the link is drawn but
        // inert.
        this.termsText.setMovementMethod(LinkMovementMethod.getInstance());

        String privacyText = this.getResources().getString(2131755407);
        // Same check and replacement as for the terms text, applied to the privacy sentence.
        if (! privacyText.matches(".+<a href=\"\">.+</a>.*")) {
            privacyText = "I have read and accept the <a href=\"\">privacy policy</a>.";
        }
        // Set privacy link with app=1 URL parameter
        privacyText = privacyText.replace("href=\"\"", "href=\"" + "https://www.vendor.example/realtimetracker/index.php?page=privacy_policy&app=1" + "\"");
        this.privacyText.setText(fromHtmlCompat(privacyText));
        this.privacyText.setMovementMethod(LinkMovementMethod.getInstance());

		statusText = (TextView) root.findViewById(2131231567);

		// setFilters replaces any filters from the layout with the single WhitespaceFilters filter
		// on all three fields.
		this.emailField.setFilters(new InputFilter[]{WhitespaceFilters.getFilter()});
		this.passwordField.setFilters(new InputFilter[]{WhitespaceFilters.getFilter()});
		this.confirmField.setFilters(new InputFilter[]{WhitespaceFilters.getFilter()});

        // actionButton is already set at this point, so this applies the register or login layout
        // before the view is returned.
        onPageShown();

		// If values were predefined
        if ((AppConfig.getUsername() != null) && (AppConfig.getUsername().length() > 0) &&
				(AppConfig.getPassword() != null) && (AppConfig.getPassword().length() > 0)) {
			// Both the stored username and the password must be non-empty for either field to be
			// filled.
			this.emailField.setText(AppConfig.getUsername());
			this.passwordField.setText(AppConfig.getPassword());
		}

		this.hostActivity.setNoticeTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The watcher is added after the prefill, so filling the fields above does not trigger
		// updateSummary.
		this.emailField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable arg0) {
				// updateSummary loads a string resource, which needs the fragment to be attached.
				if (isAdded()) {
					updateSummary();
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {/*ignore*/}

			@Override
			public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {/*ignore*/}

		});


        return root;
    }

    @Override
    public void setMenuVisibility(final boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

    }

    @Override
    protected void onPageShown() {
        // Without a wizard result, register mode applies when no user id is stored (getUserId
        // below 1, e.g. 0). With a result, only AccountMode.REGISTER selects it; any other value
        // means login.
        boolean setRegisterMode =(this.results.get("account_setup_mode") == null)?AppConfig.getUserId() < 1:
                (this.results.get("account_setup_mode") == AccountSetupFragment.AccountMode.REGISTER);
        setRegisterMode(setRegisterMode);
        // While actionButton is still null the views have not been found, so only registerMode is
        // set; onCreateView calls this again once they exist.
        if (this.actionButton != null) {
            // Show the correct registration/login layout
            if (setRegisterMode) {
                showRegisterLayout();
            } else {
                showLoginLayout();
            }

        }

    }

    @Override
    protected View getContentView() {
        return this.actionButton;
    }

    @Override
    protected ScrollView getScrollView() {
        return scrollView;
    }

    /**
	 * Submit data for registration or login
	 * @param register Submits a registration, if (true)
	 */
	protected void submit(final boolean register) {
		// Evaluate the callback upon successful registration/login
		final AccountCallback callback = new AccountCallback() {

			@Override
			public void onSaved(final long userId, final String userName, final String password) {
				// Runs on the UI thread in both paths. The user name is trimmed and lower-cased
				// with Locale.US so the result does not depend on the device locale, e.g. "
				// Bob@Mail " is stored as "bob@mail". The password is stored unchanged.
				try {
					// Store the result locally
					AppConfig.setCredentials(userId, (userName != null) ? userName.trim().toLowerCase(Locale.US) : userName, password);

					// Toggle the fields to refresh them
					emailField.setEnabled(false);
					emailField.setEnabled(true);
					passwordField.setEnabled(false);
					passwordField.setEnabled(true);
					confirmField.setEnabled(false);
					confirmField.setEnabled(true);

					// Notify the wizard shortly afterwards
					handler11.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The 10 ms post runs after the current UI runnable finishes,
							// including the toast shown right after this callback, so the wizard
							// moves on last.
							notifyWizard(true);
						}
					}, 10);


				} catch (Exception e) {
					TrackerLog.logException("Exception AccountActivity.save", e);
				}

			}

		};

		// Nothing is sent unless validateInput passes; on failure it has already shown its own
		// alert.
		if (validateInput()) {

			if (register) {
				register(callback);
			} else {
				testAccount(callback);
			}
		}

	}

    /**
     * Only sets the flag; the layout is switched by onPageShown.
     */
    public void setRegisterMode(boolean registerMode) {
        this.registerMode = registerMode;
    }
}
