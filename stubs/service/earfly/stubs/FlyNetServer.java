/*
 * Stand-in for the FlyNet tracking web service (an outside server that can't be had here): a small
 * working replacement on 127.0.0.1 (JDK HttpServer). It answers the SOAP methods the app calls
 * (Ping, StartFlySession, AddFlyData, AddThermic, GetFlyData, GetThermic, EndFlySession,
 * GetElevation) and the IGC upload form. Accounts are given at start as "user:password"; the
 * password the app sends is checked with the app's own Md5Hasher. Ground heights come from
 * elevation.txt beside this file, a made-up terrain grid.
 * Run on its own: java earfly.stubs.FlyNetServer PORT user:password...
 */
package earfly.stubs;

import asi.app.earfly.utils.Md5Hasher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves SOAP calls and IGC uploads over local HTTP and keeps what it receives in public fields
 * that a run can inspect. The constructor loads the accounts and a height grid, then starts two
 * handlers. soap decodes the Basic Authorization header, records the method in calls and passes it
 * to answer; a failed login gives Ping -1 and any other method a 500 fault. Session ids count up
 * from 101, and GetFlyData returns the latest point of each other pilot within the AREA_KM radius
 * picked by zoom. Both handlers are synchronized, so they share these collections one request at a
 * time.
 */
public class FlyNetServer {
	private static final double[] AREA_KM = { 5, 10, 20, 50 };

	private final HttpServer server;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<Integer, String> sessions = new HashMap<Integer, String>();
	public final List<Map<String, String>> points = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> thermals = new ArrayList<Map<String, String>>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final List<String> calls = new ArrayList<String>();
	private final double[][] grid;
	private final double gridLat, gridLon, gridStep;
	private int nextSession = 100;

