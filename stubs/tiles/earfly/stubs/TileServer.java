/*
 * Stand-in for the map tile server (an outside server that can't be had here): on 127.0.0.1 it
 * answers tiles/1.0.0/<type>/<z>/<x>/<y>.jpg with a plain JPEG, one solid colour per tile, and
 * any other path with 404. The app reaches it through the JVM's http.proxyHost / http.proxyPort,
 * so it answers the proxy-form requests the app makes for the real tile hosts.
 */
package earfly.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {
	private static final Pattern TILE = Pattern.compile("/tiles/1\\.0\\.0/(map|sat)/(\\d+)/(\\d+)/(\\d+)\\.jpg");

	private final HttpServer server;
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public TileServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Matcher tile = TILE.matcher(exchange.getRequestURI().getPath());
		if (!tile.matches()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		int z = Integer.parseInt(tile.group(2)), x = Integer.parseInt(tile.group(3)), y = Integer.parseInt(tile.group(4));
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(tile.group(1).equals("map") ? new Color(200, 220 - 10 * (z % 8), 180) : new Color(40 + 20 * (x % 8), 80, 40 + 20 * (y % 8)));
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		served.add(tile.group(1) + "/" + z + "/" + x + "/" + y);
		exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		exchange.sendResponseHeaders(200, jpeg.size());
		try (OutputStream out = exchange.getResponseBody()) {
			jpeg.writeTo(out);
		}
	}
}
