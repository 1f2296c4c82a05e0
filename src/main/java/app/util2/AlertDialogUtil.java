/*
 * Shows AlertDialog-based confirmation, info and single-line text input dialogs and reports the
 * user's choice through small callback interfaces. Each public method builds a dialog and shows it
 * right away. Every dialog is non-cancelable, so only its buttons, or Go in the text dialog, end
 * it with a result. Any exception while building or showing is logged through TrackerLog and
 * swallowed. Callbacks may be null; each call site checks before invoking.
 */
package app.util2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.telriria.realtimetracker2.R;

public abstract class AlertDialogUtil {
  public enum ConfirmationResult {
    YES, NO
  }

  public interface ActionCallback {
    void onAction ();
  }

  public interface TextInputCallback {
    void onTextSubmitted (String val);
  }

  public interface ConfirmationCallback {
    void onConfirmationResult (ConfirmationResult result);
  }

  /**
   * Reads the current EditText content before the null check, so the text is fetched even when
   * there is no callback to receive it.
   */
  private static void notifyTextSubmitted (EditText text, TextInputCallback callback) {
    String input = text.getText().toString();
    if (callback != null)
      callback.onTextSubmitted(input);
  }

  /**
   * Shortcut with the default resource labels for both buttons and no custom view.
   */
  public static AlertDialog showConfirmationDialog (final Context context, String title, String message,
      final ConfirmationCallback callback) {
    return showCustomConfirmationDialog(context, title, message, context.getString(R.string.positiveButton), context
        .getString(R.string.negativeButton), null, callback);
  }

  /**
   * A null or empty button label falls back to the matching resource string. For example, passing
   * "" for negativeButton shows R.string.negativeButton. Returns the shown dialog, or null if
   * building or showing threw.
   */
  public static AlertDialog showCustomConfirmationDialog (final Context context, String title, String message,
      String positiveButton, String negativeButton, View customView, final ConfirmationCallback callback) {
    if (positiveButton == null || positiveButton.length() == 0) {
      positiveButton = context.getString(R.string.positiveButton);
    }
    if (negativeButton == null || negativeButton.length() == 0) {
      negativeButton = context.getString(R.string.negativeButton);
    }

    AlertDialog alertDialog = null;
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(title);
      // A null message is skipped, so a dialog with only a title and an optional custom view is
      // possible.
      if (message != null)
        builder.setMessage(message);
      if (customView != null)
        builder.setView(customView);

      builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          if (callback != null)
            callback.onConfirmationResult(ConfirmationResult.YES);

        }

      }).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          if (callback != null)
            callback.onConfirmationResult(ConfirmationResult.NO);
        }
      }).setCancelable(false);

      alertDialog = builder.show();

    } catch (Exception ex) {
      TrackerLog.logException("Exception AlertDialogUtil.showConfirmationDialog1", ex);
    }
    return alertDialog;
  }

  /**
   * Same as showInfoDialogWithView without a custom view.
   */
  public static void showInfoDialog (final Context context, String title, String message, final ActionCallback callback) {
    showInfoDialogWithView(context, title, message, null, callback);
  }

  public static void showInfoDialogWithView (final Context context, String title, String message, View customView,
      final ActionCallback callback) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // Title is optional here, but the message is always set, even when null.
      if (title != null)
        builder.setTitle(title);
      builder.setMessage(message);
      if (customView != null)
        builder.setView(customView);

      builder.setNeutralButton(R.string.okButton, new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          if (callback != null)
            callback.onAction();

        }

      }).setCancelable(false);

      builder.show();

    } catch (Exception ex) {
      TrackerLog.logException("Exception AlertDialogUtil.showConfirmationDialog2", ex);
    }
  }

  /**
   * Starts with an empty text and no extra filters; only the whitespace filter applies.
   */
  public static void showTextInputDialog (final Context context, String title, String message,
      final TextInputCallback callback, int imeOptions) {
    showTextInputDialogWithFilters(context, title, message, "", imeOptions, null, callback);
  }

  public static void showTextInputDialogWithFilters (final Context context, String title, String message,
      String initialValue, int imeOptions, InputFilter[] filters, final TextInputCallback callback) {

    try {

      // Lets the editor listener, created before the dialog exists, find that dialog later; it is
      // filled by the put at the end, keyed by the EditText.
      final Map<TextView, Dialog> dialogs = new HashMap<TextView, Dialog>();

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(title);
      if (message != null)
        builder.setMessage(message);

      final EditText input = new EditText(context);

      input.setText(initialValue);
      // Caller filters are copied first and the WhitespaceFilters filter is appended last, so it
      // always applies, even when filters is null.
      List<InputFilter> applyFilters = new ArrayList<InputFilter>();
      if (filters != null) {
        applyFilters.addAll(Arrays.asList(filters));
      }
      applyFilters.add(WhitespaceFilters.getFilter());
      input.setSingleLine();
      input.setFilters(applyFilters.toArray(new InputFilter[] {}));

      input.setImeOptions(imeOptions);
      input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
          // Only the Go action submits and closes the dialog; returning false for other actions
          // leaves them to the default handling.
          if (actionId == EditorInfo.IME_ACTION_GO) { // user has performed the action
            notifyTextSubmitted(input, callback);

            dialogs.get(v).dismiss();
            return true;
          }
          return false;
        }
      });

      builder.setView(input);
      builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          notifyTextSubmitted(input, callback);

        }

      }).setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          // Cancel reports null rather than the text, so callers can tell it apart from submitting
          // an empty string.
          if (callback != null)
            callback.onTextSubmitted(null);
        }
      }).setCancelable(false);

      // Shows the dialog and stores it under the EditText so the Go handler can dismiss it.
      dialogs.put(input, builder.show());

    } catch (Exception ex) {
      TrackerLog.logException("Exception AlertDialogUtil.showInputAlert", ex);
    }
  }
}
