// Stand-in for the host's datastore: stores an EntityId as its text value.
package org.sonatype.nexus.datastore;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class EntityIdTypeHandler
    extends BaseTypeHandler<EntityId>
{
  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final EntityId parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    ps.setString(i, parameter.getValue());
  }

  @Override
  public EntityId getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return toId(rs.getString(columnName));
  }

  @Override
  public EntityId getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return toId(rs.getString(columnIndex));
  }

  @Override
  public EntityId getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return toId(cs.getString(columnIndex));
  }

  private static EntityId toId(final String value) {
    return value == null ? null : new DetachedEntityId(value);
  }
}
