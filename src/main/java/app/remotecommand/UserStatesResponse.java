package app.remotecommand;

/**
 * The reply of the user permission states request: the same shape as CommandConfigResponse,
 * of which only userStates is filled.
 */
public class UserStatesResponse extends CommandConfigResponse {

	public UserStatesResponse(boolean loggedIn, String resultCode, String errorMessage) {
		super(loggedIn, resultCode, errorMessage);
	}
}
