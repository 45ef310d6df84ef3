/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private final Table table;
    private final List<Column> select_columns = new ArrayList<Column>();
    private final List<Join> joins = new ArrayList<Join>();
    private Criteria criteria = null;

    public SelectQueryImpl(Table table)
    {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column)
    {
        select_columns.add(column);
    }

    @Override
    public void addJoin(Join join)
    {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    @Override
    public List<Column> getSelectColumns()
    {
        return select_columns;
    }

    @Override
    public String getFromSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder(" FROM ").append(Column.quote(table.getTableName()));
        for (Join join : joins)
        {
            sql.append(join.toSQL());
        }
        if (criteria != null)
        {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
