/*
 * Stand-in for the persistence framework's DataObject (com.adventnet.persistence), which cannot
 * be had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one or more tables, in the order they were read or added.
 */
public class DataObject
{
    final List<Row> rows = new ArrayList<Row>();

    public void addRow(Row row)
    {
        rows.add(row);
    }

    /**
     * Marks the row to be written by the next update.
     */
    public void updateRow(Row row)
    {
        row.changed = true;
        if (!rows.contains(row))
        {
            rows.add(row);
        }
    }

    public boolean isEmpty()
    {
        return rows.isEmpty();
    }

    public boolean containsTable(String table_name)
    {
        return getFirstRow(table_name) != null;
    }

    public Row getFirstRow(String table_name)
    {
        return getRow(table_name, null);
    }

    public Row getRow(String table_name)
    {
        return getRow(table_name, null);
    }

    /**
     * The first row of the table that meets the criteria, or null.
     */
    public Row getRow(String table_name, Criteria criteria)
    {
        for (Row row : rows)
        {
            if (row.getTableName().equals(table_name) && (criteria == null || criteria.matches(row)))
            {
                return row;
            }
        }
        return null;
    }

    public Object getFirstValue(String table_name, String column_name)
    {
        Row row = getFirstRow(table_name);
        return row == null ? null : row.get(column_name);
    }
}
