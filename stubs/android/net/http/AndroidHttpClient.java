// Stand-in for android.net.http.AndroidHttpClient (gone from the Android SDK): the members
// Controller calls, handed to Apache httpclient 4.5.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
	private final CloseableHttpClient client;

	private AndroidHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	/**
	 * One pooled, thread-safe client. Only plain http is registered: the app builds http URLs only,
	 * and httpclient's SSL classes clash with the old org.apache.http.conn.ssl ones in android-all.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", new PlainConnectionSocketFactory() {
					/**
					 * httpclient would wrap a connect timeout with a ConnectTimeoutException
					 * constructor that android-all's older copy of the class (the one loaded under
					 * Robolectric) lacks; this one throws it through a constructor both have.
					 */
					@Override
					public Socket connectSocket(int timeout, Socket socket, HttpHost host,
							InetSocketAddress remote, InetSocketAddress local, HttpContext context)
							throws IOException {
						try {
							return super.connectSocket(timeout, socket, host, remote, local, context);
						} catch (SocketTimeoutException e) {
							throw new ConnectTimeoutException("Connect to " + remote + " timed out");
						}
					}
				}).build();
		return new AndroidHttpClient(HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager(schemes))
				.setUserAgent(userAgent).build());
	}

	/**
	 * The request's own HttpParams (timeouts) become its RequestConfig inside httpclient. The shared
	 * context is read through a child context per call, so threads do not overwrite each other's
	 * route and connection; its cookie store ("http.cookie-store") is used and filled.
	 */
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return client.execute(request, new BasicHttpContext(context));
	}
}
