// Stand-in for the host's start: creates the plug-in's classes as the host would and serves them over HTTP.
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.validation.constraints.NotEmpty;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;

import ch.qos.logback.classic.Level;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.eventbus.EventBus;
import com.google.common.reflect.TypeToken;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.clm.vulnerability.service.ClmService;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.log.LogConfigurationCustomizer;
import org.sonatype.nexus.common.log.LoggerLevel;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.application.scan.AttributesCoordinatesAdapter;
import org.sonatype.nexus.repository.application.scan.DefaultAttributesCoordinatesAdapter;
import org.sonatype.nexus.repository.application.scan.DefaultRepositoryApplicationScanSupport;
import org.sonatype.nexus.repository.application.scan.Maven2AttributesCoordinatesAdapter;
import org.sonatype.nexus.repository.application.scan.Maven2HostedRepositoryApplicationScanSupport;
import org.sonatype.nexus.repository.application.scan.RepositoryApplicationScanSupport;
import org.sonatype.nexus.repository.content.event.asset.AssetCreatedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetUpdatedEvent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.search.ComponentFinder;
import org.sonatype.nexus.repository.content.search.DefaultComponentFinder;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.security.RepositoryViewPermission;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.security.BreadActions;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.validation.Validate;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

/**
 * Reads the settings (system properties, listed in the README), starts the server stand-ins unless their URLs
 * are set, creates the plug-in's classes and serves them with Basic authentication: REST under /service/rest/,
 * Ext.Direct at /service/extdirect, uploads of repository content at /repository/{name}/{path}.
 */
public final class Host
{
  private static final Logger log = LoggerFactory.getLogger(Host.class);

  // Jersey's warnings (resources are not providers; no JAXB) are as meant.
  private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("org.glassfish.jersey");

  private static final String PLUGIN_PACKAGE = "com.telralix.nexus.ahc";

  private static final String DEFAULT_USERS = "admin:admin123:admin@example.org:nx-all;"
      + "scanner:scanner123:scanner@example.org:nx-repository-view-*-*,nx-repository-application-scan-execute;"
      + "viewer:viewer123:viewer@example.org:nx-repository-view-*-*";

  /**
   * Repository privilege ids here are nx-repository-(view|admin)-(repository)-(action), with no
   * format part, so "nx-repository-view-*-*" grants all views. In the host, such ids name the
   * format, repository and action, as in nx-repository-view-*-*-*, so host-style ids do not match
   * this pattern the same way.
   */
  private static final Pattern REPOSITORY_PRIVILEGE = Pattern.compile("nx-repository-(view|admin)-(.+)-([^-]+)");

  private final Map<Type, Object> instances = new HashMap<>();

  private final List<Class<?>> classes = new ArrayList<>();

  private final List<Object> singletons = new ArrayList<>();

  private final Map<String, Class<?>> taskTypes = new HashMap<>();

  private final Map<String, String> contributedPermissions = new HashMap<>();

  private final Map<String, Object> directActions = new HashMap<>();

  private final EventBus eventBus = new EventBus("host");

  private final RepositoryManager repositoryManager = new RepositoryManager();

  private final ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final UserRealm realm = new UserRealm();

