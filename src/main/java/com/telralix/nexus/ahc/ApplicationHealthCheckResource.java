/*
 * Serves the internal UI endpoints for Application Health Check: a POST hands an analysis request
 * to AssetAnalyzer, a GET builds the form defaults, and a PUT records acceptance of the terms of
 * service. The GET fills an AhcParamsXO from three sources in turn: EulaService gives the
 * acceptance flag, SecuritySystem gives the caller's e-mail, and ComponentHelper gives the asset
 * choices parsed from a JSON component passed in the query string. The acceptance state lives in
 * EulaService, so the PUT must have been called before any POST can get past its check.
 */
package com.telralix.nexus.ahc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.ahc.internal.AhcParamsXO;
import com.telralix.nexus.ahc.internal.AssetAnalyzer;
import com.telralix.nexus.ahc.internal.ComponentHelper;
import com.telralix.nexus.ahc.internal.ahc.AhcRequestXO;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.subject.Subject;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

@Named
@Singleton
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path(ApplicationHealthCheckResource.RESOURCE_PATH)
public class ApplicationHealthCheckResource
    extends ComponentSupport
    implements Resource
{
  /**
   * Relative path under which all three endpoints are mounted; they share it and differ only by
   * HTTP verb.
   */
  public static final String RESOURCE_PATH = "internal/ui/ahc";

  private final SecuritySystem securitySystem;

  private final EulaService eulaService;

  private final AssetAnalyzer assetAnalyzer;

  private final ComponentHelper componentHelper;

  private final ObjectMapper objectMapper;

  @Inject
  public ApplicationHealthCheckResource(
      final SecuritySystem securitySystem,
      final EulaService eulaService,
      final AssetAnalyzer assetAnalyzer,
      final ComponentHelper componentHelper,
      final ObjectMapper objectMapper)
  {
    this.securitySystem = checkNotNull(securitySystem);
    this.eulaService = checkNotNull(eulaService);
    this.assetAnalyzer = checkNotNull(assetAnalyzer);
    this.componentHelper = checkNotNull(componentHelper);
    this.objectMapper = checkNotNull(objectMapper);
  }

  @RequiresAuthentication
  @POST
  public void analyzeAsset(final AhcRequestXO requestXO) {
    // Guava's checkState throws IllegalStateException with this message, so no analysis starts
    // until acceptTermsOfService has been called.
    checkState(eulaService.isEulaAccepted(),
        "The terms of service must be accepted before utilizing Application Health Check functionality");
    assetAnalyzer.analyze(requestXO);
  }

  @RequiresAuthentication
  @GET
  public AhcParamsXO getPredefinedValues(@QueryParam("component") final String componentModelString) {
    AhcParamsXO xo = new AhcParamsXO();
    xo.tosAccepted = eulaService.isEulaAccepted();

    // The e-mail is only a default: if no user record is found for the subject, the field stays
    // null and the response is still returned.
    final Subject subject = SecurityUtils.getSubject();
    if (subject.isAuthenticated()) {
      try {
        User user = securitySystem.currentUser();
        xo.emailAddress = user.getEmailAddress();
      }
      catch (UserNotFoundException e) {
        // That is ok, just don't populate the e-mail address
        log.debug("Could not determine email address for current user");
      }
    }

    try {
      // Malformed JSON raises an IOException subclass, which is logged below; the response then
      // carries only the terms flag and e-mail, with assetMap and selectedAsset left unset.
      ComponentXO componentXO = objectMapper.readValue(componentModelString, ComponentXO.class);
      xo.assetMap = componentHelper.getAssetIdToFilename(componentXO);
      // Preselects the first entry in the map's iteration order, because once selectedAsset is set
      // the check fails for every later entry. For example, entries a1=app.jar then a2=lib.jar
      // give selectedAsset a1 and reportLabel app.jar. An empty map leaves both null.
      for (Map.Entry<String, String> attribute : xo.assetMap.entrySet()) {
        if (xo.selectedAsset == null) {
          xo.selectedAsset = attribute.getKey();
          xo.reportLabel = attribute.getValue();
        }
      }
    }
    catch (IOException e) {
      log.error(e.toString());
    }
    return xo;
  }

  @RequiresAuthentication
  @PUT
  public void acceptTermsOfService() {
    eulaService.acceptEula();
  }
}
