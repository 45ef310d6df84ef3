/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets columns of every row of a table that meets the criteria.
 */
public class UpdateQueryImpl
{
    private final String table_name;
    private final Map<String, Object> update_columns = new LinkedHashMap<String, Object>();
    private Criteria criteria = null;

    public UpdateQueryImpl(String table_name)
    {
        this.table_name = table_name;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String column_name, Object value)
    {
        update_columns.put(column_name, value);
    }

    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder("UPDATE ").append(Column.quote(table_name)).append(" SET ");
        for (Map.Entry<String, Object> entry : update_columns.entrySet())
        {
            if (!params.isEmpty())
            {
                sql.append(", ");
            }
            sql.append(Column.quote(entry.getKey())).append(" = ?");
            params.add(entry.getValue());
        }
        if (criteria != null)
        {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
