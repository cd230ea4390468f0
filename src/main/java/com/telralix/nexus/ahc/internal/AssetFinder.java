/*
 * Defines how assets are copied out of a repository by path, and adds static helpers for the
 * lookup that comes before. The helpers build component identifiers and check that a match set
 * names exactly one artifact. They also pick its newest version and write a stream to a file below
 * a folder.
 */
package com.telralix.nexus.ahc.internal;

import com.google.common.io.ByteStreams;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.InvalidComponentIdentifierException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.BadRequestException;
import org.sonatype.nexus.repository.Repository;

/**
 * A service for finding assets by path.
 */
public interface AssetFinder {
  void copyLatestAssetsToFolder(Repository repository, String path, File outputPath, Pattern pattern)
      throws IOException;

  void copyAssetsToFolder(Repository repository, String path, File outputPath, Pattern pattern) throws IOException;

  /**
   * Returns null instead of throwing when the coordinates do not form a complete identifier.
   */
  static ComponentIdentifier toComponentIdentifier(String format, Map<String, String> coordinates) {
    try {
      ComponentIdentifier componentIdentifier = new ComponentIdentifier(format, coordinates);
      componentIdentifier.ensureComplete();
      return componentIdentifier;
    } catch (InvalidComponentIdentifierException e) {
      return null;
    }
  }

  /**
   * An empty set throws NotFoundException. Every version is then replaced with "*", so identifiers
   * that differ only by version collapse under set equality. For example, two versions of one
   * artifact leave one entry and pass, while two artifacts leave two entries and throw
   * BadRequestException.
   */
  static void validate(Set<ComponentIdentifier> componentIdentifiers) {
    if (componentIdentifiers.isEmpty()) {
      throw new NotFoundException("No versions found.");
    }
    Set<ComponentIdentifier> versionlessComponentIdentifiers = componentIdentifiers.stream()
        .map(c -> c.createAlternativeVersion("*"))
        .collect(Collectors.toSet());
    if (versionlessComponentIdentifiers.size() > 1) {
      throw new BadRequestException("The path should specify a single artifact.");
    }
  }

  static ComponentIdentifier getLatestVersion(Set<ComponentIdentifier> componentIdentifiers) {
    // Versions are compared as version strings, not plain text. An empty set gives null and then
    // NotFoundException.
    ComponentIdentifier latestVersionComponentIdentifier = componentIdentifiers.stream()
        .max((c1, c2) -> VersionComparator.INSTANCE.compare(c1.get("version"), c2.get("version")))
        .orElse(null);
    if (latestVersionComponentIdentifier == null) {
      throw new NotFoundException("Could not determine latest artifact version.");
    }
    return latestVersionComponentIdentifier;
  }

  /**
   * The path is resolved below the directory, and missing parent folders are created first. An
   * existing file is overwritten. The given stream is always closed.
   */
  static void copyInputStreamToFolder(File directory, String path, InputStream inputStream)
      throws IOException {
    File file = new File(directory, path);

    file.getParentFile().mkdirs();
    try (InputStream is = inputStream;
         OutputStream os = Files.newOutputStream(file.toPath())) {
      ByteStreams.copy(is, os);
    }
  }
}
