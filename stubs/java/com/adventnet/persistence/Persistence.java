/*
 * Stand-in for the persistence framework's Persistence service (com.adventnet.persistence), which
 * cannot be had here: a small working replacement over an embedded H2 database, with only what
 * the credential provider calls.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Persistence
{
    public DataObject constructDataObject()
    {
        return new DataObject();
    }

    /**
     * One row per table row found. A table whose selected columns are all null in a result row (a
     * left join that found nothing) adds no row, and a table row met again through a join is kept
     * once.
     */
    public DataObject get(SelectQuery query) throws DataAccessException
    {
        RelationalAPI relapi = RelationalAPI.getInstance();
        DataObject dobj = new DataObject();
        try (Connection connection = relapi.getConnection())
        {
            List<Column> columns = new ArrayList<Column>();
            for (Column column : query.getSelectColumns())
            {
                if ("*".equals(column.getColumnName()))
                {
                    for (String column_name : relapi.getColumns(connection, column.getTableAlias()))
                    {
                        columns.add(new Column(column.getTableAlias(), column_name));
                    }
                }
                else
                {
                    columns.add(column);
                }
            }
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int index = 0; index < columns.size(); index++)
            {
                sql.append(index > 0 ? ", " : "").append(columns.get(index).toSQL());
            }
            List<Object> params = new ArrayList<Object>();
            sql.append(query.getFromSQL(params));
            Set<List<Object>> rows_read = new HashSet<List<Object>>();
            try (PreparedStatement statement = relapi.prepare(connection, sql.toString(), params);
                 ResultSet result_set = statement.executeQuery())
            {
                while (result_set.next())
                {
                    Map<String, Row> result_rows = new LinkedHashMap<String, Row>();
                    for (int index = 0; index < columns.size(); index++)
                    {
                        String table_name = columns.get(index).getTableAlias();
                        Row row = result_rows.get(table_name);
                        if (row == null)
                        {
                            row = new Row(table_name);
                            result_rows.put(table_name, row);
                        }
                        row.values.put(columns.get(index).getColumnName(), result_set.getObject(index + 1));
                    }
                    for (Row row : result_rows.values())
                    {
                        if (row.values.values().stream().allMatch(value -> value == null))
                        {
                            continue;
                        }
                        row.stored_key = getKey(connection, row);
                        List<Object> identity = new ArrayList<Object>();
                        identity.add(row.getTableName());
                        identity.addAll(row.stored_key.isEmpty() ? row.values.values() : row.stored_key.values());
                        if (rows_read.add(identity))
                        {
                            dobj.rows.add(row);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to read " + query.getFromSQL(new ArrayList<Object>()), e);
        }
        return dobj;
    }

    /**
     * Inserts the rows not yet stored, in the order added, and writes the rows marked changed, all
     * in one transaction. Generated keys are set in the inserted rows and in the rows set from
     * them.
     */
    public DataObject add(DataObject dobj) throws DataAccessException
    {
        return update(dobj);
    }

    public DataObject update(DataObject dobj) throws DataAccessException
    {
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection connection = relapi.getConnection())
        {
            connection.setAutoCommit(false);
            try
            {
                for (Row row : dobj.rows)
                {
                    if (row.stored_key == null)
                    {
                        insert(connection, row);
                    }
                    else if (row.changed)
                    {
                        write(connection, row);
                    }
                }
                connection.commit();
            }
            catch (SQLException e)
            {
                connection.rollback();
                throw e;
            }
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to save the rows", e);
        }
        return dobj;
    }

    private void insert(Connection connection, Row row) throws SQLException
    {
        List<Row.GeneratedValue> own_values = new ArrayList<Row.GeneratedValue>();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : row.values.entrySet())
        {
            Object value = entry.getValue();
            if (value instanceof Row.GeneratedValue)
            {
                Row.GeneratedValue generated = (Row.GeneratedValue) value;
                if (generated.row == row)
                {
                    own_values.add(generated);
                    continue;
                }
                if (generated.row.stored_key == null)
                {
                    throw new SQLException("A row of " + row.getTableName() + " is set from a row of "
                            + generated.row.getTableName() + " that is not saved before it");
                }
                value = generated.value;
                entry.setValue(value);
            }
            names.append(names.length() > 0 ? ", " : "").append(Column.quote(entry.getKey()));
            marks.append(marks.length() > 0 ? ", ?" : "?");
            params.add(value);
        }
        String sql = names.length() == 0 ? "INSERT INTO " + Column.quote(row.getTableName()) + " DEFAULT VALUES"
                : "INSERT INTO " + Column.quote(row.getTableName()) + " (" + names + ") VALUES (" + marks + ")";
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (PreparedStatement statement = relapi.prepare(connection, sql, params, Statement.RETURN_GENERATED_KEYS))
        {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys())
            {
                if (keys.next())
                {
                    ResultSetMetaData meta_data = keys.getMetaData();
                    for (int index = 1; index <= meta_data.getColumnCount(); index++)
                    {
                        row.values.put(meta_data.getColumnLabel(index), keys.getObject(index));
                    }
                }
            }
        }
        for (Row.GeneratedValue generated : own_values)
        {
            if (row.values.get(generated.column_name) == generated)
            {
                row.values.put(generated.column_name, null);
            }
            generated.value = row.values.get(generated.column_name);
        }
        row.stored_key = getKey(connection, row);
    }

    private void write(Connection connection, Row row) throws SQLException
    {
        StringBuilder sql = new StringBuilder("UPDATE ").append(Column.quote(row.getTableName())).append(" SET ");
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : row.values.entrySet())
        {
            sql.append(params.isEmpty() ? "" : ", ").append(Column.quote(entry.getKey())).append(" = ?");
            params.add(entry.getValue());
        }
        sql.append(" WHERE ").append(keyCondition(row.stored_key, params));
        try (PreparedStatement statement = RelationalAPI.getInstance().prepare(connection, sql.toString(), params))
        {
            statement.executeUpdate();
        }
        row.changed = false;
        row.stored_key = getKey(connection, row);
    }

    private static String keyCondition(Map<String, Object> key, List<Object> params) throws SQLException
    {
        if (key.isEmpty())
        {
            throw new SQLException("A row without a primary key cannot be written");
        }
        StringBuilder condition = new StringBuilder();
        for (Map.Entry<String, Object> entry : key.entrySet())
        {
            condition.append(condition.length() > 0 ? " AND " : "").append(Column.quote(entry.getKey())).append(" = ?");
            params.add(entry.getValue());
        }
        return condition.toString();
    }

    private static Map<String, Object> getKey(Connection connection, Row row) throws SQLException
    {
        Map<String, Object> key = new LinkedHashMap<String, Object>();
        for (String column_name : RelationalAPI.getInstance().getPrimaryKey(connection, row.getTableName()))
        {
            if (!row.values.containsKey(column_name))
            {
                return new LinkedHashMap<String, Object>();
            }
            key.put(column_name, row.values.get(column_name));
        }
        return key;
    }
}
