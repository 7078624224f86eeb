package it.quamezo.rest;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Client HTTP (Apache HttpClient 4) per i servizi remoti: connessione 30 s, risposta 300 s;
 * ogni connessione si chiude dopo la risposta, perche' i chiamanti non chiudono il client.
 */
public class HttpClientConfig {
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int SOCKET_TIMEOUT_MS = 300000;

	public CloseableHttpClient createHttpClient() {
		// The connection request timeout, the wait for a pooled connection, is also 30 s. The
		// socket timeout is the longest silence allowed while reading.
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setConnectionRequestTimeout(CONNECT_TIMEOUT_MS).setSocketTimeout(SOCKET_TIMEOUT_MS).build();
		return HttpClients.custom().setDefaultRequestConfig(rc)
				.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
	}
}
