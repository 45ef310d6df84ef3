/*
 * Stand-in for the persistence framework's Row (com.adventnet.persistence), which cannot be had
 * here: a small working replacement over an embedded H2 database, with only what the credential
 * provider calls.
 */
package com.adventnet.persistence;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a table: read from the database, or new until a Persistence add or update stores
 * it. Reading a column that a new row does not hold gives a placeholder for the value the
 * database generates for it; rows set from that placeholder get the generated value when saved.
 */
public class Row
{
    private final String table_name;
    final Map<String, Object> values = new LinkedHashMap<String, Object>();
    Map<String, Object> stored_key = null;
    boolean changed = false;

    public Row(String table_name)
    {
        this.table_name = table_name;
    }

    public String getTableName()
    {
        return table_name;
    }

    public void set(String column_name, Object value)
    {
        values.put(column_name, value);
    }

    public Object get(String column_name)
    {
        Object value = values.get(column_name);
        if (value instanceof GeneratedValue && ((GeneratedValue) value).row != this)
        {
            value = ((GeneratedValue) value).value;
        }
        if (value == null && stored_key == null && !values.containsKey(column_name))
        {
            value = new GeneratedValue(this, column_name);
            values.put(column_name, value);
        }
        return value;
    }

    public String getString(String column_name)
    {
        return (String) get(column_name);
    }

    public Long getLong(String column_name)
    {
        Object value = get(column_name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInt(String column_name)
    {
        Object value = get(column_name);
        return value == null ? null : ((Number) value).intValue();
    }

    public Boolean getBoolean(String column_name)
    {
        return (Boolean) get(column_name);
    }

    public Timestamp getTimestamp(String column_name)
    {
        return (Timestamp) get(column_name);
    }

    /**
     * A value that the database generates when the row that owns it is inserted.
     */
    static class GeneratedValue
    {
        final Row row;
        final String column_name;
        Object value = null;

        GeneratedValue(Row row, String column_name)
        {
            this.row = row;
            this.column_name = column_name;
        }
    }
}
