package com.telralix.nexus.ahc.internal.iq.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.Stage;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanStore;
import com.telralix.nexus.ahc.internal.AssetFinder;
import com.telralix.nexus.clm.vulnerability.service.ClmService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.shiro.authz.UnauthorizedException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.BadRequestException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.application.scan.RepositoryApplicationScanSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.security.RepositoryPermissionChecker;
import org.sonatype.nexus.repository.security.RepositoryViewPermission;
import org.sonatype.nexus.security.SecurityHelper;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.NO_CONTENT;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

/**
 * The main logic of "Repository application scanning" feature.
 */
@Named
@Singleton
public class RepositoryApplicationScanService
    extends ComponentSupport
{
  private static final String DEFAULT_SCAN_TARGET_REGEX = ".*";

  private static final String PUBLIC_ID_QUERY_PARAMETER = "publicId";

  private static final String IQ_ORGANIZATIONS_PUBLIC_PATH = "api/v2/organizations";

  private static final String IQ_APPLICATIONS_PUBLIC_PATH = "api/v2/applications";

  private final RepositoryManager repositoryManager;

  private final RepositoryPermissionChecker repositoryPermissionChecker;

  private final SecurityHelper securityHelper;

  private final AssetFinder assetFinder;

  private final Provider<ClmService> clmServiceProvider;

  private final RepositoryApplicationAnalyzer repositoryApplicationAnalyzer;

  private final int iqScanWaitTimeSeconds;

  private final Map<String,RepositoryApplicationScanSupport> repositoryApplicationScanSupports;

  private final ObjectMapper objectMapper;

  private final ComponentApplicationScanStore componentApplicationScanStore;

  private final DatabaseCheck databaseCheck;

  @Inject
  public RepositoryApplicationScanService(
      final DatabaseCheck databaseCheck,
      final RepositoryManager repositoryManager,
      final RepositoryPermissionChecker repositoryPermissionChecker,
      final SecurityHelper securityHelper,
      final AssetFinder assetFinder,
      final Provider<ClmService> clmServiceProvider,
      final RepositoryApplicationAnalyzer repositoryApplicationAnalyzer,
      final @Named("${nexus.app.scan.scanWaitTimeSeconds:-60}")
      int iqScanWaitTimeSeconds,
      final Map<String,RepositoryApplicationScanSupport> repositoryApplicationScanSupports,
      final ComponentApplicationScanStore componentApplicationScanStore)
  {
    this.databaseCheck = databaseCheck;
    this.repositoryManager = checkNotNull(repositoryManager);
    this.repositoryPermissionChecker = checkNotNull(repositoryPermissionChecker);
    this.securityHelper = checkNotNull(securityHelper);
    this.assetFinder = checkNotNull(assetFinder);
    this.clmServiceProvider = checkNotNull(clmServiceProvider);
    this.repositoryApplicationAnalyzer = checkNotNull(repositoryApplicationAnalyzer);
    // The wait time must be positive, since a zero or negative value would make future.get time
    // out immediately.
    checkArgument(iqScanWaitTimeSeconds > 0);
    this.iqScanWaitTimeSeconds = checkNotNull(iqScanWaitTimeSeconds);
    this.repositoryApplicationScanSupports = checkNotNull(repositoryApplicationScanSupports);
    this.objectMapper = new ObjectMapper();
    this.componentApplicationScanStore = checkNotNull(componentApplicationScanStore);
  }

  /**
   * Deletes a {@code ComponentApplicationScanDAO} with the specified {@code repositoryName} and {@code path}.
   *
   * @param repositoryNameAndPath The concatenation of a repository name and path with format
   *                              {@code repositoryName/path}
   * @return HTTP response.
   */
  public Response deleteConfiguration(String repositoryNameAndPath) {
    Pair<String,String> repositoryNameAndPathPair = getRepositoryNameAndPath(repositoryNameAndPath);
    return deleteConfiguration(repositoryNameAndPathPair.getLeft(), repositoryNameAndPathPair.getRight());
  }

  /**
   * Deletes a {@code ComponentApplicationScanDAO} with the specified {@code repositoryName} and {@code path}.
   *
   * @param repositoryName The repository name
   * @param path           The component path
   * @return HTTP response.
   */
  public Response deleteConfiguration(String repositoryName, String path) {
    try {
      // The database check runs first, so a non-PostgreSQL data source gets 400 before any
      // repository lookup or permission check.
      checkDatabaseIsPostgresql();

      Repository repository = getRepositoryNotNull(repositoryName);
      // The permission check comes after the repository lookup, so a missing repository gives 404
      // before authorization is evaluated.
      throwUnauthorizedExceptionIfNeeded(
          !repositoryPermissionChecker.userHasRepositoryAdminPermission(repository, "delete"));
      validateRepository(repository);

      String normalizedPath = getNormalizedPathNotBlank(path);
      Pair<String,String> namespaceAndName = getNamespaceAndNameFromNormalizedPath(normalizedPath);

      // Deletion goes by repository ID, namespace and name, which are the same keys configure uses
      // when it saves a record.
      componentApplicationScanStore.deleteByRepositoryIdAndNamespaceAndName(
          repository.getConfiguration().getRepositoryId(), namespaceAndName.getLeft(), namespaceAndName.getRight());

      return Response.status(NO_CONTENT).build();
    }
    catch (NotFoundException e) {
      log.error(e.getMessage(), e);
      return Response.status(NOT_FOUND).entity(e.getMessage()).build();
    }
    catch (BadRequestException e) {
      log.error(e.getMessage(), e);
      return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
    }
    catch (UnauthorizedException e) {
      log.error(e.getMessage(), e);
      return Response.status(UNAUTHORIZED).entity(e.getMessage()).build();
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      return Response.status(INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    }
  }

  /**
   * Creates or modifies a {@code ComponentApplicationScanDAO} with the specified
   * {@code repositoryName}/{@code path}.
   *
   * @param repositoryNameAndPath The concatenation of a repository name and path with format
   *                              {@code repositoryName/path}
   * @param request               {@link RepositoryApplicationScanConfigurationRequestXO}
   * @return HTTP response.
   */
  public Response configure(
      String repositoryNameAndPath,
      RepositoryApplicationScanConfigurationRequestXO request)
  {
    Pair<String,String> repositoryNameAndPathPair = getRepositoryNameAndPath(repositoryNameAndPath);
    return configure(repositoryNameAndPathPair.getLeft(), repositoryNameAndPathPair.getRight(), request);
  }

  /**
   * Creates or modifies a {@code ComponentApplicationScanDAO} with the specified {@code repositoryName} and
   * {@code path}.
   *
   * @param repositoryName The repository name
   * @param path           The component path
   * @param request        {@link RepositoryApplicationScanConfigurationRequestXO}
   * @return HTTP response.
   */
  public Response configure(
      String repositoryName,
      String path,
      RepositoryApplicationScanConfigurationRequestXO request)
  {
    try {
      checkDatabaseIsPostgresql();

      // The request is validated before the repository is looked up, so a malformed request gets
      // 400 even when the repository is absent.
      validateRepositoryApplicationConfigurationRequest(request);

      String normalizedPath = getNormalizedPathNotBlank(path);

      // Find repository
      Repository repository = getRepositoryNotNull(repositoryName);

      // Security - verify permissions
      throwUnauthorizedExceptionIfNeeded(
          !repositoryPermissionChecker.userHasRepositoryAdminPermission(repository, "edit"));

      // Make sure this repository is supported
      validateRepository(repository);

      // Use default stage ID for repository format and type if not specified
      String iqStageTypeId = request.getIqStageTypeId();
      if (iqStageTypeId == null) {
        iqStageTypeId = getStageTypeId(repository);
      }

      // Check for the specified organization.
      String iqOrganizationId = request.getIqOrganizationId();
      // If an organization ID is given, it is fetched first. Any response other than 200 raises
      // HttpResponseException and stops the flow before an application can be created under it.
      if (iqOrganizationId != null) {
        IqOrganizationXO organization = getIqOrganizationById(iqOrganizationId);
        log.debug("Successfully checked organization {}.", organization.getName());
      }
      String iqApplicationId = request.getIqApplicationId();

      // Check for application specified by ID, else by publicId that matches the specified path.
      String iqApplicationPublicId = generateIqApplicationPublicId(normalizedPath);
      IqApplicationXO application = checkOrCreateApplication(iqOrganizationId, iqApplicationId,
          iqApplicationPublicId);
      log.debug("Successfully checked application {}.", application.getName());

      // The public ID is replaced with the one IQ Server returned. When the application was found
      // by ID, its public ID can differ from the one derived from the path, and the stored record
      // must match the real application.
      iqApplicationPublicId = application.getPublicId();
      Pair<String,String> namespaceAndName = getNamespaceAndNameFromNormalizedPath(normalizedPath);

      // Save or update scan configuration params for the specified component.
      return saveOrUpdate(
          iqApplicationPublicId, iqStageTypeId, repository.getConfiguration().getRepositoryId(),
          namespaceAndName.getLeft(), namespaceAndName.getRight(), request.getScanTargetRegex(),
          request.getScanTriggerRegexes(), request.getEvaluationDelay());
    }
    catch (NotFoundException e) {
      log.error(e.getMessage(), e);
      return Response.status(NOT_FOUND).entity(e.getMessage()).build();
    }
    catch (BadRequestException e) {
      log.error(e.getMessage(), e);
      return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
    }
    catch (UnauthorizedException e) {
      log.error(e.getMessage(), e);
      return Response.status(UNAUTHORIZED).entity(e.getMessage()).build();
    }
    catch (HttpResponseException e) {
      log.error(e.getMessage(), e);
      // The IQ Server status code and reason phrase are relayed to the caller as they are, so a
      // 404 for an unknown organization or application reaches the client as 404.
      return Response.status(e.getStatusCode()).entity(e.getReasonPhrase()).build();
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      return Response.status(INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    }
  }

  /**
   * Saves or updates a {@link ComponentApplicationScan} record and returns an corresponding HTTP status code. If
   * the record exists in database then it is updated, and 204 (NO CONTENT) status returned. If the record is absent
   * then it is created, and 201 (CREATED) status returned.
   */
  private Response saveOrUpdate(
      String iqApplicationPublicId,
      String iqStageTypeId,
      EntityId repositoryId,
      String namespace,
      String name,
      String scanTargetRegex,
      List<String> scanTriggerRegexes,
      Integer evaluationDelay)
  {
    Optional<ComponentApplicationScan> component =
        componentApplicationScanStore.findByRepositoryIdAndNamespaceAndName(repositoryId, namespace, name);

    if (component.isPresent()) {
      ComponentApplicationScan componentApplicationScan = component.get();
      // An update carries over the existing last scan ID and last evaluated version. Reconfiguring
      // therefore changes only the scan settings and never resets scan history.
      componentApplicationScanStore.updateByRepositoryIdAndNamespaceAndName(
          componentApplicationScan.getLastScanId(),
          iqApplicationPublicId,
          iqStageTypeId,
          repositoryId,
          namespace,
          name,
          componentApplicationScan.getComponentLastEvaluatedVersion(),
          scanTargetRegex,
          scanTriggerRegexes,
          evaluationDelay);
      return Response.status(NO_CONTENT).build();
    }
    else {
      // A new record starts with no last scan ID and no last evaluated version. The response is
      // 201 here, against 204 for an update.
      componentApplicationScanStore.saveComponentApplicationScan(
          null, iqApplicationPublicId, iqStageTypeId, repositoryId, namespace,
          name, null, scanTargetRegex, scanTriggerRegexes, evaluationDelay);
      return Response.status(CREATED).build();
    }
  }

  /**
   * Checks that the passed {@link RepositoryApplicationScanConfigurationRequestXO} is valid, e.g. all values are within
   * acceptable constraints.
   */
  private void validateRepositoryApplicationConfigurationRequest(
      RepositoryApplicationScanConfigurationRequestXO request)
  {
    // An empty body gives a null request, which validateRepositoryApplicationScanXO answers with 400.
    RepositoryApplicationScanRequestXO repositoryApplicationScanRequestXO = request == null ? null :
        new RepositoryApplicationScanRequestXO(
            request.getIqOrganizationId(),
            request.getIqApplicationId(),
            request.getIqStageTypeId(),
            request.getScanTargetRegex());
    validateRepositoryApplicationScanXO(repositoryApplicationScanRequestXO);

    // A null or empty trigger list needs no checks. Otherwise every pattern is compiled, so one
    // 400 response can list all invalid patterns together rather than only the first.
    if (CollectionUtils.isEmpty(request.getScanTriggerRegexes())) {
      return;
    }

    List<String> invalidPatterns = new ArrayList<>();
    for (String regex : request.getScanTriggerRegexes()) {
      try {
        Pattern.compile(regex);
      }
      catch (PatternSyntaxException e) {
        invalidPatterns.add(regex);
      }
    }

    if (!invalidPatterns.isEmpty()) {
      throw new BadRequestException(
          String.format("Invalid scanTriggerRegexes, these values '%s' are invalid", String.join(",",
              invalidPatterns)));
    }
  }

  /**
   * Format of the path: {@code namespace/name}; slashes within the namespace are replaced by dots.
   *
   * @return The namespace and name of the component
   */

  public static Pair<String,String> getNamespaceAndNameFromNormalizedPath(String path) {
    // The split is at the last slash, so only the final segment becomes the name. For example,
    // "org/apache/commons" gives namespace "org.apache" and name "commons".
    int index = path.lastIndexOf('/');
    if (index == -1) {
      // A path with no slash gets an empty namespace rather than null, so store lookups always
      // receive a non-null namespace.
      return Pair.of("", path);
    }
    String namespace = path.substring(0, index);
    namespace = namespace.replace('/', '.');
    String name = path.substring(index + 1);
    return Pair.of(namespace, name);
  }

  /**
   * Gathers a list of {@code ComponentApplicationScanDAO} corresponding to the specified {@code repositoryName}.
   *
   * @param repositoryName The repository name
   * @return HTTP response.
   */
  public Response getByRepositoryName(String repositoryName) {
    try {
      checkDatabaseIsPostgresql();

      Repository repository = getRepositoryNotNull(repositoryName);
      throwUnauthorizedExceptionIfNeeded(
          !repositoryPermissionChecker.userHasRepositoryAdminPermission(repository, "read"));
      validateRepository(repository);

      List<RepositoryApplicationScanConfigurationResponseXO> list =
          componentApplicationScanStore.findByRepositoryId(repository.getConfiguration().getRepositoryId()).stream()
              .map(RepositoryApplicationScanConfigurationResponseXO::new)
              .collect(Collectors.toList());

      return Response.ok(list).build();
    }
    catch (NotFoundException e) {
      log.error(e.getMessage(), e);
      return Response.status(NOT_FOUND).entity(e.getMessage()).build();
    }
    catch (BadRequestException e) {
      log.error(e.getMessage(), e);
      return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
    }
    catch (UnauthorizedException e) {
      log.error(e.getMessage(), e);
      return Response.status(UNAUTHORIZED).entity(e.getMessage()).build();
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      return Response.status(INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    }
  }

  /**
   * Scans single component or component and its parents for vulnerabilities.
   *
   * @param repositoryNameAndPath         The concatenation of a repository name and path with format
   *                                      repositoryName/path
   * @param repositoryApplicationScanXO   The scan configuration
   * @return Response Object
   */
  public Response scan(
      String repositoryNameAndPath,
      RepositoryApplicationScanRequestXO repositoryApplicationScanXO)
  {
    Pair<String,String> repositoryNameAndPathPair = getRepositoryNameAndPath(repositoryNameAndPath);
    return scan(repositoryNameAndPathPair.getLeft(), repositoryNameAndPathPair.getRight(), repositoryApplicationScanXO);
  }

  /**
   * Scans single component or component and its parents for vulnerabilities.
   *
   * @param repositoryName              The name of the repository
   * @param path                        The path of the item within the repository
   * @param repositoryApplicationScanXO The scan configuration
   * @return Response Object
   */
  public Response scan(
      String repositoryName,
      String path,
      RepositoryApplicationScanRequestXO repositoryApplicationScanXO)
  {
    Path tempDirectory = null;
    try {
      validateRepositoryApplicationScanXO(repositoryApplicationScanXO);

      Repository repository = getRepositoryNotNull(repositoryName);
      // Scanning needs only repository read permission, whereas configure, delete and list require
      // repository admin permission.
      throwUnauthorizedExceptionIfNeeded(
          !securityHelper.allPermitted(new RepositoryViewPermission(repository, "read")));
      validateRepository(repository);

      String normalizedPath = getNormalizedPathNotBlank(path);

      String iqOrganizationId = repositoryApplicationScanXO.getIqOrganizationId();
      String iqApplicationId = repositoryApplicationScanXO.getIqApplicationId();

      // If IQ Server stage ID is not specified, use default stage ID for repository format and type
      String iqStageTypeId = repositoryApplicationScanXO.getIqStageTypeId();
      if (iqStageTypeId == null) {
        iqStageTypeId = getStageTypeId(repository);
      }

      // Determine which assets should be scanned
      Pattern filenameFilter = getFilenameFilter(repositoryApplicationScanXO.getScanTargetRegex());

      // Derive Publicid we are looking for
      String iqApplicationPublicId = generateIqApplicationPublicId(normalizedPath);

      // Check for the specified organization.
      if (iqOrganizationId != null) {
        IqOrganizationXO organization = getIqOrganizationById(iqOrganizationId);
        log.debug("Successfully checked organization {}.", organization.getName());
      }

      // Check for application specified by ID or publicId that matches the specified path
      IqApplicationXO application = checkOrCreateApplication(iqOrganizationId, iqApplicationId, iqApplicationPublicId);
      log.debug("Successfully checked application {}.", application.getName());

      // Create temporary directory.
      tempDirectory = Files.createTempDirectory("repository-application-scan-");
      log.debug("Created {}.", tempDirectory.toAbsolutePath());

      // Copy assets from the specified repository path to the temporary directory.
      assetFinder.copyLatestAssetsToFolder(repository, normalizedPath, tempDirectory.toFile(), filenameFilter);

      // Trigger an analysis of the specified directory and wait for its result.
      iqApplicationPublicId = application.getPublicId();
      RepositoryApplicationAnalysisRequest analysisRequest =
          new RepositoryApplicationAnalysisRequest(tempDirectory.toFile(), iqApplicationPublicId, iqStageTypeId);
      log.debug("Scanning {} for application {} and stage {}.", tempDirectory.toAbsolutePath(), iqApplicationPublicId,
          iqStageTypeId);

      Future<ScanReceipt> future = repositoryApplicationAnalyzer.analyzeApplication(analysisRequest);
      // The wait is bounded by iqScanWaitTimeSeconds, 60 by default. A timeout raises
      // TimeoutException, which falls through to the generic handler and returns 500.
      ScanReceipt scanReceipt = future.get(iqScanWaitTimeSeconds, TimeUnit.SECONDS);
      log.debug("Scanned {} for application {} and stage {}.", tempDirectory.toAbsolutePath(), iqApplicationPublicId,
          iqStageTypeId);

      RepositoryApplicationScanResponseXO repositoryApplicationScanResponseXO =
          new RepositoryApplicationScanResponseXO(scanReceipt.getScanId(), scanReceipt.getReportUrl());
      return Response.ok(repositoryApplicationScanResponseXO).build();
    }
    catch (NotFoundException e) {
      log.error(e.getMessage(), e);
      return Response.status(NOT_FOUND).entity(e.getMessage()).build();
    }
    catch (BadRequestException e) {
      log.error(e.getMessage(), e);
      return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
    }
    catch (UnauthorizedException e) {
      log.error(e.getMessage(), e);
      return Response.status(UNAUTHORIZED).entity(e.getMessage()).build();
    }
    catch (HttpResponseException e) {
      log.error(e.getMessage(), e);
      return Response.status(e.getStatusCode()).entity(e.getReasonPhrase()).build();
    }
    catch (InterruptedException e) {
      log.error(e.getMessage(), e);
      // Restore interrupted state...
      Thread.currentThread().interrupt();
      return Response.status(INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      return Response.status(INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    }
    finally {
      // The temp directory is removed on every path, success or failure. The null check covers
      // failures that happen before the directory is created.
      if (tempDirectory != null) {
        FileUtils.deleteQuietly(tempDirectory.toFile());
      }
    }
  }

  /**
   * Accepts the {@code repositoryNameAndPath} and returns the repository name string and the path string. The
   * {@code repositoryNameAndPath} string is split at its first forward slash: {@code repositoryName/path}.
   */
  private Pair<String,String> getRepositoryNameAndPath(String repositoryNameAndPath) {
    String repositoryName;
    String path;
    int forwardSlashIndex = repositoryNameAndPath.indexOf("/");
    if (forwardSlashIndex == -1) {
      repositoryName = repositoryNameAndPath;
      path = "";
    }
    else {
      repositoryName = repositoryNameAndPath.substring(0, forwardSlashIndex);
      // The path keeps its leading slash, which normalizePath strips later. For example,
      // "maven-releases/org/foo" splits into ("maven-releases", "/org/foo"). Input with no slash
      // yields an empty path, which getNormalizedPathNotBlank then rejects with 400.
      path = repositoryNameAndPath.substring(forwardSlashIndex);
    }
    return Pair.of(repositoryName, path);
  }

  /**
   * Returns repository with the specified name or throws {@link NotFoundException} if the repository is absent.
   */
  private Repository getRepositoryNotNull(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new NotFoundException(String.format("Repository %s not found.", repositoryName));
    }
    return repository;
  }

  /**
   * Returns a normalized repository path string. Leading and trailing whitespace is removed, and the first leading
   * forward slash (if it exists) is removed. If the normalized path is blank then {@link BadRequestException}
   * will be thrown.
   */
  private String getNormalizedPathNotBlank(String path) {
    String normalizedPath = normalizePath(path);

    // Raise an exception if resulting path is empty
    if (StringUtils.isBlank(normalizedPath)) {
      throw new BadRequestException("Path to artifact versions must be specified.");
    }

    return normalizedPath;
  }

  /**
   * Trims whitespaces and removes the first leading forward slash (if it exists).
   *
   * @param path - The path to be normalized.
   */
  public static String normalizePath(String path) {
    // Whitespace is trimmed before the slash check, so " /a " becomes "a". Only one leading slash
    // is removed, so "//a" becomes "/a".
    String normalizedPath = path.trim();

    // Remove leading forward slash
    if (normalizedPath.startsWith("/")) {
      normalizedPath = normalizedPath.substring(1);
    }
    return normalizedPath;
  }

  /**
   * Verifies that the specified repository is supported.
   */
  private void validateRepository(Repository repository) {
    String format = repository.getFormat().getValue();
    String type = repository.getType().getValue();

    // Support is looked up under a "format-type" key such as "maven2-hosted", falling back to the
    // "default" entry. The map must therefore contain "default" for unknown combinations.
    RepositoryApplicationScanSupport repositoryApplicationScanSupport =
        repositoryApplicationScanSupports.getOrDefault(format + "-" + type,
            repositoryApplicationScanSupports.get("default"));

    boolean isSupported = repositoryApplicationScanSupport.isSupported();
    if (!isSupported) {
      throw new BadRequestException(String.format("%s %s repositories are not supported at this time.", format, type));
    }
  }

  /**
   * Confirms that the specified organization or application ID, Stage ID and scanTargetRegex are valid.
   */
  private void validateRepositoryApplicationScanXO(RepositoryApplicationScanRequestXO repositoryApplicationScanXO) {
    // The && binds tighter than ||, so this rejects a null request, or a request where both IDs
    // are null. The later checks rely on the request being non-null.
    if (repositoryApplicationScanXO == null || repositoryApplicationScanXO.getIqOrganizationId() == null &&
        repositoryApplicationScanXO.getIqApplicationId() == null) {
      throw new BadRequestException(
          "Either an IQ Server organization ID or an IQ Server application ID must be specified.");
    }
    if (repositoryApplicationScanXO.getIqOrganizationId() != null &&
        repositoryApplicationScanXO.getIqApplicationId() != null) {
      throw new BadRequestException(
          "Only one of an IQ Server organization ID or an IQ Server application ID can be specified.");
    }
    // isWhitespace is true for an empty or blank string but false for null. An absent ID therefore
    // passes here, while "" or "  " is rejected.
    if (StringUtils.isWhitespace(repositoryApplicationScanXO.getIqOrganizationId())) {
      throw new BadRequestException("IQ Server organization ID cannot be whitespace.");
    }
    if (StringUtils.isWhitespace(repositoryApplicationScanXO.getIqApplicationId())) {
      throw new BadRequestException("IQ Server application ID cannot be whitespace.");
    }
    if (repositoryApplicationScanXO.getIqStageTypeId() != null &&
        !Stage.isValidStageTypeId(repositoryApplicationScanXO.getIqStageTypeId())) {
      throw new BadRequestException(String.format("IQ Server stage type ID %s is invalid.",
          repositoryApplicationScanXO.getIqStageTypeId()));
    }
    if (repositoryApplicationScanXO.getScanTargetRegex() != null) {
      try {
        Pattern.compile(repositoryApplicationScanXO.getScanTargetRegex());
      }
      catch (PatternSyntaxException e) {
        throw new BadRequestException(
            String.format("Invalid scanTargetRegex: '%s'", repositoryApplicationScanXO.getScanTargetRegex()));
      }
    }
  }

  /**
   * Returns default stage ID for the specified repository (based on repository format and type), or "stage-release" if
   * there isn't a corresponding default stage ID.
   */
  private String getStageTypeId(Repository repository) {
    String format = repository.getFormat().getValue();
    String type = repository.getType().getValue();
    // This uses the same "format-type" lookup with a "default" fallback as validateRepository. A
    // null stage from the support object falls back to "stage-release".
    String stageTypeId =
        repositoryApplicationScanSupports.getOrDefault(format + "-" + type,
            repositoryApplicationScanSupports.get("default")).getStageTypeId(repository);

    // If repository-specific stage type ID is unknown then map to "stage-release".
    if (stageTypeId == null) {
      stageTypeId = "stage-release";
    }
    return stageTypeId;
  }

  /**
   * Returns compiled {@link Pattern} object for the provided {@code scanTargetRegex} or a match-all pattern
   * ({@code .*}) in case param is not provided.
   */
  public static Pattern getFilenameFilter(String scanTargetRegex) {
    // A null regex means every file matches. An invalid regex would throw PatternSyntaxException
    // here, which request validation rules out beforehand.
    if (scanTargetRegex == null) {
      scanTargetRegex = DEFAULT_SCAN_TARGET_REGEX;
    }
    return Pattern.compile(scanTargetRegex);
  }

  /**
   * Returns IQ Server application public ID for the specified {@code path}.
   */
  private String generateIqApplicationPublicId(String path) {
    // The public ID is the normalized path with every slash turned into a dash. For example,
    // "org/apache/commons" becomes "org-apache-commons".
    return path.replace("/", "-");
  }

  /**
   * Retrieves organization specified by ID from IQ Server.
   */
  private IqOrganizationXO getIqOrganizationById(String iqOrganizationId) throws IOException {
    ClmService clmService = clmServiceProvider.get();
    HttpResponse httpResponse = clmService.executeGet(IQ_ORGANIZATIONS_PUBLIC_PATH + "/" + iqOrganizationId);
    validateIqResponse(httpResponse);
    return objectMapper.readValue(httpResponse.getEntity().getContent(), IqOrganizationXO.class);
  }

  /**
   * Retrieves application specified by ID, else by publicId, else creates a new application specified by
   * {@code iqApplicationPublicId}, which will also be used as {@code name}.
   */
  private IqApplicationXO checkOrCreateApplication(
      String iqOrganizationId,
      String iqApplicationId,
      String iqApplicationPublicId)
      throws IOException
  {
    // Lookup by public ID and creation only happen when no application ID is given. An explicit ID
    // must exist on IQ Server, otherwise its error status is returned.
    if (iqApplicationId == null) {
      // Look up an existing application by the publicId derived from the component path.
      IqApplicationXO iqApplicationXo = getIqApplicationByPublicId(iqApplicationPublicId);
      if (iqApplicationXo != null) {
        return iqApplicationXo;
      }

      // No match found by publicId - create a new IQ Server application using path as publicId.
      return createIqApplication(iqOrganizationId, iqApplicationPublicId);
    }

    return getIqApplicationById(iqApplicationId);
  }

  /**
   * Retrieves IQ Server application by {@code publicId}, or {@code null} if it doesn't exist.
   */
  private IqApplicationXO getIqApplicationByPublicId(String iqApplicationPublicId) throws IOException {
    Map<String,List<Object>> queryParameters = new HashMap<>();
    queryParameters.put(PUBLIC_ID_QUERY_PARAMETER, Collections.singletonList(iqApplicationPublicId));
    ClmService clmService = clmServiceProvider.get();
    HttpResponse httpResponse = clmService.executeGet(IQ_APPLICATIONS_PUBLIC_PATH, queryParameters);
    validateIqResponse(httpResponse);
    IqApplicationListXO iqApplicationListXo =
        objectMapper.readValue(httpResponse.getEntity().getContent(), IqApplicationListXO.class);
    // Only the first listed application is used when the public ID query returns several. An empty
    // list means the caller will create a new application.
    return !iqApplicationListXo.getApplications().isEmpty() ? iqApplicationListXo.getApplications().get(0) : null;
  }

  /**
   * Creates a new application in IQ Server.
   */
  private IqApplicationXO createIqApplication(String organizationId, String publicId) throws IOException {
    // The publicId is also used as the application name
    IqApplicationXO iqApplicationXo = new IqApplicationXO(organizationId, publicId, publicId);
    String json = objectMapper.writeValueAsString(iqApplicationXo);
    ClmService clmService = clmServiceProvider.get();
    HttpResponse httpResponse = clmService.executePost(IQ_APPLICATIONS_PUBLIC_PATH, json);
    validateIqResponse(httpResponse);
    return objectMapper.readValue(httpResponse.getEntity().getContent(), IqApplicationXO.class);
  }

  /**
   * Retrieves application specified by ID from IQ Server.
   */
  private IqApplicationXO getIqApplicationById(String id) throws IOException {
    ClmService clmService = clmServiceProvider.get();
    HttpResponse httpResponse = clmService.executeGet(IQ_APPLICATIONS_PUBLIC_PATH + "/" + id);
    validateIqResponse(httpResponse);
    return objectMapper.readValue(httpResponse.getEntity().getContent(), IqApplicationXO.class);
  }

  /**
   * Throws {@link HttpResponseException} if IQ Server response status code is not {@link HttpStatus#SC_OK}.
   */
  private void validateIqResponse(HttpResponse httpResponse) throws IOException {
    StatusLine statusLine = httpResponse.getStatusLine();
    int statusCode = statusLine.getStatusCode();
    String reasonPhrase = statusLine.getReasonPhrase();
    log.debug("Received response from IQ Server: {} {}", statusCode, reasonPhrase);
    // Any status other than exactly 200 is treated as a failure.
    if (statusCode != HttpStatus.SC_OK) {
      throw new HttpResponseException(
          statusLine.getStatusCode(),
          String.format("Unexpected %s response from IQ Server: %s", statusCode, reasonPhrase));
    }
  }

  /**
   * @throws BadRequestException when the current data source is not postgresql data source
   */
  private void checkDatabaseIsPostgresql() {
    if (!databaseCheck.isPostgresql()) {
      throw new BadRequestException("The current data source is not supported.");
    }
  }

  /**
   * @throws UnauthorizedException when the provided {@code notAllowedCondition} is {@code true}
   */
  private void throwUnauthorizedExceptionIfNeeded(boolean notAllowedCondition) {
    if (notAllowedCondition) {
      throw new UnauthorizedException("Unauthorized");
    }
  }
}
