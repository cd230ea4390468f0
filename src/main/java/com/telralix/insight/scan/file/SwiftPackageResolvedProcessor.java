/*
 * Converts a Swift Package Manager Package.resolved JSON file into an SBOM JSON string. process
 * reads the file as UTF-8 and passes it to Gson, whose registered deserializer finds the pins list
 * according to the file's format version. Each pin with a non-blank URL and version that the
 * FileVisitor admits becomes a library component named from its normalized repository URL, with a
 * swift package URL attached. Components are collected in a LinkedHashSet, so the SBOM keeps the
 * order of the pins.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class SwiftPackageResolvedProcessor
{

  private final Logger log;

  private static final Pattern URL_PATTERN = Pattern.compile("^(.+?)://|(\\.git)|(.+?(?=@))|@");

  // Matches a ':' that separates the host from the path, as in scp-like git URLs
  // (git@github.com:user/repo.git), so that it can be replaced by '/'.
  // A port number (github.com:1234/user/repo) is matched as well, since the pattern is not exact.
  private static final Pattern COLON_PATTERN =
      Pattern.compile(":(?=[a-zA-Z0-9\\-.]+/[a-zA-Z0-9\\-.]+)");

  private final Gson gson;

  private final FileVisitor fileVisitor;

  public SwiftPackageResolvedProcessor(FileVisitor fileVisitor)
  {
    this.gson = new GsonBuilder()
        .registerTypeAdapter(SwiftResolvedPackages.class, new SwiftResolvedPackagesDeserializer())
        .create();
    this.fileVisitor = fileVisitor;
    // Shares the visitor's logger, so the visitor must already hold one when this is constructed.
    this.log = fileVisitor.log;
  }

  public String process(TFile resolvedFile)
  {
    log.debug("Processing swift package.resolved file: {}", resolvedFile.getAbsolutePath());
    try (Reader fileReader =
        new InputStreamReader(new TFileInputStream(resolvedFile), StandardCharsets.UTF_8)) {
      SwiftResolvedPackages resolvedPackages = gson.fromJson(fileReader,
          SwiftResolvedPackages.class);
      // Gson yields null for empty input, and the deserializer yields null for an unknown version;
      // both produce a null result rather than an empty SBOM.
      if (resolvedPackages == null){
        return null;
      }
      List<Component> components = new ArrayList<>(createBomComponents(resolvedPackages.swiftPackages));
      return SbomUtils.createSbomJsonString(components);
    }
    catch (Exception e) {
      // Any I/O or JSON parse failure is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  private Set<Component> createBomComponents(List<SwiftPackage> swiftPackages)
  {
    Set<Component> components = new LinkedHashSet<>();
    if (swiftPackages == null || swiftPackages.isEmpty()) {
      return components;
    }
    for (SwiftPackage swiftPackage : swiftPackages) {
      if (isValidPackage(swiftPackage)) {
        // Pins whose URL the visitor's resource-name filter rejects are left out of the SBOM.
        if(!isNotSensitiveContent(swiftPackage.repositoryURL)){
          continue;
        }
        Component component = createBasicComponent(swiftPackage.repositoryURL, swiftPackage.state.version);
        if (component == null) {
          continue;
        }
        components.add(component);
      }
    }
    return components;
  }

  private Component createBasicComponent(String repositoryUrl, String version) {
    String url = URL_PATTERN.matcher(repositoryUrl).replaceAll("");
    // Continuing the example above, "github.com:user/repo" becomes "github.com/user/repo".
    String resultUrl = COLON_PATTERN.matcher(url).replaceAll("/");
    resultUrl = StringUtils.removeEnd(resultUrl, "/");
    Component component = SbomUtils.createLibraryComponent(resultUrl, version);
    try {
      // The purl is built from whatever name and version the component received, so a name or
      // version the builder rejects drops the pin instead of failing the file.
      PackageURLBuilder builder = PackageURLBuilder.aPackageURL()
          .withType("swift")
          .withName(component.getName())
          .withVersion(component.getVersion());
      component.setPurl(builder.build().canonicalize());
      return component;
    }
    catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the package.resolved file", e);
      return null;
    }
  }

  private boolean isValidPackage(SwiftPackage swiftPackage)
  {
    if (swiftPackage == null || swiftPackage.state == null) {
      return false;
    }
    // Both fields must be non-blank, so a pin whose state has no version is skipped.
    return !StringUtils.isAnyBlank(swiftPackage.state.version, swiftPackage.repositoryURL);
  }

  private boolean isNotSensitiveContent(String resourceName)
  {
    return fileVisitor.includeResourceName(resourceName);
  }

  public static final class SwiftResolvedPackages
  {
    @SerializedName("pins")
    public List<SwiftPackage> swiftPackages;
  }

  public static final class SwiftPackage
  {

    /**
     * Accepts either key, so pins from both file layouts fill the same field.
     */
    @SerializedName(value = "repositoryURL", alternate = "location")
    public String repositoryURL;

    @SerializedName("state")
    public SwiftPackageState state;

  }

  public static final class SwiftPackageState
  {

    @SerializedName("version")
    public String version;

  }

  public class SwiftResolvedPackagesDeserializer
      implements JsonDeserializer<SwiftResolvedPackages>
  {
    @Override
    public SwiftResolvedPackages deserialize(JsonElement json, Type typeOfT,
                                             JsonDeserializationContext context) throws JsonParseException
    {
      JsonObject jsonObject = json.getAsJsonObject();
      String version = null;
      if (jsonObject.has("version")) {
        version = jsonObject.get("version").getAsString();
      }

      // A missing or non-numeric version gives -1 and falls to the default branch; for example,
      // "2" gives 2.
      int packageVersion = NumberUtils.toInt(version, -1);
      switch (packageVersion) {
        case 1:
          // Version 1 nests the pins under "object"; without that key, control falls through to
          // return null.
          if (jsonObject.has("object")) {
            JsonElement object = jsonObject.get("object");
            // A plain Gson is used so that this deserializer is not invoked again for the same
            // type, which would recurse without end.
            return new Gson().fromJson(object, SwiftResolvedPackages.class);
          }
          break;
        case 2:
          // Version 2 keeps the pins at the top level, so the whole document is parsed.
          return new Gson().fromJson(json, SwiftResolvedPackages.class);
        default:
          log.debug("Unrecognized version in the package.resolved file: {}", version);
      }
      return null;
    }
  }

}
