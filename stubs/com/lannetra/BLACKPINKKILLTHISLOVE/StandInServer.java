/*
 * STAND-IN, not part of the app. It stands in for the file host and the Shoutcast-style radio
 * station behind the app's remote tracks, which can't be had here. JDK only; it listens on the
 * loopback address (the app's remote URLs are http://localhost:8765/...).
 *
 *   GET /files/<name>  a file from the folder
 *   GET /stream        a live stream: the bytes of <folder>/stream.wav in a loop, at the file's
 *                      own byte rate, until the client closes or the server stops
 *   GET /7.html        Shoutcast v1 status: <html><body>currentlisteners,streamstatus,
 *                      peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>
 *                      from the server's state (open /stream connections, the most seen at once,
 *                      the listener limit, distinct addresses among the open connections, the
 *                      bitrate of the WAV header of the streamed file, its name).
 *
 * Run: java -cp <classes> com.lannetra.BLACKPINKKILLTHISLOVE.StandInServer [port [folder]]
 * (defaults 8765 and stubs/www).
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Serves files, a looping live stream and a status page through the JDK HttpServer, whose handlers
 * run on a cached pool of daemon threads. Each /stream request reads stream.wav whole and writes a
 * tenth of a second of it every 100 ms while running holds. It counts its client address under the
 * instance lock, which the status page reads. stop clears running, then shuts the pool down, and
 * the interrupts wake the sleeping streams. Unlike a Shoutcast v1 server, the stream is answered
 * with plain HTTP 200, and the Icy-MetaData request header is ignored, so no title metadata is
 * interleaved.
 */
public class StandInServer {
	private static final String STREAM_FILE = "stream.wav";
	/** The listener limit the status page reports (Shoutcast's MaxUser setting). */
	private static final int MAX_LISTENERS = 32;
	/** Used when the streamed file has no WAV header to take its byte rate from (128 kbit/s). */
	private static final int DEFAULT_BYTE_RATE = 16000;

	private final int port;
	private final File folder;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;

	// Guarded by this: open /stream connections per client address, and the most seen at once.
	private final Map<String, Integer> openStreams = new HashMap<String, Integer>();
	private int currentListeners;
	private int peakListeners;

	public StandInServer(int port, File folder) {
		this.port = port;
		this.folder = folder;
	}

	public synchronized void start() throws IOException {
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "StandInServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveFile(exchange);
			}
		});
		server.createContext("/stream", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveStream(exchange);
			}
		});
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveStatus(exchange);
			}
		});
		running = true;
		server.start();
	}

	/** Closes every connection, ends the running streams and frees the port. */
	public void stop() {
		HttpServer stoppedServer;
		ExecutorService stoppedExecutor;
		synchronized (this) {
			if (server == null) return;
			running = false;
			stoppedServer = server;
			stoppedExecutor = executor;
			server = null;
			executor = null;
		}
		stoppedServer.stop(0);
		stoppedExecutor.shutdownNow();
		try {
			stoppedExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The bound port (the one given, or the one picked when 0 was given). */
	public synchronized int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : "stubs/www");
		final StandInServer server = new StandInServer(port, folder);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stop();
			}
		});
		System.out.println("Stand-in server: http://localhost:" + server.getPort() + "/ serving " + folder.getAbsolutePath());
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(folder, name);
		// Only plain files directly in the folder.
		if (name.length() == 0 || name.contains("/") || name.startsWith(".") || !file.isFile()) {
			sendText(exchange, 404, "text/plain", "Not found");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		try {
			Files.copy(file.toPath(), out);
		} finally {
			exchange.close();
		}
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		File file = new File(folder, STREAM_FILE);
		if (!file.isFile()) {
			sendText(exchange, 404, "text/plain", "No source");
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int byteRate = byteRate(file);
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		exchange.getResponseHeaders().set("Content-Type", contentType(STREAM_FILE));
		exchange.getResponseHeaders().set("icy-name", STREAM_FILE);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
		listenerJoined(address);
		try {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// Tenths of a second of audio, one every 100 ms, from the start again at the end.
			int chunk = Math.max(1, byteRate / 10);
			int position = 0;
			while (running) {
				int count = Math.min(chunk, data.length - position);
				out.write(data, position, count);
				out.flush();
				position = (position + count) % data.length;
				Thread.sleep(100);
			}
		} catch (IOException e) {
			// The client went away.
		} catch (InterruptedException e) {
			// stop()
		} finally {
			listenerLeft(address);
			exchange.close();
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		File file = new File(folder, STREAM_FILE);
		int status = file.isFile() ? 1 : 0;
		int bitrate = status != 0 ? byteRate(file) * 8 / 1000 : 0;
		String body;
		synchronized (this) {
			body = currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
					+ openStreams.size() + "," + bitrate + "," + (status != 0 ? STREAM_FILE : "");
		}
		sendText(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
	}

	private synchronized void listenerJoined(String address) {
		Integer count = openStreams.get(address);
		openStreams.put(address, count == null ? 1 : count + 1);
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
	}

	private synchronized void listenerLeft(String address) {
		int count = openStreams.get(address);
		if (count == 1)
			openStreams.remove(address);
		else
			openStreams.put(address, count - 1);
		currentListeners--;
	}

	/** The byte rate from a WAV header (offset 28, little endian), or the default for other files. */
	private static int byteRate(File file) throws IOException {
		byte[] header = new byte[32];
		InputStream in = new FileInputStream(file);
		int read = 0;
		try {
			int n;
			while (read < header.length && (n = in.read(header, read, header.length - read)) != -1)
				read += n;
		} finally {
			in.close();
		}
		if (read < header.length || header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F'
				|| header[8] != 'W' || header[9] != 'A' || header[10] != 'V' || header[11] != 'E')
			return DEFAULT_BYTE_RATE;
		return (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
		if (lower.endsWith(".pls")) return "audio/x-scpls";
		if (lower.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(bytes);
		} finally {
			exchange.close();
		}
	}
}
