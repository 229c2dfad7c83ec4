/*
 * Stand-in content server for the start command (not part of the app). It plays the part of the
 * outside servers the app reaches over HTTP: a live stream server (its status page /7.html and the
 * stream /stream), a remote file (/tone.wav) and a remote playlist (/list.txt). Everything it sends
 * comes from the files in stubs/content/.
 *
 * Run from the repository root:  java stubs/ContentServer.java [port]   (default port 8765)
 * It binds to 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ContentServer
{
	static final Path CONTENT = Paths.get("stubs", "content");
	
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ContentServer::serve);
		server.start();
		System.out.println("ContentServer: serving " + CONTENT.toAbsolutePath() + " on http://127.0.0.1:" + port + "/");
	}
	
	static void serve(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring(1);
		// The live stream is the file stream.wav.
		if (name.equals("stream"))
		{
			name = "stream.wav";
		}
		Path file = CONTENT.resolve(name).normalize();
		if (name.isEmpty() || !file.startsWith(CONTENT) || !Files.isRegularFile(file))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			if (!exchange.getRequestMethod().equals("HEAD"))
			{
				out.write(body);
			}
		}
	}
	
	static String contentType(String name)
	{
		if (name.endsWith(".wav"))
		{
			return "audio/wav";
		}
		if (name.endsWith(".html"))
		{
			return "text/html; charset=UTF-8";
		}
		return "text/plain; charset=UTF-8";
	}
}
