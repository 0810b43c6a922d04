/*
 * Builds each request from an HttpConfig, a Setting and Params, then parses the reply. url joins
 * the base URL and the setting's path and appends the encoded query. doGet sends no body. doPost
 * sends Params as a form unless the config names another content type. execute runs the exchange,
 * turns every I/O failure into a TaskException, and parses the body only after the connection is
 * closed.
 */
package com.mivador.support.http;

import com.alibaba.fastjson.JSON;
import com.mivador.acsysmobile.R;
import com.mivador.common.params.Params;
import com.mivador.common.setting.Setting;
import com.mivador.common.utils.Logger;
import com.mivador.support.task.TaskException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * HttpUtility on HttpURLConnection. The answer of a 200 is JSON parsed into the asked class.
 * Connection failures give error_network_down, timeouts error_timeout, and any other status a
 * TaskException whose code is the status.
 */
public class DefaultHttpUtility implements HttpUtility {

	private static final String TAG = "DefaultHttpUtility";

	/**
	 * In milliseconds. Going past either limit raises SocketTimeoutException, which is reported as
	 * error_timeout.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	@Override
	public <T> T doGet(HttpConfig config, Setting setting, Params params, Class<T> clazz) throws TaskException {
		return execute("GET", url(config, setting, params), null, null, clazz);
	}

	/**
	 * params go in the query; data, the Params of the form, is the body.
	 */
	@Override
	public <T> T doPost(HttpConfig config, Setting setting, Params params, Class<T> clazz, Object data) throws TaskException {
		// data must be a Params. With no data the body is the empty string, so execute still opens
		// an output stream with length 0.
		String body = data == null ? "" : ((Params) data).encode();
		String contentType = config.contentType != null ? config.contentType : "application/x-www-form-urlencoded;charset=UTF-8";
		return execute("POST", url(config, setting, params), contentType, body, clazz);
	}

	@Override
	public <T> T uploadFile(HttpConfig config, Setting setting, Params params, File file, Params header, Class<T> clazz) throws TaskException {
		throw new TaskException("", "uploadFile is not supported");
	}

	/**
	 * Base URL and the setting's path joined with a single '/', then the query after '?' (or
	 * '&' when the path has one already).
	 */
	static String url(HttpConfig config, Setting setting, Params params) {
		String base = config.baseUrl == null ? "" : config.baseUrl;
		String path = setting.getValue().trim();
		if (base.endsWith("/") && path.startsWith("/"))
			path = path.substring(1);
		else if (!base.endsWith("/") && !path.startsWith("/"))
			path = "/" + path;
		String url = base + path;
		String query = params == null ? "" : params.encode();
		if (query.length() > 0) {
			// A path like "Do?x=1" gets "&a=2" and a plain path gets "?a=2". An empty query adds
			// nothing, not even '?'.
			if (!url.endsWith("?") && !url.endsWith("&"))
				url += url.indexOf('?') >= 0 ? "&" : "?";
			url += query;
		}
		return url;
	}

	private <T> T execute(String method, String url, String contentType, String body, Class<T> clazz) throws TaskException {
		Logger.d(TAG, method + " " + url);
		HttpURLConnection conn = null;
		String text;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			// GET passes a null body, so only POST switches the connection to output.
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// The length counts UTF-8 bytes rather than chars, so non-ASCII text gets the
				// right Content-Length.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, is an error whose code is the
			// status as text, e.g. "404".
			if (status != HttpURLConnection.HTTP_OK) {
				throw new TaskException(String.valueOf(status), "HTTP status " + status
						+ (conn.getResponseMessage() == null ? "" : " " + conn.getResponseMessage()));
			}
			text = read(conn.getInputStream());
		} catch (SocketTimeoutException e) {
			throw new TaskException(R.string.error_timeout);
		} catch (IOException e) {
			Logger.d(TAG, method + " " + url + " failed: " + e);
			throw new TaskException(R.string.error_network_down);
		} finally {
			// Runs on success and failure alike; by then the body has already been read into text.
			if (conn != null)
				conn.disconnect();
		}
		Logger.d(TAG, "response: " + text);
		try {
			// Parsing sits outside the connection's try, so a malformed body gives
			// error_invalid_feedback rather than a network error.
			return JSON.parseObject(text, clazz);
		} catch (Exception e) {
			throw new TaskException(R.string.error_invalid_feedback);
		}
	}

	/**
	 * Reads the whole stream into memory and decodes it as UTF-8, closing the stream even when
	 * reading fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
