/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

/**
 * A column of a table, "*" for all of its columns, optionally read back under an alias.
 */
public class Column
{
    private final String table_name;
    private final String column_name;
    private final String alias;

    public Column(String table_name, String column_name)
    {
        this(table_name, column_name, null);
    }

    public Column(String table_name, String column_name, String alias)
    {
        this.table_name = table_name;
        this.column_name = column_name;
        this.alias = alias;
    }

    public String getTableAlias()
    {
        return table_name;
    }

    public String getColumnName()
    {
        return column_name;
    }

    public String getColumnAlias()
    {
        return alias;
    }

    /**
     * The quoted SQL reference, "T"."C", or "T".* for all columns.
     */
    public String toSQL()
    {
        return quote(table_name) + "." + ("*".equals(column_name) ? "*" : quote(column_name));
    }

    public static String quote(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
