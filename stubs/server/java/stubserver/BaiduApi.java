/*
 * Stands in for Baidu's coordinate conversion http://api.map.baidu.com/ag/coord/convert (common/BaiduGps),
 * reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort): converts WGS-84 (from=0) to BD-09
 * (to=4) and answers as Baidu did, x and y Base64-encoded. Every other request is refused, not forwarded.
 */
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves plain HTTP on a loopback port. It is only reached through the JVM's proxy settings, so
 * every request arrives with an absolute URI that names the real host.
 */
class BaiduApi {
	/**
	 * A and EE enter the formulas below as the ellipsoid's semi-major axis in metres and its
	 * squared eccentricity. X_PI is pi scaled by 3000/180 for the BD-09 step.
	 */
	private static final double A = 6378245.0, EE = 0.00669342162296594323, X_PI = Math.PI * 3000.0 / 180.0;
	private HttpServer http;

	/**
	 * Port 0 lets the system choose a free port, so port() only means something after start.
	 */
	void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	int port() {
		return http.getAddress().getPort();
	}

	void stop() {
		if (http != null)
			http.stop(0);
	}

	/**
	 * A proxied request line carries the full URL, so getHost gives the target host. A direct
	 * request has no host and is refused.
	 */
	private void handle(HttpExchange x) throws IOException {
		URI uri = x.getRequestURI();
		// A URL without a query gives an empty string, which fails the from/to checks and is
		// refused.
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		if (!"api.map.baidu.com".equals(uri.getHost()) || !"/ag/coord/convert".equals(uri.getPath())
				|| !query.contains("from=0") || !query.contains("to=4")) {
			WebPages.send(x, 403, "text/plain", "refused".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		// A missing x or y reads as "0" and so converts the point 0,0.
		double lng = Double.parseDouble(param(query, "x")), lat = Double.parseDouble(param(query, "y"));
		double[] bd = bd09(lng, lat);
		// x is the longitude and y the latitude, in the order bd09 returns them.
		String body = "{\"error\":0,\"x\":\"" + encode(bd[0]) + "\",\"y\":\"" + encode(bd[1]) + "\"}";
		WebPages.send(x, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the raw, undecoded value of the first pair with that name, for example "116.4" for x
	 * in "from=0&to=4&x=116.4&y=39.9", and "0" when there is none.
	 */
	private static String param(String query, String name) {
		for (String pair : query.split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return "0";
	}

	/**
	 * Locale.ROOT keeps the decimal point a dot in any default locale. So 116.5 becomes
	 * "116.50000000000000" before Base64.
	 */
	private static String encode(double value) {
		return Base64.getEncoder().encodeToString(String.format(Locale.ROOT, "%.14f", value).getBytes(StandardCharsets.US_ASCII));
	}

	/** WGS-84 to GCJ-02 (China's offset), then GCJ-02 to BD-09. */
	static double[] bd09(double lng, double lat) {
		// The offsets are measured from 105 E, 35 N. At exactly that point every sine and root is
		// zero, so dLat is -100 and dLng is 300.
		double x = lng - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat), sqrtMagic = Math.sqrt(magic);
		// dLat is turned into degrees by the meridian's radius of curvature at this latitude, and
		// dLng by the parallel's radius just after.
		double gLat = lat + dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		double gLng = lng + dLng * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		// The GCJ-02 point is treated as polar coordinates, and radius and angle are nudged by
		// terms that depend on the position.
		double z = Math.sqrt(gLng * gLng + gLat * gLat) + 0.00002 * Math.sin(gLat * X_PI);
		double theta = Math.atan2(gLat, gLng) + 0.000003 * Math.cos(gLng * X_PI);
		// Longitude comes first, then latitude, each with a fixed final shift.
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}
}
