/*
 * Runs each job end to end over HTTP: the settings are set as system properties, Host.start brings
 * the host up, and the tests act through java.net.http as the users that nexus.users defines.
 * Every test deploys into the shared maven-releases repository under a fresh random group, so the
 * tests do not see each other's components. The helpers build on one another: upload and put
 * deploy files, call sends JSON requests with basic authentication, json checks the status and
 * parses the body, and await polls until a condition holds. Service URLs such as nexus.ahc.url and
 * nexus.iq.url are read from system properties only after start.
 */
package com.telralix.nexus.ahc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.nexus.ahc.componentapplicationscan.datastore.ComponentApplicationScanScheduleStoreImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job as a user runs it, over HTTP against the host start (ports chosen freely, stand-ins started by it).
 */
class JobsTest
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * The port values are all 0, and the real port is read from host.port(). nexus.users holds
   * entries separated by semicolons, each as id:password:email:roles with comma-separated roles;
   * scanner may view and execute scans, and viewer may only view maven-releases.
   */
  private static final Map<String, String> SETTINGS = Map.of("nexus.port", "0", "policy.server.port", "0",
      "scan.service.port", "0", "nexus.users", "admin:admin123:admin@example.org:nx-all;"
          + "scanner:scanner123:scanner@example.org:nx-repository-view-*-*,nx-repository-application-scan-execute;"
          + "viewer:viewer123:viewer@example.org:nx-repository-view-maven-releases-*");

  private static Host host;

  private static String base;

  @BeforeAll
  static void start() throws Exception {
    // The properties stay set from before Host.start until after stop, so they cover the whole
    // class run.
    SETTINGS.forEach(System::setProperty);
    host = Host.start();
    // Every path given to call is appended to this base URL.
    base = "http://127.0.0.1:" + host.port();
  }

  @AfterAll
  static void stop() throws Exception {
    host.stop();
    SETTINGS.keySet().forEach(System::clearProperty);
  }

  @Test
  void analyzeTheApplicationOfAComponent() throws Exception {
    String group = group();
    // Uploads a jar, a sources jar and a pom; the asset map below then holds only the main jar.
    upload(group, "app", "1.0", ".jar", "-sources.jar", ".pom");
    String jar = path(group, "app", "1.0", ".jar");

    JsonNode params = json(call("GET", "/service/rest/internal/ui/ahc?component="
        + URLEncoder.encode(component(group, "app"), StandardCharsets.UTF_8), "admin", null), 200);
    assertEquals(Map.of(jar, "app-1.0.jar"), JSON.convertValue(params.get("assetMap"), Map.class));
    assertEquals(jar, params.get("selectedAsset").asText());
    // The email address is the admin's from nexus.users.
    assertEquals("admin@example.org", params.get("emailAddress").asText());

    String request = JSON.createObjectNode().put("repositoryName", "maven-releases").put("assetId", jar)
        .put("emailAddress", "admin@example.org").put("reportPassword", "secret").put("reportLabel", group).toString();
    // The first POST fails with 400 and a terms-of-service message; the PUT with no body that
    // follows is what lets the same POST succeed with 204.
    HttpResponse<String> refused = call("POST", "/service/rest/internal/ui/ahc", "admin", request);
    assertEquals(400, refused.statusCode());
    assertTrue(refused.body().contains("terms of service must be accepted"));

    assertEquals(204, call("PUT", "/service/rest/internal/ui/ahc", "admin", null).statusCode());
    assertEquals(204, call("POST", "/service/rest/internal/ui/ahc", "admin", request).statusCode());
    // Polls the AHC service for the admin's scans until the list is non-empty; the label is the
    // group sent as reportLabel.
    JsonNode scans = await(() -> json(get(System.getProperty("nexus.ahc.url") + "rest/ahc/scan/admin@example.org",
        null), 200), received -> received.size() > 0);
    assertEquals(group, scans.get(0).get("label").asText());
    assertEquals(2, scans.get(0).get("itemCount").asInt());
  }

  @Test
  void containsApplication() throws Exception {
    String group = group();
    upload(group, "app", "1.0", ".jar", ".pom");
    upload(group, "lib", "1.0", ".pom");

    // app has a jar, so it contains an application; lib has only a pom, so it does not.
    assertTrue(direct(component(group, "app"), "admin").get("result").asBoolean());
    assertFalse(direct(component(group, "lib"), "admin").get("result").asBoolean());
    // Without credentials the Ext Direct answer still arrives with HTTP 200 (direct asserts it)
    // but carries an exception type and a sign-in message.
    JsonNode anonymous = direct(component(group, "app"), null);
    assertEquals("exception", anonymous.get("type").asText());
    assertEquals("To use Application Health Check, please sign in first.", anonymous.get("message").asText());
  }

  @Test
  void scanTheLatestVersion() throws Exception {
    String group = group();
    // Version 1.0 has only a jar and 2.0 has a jar and a pom; the report must name the 2.0 files
    // and not the 1.0 jar.
    upload(group, "app", "1.0", ".jar");
    upload(group, "app", "2.0", ".jar", ".pom");
    String execute = "/service/rest/v1/scan/execute/maven-releases/" + group.replace('.', '/') + "/app";

    JsonNode receipt = json(call("POST", execute, "scanner", "{\"iqOrganizationId\":\"default-organization\"}"), 200);
    String report = get(System.getProperty("nexus.iq.url") + receipt.get("reportUrl").asText(), "admin:admin123").body();
    assertTrue(report.contains("app-2.0.jar") && report.contains("app-2.0.pom"), report);
    assertFalse(report.contains("app-1.0.jar"), report);

    // The application's public id is the group with dots replaced by hyphens plus -app, for
    // example org.jobs.gab12 becomes org-jobs-gab12-app.
    String publicId = group.replace('.', '-') + "-app";
    JsonNode application = json(get(System.getProperty("nexus.iq.url") + "api/v2/applications?publicId=" + publicId,
        "admin:admin123"), 200).get("applications").get(0);
    assertEquals(publicId, application.get("name").asText());
    // A second scan by explicit application id must report into the same application that the
    // first scan created.
    JsonNode again = json(call("POST", execute, "scanner",
        "{\"iqApplicationId\":\"" + application.get("id").asText() + "\"}"), 200);
    assertEquals(application.get("id"), json(get(System.getProperty("nexus.iq.url") + again.get("reportUrl").asText(),
        "admin:admin123"), 200).get("applicationId"));
  }

  @Test
  void scanErrors() throws Exception {
    // The group is turned into path form once here because it is used only in URLs.
    String group = group().replace('.', '/');
    String execute = "/service/rest/v1/scan/execute/maven-releases/" + group + "/app";
    String organization = "{\"iqOrganizationId\":\"default-organization\"";
    // An unknown application id and an invalid regex ("[") both give 400; an unknown repository
    // gives 404, a user without the execute privilege 403, and no credentials 401.
    assertEquals(400, call("POST", execute, "scanner", organization + ",\"iqApplicationId\":\"x\"}").statusCode());
    assertEquals(400, call("POST", execute, "scanner", organization + ",\"scanTargetRegex\":\"[\"}").statusCode());
    assertEquals(404, call("POST", "/service/rest/v1/scan/execute/nowhere/" + group + "/app", "scanner",
        organization + "}").statusCode());
    assertEquals(403, call("POST", execute, "viewer", organization + "}").statusCode());
    assertEquals(401, call("POST", execute, null, organization + "}").statusCode());
  }

  @Test
  void configureListDelete() throws Exception {
    String group = group();
    String configure = "/service/rest/v1/scan/configure/maven-releases/" + group.replace('.', '/') + "/app";
    String request = "{\"iqOrganizationId\":\"default-organization\"}";
    // PUT without a body gives 400; the first valid PUT creates (201) and a repeat updates (204).
    assertEquals(400, call("PUT", configure, "admin", null).statusCode());
    assertEquals(201, call("PUT", configure, "admin", request).statusCode());
    assertEquals(204, call("PUT", configure, "admin", request).statusCode());
    JsonNode configuration = configuration(group);
    assertEquals(group.replace('.', '-') + "-app", configuration.get("applicationPublicId").asText());
    // The configuration defaults to the stage stage-release, and its public id is derived as in
    // scanTheLatestVersion.
    assertEquals("stage-release", configuration.get("stageTypeId").asText());

    assertEquals(204, call("DELETE", configure, "admin", null).statusCode());
    // After DELETE the configuration no longer appears in the repository's list.
    assertNull(configuration(group));
  }

  @Test
  void scanOnDeployOfMavenMetadata() throws Exception {
    String group = group();
    scanOnDeploy(group, "{\"iqOrganizationId\":\"default-organization\"}", () -> {
      upload(group, "app", "2.0", ".jar");
      // Deploys the 2.0 jar alone and then maven-metadata.xml naming 2.0 as the latest version.
      put(group.replace('.', '/') + "/app/maven-metadata.xml", ("<metadata><versioning><latest>2.0</latest>"
          + "<versions><version>1.0</version><version>2.0</version></versions></versioning></metadata>").getBytes());
    });
  }

  @Test
  void scanOnDeployOfFilesMatchingTheTriggers() throws Exception {
    String group = group();
    // Each regex is escaped twice: the Java text \\\\ becomes \\ in JSON and then \ in the regex,
    // giving .*\.jar and .*\.pom.
    scanOnDeploy(group, "{\"iqOrganizationId\":\"default-organization\",\"scanTriggerRegexes\":[\".*\\\\.jar\","
        + "\".*\\\\.pom\"]}", () -> upload(group, "app", "2.0", ".jar", ".pom"));
  }

  @Test
  void logLevelsAreApplied() {
    // The scan package has WARN set directly, while its parent logger has no level of its own, so
    // logback returns null for it.
    assertEquals(Level.WARN, ((Logger) LoggerFactory.getLogger("com.telralix.nexus.ahc.internal.scan")).getLevel());
    assertNull(((Logger) LoggerFactory.getLogger("com.telralix.nexus.ahc")).getLevel());
  }

  @Test
  void analyzeAnAssetAgainstAPolicyApplication() throws Exception {
    String group = group();
    upload(group, "app", "1.0", ".jar");
    String jar = path(group, "app", "1.0", ".jar");
    String iq = System.getProperty("nexus.iq.url");
    // Creates a policy application directly through the IQ API, with the group as both public id
    // and name, and keeps its id.
    String application = json(send(HttpRequest.newBuilder(URI.create(iq + "api/v2/applications"))
        .header("Authorization", basic("admin:admin123")).header("Content-Type", "application/json")
        .POST(BodyPublishers.ofString("{\"organizationId\":\"default-organization\",\"publicId\":\"" + group
            + "\",\"name\":\"" + group + "\"}"))), 200).get("id").asText();
    ObjectNode request = JSON.createObjectNode().put("repositoryName", "maven-releases").put("assetId", jar)
        .put("applicationId", application).put("reportLabel", group).put("reportPassword", "secret");

    JsonNode receipt = json(call("POST", "/service/rest/internal/ui/ahc/iq", "admin", request.toString()), 200);
    assertTrue(get(iq + receipt.get("reportUrl").asText(), "admin:admin123").body().contains(group));
    // The scan id and report URL must be stored on the asset itself, under its iq attributes.
    NestedAttributesMap recorded = host.repositoryManager().get("maven-releases").facet(ContentFacet.class).assets()
        .path(jar).find().orElseThrow().attributes().child("iq");
    assertEquals(receipt.get("scanId").asText(), recorded.get("scanId"));
    assertEquals(receipt.get("reportUrl").asText(), recorded.get("reportUrl"));
    // A request without reportPassword must still succeed.
    request.remove("reportPassword");
    json(call("POST", "/service/rest/internal/ui/ahc/iq", "admin", request.toString()), 200);

    // put changes the ObjectNode in place and returns it, so this request is the previous one with
    // a missing asset id; the answer is a plain-text 400.
    HttpResponse<String> unknown = call("POST", "/service/rest/internal/ui/ahc/iq", "admin",
        request.put("assetId", jar + ".missing").toString());
    assertEquals(400, unknown.statusCode());
    assertEquals("Could not locate asset", unknown.body());
  }

  /**
   * Configures the component app of the group, deploys its first version, then what {@code deploy} does,
   * and waits for the configuration's last scan of version 2.0 and the schedule's removal.
   */
  private static void scanOnDeploy(final String group, final String request, final Step deploy) throws Exception {
    // The first version is uploaded and the configuration created (201) before the deploy step
    // runs.
    String configure = "/service/rest/v1/scan/configure/maven-releases/" + group.replace('.', '/') + "/app";
    upload(group, "app", "1.0", ".jar", ".pom");
    assertEquals(201, call("PUT", configure, "admin", request).statusCode());
    // finally deletes the configuration even when the deploy or a wait fails, so it does not
    // outlive the test.
    try {
      deploy.run();
      // Waits up to 60 s for a scan id; until then configuration may return null or a node whose
      // lastScanId is JSON null.
      JsonNode scanned = await(() -> configuration(group), c -> !c.get("lastScanId").isNull(), 60);
      assertEquals("2.0", scanned.get("componentLastEvaluatedVersion").asText());
      // Opens its own store on a new DataSessionSupplier to read the schedules directly, with the
      // repository name as the entity id.
      ComponentApplicationScanScheduleStoreImpl schedules =
          new ComponentApplicationScanScheduleStoreImpl(new DataSessionSupplier());
      // Waits up to 10 s until no schedule is left for version 2.0.
      await(() -> schedules.findByRepositoryIdAndNamespaceAndNameAndVersion(new DetachedEntityId("maven-releases"),
          group, "app", "2.0").isEmpty(), Boolean::booleanValue, 10);
    }
    finally {
      call("DELETE", configure, "admin", null);
    }
  }

  private static JsonNode configuration(final String group) throws Exception {
    // Lists every configuration of maven-releases and returns the one for this group's app, or
    // null, which await treats as not done.
    JsonNode all = json(call("GET", "/service/rest/v1/scan/configure/maven-releases", "admin", null), 200);
    for (JsonNode configuration : all) {
      if (group.equals(configuration.get("namespace").asText()) && "app".equals(configuration.get("name").asText())) {
        return configuration;
      }
    }
    return null;
  }

  private static JsonNode direct(final String component, final String user) throws Exception {
    // Ext Direct RPC envelope calling containsApplication with the component JSON as its only
    // argument; the answer must echo transaction id 7.
    String request = JSON.createObjectNode().put("action", "ahc_Component").put("method", "containsApplication")
        .put("type", "rpc").put("tid", 7).set("data", JSON.createArrayNode().add(component)).toString();
    JsonNode answer = json(call("POST", "/service/extdirect", user, request), 200);
    assertEquals(7, answer.get("tid").asInt());
    return answer;
  }

  private static String group() {
    // A UUID without hyphens gives 32 hex characters, so each call yields a new group such as
    // org.jobs.g followed by those characters.
    return "org.jobs.g" + UUID.randomUUID().toString().replace("-", "");
  }

  private static String component(final String group, final String name) {
    // Describes version 1.0 of the named component in maven-releases; packageUrl is sent as the
    // literal text ignored.
    return JSON.createObjectNode().put("repositoryName", "maven-releases").put("group", group).put("name", name)
        .put("version", "1.0").put("format", "maven2").put("packageUrl", "ignored").toString();
  }

  private static String path(final String group, final String name, final String version, final String suffix) {
    // For example org.jobs.gX, app, 1.0 and .jar give /org/jobs/gX/app/1.0/app-1.0.jar, which is
    // also the asset id; upload strips the leading slash to build the repository URL.
    return "/" + group.replace('.', '/') + "/" + name + "/" + version + "/" + name + "-" + version + suffix;
  }

  /**
   * Uploads the files of a version: a small jar for each suffix ending in .jar, a pom otherwise.
   */
  private static void upload(final String group, final String name, final String version, final String... suffixes)
      throws Exception
  {
    for (String suffix : suffixes) {
      // Both .jar and -sources.jar get the same small jar, and every upload must answer 201.
      assertEquals(201, put(path(group, name, version, suffix).substring(1), suffix.endsWith(".jar") ? jar()
          : ("<project><groupId>" + group + "</groupId><artifactId>" + name + "</artifactId></project>").getBytes()));
    }
  }

  private static byte[] jar() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stream is closed before toByteArray because closing writes the ZIP central directory,
    // without which the bytes are not a complete archive.
    try (JarOutputStream jar = new JarOutputStream(bytes)) {
      jar.putNextEntry(new ZipEntry("app/hello.txt"));
      jar.write("hello".getBytes());
    }
    return bytes.toByteArray();
  }

  private static int put(final String path, final byte[] bytes) throws Exception {
    // Deploys always as admin, whatever user the test acts as.
    return send(HttpRequest.newBuilder(URI.create(base + "/repository/maven-releases/" + path))
        .header("Authorization", basic("admin:admin123")).PUT(BodyPublishers.ofByteArray(bytes))).statusCode();
  }

  /**
   * A call as the user (password: the id followed by 123, unless given as id:password), or anonymous (null).
   */
  private static HttpResponse<String> call(final String method, final String path, final String user,
                                           final String body) throws Exception
  {
    // Every call declares JSON content, and a null body is sent as an empty body.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type",
        "application/json").method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    if (user != null) {
      // For example scanner becomes scanner:scanner123, while admin:admin123 is used as given.
      request.header("Authorization", basic(user.contains(":") ? user : user + ":" + user + "123"));
    }
    return send(request);
  }

  private static HttpResponse<String> get(final String url, final String credentials) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    // Unlike call, credentials here must be the full id:password, and the URL is absolute.
    return send(credentials == null ? request : request.header("Authorization", basic(credentials)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }

  private static String basic(final String credentials) {
    // Basic authentication value: the UTF-8 credentials in Base64.
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

  private static JsonNode json(final HttpResponse<String> response, final int status) throws IOException {
    // On a wrong status the body becomes the failure message before any parsing.
    assertEquals(status, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  private static <T> T await(final Call<T> call, final Predicate<T> done) throws Exception {
    // Waits 20 seconds by default.
    return await(call, done, 20);
  }

  private static <T> T await(final Call<T> call, final Predicate<T> done, final int seconds) throws Exception {
    // The first call runs before any deadline check, a null value counts as not done so done never
    // sees null, and polls repeat every 250 ms; the failure message shows the last value, and 20 s
    // allows about 80 tries.
    long end = System.currentTimeMillis() + seconds * 1000L;
    T value = call.get();
    while (value == null || !done.test(value)) {
      assertTrue(System.currentTimeMillis() < end, "Not done within " + seconds + " s: " + value);
      Thread.sleep(250);
      value = call.get();
    }
    return value;
  }

  /**
   * Like Supplier but allowed to throw checked exceptions, as the HTTP and store calls do.
   */
  private interface Call<T>
  {
    T get() throws Exception;
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so deploy steps can call upload and
   * put.
   */
  private interface Step
  {
    void run() throws Exception;
  }
}
