// Stand-in for the host's API: which database the datastore runs on.
package org.sonatype.nexus.common.db;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

public class DatabaseCheck
{
  private final DataSessionSupplier dataSessionSupplier;

  public DatabaseCheck(final DataSessionSupplier dataSessionSupplier) {
    this.dataSessionSupplier = checkNotNull(dataSessionSupplier);
  }

  public boolean isPostgresql() {
    return dataSessionSupplier.getJdbcUrl().startsWith("jdbc:postgresql:");
  }
}
