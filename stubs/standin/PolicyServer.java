// Stand-in for the policy server: organizations, applications, scan evaluation, reports.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import static standin.StandInSupport.JSON;
import static standin.StandInSupport.send;

/**
 * Under {@code /api/v2/}, behind Basic authentication with nexus.iq.username / nexus.iq.password:
 * {@code GET organizations/{id}}; {@code GET applications?publicId=X}; {@code GET applications/{id}};
 * {@code POST applications} ({organizationId, publicId, name}); {@code POST scan/applications/{id or
 * publicId}/stages/{stageTypeId}} with a gzipped scan, answering {scanId, reportUrl};
 * {@code GET reports/{scanId}}, listing the scan's label, items and the components in their
 * CycloneDX content. Organizations come from policy.server.organizations. State is kept in memory;
 * requests are handled one at a time.
 */
public final class PolicyServer
{
  private static final String PREFIX = "/api/v2/";

  private final Set<String> organizations;

  private final String authorization;

  private final Map<String, ObjectNode> applications = new LinkedHashMap<>();

  private final Map<String, ObjectNode> reports = new HashMap<>();

  private PolicyServer(final Set<String> organizations, final String username, final String password) {
    this.organizations = organizations;
    this.authorization = "Basic " + Base64.getEncoder()
        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  public static HttpServer start(final int port) throws IOException {
    PolicyServer policyServer = new PolicyServer(
        Arrays.stream(System.getProperty("policy.server.organizations", "default-organization").split(","))
            .map(String::trim).filter(id -> !id.isEmpty()).collect(Collectors.toSet()),
        System.getProperty("nexus.iq.username", "admin"),
        System.getProperty("nexus.iq.password", "admin123"));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PREFIX, StandInSupport.serving(policyServer::handle));
    server.start();
    return server;
  }

  private void handle(final HttpExchange exchange) throws IOException {
    if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"policy server\"");
      send(exchange, 401, "Authentication required");
      return;
    }
    List<String> path = StandInSupport.segments(exchange, PREFIX);
    String route = exchange.getRequestMethod() + " " + path.get(0) + " " + path.size();
    switch (route) {
      case "GET organizations 2":
        if (organizations.contains(path.get(1))) {
          send(exchange, 200, JSON.createObjectNode().put("id", path.get(1)).put("name", path.get(1)));
        }
        else {
          send(exchange, 404, "Organization " + path.get(1) + " not found");
        }
        break;
      case "GET applications 1":
        String publicId = StandInSupport.query(exchange).get("publicId");
        ObjectNode list = JSON.createObjectNode();
        ArrayNode found = list.putArray("applications");
        applications.values().stream()
            .filter(application -> publicId.equals(application.get("publicId").asText()))
            .forEach(found::add);
        send(exchange, 200, list);
        break;
      case "GET applications 2":
        ObjectNode application = applications.get(path.get(1));
        send(exchange, application == null ? 404 : 200,
            application == null ? "Application " + path.get(1) + " not found" : application);
        break;
      case "POST applications 1":
        createApplication(exchange);
        break;
      case "POST scan 5":
        if ("applications".equals(path.get(1)) && "stages".equals(path.get(3))) {
          evaluate(exchange, path.get(2), path.get(4));
        }
        else {
          send(exchange, 404, "Not found");
        }
        break;
      case "GET reports 2":
        ObjectNode report = reports.get(path.get(1));
        send(exchange, report == null ? 404 : 200, report == null ? "Report " + path.get(1) + " not found" : report);
        break;
      default:
        send(exchange, 404, "Not found");
    }
  }

  private void createApplication(final HttpExchange exchange) throws IOException {
    JsonNode request;
    try {
      request = JSON.readTree(exchange.getRequestBody());
    }
    catch (IOException e) {
      send(exchange, 400, "Not JSON: " + e.getMessage());
      return;
    }
    String organizationId = request.path("organizationId").asText(null);
    String publicId = request.path("publicId").asText();
    if (organizationId == null || !organizations.contains(organizationId)) {
      send(exchange, 404, "Organization " + organizationId + " not found");
    }
    else {
      String id = UUID.randomUUID().toString().replace("-", "");
      ObjectNode application = JSON.createObjectNode().put("id", id).put("publicId", publicId)
          .put("name", request.path("name").asText(publicId)).put("organizationId", organizationId);
      applications.put(id, application);
      send(exchange, 200, application);
    }
  }

  private void evaluate(final HttpExchange exchange, final String applicationKey, final String stageTypeId)
      throws IOException
  {
    ObjectNode application = find(applicationKey);
    if (application == null) {
      send(exchange, 404, "Application " + applicationKey + " not found");
      return;
    }
    Element scan = StandInSupport.readScan(exchange);
    if (scan == null) {
      return;
    }
    String scanId = UUID.randomUUID().toString().replace("-", "");
    ObjectNode report = JSON.createObjectNode().put("scanId", scanId)
        .put("applicationId", application.get("id").asText()).put("publicId", application.get("publicId").asText())
        .put("stage", stageTypeId).put("label", StandInSupport.label(scan));
    ArrayNode items = report.putArray("items");
    ArrayNode components = report.putArray("components");
    for (Element item : StandInSupport.children(scan, "item")) {
      items.addObject().put("path", item.getAttribute("path")).put("sha1", item.getAttribute("sha1"));
      for (Element content : StandInSupport.children(item, "content")) {
        addComponents(components, item.getAttribute("path"), content.getTextContent());
      }
    }
    reports.put(scanId, report);
    send(exchange, 200, JSON.createObjectNode().put("scanId", scanId).put("reportUrl", "api/v2/reports/" + scanId));
  }

  /**
   * Adds the components of CycloneDX JSON content; other content holds none.
   */
  private static void addComponents(final ArrayNode components, final String itemPath, final String content) {
    JsonNode bom;
    try {
      bom = JSON.readTree(content);
    }
    catch (IOException e) {
      return;
    }
    for (JsonNode component : bom.path("components")) {
      components.addObject().put("item", itemPath).put("name", component.path("name").asText(null))
          .put("version", component.path("version").asText(null)).put("purl", component.path("purl").asText(null));
    }
  }

  /**
   * The application with the id, else the one with the public id.
   */
  private ObjectNode find(final String idOrPublicId) {
    ObjectNode application = applications.get(idOrPublicId);
    return application != null ? application : applications.values().stream()
        .filter(candidate -> idOrPublicId.equals(candidate.get("publicId").asText())).findFirst().orElse(null);
  }
}
