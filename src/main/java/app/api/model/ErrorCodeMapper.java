/*
 * Translates server error-code strings into Android string resource ids for messages shown to the
 * user. A static table is filled once when the class loads and lookupErrorCode only reads it, so
 * every lookup sees the complete table. Any code missing from it, null included, falls back to the
 * general error string.
 */
package app.api.model;

import java.util.HashMap;
import java.util.Map;

import com.telriria.realtimetracker2.R;

public abstract class ErrorCodeMapper {
	/**
	 * Raw map from server code to R.string id; the int ids are autoboxed to Integer on put, and
	 * lookupErrorCode casts them back.
	 */
	private static Map errorCodes = new HashMap();
	static {
		// Keys must match the server's strings exactly, case included; putting the same key twice
		// would keep only the later id.
		errorCodes.put("ok", R.string.ok);
		errorCodes.put("connection_error", R.string.connection_error);
		errorCodes.put("invalid_username", R.string.invalid_username);
		errorCodes.put("exception_error", R.string.exception_error);
		// This key uses spaces instead of underscores, so only a server code spelled exactly that
		// way matches it.
		errorCodes.put("login skipped_too many failed", R.string.login_skipped_too_many_failed);
		errorCodes.put("general_login_error", R.string.general_login_error);
		errorCodes.put("general_error", R.string.general_error);
		errorCodes.put("unknown_error", R.string.unknown_error);
		errorCodes.put("database_error", R.string.database_error);
		errorCodes.put("username_not_available", R.string.username_not_available);
		errorCodes.put("username_not_available_with_hint", R.string.username_not_available_with_hint);
		errorCodes.put("invalid_request", R.string.invalid_request);
		errorCodes.put("invalid_username_or_password", R.string.invalid_username_or_password);
		errorCodes.put("authentication_failed", R.string.authentication_failed);
		errorCodes.put("missing_privilege", R.string.missing_privilege);
		errorCodes.put("missing_track_loading_privilege", R.string.missing_track_loading_privilege);
		errorCodes.put("missing_message_permission", R.string.missing_message_permission);
		errorCodes.put("missing_user_permission", R.string.missing_user_permission);
		errorCodes.put("invalid_parameter", R.string.invalid_parameter);
		errorCodes.put("not_authenticated", R.string.not_authenticated);
		errorCodes.put("add_self_as_friend_denied", R.string.add_self_as_friend_denied);
		errorCodes.put("user_not_found", R.string.user_not_found);
		errorCodes.put("max_friends_exceeded", R.string.max_friends_exceeded);
		errorCodes.put("friend_request_already_sent", R.string.friend_request_already_sent);
		errorCodes.put("user_gcm_not_enabled", R.string.user_gcm_not_enabled);
		errorCodes.put("user_app_update_required", R.string.user_app_update_required);
		errorCodes.put("row_limit_exceeded", R.string.row_limit_exceeded);
		errorCodes.put("accept_tac_required", R.string.accept_tac_required);
		errorCodes.put("accept_privacy_policy_required", R.string.accept_privacy_policy_required);
		errorCodes.put("expiry_too_far_in_future", R.string.expiry_too_far_in_future);
		errorCodes.put("payment_not_supported_for_country", R.string.payment_not_supported_for_country);
		errorCodes.put("payment_not_supported_for_country_contact_support", R.string.payment_not_supported_for_country_contact_support);
		errorCodes.put("payment_not_supported_due_country_tax_regulations", R.string.payment_not_supported_due_country_tax_regulations);
		errorCodes.put("error_contact_support", R.string.error_contact_support);
		errorCodes.put("max_users_exceeded", R.string.max_users_exceeded);
		errorCodes.put("missing_viewer_permission", R.string.missing_viewer_permission);
		errorCodes.put("not_enough_credits", R.string.not_enough_credits);
		errorCodes.put("rate_limit_exceeded", R.string.rate_limit_exceeded);
	}

	public static int lookupErrorCode(String serverErrorCode) {
		// A miss returns null rather than throwing; e.g. lookupErrorCode("foo") finds no entry,
		// res is null, and R.string.general_error is returned.
		Integer res = (Integer) errorCodes.get(serverErrorCode);
		return res != null ? res.intValue() : R.string.general_error;
	}
}
