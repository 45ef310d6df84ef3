/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.ds.query;

/**
 * Joins the referenced table to the base table on pairs of columns. Type 2 is an inner join and
 * type 1 a left outer join.
 */
public class Join
{
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String base_table;
    private final String referenced_table;
    private final String[] base_columns;
    private final String[] referenced_columns;
    private final int join_type;

    public Join(String base_table, String referenced_table, String[] base_columns, String[] referenced_columns, int join_type)
    {
        if (base_columns.length != referenced_columns.length || (join_type != LEFT_JOIN && join_type != INNER_JOIN))
        {
            throw new IllegalArgumentException("Unsupported join of " + base_table + " and " + referenced_table);
        }
        this.base_table = base_table;
        this.referenced_table = referenced_table;
        this.base_columns = base_columns;
        this.referenced_columns = referenced_columns;
        this.join_type = join_type;
    }

    public String getReferencedTableName()
    {
        return referenced_table;
    }

    public String toSQL()
    {
        StringBuilder sql = new StringBuilder(join_type == INNER_JOIN ? " INNER JOIN " : " LEFT OUTER JOIN ");
        sql.append(Column.quote(referenced_table)).append(" ON ");
        for (int index = 0; index < base_columns.length; index++)
        {
            if (index > 0)
            {
                sql.append(" AND ");
            }
            sql.append(new Column(base_table, base_columns[index]).toSQL()).append(" = ")
                    .append(new Column(referenced_table, referenced_columns[index]).toSQL());
        }
        return sql.toString();
    }
}
