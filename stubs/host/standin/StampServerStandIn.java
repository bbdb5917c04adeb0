/*
 * Stand-in for the stamp gallery server that GalleryDataManager syncs with at https://stamps.example/capi/
 * (stamp.php and the files under stamps/ID/), which can't be had. An HTTPS server on 127.0.0.1, port 443,
 * answers from a catalog folder: stamps.json holds the JSON array of stamps, ID/NAME the files of each
 * stamp. The build maps stamps.example to 127.0.0.1 (jdk.net.hosts.file) and writes the keystore that
 * javax.net.ssl.trustStore names: the app trusts it and this server serves with it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StampServerStandIn {
	private static final String STAMPS = "/capi/stamps/";

	private final File catalog;
	private final HttpsServer server;

	/** Starts serving the catalog folder. */
	public StampServerStandIn(File catalog) throws Exception {
		this.catalog = catalog;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/capi/stamp.php", this::stamps);
		server.createContext(STAMPS, this::file);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * stamp.php: result 1, or the number in the catalog's file result, and the stamps modified later
	 * than t (seconds), all of them without t.
	 */
	private void stamps(HttpExchange exchange) throws IOException {
		long t = Long.MIN_VALUE;
		for (String param : exchange.getRequestURI().getRawQuery().split("&"))
			if (param.startsWith("t="))
				t = Long.parseLong(param.substring(2));
		JsonArray stamps = new JsonArray();
		for (JsonElement stamp : JsonParser.parseString(Files.readString(new File(catalog, "stamps.json").toPath())).getAsJsonArray())
			if (stamp.getAsJsonObject().get("modified").getAsLong() > t)
				stamps.add(stamp);
		JsonObject answer = new JsonObject();
		File result = new File(catalog, "result");
		answer.addProperty("result", result.isFile() ? Integer.parseInt(Files.readString(result.toPath())) : 1);
		answer.add("stamps", stamps);
		send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** stamps/ID/NAME: the catalog's ID/NAME, or 404; the query string is ignored. */
	private void file(HttpExchange exchange) throws IOException {
		File file = new File(catalog, exchange.getRequestURI().getPath().substring(STAMPS.length()));
		if (file.isFile())
			send(exchange, Files.readAllBytes(file.toPath()));
		else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
