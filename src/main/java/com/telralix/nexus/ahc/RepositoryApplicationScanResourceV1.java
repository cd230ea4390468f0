/*
 * Mounts the inherited scan endpoints under /v1/scan as a singleton, guarded by the
 * nexus.app.scan.enabled feature flag.
 */
package com.telralix.nexus.ahc;

import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;

import org.sonatype.nexus.common.app.FeatureFlag;

@FeatureFlag(name = "nexus.app.scan.enabled")
@Named
@Singleton
@Path(RepositoryApplicationScanResourceV1.RESOURCE_URI)
public class RepositoryApplicationScanResourceV1 extends RepositoryApplicationScanResource {
  /**
   * Combined with the inherited templates this gives paths such as
   * /v1/scan/execute/{repositoryName}/...
   */
  public static final String RESOURCE_URI = "/v1/scan";

  @Inject
  public RepositoryApplicationScanResourceV1(final RepositoryApplicationScanService repositoryApplicationScanService) {
    super(repositoryApplicationScanService);
  }
}
