/*
 * Sends blocking GET and POST requests through HttpURLConnection and returns a new HttpResponse
 * holding the status code and a body read as text or bytes. Both timeouts come from AppConfig. For
 * POST, the arguments select a form-encoded body, a JSON body, raw bytes, or a gzip-compressed
 * body. Any exception that isRetryable accepts is rethrown wrapped in ServiceStopper, and every
 * other exception is rethrown unchanged. Writers, streams and connections are closed in finally
 * blocks.
 */
package http;

import app.config.AppConfig;
import app.labels.StringPair;
import app.util2.TrackerLog;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpClientUtil {

	static {
        // Installs an in-memory CookieManager as the default handler for the whole process, so
        // every HttpURLConnection in the process stores and resends cookies, not only those opened
        // here.
        CookieManager c = new CookieManager();
        CookieHandler.setDefault(c);
    }

	private static boolean isRetryable(Throwable e) {
		// Every IOException subtype counts, including MalformedURLException for a bad URL.
		// JSONException and other runtime errors are excluded, so they propagate unwrapped.
		return (e instanceof ServiceStopper) || (e instanceof SocketException) || (e instanceof UnknownHostException) || (e instanceof SocketTimeoutException) || (e instanceof SSLException) || (e instanceof FileNotFoundException)
		|| (e instanceof EOFException) || (e instanceof IOException);
	}

	public static HttpResponse sendGetRequest(boolean isHost, boolean includeCommonParams, HttpResponse httpResponse, String urlStr,
			boolean wantsJsonResponse, boolean wantsByteResponse) throws IOException, ServiceStopper {
		// The passed-in response is replaced, so the result is only available through the return
		// value.
		httpResponse = new HttpResponse();
		HttpURLConnection conn = null;
		try { // Catch specific exceptions for Retryable Request
			URL urlAddress = new URL(urlStr);
			conn = (HttpURLConnection) urlAddress.openConnection();
			conn.setConnectTimeout(AppConfig.connectTimeoutMs);
			conn.setReadTimeout(AppConfig.sendTimeoutMs);
			if (wantsJsonResponse) conn.addRequestProperty("Accept", "application/json");
			if (wantsByteResponse) {
				// getInputStream sends the request and throws for a status of 400 or above, for
				// example FileNotFoundException for 404, which the catch below wraps in
				// ServiceStopper.
				httpResponse.body = StreamUtil.readBytes(conn.getInputStream());
			} else {
				httpResponse.body = StreamUtil.readString(conn.getInputStream());
			}
			// The status is read after the body, so statuses of 400 or above fail earlier in
			// getInputStream and never reach this assignment.
			httpResponse.responseCode = conn.getResponseCode();
		} catch (Exception e) {	if (isRetryable(e)) throw new ServiceStopper(e);	throw e;
		} finally {	if (conn != null) conn.disconnect(); }
		return httpResponse;
	}

	public static HttpResponse sendPostRequest(boolean isHost, boolean includeCommonParams, HttpResponse httpResponse, String urlStr,
			List<StringPair> params, JSONObject postObject, byte[] bytes, boolean wantsJsonResponse, boolean wantsByteResponse,
			boolean paramsToJson, boolean zipParam) throws IOException, JSONException, ServiceStopper {
		httpResponse = new HttpResponse();
        HttpURLConnection conn = null;
    	OutputStream os = null;
    	OutputStreamWriter out = null;
		try { // Catch specific exceptions for Retryable Request
			URL urlAddress = new URL(urlStr);
			conn = (HttpURLConnection) urlAddress.openConnection();
			conn.setConnectTimeout(AppConfig.connectTimeoutMs);
			conn.setReadTimeout(AppConfig.sendTimeoutMs);
			if (wantsJsonResponse) conn.addRequestProperty("Accept", "application/json");
			// Enabling output makes the request a POST, because the request method is not set
			// explicitly.
			conn.setDoOutput(true);
			// Prepare optional Post data
			if (bytes == null && !paramsToJson && postObject == null) {
				// This form branch runs only when there are no raw bytes, no JSON object and no
				// request to convert params to JSON.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				StringBuilder sbPostData = new StringBuilder();
				boolean isFirst = true;
				// With null or empty params, a form POST with an empty body is still sent.
				if (params != null) {
					for (StringPair param: params) {
						if (isFirst) {
							// Only values are URL-encoded, and keys are written as given; for
							// example, pairs (a, "x y") and (b, "1&2") give a=x+y&b=1%262. A null
							// value makes URLEncoder throw.
							sbPostData.append(param.first).append("=").append(URLEncoder.encode(param.second, "UTF-8"));
						} else sbPostData.append("&").append(param.first).append("=").append(URLEncoder.encode(param.second, "UTF-8"));
						isFirst = false;
					}
				}
				// Send POST passing parameters
				out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				// The writer is also closed in finally, and a second close of an
				// OutputStreamWriter has no effect.
				out.write(sbPostData.toString());
				out.flush();
				out.close();
			} else { // Encode params as JSON
				// A supplied JSON object takes priority, and params are then ignored; otherwise
				// params become a flat JSON object of strings.
				if (paramsToJson && postObject == null) {
					postObject = new JSONObject();
					// JSONObject.put overwrites, so for a repeated key the last value wins.
					if (params != null) { for (StringPair param: params) { postObject.put(param.first, param.second); } }
				}
				// Gzip wraps raw bytes when they are given, and otherwise the JSON text; in this
				// branch, at least one of the two is non-null.
				if (zipParam) {
					conn.setRequestProperty("Content-encoding", "gzip");
					conn.setRequestProperty("Content-type", "application/octet-stream");
					if (bytes == null) bytes = postObject.toString().getBytes("UTF8");
					OutputStream gzipOutPutStream = new GZIPOutputStream(conn.getOutputStream());
					os = gzipOutPutStream;
					gzipOutPutStream.write(bytes);
					gzipOutPutStream.flush();
					// Closing the gzip stream writes its trailer, which flush alone does not.
					gzipOutPutStream.close();
				} else if (postObject == null) {
					// Reached only when a JSON object is absent, which in this branch means bytes
					// is non-null.
					conn.setRequestProperty("Content-type", "application/octet-stream");
					os = conn.getOutputStream();
					os.write(bytes);
					os.flush();
					os.close();
				} else {
					// When both bytes and a JSON object are present without gzip, only the JSON
					// text is sent.
					conn.setRequestProperty("Content-type", "application/json");
					out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
					out.write(postObject.toString());
					out.flush();
					out.close();
				}
			}
			if (wantsByteResponse) {
				httpResponse.body = StreamUtil.readBytes(conn.getInputStream());
			} else {
				httpResponse.body = StreamUtil.readString(conn.getInputStream());
			}
			httpResponse.responseCode = conn.getResponseCode();
		} catch (Exception e) { if (isRetryable(e)) throw new ServiceStopper(e); throw e;
		} finally {
	        // A close failure here is only logged, so the exception or result of the request is
	        // kept.
	        if (out != null || os != null) {
	            try {if (out != null) out.close(); if (os != null) os.close();
	            } catch (Exception e) {TrackerLog.logException("Exception HttpConnectionUrlConnection.sendPostRequest.closeOutputStream", e); }
	        }
			if (conn != null) conn.disconnect();
	    }
		return httpResponse;
	}

	public static void releaseResponse(HttpResponse httpResponse) {}
}
