// Stand-in for the host's API: a MyBatis mapper whose XML holds a "createSchema" statement.
package org.sonatype.nexus.datastore.api;

public interface ContentDataAccess
{
  void createSchema();
}
