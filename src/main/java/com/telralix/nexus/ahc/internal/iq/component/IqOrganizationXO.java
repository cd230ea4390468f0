/*
 * Maps a JSON organization object to its name alone and ignores every other property. A missing
 * "name" leaves the name null, and it cannot change after construction.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IqOrganizationXO
{

  private final String name;

  @JsonCreator(mode = PROPERTIES)
  public IqOrganizationXO(
      @JsonProperty("name")
      final String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
