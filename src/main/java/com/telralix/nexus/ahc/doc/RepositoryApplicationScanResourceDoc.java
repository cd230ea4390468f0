/*
 * Describes the repository application scan REST operations for Swagger, with the documented
 * status codes next to each method. Each operation names a repository, and all but the listing
 * also name a component path. Only documentation annotations appear here: no @Path or HTTP-method
 * annotation is declared, and every method returns a raw Response.
 */
package com.telralix.nexus.ahc.doc;

import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanConfigurationRequestXO;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanRequestXO;

import javax.ws.rs.core.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

/**
 * REST API documentation of repository application scanning.
 */
@Api("Repository application scan")
public interface RepositoryApplicationScanResourceDoc
{
  /**
   * The component is identified by repository name plus path, and the request body selects the
   * policy server target and the stage; a success answers with the scan ID and the report URL.
   */
  @ApiOperation("Scan the latest version of a component against a policy server application")
  @ApiResponses({
      @ApiResponse(code = 200, message = "The scan ID and report URL"),
      @ApiResponse(code = 400, message = "Invalid request"),
      @ApiResponse(code = 401, message = "Not authorized"),
      @ApiResponse(code = 404, message = "Repository, component or policy server item not found")
  })
  Response scan(
      @ApiParam("The repository name") String repositoryName,
      @ApiParam("The component path") String path,
      @ApiParam("The policy server organization or application, and the stage") RepositoryApplicationScanRequestXO request);

  @ApiOperation("Create or update the scan configuration of a component")
  @ApiResponses({
      // The two success codes tell the caller whether a configuration already existed: 201 when
      // none did, 204 when an existing one was replaced.
      @ApiResponse(code = 201, message = "Configuration created"),
      @ApiResponse(code = 204, message = "Configuration updated"),
      @ApiResponse(code = 400, message = "Invalid request"),
      @ApiResponse(code = 401, message = "Not authorized"),
      @ApiResponse(code = 404, message = "Repository or policy server item not found")
  })
  Response configure(
      @ApiParam("The repository name") String repositoryName,
      @ApiParam("The component path") String path,
      @ApiParam("The scan configuration") RepositoryApplicationScanConfigurationRequestXO request);

  @ApiOperation("List the scan configurations of a repository")
  @ApiResponses({
      // Takes only the repository name, so unlike the scan and configure operations it documents
      // no 404 for a component or a policy server item.
      @ApiResponse(code = 200, message = "The configurations"),
      @ApiResponse(code = 400, message = "Invalid request"),
      @ApiResponse(code = 401, message = "Not authorized"),
      @ApiResponse(code = 404, message = "Repository not found")
  })
  Response getAllConfigurations(@ApiParam("The repository name") String repositoryName);

  @ApiOperation("Delete the scan configuration of a component")
  @ApiResponses({
      // Answers 204 on deletion; the documented 404 covers only a missing repository, not a
      // missing configuration.
      @ApiResponse(code = 204, message = "Configuration deleted"),
      @ApiResponse(code = 400, message = "Invalid request"),
      @ApiResponse(code = 401, message = "Not authorized"),
      @ApiResponse(code = 404, message = "Repository not found")
  })
  Response deleteConfiguration(
      @ApiParam("The repository name") String repositoryName,
      @ApiParam("The component path") String path);
}
