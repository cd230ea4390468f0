/*
 * Holds the inputs for one analysis. Either a stream supplier or a file provides the application
 * bytes. The constructor settles the effective filename and splits the package list once.
 */
package com.telralix.nexus.ahc.internal;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * Fields describing an application analysis request.
 *
 */
public class ApplicationAnalysisRequest
{
  private final InputStreamSupplier applicationInputStreamSupplier;

  private final File applicationFile;

  private final String applicationFilename;

  private final String reportPassword;

  private final String reportLabel;

  private final Collection<String> proprietaryPackages;

  public ApplicationAnalysisRequest(
      final InputStreamSupplier applicationInputStreamSupplier,
      final File applicationFile,
      final String applicationFilename,
      final String reportPassword,
      final String reportLabel,
      final String proprietaryPackages)
  {
    this.applicationInputStreamSupplier = applicationInputStreamSupplier;
    this.applicationFile = applicationFile;
    // The filename falls back in this order: an explicit name, then the file's own name, then
    // null.
    if (applicationFilename != null) {
      this.applicationFilename = applicationFilename;
    }
    else if (this.applicationFile != null) {
      this.applicationFilename = applicationFile.getName();
    }
    else {
      this.applicationFilename = null;
    }
    this.reportPassword = reportPassword;
    this.reportLabel = reportLabel;
    // The split runs on any run of commas and whitespace, so "com.a, com.b  com.c" becomes three
    // entries. A leading separator yields an empty first entry: ",com.a" gives "" and "com.a". A
    // null value gives an empty, immutable collection.
    this.proprietaryPackages = proprietaryPackages != null ?
        Arrays.asList(proprietaryPackages.split("[,\\s]+")) :
        Collections.emptySet();
  }

  public InputStreamSupplier getApplicationInputStreamSupplier() {
    return applicationInputStreamSupplier;
  }

  public File getApplicationFile() {
    return applicationFile;
  }

  public String getApplicationFilename() {
    return applicationFilename;
  }

  public String getReportPassword() {
    return reportPassword;
  }

  public String getReportLabel() {
    return reportLabel;
  }

  public Collection<String> getProprietaryPackages() {
    return proprietaryPackages;
  }
}
