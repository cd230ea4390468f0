// Stand-in for the scan service named by nexus.ahc.url: accepts gzipped scans for an email and lists them.
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import static standin.StandInSupport.JSON;
import static standin.StandInSupport.send;

/**
 * {@code PUT rest/ahc/scan/{email}?clientType&integrator&instanceId} with a gzipped scan stores it for
 * the email (400 with the reason when the body is not a scan); {@code GET rest/ahc/scan/{email}}
 * lists what the email received. State is kept in memory; requests are handled one at a time.
 */
public final class ScanService
{
  private static final String PREFIX = "/rest/ahc/scan/";

  private final Map<String, List<ObjectNode>> received = new HashMap<>();

  public static HttpServer start(final int port) throws IOException {
    ScanService service = new ScanService();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PREFIX, StandInSupport.serving(service::handle));
    server.start();
    return server;
  }

  private void handle(final HttpExchange exchange) throws IOException {
    List<String> path = StandInSupport.segments(exchange, PREFIX);
    String email = path.get(0);
    if (path.size() != 1 || email.isEmpty()) {
      send(exchange, 404, "Not found");
    }
    else if ("PUT".equals(exchange.getRequestMethod())) {
      Element scan = StandInSupport.readScan(exchange);
      if (scan == null) {
        return;
      }
      Map<String, String> query = StandInSupport.query(exchange);
      received.computeIfAbsent(email, key -> new ArrayList<>()).add(JSON.createObjectNode()
          .put("label", StandInSupport.label(scan))
          .put("itemCount", StandInSupport.children(scan, "item").size())
          .put("clientType", query.get("clientType"))
          .put("integrator", query.get("integrator"))
          .put("instanceId", query.get("instanceId")));
      send(exchange, 204, null);
    }
    else if ("GET".equals(exchange.getRequestMethod())) {
      send(exchange, 200, received.getOrDefault(email, Collections.emptyList()));
    }
    else {
      send(exchange, 405, "Method not allowed");
    }
  }
}
