package com.mivador.support.http;

/**
 * Where requests go and how their bodies are typed.
 */
public class HttpConfig {

	/** Ends with '/', e.g. "http://host:8731/". */
	public String baseUrl;

	public String contentType;
}
