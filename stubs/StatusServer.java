// Stand-in for the document server, which can't be had here. Run from the project root as
// `java stubs/StatusServer.java PORT`. It answers the status page that MesgPollApplet polls,
// counting stubs/inbox.txt and stubs/reminders.txt on each request, and serves the project's
// files (the JNLP file and target/mesgpoll.jar) to javaws.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class StatusServer
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			Path file = Path.of("." + uri.getPath());
			byte[] body;
			if (uri.getPath().endsWith("/doccab/statusforapplet.jsp")) {
				System.out.println(uri);
				String date = "";
				for (String pair : String.valueOf(uri.getQuery()).split("&"))
					if (pair.startsWith("ClientDate="))
						date = pair.substring("ClientDate=".length());
				String clientDate = date;
				// A reminder counts when its date (yyyy-MM-dd) is not after the client's date.
				long remCount = Files.readAllLines(Path.of("stubs/reminders.txt")).stream()
					.filter(l -> !l.isBlank() && (clientDate.isEmpty() || l.substring(0, 10).compareTo(clientDate) <= 0)).count();
				long inboxCount = Files.readAllLines(Path.of("stubs/inbox.txt")).stream().filter(l -> !l.isBlank()).count();
				body = ("remCount=" + remCount + "\ninboxCount=" + inboxCount + "\n").getBytes();
			} else if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}
}
