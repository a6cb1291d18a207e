/*
 * Builds an Apache HttpClient tied to one scheme: a single socket factory registered under that
 * scheme, a one-connection manager, a fixed or default port and a retry handler. A request in any
 * other scheme finds no registered factory.
 */
package com.fenletro.cloud;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.DefaultSchemePortResolver;

public class MyHttpClient {

	/**
	 * A client for one scheme ("http" or "https") and port (-1 for the scheme's default port)
	 * that retries a failed request retryCount times.
	 */
	public static HttpClient getHttpClient(String scheme, final int port, int retryCount) {
		// Any scheme other than "https" gets a plain socket, but it is still registered under the
		// name passed in.
		ConnectionSocketFactory factory = "https".equals(scheme)
				? SSLConnectionSocketFactory.getSocketFactory()
				: PlainConnectionSocketFactory.getSocketFactory();
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register(scheme, factory).build();
		// BasicHttpClientConnectionManager holds a single connection, so each client handles one
		// request at a time. The port resolver is used only when the request URL names no port,
		// and a port of 0 or less falls back to the scheme's default of 80 or 443. Passing false
		// means a request that was already sent is not retried, and a retryCount of 0 turns
		// retries off.
		return HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setSchemePortResolver(host -> port > 0 ? port : DefaultSchemePortResolver.INSTANCE.resolve(host))
				.setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false))
				.build();
	}
}
