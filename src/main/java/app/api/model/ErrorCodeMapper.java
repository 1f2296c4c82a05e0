package app.api.model;

import java.util.HashMap;
import java.util.Map;

import strings.StringResources;

/**
 * Maps server error code strings to string resource ids for display. The map is filled once when
 * the class loads and is never changed afterward.
 */
public abstract class ErrorCodeMapper {
	private static Map errorCodes = new HashMap();
	static {
		errorCodes.put("ok", StringResources.ok);
		errorCodes.put("connection_error", StringResources.connection_error);
		errorCodes.put("invalid_username", StringResources.invalid_username);
		errorCodes.put("exception_error", StringResources.exception_error);
		// This key contains spaces, unlike the others. Lookup is an exact string match, so the
		// server must send exactly this text.
		errorCodes.put("login skipped_too many failed", StringResources.login_skipped_too_many_failed);
		errorCodes.put("general_login_error", StringResources.general_login_error);
		errorCodes.put("general_error", StringResources.general_error);
		errorCodes.put("unknown_error", StringResources.unknown_error);
		errorCodes.put("database_error", StringResources.database_error);
		errorCodes.put("username_not_available", StringResources.username_not_available);
		errorCodes.put("username_not_available_with_hint", StringResources.username_not_available_with_hint);
		errorCodes.put("invalid_request", StringResources.invalid_request);
		errorCodes.put("invalid_username_or_password", StringResources.invalid_username_or_password);
		errorCodes.put("authentication_failed", StringResources.authentication_failed);
		errorCodes.put("missing_privilege", StringResources.missing_privilege);
		errorCodes.put("missing_track_loading_privilege", StringResources.missing_track_loading_privilege);
		errorCodes.put("missing_message_permission", StringResources.missing_message_permission);
		errorCodes.put("missing_user_permission", StringResources.missing_user_permission);
		errorCodes.put("invalid_parameter", StringResources.invalid_parameter);
		errorCodes.put("not_authenticated", StringResources.not_authenticated);
		errorCodes.put("add_self_as_friend_denied", StringResources.add_self_as_friend_denied);
		errorCodes.put("user_not_found", StringResources.user_not_found);
		errorCodes.put("max_friends_exceeded", StringResources.max_friends_exceeded);
		errorCodes.put("friend_request_already_sent", StringResources.friend_request_already_sent);
		errorCodes.put("user_gcm_not_enabled", StringResources.user_gcm_not_enabled);
		errorCodes.put("user_app_update_required", StringResources.user_app_update_required);
		errorCodes.put("row_limit_exceeded", StringResources.row_limit_exceeded);
		errorCodes.put("accept_tac_required", StringResources.accept_tac_required);
		errorCodes.put("accept_privacy_policy_required", StringResources.accept_privacy_policy_required);
		errorCodes.put("expiry_too_far_in_future", StringResources.expiry_too_far_in_future);
		errorCodes.put("payment_not_supported_for_country", StringResources.payment_not_supported_for_country);
		errorCodes.put("payment_not_supported_for_country_contact_support", StringResources.payment_not_supported_for_country_contact_support);
		errorCodes.put("payment_not_supported_due_country_tax_regulations", StringResources.payment_not_supported_due_country_tax_regulations);
		errorCodes.put("error_contact_support", StringResources.error_contact_support);
		errorCodes.put("max_users_exceeded", StringResources.max_users_exceeded);
		errorCodes.put("missing_viewer_permission", StringResources.missing_viewer_permission);
		errorCodes.put("not_enough_credits", StringResources.not_enough_credits);
		errorCodes.put("rate_limit_exceeded", StringResources.rate_limit_exceeded);
	}

	/**
	 * Returns the resource id for a server code. An unknown code or null falls back to
	 * general_error. HashMap.get(null) returns null here instead of throwing.
	 */
	public static int lookupErrorCode(String serverErrorCode) {
		// The cast requires every value stored above to be an Integer.
		Integer res = (Integer) errorCodes.get(serverErrorCode);
		return res != null ? res.intValue() : StringResources.general_error;
	}
}
