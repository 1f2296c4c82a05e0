package http;

/**
 * A request that failed on its way (connection, timeout, I/O): HttpClientUtil wraps the cause in
 * it so that callers can tell a failed transport from a failed reply and try again later.
 */
public class ServiceStopper extends Exception {

	public ServiceStopper(Throwable cause) {
		super(cause);
	}
}
