// Stand-in for the host's datastore: MyBatis sessions on PostgreSQL.
package org.sonatype.nexus.datastore.api;

import java.util.List;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.EntityIdTypeHandler;
import org.sonatype.nexus.datastore.StringListTypeHandler;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

public class DataSessionSupplier
{
  public static final String URL_SETTING = "nexus.datastore.url";

  public static final String DEFAULT_URL = "jdbc:postgresql://127.0.0.1:5432/test";

  private final String jdbcUrl;

  private final Configuration configuration;

  private final SqlSessionFactory sessionFactory;

  /**
   * Uses the JDBC URL of the {@value #URL_SETTING} setting.
   */
  public DataSessionSupplier() {
    jdbcUrl = System.getProperty(URL_SETTING, DEFAULT_URL);
    PooledDataSource dataSource = new PooledDataSource("org.postgresql.Driver", jdbcUrl, null, null);
    configuration = new Configuration(new Environment("nexus", new JdbcTransactionFactory(), dataSource));
    configuration.setMapUnderscoreToCamelCase(true);
    configuration.getTypeHandlerRegistry().register(EntityId.class, EntityIdTypeHandler.class);
    configuration.getTypeHandlerRegistry().register(DetachedEntityId.class, EntityIdTypeHandler.class);
    configuration.getTypeHandlerRegistry().register(List.class, new StringListTypeHandler());
    sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  /**
   * Adds the mapper (its XML beside the interface) once and creates its schema.
   */
  public synchronized void register(final Class<? extends ContentDataAccess> daoType) {
    if (configuration.hasMapper(daoType)) {
      return;
    }
    configuration.addMapper(daoType);
    try (SqlSession session = openSession()) {
      session.getMapper(daoType).createSchema();
      session.commit();
    }
  }

  public SqlSession openSession() {
    return sessionFactory.openSession();
  }
}
