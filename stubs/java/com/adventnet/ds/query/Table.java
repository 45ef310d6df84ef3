/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

/**
 * A table that a query starts from.
 */
public class Table
{
    private final String table_name;

    public Table(String table_name)
    {
        this.table_name = table_name;
    }

    public String getTableName()
    {
        return table_name;
    }
}
