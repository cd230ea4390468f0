/*
 * Carries an application analysis request together with the email address the report goes to. The
 * email must not be null, while the label and proprietary packages may be null.
 */
package com.telralix.nexus.ahc.internal.ahc;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telralix.nexus.ahc.internal.ApplicationAnalysisRequest;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * AHC specific application analysis request.
 */
public class AhcApplicationAnalysisRequest
    extends ApplicationAnalysisRequest
{
  private final String reportEmail;

  public AhcApplicationAnalysisRequest(
      final String applicationFilename, final InputStreamSupplier applicationInputStreamSupplier,
      final String reportEmail, final String reportPassword, @Nullable final String reportLabel, @Nullable final String proprietaryPackages
  ) {
    // The parent's second constructor argument is passed as null. The password, label and packages
    // are handed to the parent unchanged.
    super(applicationInputStreamSupplier, null, applicationFilename, reportPassword, reportLabel, proprietaryPackages);
    this.reportEmail = checkNotNull(reportEmail);
  }

  public String getReportEmail() {
    return reportEmail;
  }
}
