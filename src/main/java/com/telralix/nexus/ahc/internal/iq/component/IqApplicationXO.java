/*
 * Maps one JSON application entry to its organization id, public id and name. Unknown properties
 * are ignored, and the fields cannot change after construction.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IqApplicationXO
{
  private final String organizationId;

  private final String publicId;

  private final String name;

  /**
   * Jackson builds the object through this constructor by property name, so any property absent
   * from the JSON arrives as null.
   */
  @JsonCreator(mode = PROPERTIES)
  public IqApplicationXO(
      @JsonProperty("organizationId")
      final String organizationId,
      @JsonProperty("publicId")
      final String publicId,
      @JsonProperty("name")
      final String name)
  {
    this.organizationId = organizationId;
    this.publicId = publicId;
    this.name = name;
  }

  public String getPublicId()
  {
    return publicId;
  }

  public String getName()
  {
    return name;
  }

  public String getOrganizationId()
  {
    return organizationId;
  }
}
