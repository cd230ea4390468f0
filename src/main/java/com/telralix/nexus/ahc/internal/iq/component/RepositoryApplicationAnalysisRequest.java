/*
 * Describes a file-based analysis of a repository component for one application public id and one
 * stage type.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.telralix.nexus.ahc.internal.ApplicationAnalysisRequest;

import java.io.File;

public class RepositoryApplicationAnalysisRequest
    extends ApplicationAnalysisRequest
{
  private final String applicationPublicId;

  private final String stageTypeId;

  public RepositoryApplicationAnalysisRequest(
      final File applicationFile,
      final String applicationPublicId,
      final String stageTypeId)
  {
    // Passes the file rather than a stream and takes the filename from it; the report password is
    // the fixed string shown and the label is null. A null file fails here with
    // NullPointerException.
    super(null,
          applicationFile,
          applicationFile.getName(),
          "password",
          null,
          null
    );

    this.applicationPublicId = applicationPublicId;
    this.stageTypeId = stageTypeId;
  }

  public String getApplicationPublicId()
  {
    return applicationPublicId;
  }

  public String getStageTypeId()
  {
    return stageTypeId;
  }
}
