/*
 * Supplies shared helpers for asset event handlers. These cover greedy regex-to-asset matching,
 * null-tolerant version comparison, and detection of checksum files. They also read Maven metadata
 * leniently and record a component for scanning. The recording step writes a schedule entry
 * through the schedule store and then asks the scheduler manager to schedule.
 */
package com.telralix.nexus.ahc.internal;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanSchedulerManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Abstract event handler for Assets.
 */
public abstract class AssetEventHandler
    extends ComponentSupport
    implements EventAware
{
  /**
   * One reader instance is shared by all handlers and all calls.
   */
  private static final MetadataXpp3Reader METADATA_READER = new MetadataXpp3Reader();

  protected static final String METADATA_FILENAME = "maven-metadata.xml";
  
  private static final Set<String> HASH_FILE_EXTENSIONS = new HashSet<>(
      Arrays.asList(".md5", ".sha1", ".sha256", ".sha512"));

  private final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore;

  private final RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager;

  public AssetEventHandler(
      ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore,
      RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager)
  {
    this.componentApplicationScanScheduleStore = checkNotNull(componentApplicationScanScheduleStore);
    this.repositoryApplicationScanSchedulerManager = checkNotNull(repositoryApplicationScanSchedulerManager);
  }

  /**
   * Checks that each regex in {@code regexes} matches a unique Asset in {@code assets} without using more than the
   * number of assets provided and evaluating each regex in the order provided.
   */
  protected static boolean doesEachRegexMatchAUniqueAsset(List<String> regexes, List<String> assets) {
    // Matched assets are removed from the copy, so the caller's list is untouched.
    List<String> assetsCopy = new ArrayList<>(assets);
    int matched = 0;
    // Matching is greedy: each regex takes the first still-unused asset it fully matches. With
    // regexes [".*\\.jar", "app\\.jar"] and assets ["app.jar", "lib.jar"], the first regex takes
    // app.jar, the second finds nothing, and the result is false. An empty regex list returns
    // true, and an invalid regex throws PatternSyntaxException.
    for (String regex : regexes) {
      Pattern pattern = Pattern.compile(regex);
      for (int i = 0; i < assetsCopy.size(); i++) {
        String assetName = assetsCopy.get(i);
        // If we find a match, remove the entry from the list so we don't use it again and move onto the
        // next regex.
        if (pattern.matcher(assetName).matches()) {
          matched++;
          assetsCopy.remove(i);
          break;
        }
      }
    }
    return matched == regexes.size();
  }

  /**
   * Returns null rather than false when either version is null, so callers must handle three
   * outcomes.
   */
  public static Boolean isVersionLessThanOrEqualTo(String version, String comparisonVersion) {
    if(version != null && comparisonVersion != null) {
      return VersionComparator.INSTANCE.compare(version, comparisonVersion) <= 0;
    }
    return null;
  }

  /**
   * The check is by suffix only: "a.jar.sha1" matches, "a.jar" does not.
   */
  protected static boolean isHashFile(String path) {
    return path != null && HASH_FILE_EXTENSIONS.stream().anyMatch(path::endsWith);
  }

  protected static String getLatestMetadataVersion(Metadata metadata) {
    if (metadata == null || metadata.getVersioning() == null || metadata.getVersioning().getLatest() == null) {
      return null;
    }
    return metadata.getVersioning().getLatest();
  }

  /**
   * Closes the given stream in every case. It returns null for unparsable XML or an empty or
   * truncated stream, while other IOExceptions propagate. Passing false disables strict parsing.
   */
  @Nullable
  protected Metadata readMetadata(InputStream inputStream) throws IOException {
    try (InputStream is = inputStream) {    
      return METADATA_READER.read(is, false);
    }
    catch (XmlPullParserException | EOFException e) {
      log.debug("EventHandler: could not parse XML into Metadata", e);
      return null;
    }
  }

  protected void maybeSaveComponentApplicationScanSchedule(Repository repository,
                                                           String namespace,
                                                           String name,
                                                           String version) {
    // Records the component with the current time and null as the last argument.
    componentApplicationScanScheduleStore.maybeSaveComponentApplicationScanSchedule(
        repository.getConfiguration().getRepositoryId(),
        namespace,
        name,
        version,
        new Date(),
        null);

    log.info("Scan scheduled for {} {}:{}:{}", repository.getName(), namespace, name, version);
    // The manager is called after the entry is stored and the log line is written.
    repositoryApplicationScanSchedulerManager.maybeSchedule();
  }
}
