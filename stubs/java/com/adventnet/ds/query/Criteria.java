/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Conditions on columns joined by "and". Comparator 0 is equal; comparator 8 is in, with an array
 * of values, where an empty array matches nothing.
 */
public class Criteria
{
    public static final int EQUAL = 0;
    public static final int IN = 8;

    private final List<Column> columns = new ArrayList<Column>();
    private final List<Object> values = new ArrayList<Object>();
    private final List<Integer> comparators = new ArrayList<Integer>();

    public Criteria(Column column, Object value, int comparator)
    {
        add(column, value, comparator);
    }

    private Criteria()
    {
    }

    private void add(Column column, Object value, int comparator)
    {
        if (comparator != EQUAL && comparator != IN)
        {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        columns.add(column);
        values.add(value);
        comparators.add(comparator);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        Criteria criteria = new Criteria();
        criteria.columns.addAll(columns);
        criteria.values.addAll(values);
        criteria.comparators.addAll(comparators);
        criteria.add(column, value, comparator);
        return criteria;
    }

    /**
     * The condition as SQL, its values appended to params in the order of their placeholders.
     */
    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder();
        for (int index = 0; index < columns.size(); index++)
        {
            if (index > 0)
            {
                sql.append(" AND ");
            }
            if (comparators.get(index) == EQUAL)
            {
                sql.append(columns.get(index).toSQL()).append(" = ?");
                params.add(values.get(index));
                continue;
            }
            Object[] in_values = (Object[]) values.get(index);
            if (in_values.length == 0)
            {
                sql.append("1 = 0");
                continue;
            }
            sql.append(columns.get(index).toSQL()).append(" IN (");
            for (int value_index = 0; value_index < in_values.length; value_index++)
            {
                sql.append(value_index > 0 ? ", ?" : "?");
                params.add(in_values[value_index]);
            }
            sql.append(")");
        }
        return sql.toString();
    }

    /**
     * Whether a row read into memory meets every condition on its own table's columns.
     */
    public boolean matches(Row row)
    {
        for (int index = 0; index < columns.size(); index++)
        {
            Object value = row.get(columns.get(index).getColumnName());
            if (comparators.get(index) == EQUAL ? !Objects.equals(value, values.get(index))
                    : !Arrays.asList((Object[]) values.get(index)).contains(value))
            {
                return false;
            }
        }
        return true;
    }
}
