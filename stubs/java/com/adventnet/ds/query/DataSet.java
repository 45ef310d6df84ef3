/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The rows of an executed select, read by column name or alias. getValue gives the column's own
 * type: Integer, Long, Boolean, String or Timestamp.
 */
public class DataSet
{
    private final PreparedStatement statement;
    private final ResultSet result_set;

    public DataSet(PreparedStatement statement, ResultSet result_set)
    {
        this.statement = statement;
        this.result_set = result_set;
    }

    public boolean next() throws SQLException
    {
        return result_set.next();
    }

    public Object getValue(String column_name) throws SQLException
    {
        return result_set.getObject(column_name);
    }

    public String getAsString(String column_name) throws SQLException
    {
        return result_set.getString(column_name);
    }

    public Long getAsLong(String column_name) throws SQLException
    {
        Object value = result_set.getObject(column_name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Boolean getAsBoolean(String column_name) throws SQLException
    {
        return (Boolean) result_set.getObject(column_name);
    }

    public Timestamp getAsTimestamp(String column_name) throws SQLException
    {
        return result_set.getTimestamp(column_name);
    }

    public void close() throws SQLException
    {
        result_set.close();
        statement.close();
    }
}
