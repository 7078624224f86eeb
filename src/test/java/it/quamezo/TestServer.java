/*
 * Starts the web application once per JVM on an embedded Jetty server bound to localhost. The port
 * is picked by the system, and an override descriptor points the application at the test database.
 * Each TestServer instance gets its own HTTP client. base() is the lazy entry point: every request
 * helper calls it first, so the first request from any test boots the server. base() also calls
 * TestDb.ap() before start, so the schema and the fr PARM rows already exist when the application
 * initialises. Cookies live per instance, so a login posted through one instance holds only for
 * later calls on that same instance.
 */
package it.quamezo;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp on an embedded Jetty (one per test run), on the test
 * database (its name over the one in WEB-INF/web.xml); a client that keeps its session cookie.
 */
public final class TestServer {
	/**
	 * Shared by all instances and guarded by the synchronized base(); null until the first call,
	 * and never stopped or replaced afterwards.
	 */
	private static Server server;
	private static String base;

	/**
	 * One cookie store per instance: the session cookie set by a login travels only with this
	 * instance's later requests.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public static synchronized String base() throws Exception {
		if (server == null) {
			// Applies the schema and writes the fr PARM rows before the application starts, since
			// its startup reads them.
			TestDb.ap();
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("localhost");
			server.addConnector(connector);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// The override is merged over WEB-INF/web.xml, replacing the db.url and db.catalog
			// context parameters, e.g. with //localhost/face_test and face_test.
			Path override = Files.createTempFile("test-web", ".xml");
			Files.writeString(override, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
					+ "<context-param><param-name>db.url</param-name><param-value>//" + TestDb.HOST + "/" + TestDb.NAME
					+ "</param-value></context-param><context-param><param-name>db.catalog</param-name><param-value>"
					+ TestDb.NAME + "</param-value></context-param></web-app>");
			webapp.setOverrideDescriptor(override.toString());
			// Parent loader first: classes on the test classpath take precedence over the webapp's
			// own.
			webapp.setParentLoaderPriority(true);
			webapp.setConfigurationDiscovered(true);
			// The code source of this class is the compiled test output; its sibling directory
			// classes is the main compiled output, registered as WEB-INF/classes so the main
			// code's servlets are found.
			webapp.getMetaData().setWebInfClassesResources(java.util.List.of(Resource.newResource(Paths.get(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("classes").toFile())));
			server.setHandler(webapp);
			server.start();
			// Read only after start(), once the connector has bound and getLocalPort reports the
			// real port.
			base = "http://localhost:" + connector.getLocalPort();
		}
		return base;
	}

	/**
	 * Only the body is returned; status and headers are dropped, so callers judge success from the
	 * page text.
	 */
	public String get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base() + path)).build()).body();
	}

	/**
	 * The form is sent as given, so callers pass it already URL-encoded, e.g. cmd=login&login=...
	 */
	public String post(String path, String form) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base() + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build()).body();
	}

	/** A JSON call with Basic authentication; body null for GET. */
	public HttpResponse<String> json(String method, String path, String user, String password, String body)
			throws Exception {
		// An empty user and password still produce an Authorization header.
		String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// The method string is passed through unchanged; a null body becomes an empty body while
		// the given method is kept.
		return send(HttpRequest.newBuilder(URI.create(base() + path)).header("Authorization", "Basic " + auth)
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build());
	}

	/**
	 * Bodies are always decoded as UTF-8, whatever charset the response declares.
	 */
	private HttpResponse<String> send(HttpRequest req) throws Exception {
		return client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}
}
