import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the FCC API, the forecourt controller's server that commands the pumps (not rebuilt
 * here). It answers the calls Forecourt.java and TerminalConfigurationProperties make, on localhost
 * at fcc.port of the application.properties named as the argument (default ./application.properties).
 * Backups are real: mysqldump of the database (as the program's DB_USER login), zipped.
 * Run: java stubs/FccStandIn.java [application.properties]
 */
public class FccStandIn {

	static final String token = UUID.randomUUID().toString();
	static final List<OutputStream> streams = new CopyOnWriteArrayList<>();
	static final Map<String, byte[]> backups = new ConcurrentHashMap<>();
	static final Map<String, String> logLevels = new ConcurrentHashMap<>();
	static final Path log = Path.of(System.getProperty("java.io.tmpdir"), "fcc-stand-in.log");

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "application.properties")) {
			properties.load(in);
		}
		int port = Integer.parseInt(properties.getProperty("fcc.port").trim());
		String dbHost = properties.getProperty("fcc.host");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/api/", exchange -> {
			try {
				handle(exchange, dbHost);
			} catch (Exception e) {
				send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("FCC API stand-in listening on localhost:" + port);
	}

	static void handle(HttpExchange exchange, String dbHost) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Files.writeString(log, LocalDateTime.now() + " " + method + " " + path + System.lineSeparator(),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		Matcher m;
		if (path.equals("/api/connection") && method.equals("POST")) {
			if (!body.contains("\"username\"") || !body.contains("\"password\"")) {
				send(exchange, 401, new byte[0]);
			} else {
				json(exchange, "{\"token\": \"" + token + "\"}");
			}
		} else if (path.equals("/api/sse-subscribe")) {
			exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
			exchange.sendResponseHeaders(200, 0);
			streams.add(exchange.getResponseBody());
			exchange.getResponseBody().write(":open\n\n".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
		} else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, new byte[0]);
		} else if ((m = Pattern.compile("/api/forecourt-controller/database-backup/(FCC|TPOS)").matcher(path)).matches()) {
			String database = m.group(1);
			if (method.equals("POST")) {
				send(exchange, 200, new byte[0]);
				backup(database, dbHost);
			} else if (backups.containsKey(database)) {
				send(exchange, 200, backups.get(database));
			} else {
				send(exchange, 404, new byte[0]);
			}
		} else if ((m = Pattern.compile("/api/forecourt-controller/logging-threshold-configuration/([^/]+)").matcher(path)).matches()) {
			if (method.equals("PUT")) {
				Matcher level = Pattern.compile("\"logLevel\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
				if (!level.find()) {
					send(exchange, 400, new byte[0]);
					return;
				}
				logLevels.put(m.group(1), level.group(1));
			}
			json(exchange, "{\"logLevel\": \"" + logLevels.getOrDefault(m.group(1), "INFO") + "\"}");
		} else if ((m = Pattern.compile("/api/forecourt-controller/log-files/([^/]+)(/\\d+)?").matcher(path)).matches()) {
			send(exchange, 200, zip(m.group(1) + ".log", Files.readAllBytes(log)));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	// Dumps the database, keeps the zip for the GET, then announces it on every open event stream.
	static void backup(String database, String dbHost) throws Exception {
		ProcessBuilder dump = new ProcessBuilder("mysqldump", "-h", dbHost, "-u", "DB_USER", "--single-transaction", database);
		dump.environment().put("MYSQL_PWD", "DB_PASSWORD");
		Process process = dump.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] sql = process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("mysqldump " + database + " failed");
		}
		backups.put(database, zip(database.toLowerCase() + ".sql", sql));
		for (int i = 0; i < 100 && streams.isEmpty(); i++) {
			Thread.sleep(100);
		}
		byte[] event = ("event: forecourt-operation-change\ndata: {\"eventType\": \"" + database
				+ "_DATABASE_BACKUP_COMPLETED\"}\n\n").getBytes(StandardCharsets.UTF_8);
		for (OutputStream stream : streams) {
			try {
				stream.write(event);
				stream.flush();
			} catch (IOException e) {
				streams.remove(stream);
			}
		}
	}

	static byte[] zip(String entryName, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write(content);
		}
		return bytes.toByteArray();
	}

	static void json(HttpExchange exchange, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
