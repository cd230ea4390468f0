// Stand-in for the host's datastore: a List<String> as a PostgreSQL text[] (null stays null).
package org.sonatype.nexus.datastore;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class StringListTypeHandler
    extends BaseTypeHandler<List<String>>
{
  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final List<String> parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    ps.setArray(i, ps.getConnection().createArrayOf("text", parameter.toArray()));
  }

  @Override
  public List<String> getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return toList(rs.getArray(columnName));
  }

  @Override
  public List<String> getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return toList(rs.getArray(columnIndex));
  }

  @Override
  public List<String> getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return toList(cs.getArray(columnIndex));
  }

  private static List<String> toList(final Array array) throws SQLException {
    return array == null ? null : new ArrayList<>(Arrays.asList((String[]) array.getArray()));
  }
}
