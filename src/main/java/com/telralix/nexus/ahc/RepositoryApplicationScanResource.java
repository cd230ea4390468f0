/*
 * Exposes repository application-scan operations as REST endpoints that each require
 * authentication and a matching permission, then delegate to RepositoryApplicationScanService and
 * return its Response unchanged. The execute, configure and delete endpoints rebuild one target
 * string from the repository name and the rest of the URL path, while the read endpoint uses the
 * repository name alone. The class has no @Path of its own, so a subclass supplies the base path.
 */
package com.telralix.nexus.ahc;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.telralix.nexus.ahc.doc.RepositoryApplicationScanResourceDoc;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanConfigurationRequestXO;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanRequestXO;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

public class RepositoryApplicationScanResource
    extends ComponentSupport
    implements Resource, RepositoryApplicationScanResourceDoc
{
  private final RepositoryApplicationScanService repositoryApplicationScanService;

  @Inject
  public RepositoryApplicationScanResource(final RepositoryApplicationScanService repositoryApplicationScanService) {
    this.repositoryApplicationScanService = checkNotNull(repositoryApplicationScanService);
  }

  /**
   * The path template splits the URL: repositoryName takes the first segment and path captures an
   * optional slash plus everything after it, so execute/maven-releases/org/app.jar yields
   * "maven-releases" and "/org/app.jar".
   */
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:repositoryapplicationscan:execute")
  @POST
  @Path("execute/{repositoryName}{path : /?(.*)}")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  @Timed
  @ExceptionMetered
  public Response scan(@PathParam("repositoryName") final String repositoryName,
                       @PathParam("path") final String path,
                       final RepositoryApplicationScanRequestXO request) {
    // Concatenation restores the full target, e.g. "maven-releases/org/app.jar"; with no trailing
    // path, path is empty and the target is just the repository name.
    return repositoryApplicationScanService.scan(repositoryName + path, request);
  }

  /**
   * Builds its target the same way as scan, so a configuration is addressed by the same
   * name-plus-path string.
   */
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:repositoryapplicationscan:update")
  @PUT
  @Path("configure/{repositoryName}{path : /?(.*)}")
  @Consumes(APPLICATION_JSON)
  @Timed
  @ExceptionMetered
  public Response configure(@PathParam("repositoryName") final String repositoryName,
                            @PathParam("path") final String path,
                            final RepositoryApplicationScanConfigurationRequestXO request) {
    return repositoryApplicationScanService.configure(repositoryName + path, request);
  }

  /**
   * Has no path template after the repository name, so the service is queried by repository name
   * only, unlike the configure and delete endpoints.
   */
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:repositoryapplicationscan:read")
  @GET
  @Path("configure/{repositoryName}")
  @Produces(APPLICATION_JSON)
  @Timed
  @ExceptionMetered
  public Response getAllConfigurations(@PathParam("repositoryName") final String repositoryName) {
    return repositoryApplicationScanService.getByRepositoryName(repositoryName);
  }

  /**
   * Builds the target exactly as configure does before handing it to the service.
   */
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:repositoryapplicationscan:delete")
  @DELETE
  @Path("configure/{repositoryName}{path : /?(.*)}")
  @Consumes(APPLICATION_JSON)
  @Timed
  @ExceptionMetered
  public Response deleteConfiguration(@PathParam("repositoryName") final String repositoryName,
                                      @PathParam("path") final String path) {
    return repositoryApplicationScanService.deleteConfiguration(repositoryName + path);
  }
}
