import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * STAND-IN for the KIE artifact repository on WildFly that serves the kjars of the jBPM process
 * steps (wildfly.kie.repo.url): an HTTP server on 127.0.0.1 that serves the files of a folder,
 * GET /kjar/<file>, to requests with the right Basic credentials (401 otherwise, 404 for a
 * missing file).
 *
 * java stubs/kie-repository/KieRepository.java <port> <folder> <user> <password>
 */
public class KieRepository {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
		String expected = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/kjar/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/kjar/".length())).normalize();
			int status = !expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
					: !file.startsWith(folder) || !Files.isRegularFile(file) ? 404 : 200;
			if (status == 401) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"kie\"");
			}
			byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("KIE repository stand-in serving " + folder + " on http://127.0.0.1:" + port + "/kjar/");
	}
}
