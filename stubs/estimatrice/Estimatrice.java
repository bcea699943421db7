import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the estimation web service (estimatrice.url): an HTTP server on 127.0.0.1 that
 * takes the JSON POST of EstimatriceRequest with Basic auth (401 on other credentials) and
 * estimates the period estimationStart..estimationEnd from the annual reference consumption car
 * (kWh a year): energy = car x days / 365, volume = energy / 11.2 kWh a m3. It keeps no meter
 * history, so its end index is that of a meter that has run at the car rate since 2000-01-01. A
 * request it cannot estimate (car not a positive number, a date that is not yyyy-MM-dd, an end
 * before the start) is answered with message "error".
 *
 * java stubs/estimatrice/Estimatrice.java <port> <user> <password>
 */
public class Estimatrice {

	static final double KWH_PER_M3 = 11.2;
	static final LocalDate METER_START = LocalDate.of(2000, 1, 1);

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static long volume(double car, LocalDate from, LocalDate to) {
		return Math.round(car * ChronoUnit.DAYS.between(from, to) / 365 / KWH_PER_M3);
	}

	static String estimate(String request) {
		String pdl = field(request, "pdl");
		try {
			double car = Double.parseDouble(field(request, "car"));
			LocalDate start = LocalDate.parse(field(request, "estimationStart"));
			LocalDate end = LocalDate.parse(field(request, "estimationEnd"));
			if (!(car > 0) || end.isBefore(start)) {
				throw new IllegalArgumentException();
			}
			long energy = Math.round(car * ChronoUnit.DAYS.between(start, end) / 365);
			return String.format("{\"statut\":\"OK\",\"message\":\"estimated\",\"pdl\":\"%s\",\"startDate\":\"%s\","
					+ "\"endDate\":\"%s\",\"consumption\":\"%d\",\"consumptionKWh\":\"%d\",\"endIndex\":\"%d\","
					+ "\"estimationOrigin\":\"CAR\"}", pdl, start, end, volume(car, start, end), energy,
					volume(car, METER_START, end));
		} catch (RuntimeException e) {
			return String.format("{\"statut\":\"KO\",\"message\":\"error\",\"pdl\":\"%s\"}", pdl);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String expected = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean allowed = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = (allowed ? estimate(request) : "{\"statut\":\"KO\",\"message\":\"unauthorized\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Estimatrice stand-in on http://127.0.0.1:" + port + "/");
	}
}
