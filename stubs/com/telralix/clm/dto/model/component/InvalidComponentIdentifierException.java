// Stand-in for the policy server's client model (InvalidComponentIdentifierException): only what this plug-in calls.
package com.telralix.clm.dto.model.component;

public class InvalidComponentIdentifierException
    extends Exception
{
  public InvalidComponentIdentifierException(final String message) {
    super(message);
  }
}