  private final DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);

  private final Map<String, HttpServer> standIns = new HashMap<>();

  private final ExecutorService requestThreads = Executors.newCachedThreadPool();

  private HttpServer server;

  public static void main(final String[] args) throws Exception {
    Host host = start();
    log.info("Host started on http://127.0.0.1:{}/ (REST under /service/rest/)", host.port());
  }

  /**
   * Starts the host from the system properties.
   */
  public static Host start() throws Exception {
    Host host = new Host();
    try {
      host.run();
    }
    catch (Exception | Error e) {
      host.stop();
      throw e;
    }
    return host;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public RepositoryManager repositoryManager() {
    return repositoryManager;
  }

  public void stop() throws Exception {
    if (server != null) {
      server.stop(0);
    }
    requestThreads.shutdownNow();
    for (Object singleton : singletons) {
      if (singleton.getClass().isAnnotationPresent(ManagedLifecycle.class)) {
        ((StateGuardLifecycleSupport) singleton).stop();
      }
    }
    standIns.forEach((urlSetting, standIn) -> {
      standIn.stop(0);
      System.clearProperty(urlSetting);
    });
  }

  private void run() throws Exception {
    if (System.getProperty("nexus.iq.url") == null) {
      standIn("nexus.iq.url", PolicyServer.start(Integer.parseInt(setting("policy.server.port", "8070"))));
    }
    if (System.getProperty("nexus.ahc.url") == null) {
      standIn("nexus.ahc.url", ScanService.start(Integer.parseInt(setting("scan.service.port", "8071"))));
    }

    // No sessions: each request has its own subject.
    DefaultSessionStorageEvaluator noSessions = new DefaultSessionStorageEvaluator();
    noSessions.setSessionStorageEnabled(false);
    ((DefaultSubjectDAO) securityManager.getSubjectDAO()).setSessionStorageEvaluator(noSessions);
    SecurityUtils.setSecurityManager(securityManager);

    for (String repository : setting("nexus.repositories", "maven-releases:maven2:hosted").split(",")) {
      String[] fields = repository.trim().split(":");
      repositoryManager.create(fields[0], fields[1], fields[2]);
    }
    bindHostInstances();
    findPluginClasses();
    for (Class<?> type : classes) {
      if (type.isAnnotationPresent(Singleton.class)) {
        singletons.add(instance(type));
      }
    }
    List<Object> resources = new ArrayList<>();
    for (Object singleton : singletons) {
      if (singleton instanceof LogConfigurationCustomizer) {
        ((LogConfigurationCustomizer) singleton).customize(Host::setLoggerLevel);
      }
      if (singleton instanceof SecurityContributor) {
        ((SecurityContributor) singleton).getContribution().getPrivileges()
            .forEach(privilege -> contributedPermissions.put(privilege.getId(), privilege.getPermission()));
      }
      if (singleton instanceof TaskDescriptorSupport) {
        taskTypes.put(((TaskDescriptorSupport) singleton).getId(), ((TaskDescriptorSupport) singleton).getType());
      }
      if (singleton instanceof EventAware) {
        eventBus.register(singleton);
      }
      if (singleton.getClass().isAnnotationPresent(DirectAction.class)) {
        directActions.put(singleton.getClass().getAnnotation(DirectAction.class).action(), singleton);
      }
      if (singleton instanceof Resource && singleton.getClass().isAnnotationPresent(javax.ws.rs.Path.class)) {
        resources.add(singleton);
      }
    }
    addUsers((SecuritySystem) instance(SecuritySystem.class));
    for (Object singleton : singletons) {
      if (singleton.getClass().isAnnotationPresent(ManagedLifecycle.class)) {
        ((StateGuardLifecycleSupport) singleton).start();
      }
    }
    serve(resources);
  }

  private void standIn(final String urlSetting, final HttpServer standIn) {
    standIns.put(urlSetting, standIn);
    System.setProperty(urlSetting, "http://127.0.0.1:" + standIn.getAddress().getPort() + "/");
    log.info("{} = {}", urlSetting, System.getProperty(urlSetting));
  }

  /**
   * Host instances not made from their class alone; other host classes are made once, when first needed.
   */
  private void bindHostInstances() {
    instances.put(RepositoryManager.class, repositoryManager);
    instances.put(TaskScheduler.class, new TaskScheduler(typeId -> (TaskSupport) instance(taskTypes.get(typeId))));
    instances.put(ObjectMapper.class, json);
    instances.put(new TypeToken<Provider<ClmService>>() {}.getType(), (Provider<ClmService>) ClmService::new);
    instances.put(new TypeToken<Provider<CloseableHttpClient>>() {}.getType(),
        (Provider<CloseableHttpClient>) HttpClients::createDefault);
    instances.put(new TypeToken<Map<String, ComponentFinder>>() {}.getType(),
        Map.of("default", new DefaultComponentFinder()));
    instances.put(new TypeToken<Map<String, AttributesCoordinatesAdapter>>() {}.getType(),
        Map.of("maven2", new Maven2AttributesCoordinatesAdapter(), "default", new DefaultAttributesCoordinatesAdapter()));
    instances.put(new TypeToken<Map<String, RepositoryApplicationScanSupport>>() {}.getType(),
        Map.of("maven2-hosted", new Maven2HostedRepositoryApplicationScanSupport(),
            "default", new DefaultRepositoryApplicationScanSupport()));
  }

  /**
   * The concrete {@code @Named} classes in the plug-in's class path directories whose feature flag, on the
   * class or its package, is not set to false.
   */
  private void findPluginClasses() throws Exception {
    ClassLoader loader = Host.class.getClassLoader();
    for (URL url : Collections.list(loader.getResources(PLUGIN_PACKAGE.replace('.', '/')))) {
      Path root = Paths.get(url.toURI());
      try (Stream<Path> files = Files.walk(root)) {
        for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
          String relative = root.relativize(file).toString().replace(File.separatorChar, '.');
          Class<?> type = Class.forName(PLUGIN_PACKAGE + "." + relative.substring(0, relative.length() - 6), false, loader);
          if (type.isAnnotationPresent(Named.class) && !Modifier.isAbstract(type.getModifiers()) && enabled(type)) {
            classes.add(type);
          }
        }
      }
    }
    classes.sort(Comparator.comparing(Class::getName));
  }

  private static boolean enabled(final Class<?> type) {
    FeatureFlag flag = type.isAnnotationPresent(FeatureFlag.class) ? type.getAnnotation(FeatureFlag.class)
        : type.getPackage().getAnnotation(FeatureFlag.class);
    return flag == null || !"false".equalsIgnoreCase(setting(flag.name(), "true"));
  }

  /**
   * The one instance of a host class or of a plug-in singleton; a new one of any other plug-in class.
   */
  private Object instance(final Class<?> type) {
    Object instance = instances.get(type);
    if (instance != null) {
      return instance;
    }
    try {
      Constructor<?> constructor = Stream.of(type.getConstructors())
          .filter(candidate -> candidate.isAnnotationPresent(Inject.class)).findFirst()
          .orElseGet(() -> Stream.of(type.getConstructors()).min(Comparator.comparing(Constructor::getParameterCount)).get());
      Type[] types = constructor.getGenericParameterTypes();
      Annotation[][] annotations = constructor.getParameterAnnotations();
      Object[] arguments = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        arguments[i] = argument(types[i], annotations[i]);
      }
      instance = constructor.newInstance(arguments);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
    if (type.isAnnotationPresent(Singleton.class) || !classes.contains(type)) {
      instances.put(type, instance);
    }
    return instance;
  }

  /**
   * A {@code ${name:-default}} setting, a host instance, the one plug-in class of the type, or the host class.
   */
  private Object argument(final Type type, final Annotation[] annotations) {
    for (Annotation annotation : annotations) {
      if (annotation instanceof Named && ((Named) annotation).value().startsWith("${")) {
        String spec = ((Named) annotation).value();
        spec = spec.substring(2, spec.length() - 1);
        int separator = spec.indexOf(":-");
        String value = separator < 0 ? setting(spec, null)
            : setting(spec.substring(0, separator), spec.substring(separator + 2));
        return type == int.class ? Integer.valueOf(value) : value;
      }
    }
    if (instances.containsKey(type)) {
      return instances.get(type);
    }
    checkState(type instanceof Class, "No host instance of %s", type);
    Class<?> wanted = (Class<?>) type;
    List<Class<?>> found = classes.stream().filter(wanted::isAssignableFrom).collect(Collectors.toList());
    checkState(found.size() == 1 || found.isEmpty() && !Modifier.isAbstract(wanted.getModifiers()),
        "No single class for %s: %s", type, found);
    return instance(found.isEmpty() ? wanted : found.get(0));
  }

  private static String setting(final String name, final String defaultValue) {
    return System.getProperty(name, defaultValue);
  }

  private static void setLoggerLevel(final String name, final LoggerLevel level) {
    ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name))
        .setLevel(level == LoggerLevel.DEFAULT ? null : Level.toLevel(level.name()));
    log.info("Logger {} at level {}", name, level);
  }

  /**
   * nexus.users: {@code id:password:email:privilegeId,privilegeId;...}.
   */
  private void addUsers(final SecuritySystem securitySystem) {
    for (String entry : setting("nexus.users", DEFAULT_USERS).split(";")) {
      String[] fields = entry.trim().split(":", 4);
      Set<Permission> permissions = new HashSet<>();
      for (String privilegeId : fields[3].split(",")) {
        String permission = permission(privilegeId.trim());
        if (permission != null) {
          permissions.add(new WildcardPermission(permission));
        }
        else if (!privilegeId.isBlank()) {
          log.warn("Privilege {} of user {} is unknown (its feature may be off): left out", privilegeId, fields[0]);
        }
      }
      realm.add(new SimpleAccount(fields[0], fields[1], "host", Set.of(), permissions));
      User user = new User();
      user.setUserId(fields[0]);
      user.setEmailAddress(fields[2]);
      securitySystem.addUser(user);
    }
  }

  /**
   * nx-all, nx-repository-(view|admin)-(repository or *)-(action or *), a contributed privilege, or null.
   */
  private String permission(final String privilegeId) {
    if ("nx-all".equals(privilegeId)) {
      return "*";
    }
    if (contributedPermissions.containsKey(privilegeId)) {
      return contributedPermissions.get(privilegeId);
    }
    Matcher matcher = REPOSITORY_PRIVILEGE.matcher(privilegeId);
    Repository repository = matcher.matches() ? repositoryManager.get(matcher.group(2)) : null;
    if (repository == null && !(matcher.matches() && "*".equals(matcher.group(2)))) {
      return null;
    }
    return String.join(":", "nexus", "repository-" + matcher.group(1),
        repository == null ? "*" : repository.getFormat().getValue(), matcher.group(2), matcher.group(3));
  }

  private void serve(final List<Object> resources) throws IOException {
    JERSEY_LOG.setLevel(java.util.logging.Level.SEVERE);
    ResourceConfig config = new ResourceConfig()
        .register(JacksonFeature.class)
        .register(new ContextResolver<ObjectMapper>()
        {
          @Override
          public ObjectMapper getContext(final Class<?> type) {
            return json;
          }
        })
        .register((DynamicFeature) (resourceInfo, context) -> {
          Method method = resourceInfo.getResourceMethod();
          RequiresPermissions permissions = method.getAnnotation(RequiresPermissions.class);
          if (permissions != null || method.isAnnotationPresent(RequiresAuthentication.class)) {
            context.register((ContainerRequestFilter) request -> {
              Subject subject = SecurityUtils.getSubject();
              if (!subject.isAuthenticated()) {
                throw new UnauthenticatedException("Authentication required");
              }
              if (permissions != null) {
                subject.checkPermissions(permissions.value());
              }
            });
          }
        })
        .register(new ExceptionMapper<Exception>()
        {
          @Override
          public Response toResponse(final Exception e) {
            if (e instanceof WebApplicationException) {
              return ((WebApplicationException) e).getResponse();
            }
            int status = e instanceof UnauthenticatedException ? 401 : e instanceof AuthorizationException ? 403
                : e instanceof IllegalStateException || e instanceof IllegalArgumentException ? 400 : 500;
            if (status == 500) {
              log.error("Request failed", e);
            }
            return Response.status(status).type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
          }
        });
    config.registerInstances(resources.toArray());

    // The server binds only to the loopback address on port 8081 unless nexus.port is set, whereas
    // the host by default listens on all interfaces.
    server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(setting("nexus.port", "8081"))), 0);
    server.setExecutor(requestThreads);
    Filter authentication = new BasicAuthentication();
    server.createContext("/service/rest", ContainerFactory.createContainer(JdkHttpHandlerContainer.class, config))
        .getFilters().add(authentication);
    server.createContext("/service/extdirect", StandInSupport.serving(this::extDirect)).getFilters().add(authentication);
    server.createContext("/repository/", StandInSupport.serving(this::content)).getFilters().add(authentication);
    server.start();
  }

  /**
   * POST {"action", "method", "data": [arguments], "type": "rpc", "tid"}: the result, or the exception's message.
   */
  private void extDirect(final HttpExchange exchange) throws IOException {
    JsonNode request = json.readTree(exchange.getRequestBody());
    String action = request.path("action").asText();
    String methodName = request.path("method").asText();
    ObjectNode answer = json.createObjectNode();
    answer.set("tid", request.get("tid"));
    answer.put("action", action).put("method", methodName);
    try {
      Object bean = directActions.get(action);
      checkArgument(bean != null, "Unknown action %s", action);
      Method method = Stream.of(bean.getClass().getMethods())
          .filter(m -> m.getName().equals(methodName) && m.isAnnotationPresent(DirectMethod.class)).findFirst()
          .orElseThrow(() -> new IllegalArgumentException("Unknown method " + action + "." + methodName));
      Object[] arguments = new Object[method.getParameterCount()];
      for (int i = 0; i < arguments.length; i++) {
        arguments[i] = json.convertValue(request.path("data").get(i), method.getParameterTypes()[i]);
        if (method.isAnnotationPresent(Validate.class) && method.getParameters()[i].isAnnotationPresent(NotEmpty.class)
            && (arguments[i] == null || "".equals(arguments[i]))) {
          throw new IllegalArgumentException(methodName + " argument " + i + ": must not be empty");
        }
      }
      answer.put("type", "rpc").set("result", json.valueToTree(method.invoke(bean, arguments)));
    }
    catch (Exception e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      answer.put("type", "exception").put("message", cause.getMessage());
    }
    StandInSupport.send(exchange, 200, answer);
  }

  /**
   * PUT stores the asset (repository-view add, or edit when it exists) and posts AssetCreatedEvent or
   * AssetUpdatedEvent.
   */
  private void content(final HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/repository/".length());
    int slash = path.indexOf('/');
    Repository repository = slash < 1 ? null : repositoryManager.get(path.substring(0, slash));
    // Only PUT uploads are served here; every other method on an existing repository gets 405,
    // whereas the host's repository paths also answer GET downloads.
    if (repository == null || !"PUT".equals(exchange.getRequestMethod())) {
      StandInSupport.send(exchange, repository == null ? 404 : 405, repository == null ? "No repository" : "No method");
      return;
    }
    FluentAssets assets = repository.facet(ContentFacet.class).assets();
    String assetPath = path.substring(slash);
    Optional<FluentAsset> existing = assets.path(assetPath).find();
    String action = existing.isPresent() ? BreadActions.EDIT : BreadActions.ADD;
    Subject subject = SecurityUtils.getSubject();
    if (!subject.isPermitted(new RepositoryViewPermission(repository, action))) {
      refuse(exchange, subject.isAuthenticated() ? 403 : 401);
    }
    else {
      FluentAsset asset = assets.put(assetPath, exchange.getRequestBody().readAllBytes());
      eventBus.post(existing.isPresent() ? new AssetUpdatedEvent(repository, asset) : new AssetCreatedEvent(repository, asset));
      StandInSupport.send(exchange, existing.isPresent() ? 204 : 201, null);
    }
  }

  private static void refuse(final HttpExchange exchange, final int status) throws IOException {
    if (status == 401) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"host\"");
    }
    StandInSupport.send(exchange, status, status == 401 ? "Authentication required" : "Forbidden");
  }

  /**
   * Runs each exchange as the subject of its Basic credentials (wrong ones get 401), or an anonymous one.
   */
  private class BasicAuthentication
      extends Filter
  {
    @Override
    public void doFilter(final HttpExchange exchange, final Chain chain) throws IOException {
      Subject.Builder builder = new Subject.Builder(securityManager);
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      if (header != null) {
        try {
          checkArgument(header.startsWith("Basic "));
          String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
              StandardCharsets.UTF_8).split(":", 2);
          checkArgument(credentials.length == 2);
          builder.principals(securityManager.authenticate(new UsernamePasswordToken(credentials[0], credentials[1]))
              .getPrincipals()).authenticated(true);
        }
        catch (AuthenticationException | IllegalArgumentException e) {
          refuse(exchange, 401);
          return;
        }
      }
      try {
        builder.buildSubject().execute(() -> {
          chain.doFilter(exchange);
          return null;
        });
      }
      catch (org.apache.shiro.subject.ExecutionException e) {
        throw new IOException(e.getCause());
      }
    }

    @Override
    public String description() {
      return "Basic authentication";
    }
  }

  private static class UserRealm
      extends SimpleAccountRealm
  {
    @Override
    protected void add(final SimpleAccount account) {
      super.add(account);
    }
  }
}
