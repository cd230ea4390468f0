// Stand-in for the host's datastore: a store over one DAO, each DAO call in its own committed session.
package org.sonatype.nexus.datastore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import org.apache.ibatis.session.SqlSession;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ConfigStoreSupport<T extends ContentDataAccess>
    extends ComponentSupport
{
  private final DataSessionSupplier sessionSupplier;

  private final Class<T> daoType;

  private final T dao;

  @SuppressWarnings("unchecked")
  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.daoType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    sessionSupplier.register(daoType);
    this.dao = (T) Proxy.newProxyInstance(daoType.getClassLoader(), new Class<?>[]{daoType},
        (proxy, method, args) -> {
          // Each call commits in its own session here; the host's dao() joins the caller's
          // @Transactional session instead.
          try (SqlSession session = this.sessionSupplier.openSession()) {
            Object result = method.invoke(session.getMapper(this.daoType), args);
            session.commit();
            return result;
          }
          catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  protected T dao() {
    return dao;
  }
}