	public FlyNetServer(int port, String... users) throws IOException {
		for (String user : users)
			accounts.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
		List<String> rows = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("stubs/service/elevation.txt")))
			if (!line.startsWith("#") && !line.trim().isEmpty())
				rows.add(line.trim());
		String[] head = rows.remove(0).split("\\s+");
		gridLat = Double.parseDouble(head[0]);
		gridLon = Double.parseDouble(head[1]);
		gridStep = Double.parseDouble(head[2]);
		grid = new double[rows.size()][];
		for (int r = 0; r < rows.size(); r++)
			grid[r] = java.util.Arrays.stream(rows.get(r).split("\\s+")).mapToDouble(Double::parseDouble).toArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/webservice/Service.php", this::soap);
		server.createContext("/track/receivefile", this::upload);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		FlyNetServer server = new FlyNetServer(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
		System.out.println("FlyNet stand-in on " + server.url());
	}

	private boolean loggedIn(String user, String mungedPassword) {
		String password = accounts.get(user);
		return password != null && Md5Hasher.MungPass(password).equals(mungedPassword);
	}

	/** Ground height (m) at microdegrees, bilinear in the grid; 0 outside it. */
	public double elevation(int longitude, int latitude) {
		double row = (latitude / 1e6 - gridLat) / gridStep, col = (longitude / 1e6 - gridLon) / gridStep;
		int r = (int) Math.floor(row), c = (int) Math.floor(col);
		if (r < 0 || c < 0 || r + 1 >= grid.length || c + 1 >= grid[0].length)
			return 0;
		double fr = row - r, fc = col - c;
		return (grid[r][c] * (1 - fc) + grid[r][c + 1] * fc) * (1 - fr) + (grid[r + 1][c] * (1 - fc) + grid[r + 1][c + 1] * fc) * fr;
	}

	private static double distanceKm(Map<String, String> point, int longitude, int latitude) {
		double lat1 = Math.toRadians(Integer.parseInt(point.get("latitude")) / 1e6), lat2 = Math.toRadians(latitude / 1e6);
		double dLon = Math.toRadians((Integer.parseInt(point.get("longitude")) - longitude) / 1e6);
		double x = dLon * Math.cos((lat1 + lat2) / 2), y = lat2 - lat1;
		return Math.sqrt(x * x + y * y) * 6371;
	}

	/** The date form the app reads: "EEE MMM dd HH:mm:ss ZZZ yyyy", zone field skipped by the app. */
	private static String flyNetDate(String iso) {
		Date date = org.kobjects.isodate.IsoDate.stringToDate(iso, org.kobjects.isodate.IsoDate.DATE_TIME);
		SimpleDateFormat time = new SimpleDateFormat("EEE MMM dd HH:mm:ss", Locale.US);
		SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.US);
		String zone = (TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US) + "   ").substring(0, 3);
		return time.format(date) + " " + zone + " " + year.format(date);
	}

	private static Map<String, String> fields(Element element) {
		Map<String, String> values = new HashMap<String, String>();
		for (Element e : children(element))
			values.put(e.getLocalName(), e.getTextContent().trim());
		return values;
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static Element child(Element element, String name) {
		for (Element e : children(element))
			if (name.equals(e.getLocalName()))
				return e;
		return null;
	}

	private static String element(String name, Map<String, String> values, String... order) {
		StringBuilder xml = new StringBuilder("<" + name + ">");
		for (String key : order)
			xml.append("<").append(key).append(">").append(values.get(key)).append("</").append(key).append(">");
		return xml.append("</").append(name).append(">").toString();
	}

	private synchronized void soap(HttpExchange exchange) throws IOException {
		String method = "?", reply;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
			Element call = children(children(envelope).get(0)).get(0);
			method = call.getLocalName();
			Map<String, String> args = fields(call);
			String[] auth = new String(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("Authorization").substring(6)), StandardCharsets.UTF_8).split(":", 2);
			String user = auth[0];
			calls.add(method);
			if (method.equals("Ping"))
				reply = loggedIn(user, auth[1]) ? "2" : "-1";
			else if (!loggedIn(user, auth[1]))
				throw new IllegalStateException("not logged in");
			else
				reply = answer(method, call, args, user);
		} catch (Exception e) {
			send(exchange, 500, "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><v:Fault><faultcode>v:Server</faultcode><faultstring>"
					+ e + "</faultstring></v:Fault></v:Body></v:Envelope>");
			return;
		}
		if (!reply.startsWith("<"))
			reply = "<retour>" + reply + "</retour>";
		send(exchange, 200, "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><ns:" + method
				+ "Response xmlns:ns=\"urn:Freefly\">" + reply + "</ns:" + method + "Response></v:Body></v:Envelope>");
	}

	private String answer(String method, Element call, Map<String, String> args, String user) {
		switch (method) {
		case "StartFlySession":
			sessions.put(++nextSession, user);
			return String.valueOf(nextSession);
		case "AddFlyData": {
			String pilot = sessions.get(Integer.valueOf(args.get("sessionid")));
			if (pilot == null)
				return "0";
			for (Element dataset : children(child(call, "datasets"))) {
				Map<String, String> point = fields(dataset);
				point.put("pilot", pilot);
				points.add(point);
			}
			return "1";
		}
		case "AddThermic":
			for (Element thermic : children(child(call, "thermics"))) {
				Map<String, String> thermal = fields(thermic);
				if (!sessions.containsKey(Integer.valueOf(thermal.get("userid"))))
					return "0";
				thermals.add(thermal);
			}
			return "1";
		case "EndFlySession":
			return sessions.remove(Integer.valueOf(args.get("sessionid"))) != null ? "1" : "0";
		case "GetElevation":
			return String.valueOf((float) elevation(Integer.parseInt(args.get("longitude")), Integer.parseInt(args.get("latitude"))));
		case "GetFlyData":
		case "GetThermic": {
			int longitude = Integer.parseInt(args.get("longitude")), latitude = Integer.parseInt(args.get("latitude"));
			double area = AREA_KM[Math.min(Integer.parseInt(args.get("zoom")), AREA_KM.length - 1)];
			StringBuilder xml = new StringBuilder(method.equals("GetFlyData") ? "<datasets>" : "<thermics>");
			if (method.equals("GetFlyData")) {
				Map<String, Map<String, String>> lastPoints = new HashMap<String, Map<String, String>>();
				for (Map<String, String> point : points)
					lastPoints.put(point.get("pilot"), point);
				for (Map.Entry<String, Map<String, String>> last : lastPoints.entrySet())
					if (!last.getKey().equals(user) && distanceKm(last.getValue(), longitude, latitude) <= area) {
						Map<String, String> point = new HashMap<String, String>(last.getValue());
						point.put("date", flyNetDate(point.get("date")));
						xml.append("<item><flydataid>").append(last.getKey()).append("</flydataid>")
								.append(element("dataset", point, "flydataid", "longitude", "latitude", "elevation", "date", "pressure", "direction")).append("</item>");
					}
				return xml.append("</datasets>").toString();
			}
			for (Map<String, String> thermal : thermals)
				if (distanceKm(thermal, longitude, latitude) <= area) {
					Map<String, String> t = new HashMap<String, String>(thermal);
					t.put("date", flyNetDate(t.get("date")));
					xml.append(element("thermic", t, "userid", "longitude", "latitude", "elevation", "radius", "date"));
				}
			return xml.append("</thermics>").toString();
		}
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	/** The IGC upload form: multipart fields login, password, ... and the file flightfile. */
	private synchronized void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<String, String>();
		String fileName = null;
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (!name.find())
				continue;
			if (file.find())
				fileName = file.group(1);
			form.put(name.group(1), part.substring(split + 4, part.length() - 2));
		}
		calls.add("upload");
		String reply = "-1";
		if (loggedIn(form.get("login"), form.get("password")) && fileName != null && form.containsKey("flightfile")) {
			files.put(fileName, form.get("flightfile").getBytes(StandardCharsets.ISO_8859_1));
			reply = "1";
		}
		send(exchange, 200, reply);
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
