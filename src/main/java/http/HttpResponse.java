package http;

/*
 * Http Response with body (String or byte[]) and responseCode
 */
public class HttpResponse {
	/**
	 * Holds byte[] when wantsByteResponse was set and String otherwise, so callers must cast
	 * accordingly.
	 */
	public Object body;
	public int responseCode;
}
