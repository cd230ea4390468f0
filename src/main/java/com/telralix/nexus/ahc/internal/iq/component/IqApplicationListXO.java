/*
 * Maps a JSON object's "applications" array to a list of application entries and ignores any other
 * properties.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import static com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IqApplicationListXO
{

  private final List<IqApplicationXO> applications;

  @JsonCreator(mode = PROPERTIES)
  public IqApplicationListXO(
      @JsonProperty("applications")
      final List<IqApplicationXO> applications)
  {
    // Stores the list as deserialized; if the JSON has no "applications" key, the list is null.
    this.applications = applications;
  }

  public List<IqApplicationXO> getApplications()
  {
    return applications;
  }
}
