/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

import java.util.List;

/**
 * A select of columns from a table and the tables joined to it, under an optional criteria.
 */
public interface SelectQuery
{
    public void addSelectColumn(Column column);

    public void addJoin(Join join);

    public void setCriteria(Criteria criteria);

    public List<Column> getSelectColumns();

    /**
     * The FROM, JOIN and WHERE parts as SQL, the criteria's values appended to params.
     */
    public String getFromSQL(List<Object> params);
}
