/*
 * Runs the web application from src/main/webapp in an embedded Jetty for tests. start creates the
 * server at most once per JVM, on port 0 so the system picks a free port, and reads the real port
 * after startup for url. The server, context and port are static and shared by every test; url
 * called before start builds the address with port 0. Browser acts as a client that keeps a cookie
 * jar, sends a language and never follows redirects; each request overwrites its status, location
 * and body.
 */
package com.teldemex.tblogin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web application of src/main/webapp in Jetty on a free port, as mvn jetty:run runs it. */
public class WebApp {
	/**
	 * The server is never stopped here, so sessions and the ticket cache survive from one test to
	 * the next.
	 */
	private static Server server;
	private static WebAppContext context;
	private static int port;

	/** Starts the server once; test servlets may be added to the running context. */
	public static synchronized WebAppContext start() throws Exception {
		if (server == null) {
			server = new Server(0);
			// The realm named "tbLogin" takes its users from stubs/realm.properties.
			server.addBean(new HashLoginService("tbLogin", "stubs/realm.properties"));
			context = new WebAppContext("src/main/webapp", "/");
			// The test class path is consulted before WEB-INF, so the tests and the web
			// application share the same loaded classes.
			context.setParentLoaderPriority(true);
			// Only container jars whose file name contains jstl or taglibs are scanned:
			// ".../jstl.jar" matches, ".../h2.jar" does not.
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*(jstl|taglibs)[^/]*\\.jar$");
			// Registers the Jasper initializer and the starter that runs it when the context
			// starts, which the JSP pages need.
			List<ContainerInitializer> jsp = Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null));
			context.setAttribute("org.eclipse.jetty.containerInitializers", jsp);
			context.addBean(new ServletContainerInitializersStarter(context), true);
			server.setHandler(context);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return context;
	}

	/**
	 * Starts the server if needed, so a servlet can be added before or after the first test.
	 */
	public static void addServlet(Class<? extends HttpServlet> servlet, String path) throws Exception {
		start().addServlet(servlet, path);
	}

	public static String url(String path) {
		return "http://localhost:" + port + path;
	}

	/** A browser: keeps its cookies, does not follow redirects. */
	public static class Browser {
		public final Map<String, String> cookies = new HashMap<String, String>();
		/**
		 * Sent as Accept-Language, so pages are rendered for this language unless a test changes
		 * it.
		 */
		public String language = "de";
		public int status;
		public String location;
		public String body;

		public Browser get(String path) throws IOException {
			return request(path, null);
		}

		/** POSTs the form, given as name, value, ... (values URL-encoded by the caller where needed) */
		public Browser post(String path, String... form) throws IOException {
			StringBuilder sb = new StringBuilder();
			// Values are URL-encoded here while names go in unchanged; a trailing name without a
			// value is dropped.
			for (int i = 0; i + 1 < form.length; i += 2)
				sb.append(sb.length() > 0 ? "&" : "").append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
			return request(path, sb.toString());
		}

		/** Follows the redirect of the last answer. */
		public Browser follow() throws IOException {
			// getFile keeps only the path and query of the Location, so the redirect is fetched
			// from this server; it needs the last answer to have been a redirect.
			return get(new URL(location).getFile());
		}

		private Browser request(String path, String form) throws IOException {
			HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
			// Redirects are not followed, so tests can check the 302 and the Location themselves.
			con.setInstanceFollowRedirects(false);
			con.setRequestProperty("Accept-Language", language);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> c : cookies.entrySet())
				cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
			if (cookie.length() > 0)
				con.setRequestProperty("Cookie", cookie.toString());
			// Writing a body makes HttpURLConnection send a POST; without a form the request stays
			// a GET.
			if (form != null) {
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();
			}
			status = con.getResponseCode();
			location = con.getHeaderField("Location");
			List<String> setCookies = con.getHeaderFields().get("Set-Cookie");
			for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
				String c = setCookies.get(i);
				// "N=v; Path=/" gives name N and value v; the limit 2 keeps any '=' inside the
				// value.
				String[] nameValue = c.split(";", 2)[0].split("=", 2);
				// A Max-Age=0 cookie, as RequestHandler.removeCookie sends, removes the entry from
				// the jar.
				if (c.contains("Max-Age=0"))
					cookies.remove(nameValue[0]);
				else
					cookies.put(nameValue[0], nameValue[1]);
			}
			// Error answers are read from the error stream; a missing stream leaves the body
			// empty.
			InputStream is = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; is != null && (n = is.read(buffer)) > 0;)
				bos.write(buffer, 0, n);
			body = new String(bos.toByteArray(), "UTF-8");
			return this;
		}
	}
}
