/*
 * Stand-in for the persistence framework's relational API (com.adventnet.db.api), which cannot be
 * had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls. The JDBC URL comes from the system property cp.db.url; by default
 * it is a database file cp_db under the working directory.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class RelationalAPI
{
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());

    /**
     * Run in this order on the first connection to a database that has no tables yet: the task
     * engine's own tables first, then the product's tables and seed rows.
     */
    private static final String[] SCHEMA_SCRIPTS = {"taskengine-schema.sql", "cp-schema.sql"};

    private static RelationalAPI instance = null;

    private final String db_url = System.getProperty("cp.db.url", "jdbc:h2:./cp_db");
    private boolean schema_checked = false;
    private final Map<String, List<String>> table_columns = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, List<String>> primary_keys = new ConcurrentHashMap<String, List<String>>();

    private RelationalAPI()
    {
    }

    public static synchronized RelationalAPI getInstance()
    {
        if (instance == null)
        {
            instance = new RelationalAPI();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException
    {
        Connection connection = DriverManager.getConnection(db_url, "sa", "");
        createSchema(connection);
        return connection;
    }

    private synchronized void createSchema(Connection connection) throws SQLException
    {
        if (schema_checked)
        {
            return;
        }
        try (Statement statement = connection.createStatement();
             ResultSet result_set = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
        {
            result_set.next();
            if (result_set.getInt(1) == 0)
            {
                for (String script : SCHEMA_SCRIPTS)
                {
                    LOGGER.info("Creating tables from " + script + " in " + db_url);
                    statement.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
                }
            }
        }
        schema_checked = true;
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (Column column : query.getSelectColumns())
        {
            if (sql.length() > 7)
            {
                sql.append(", ");
            }
            sql.append(column.toSQL());
            if (column.getColumnAlias() != null)
            {
                sql.append(" AS ").append(Column.quote(column.getColumnAlias()));
            }
        }
        List<Object> params = new ArrayList<Object>();
        sql.append(query.getFromSQL(params));
        PreparedStatement statement = prepare(connection, sql.toString(), params);
        return new DataSet(statement, statement.executeQuery());
    }

    public PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException
    {
        return prepare(connection, sql, params, Statement.NO_GENERATED_KEYS);
    }

    public PreparedStatement prepare(Connection connection, String sql, List<Object> params, int generated_keys) throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement(sql, generated_keys);
        for (int index = 0; index < params.size(); index++)
        {
            statement.setObject(index + 1, params.get(index));
        }
        return statement;
    }

    /**
     * The table's column names, in their order in the table.
     */
    public List<String> getColumns(Connection connection, String table_name) throws SQLException
    {
        List<String> columns = table_columns.get(table_name);
        if (columns == null)
        {
            columns = new ArrayList<String>();
            try (ResultSet result_set = connection.getMetaData().getColumns(null, "PUBLIC", table_name, null))
            {
                while (result_set.next())
                {
                    columns.add(result_set.getString("COLUMN_NAME"));
                }
            }
            if (columns.isEmpty())
            {
                throw new SQLException("No table " + table_name);
            }
            table_columns.put(table_name, columns);
        }
        return columns;
    }

    public List<String> getPrimaryKey(Connection connection, String table_name) throws SQLException
    {
        List<String> columns = primary_keys.get(table_name);
        if (columns == null)
        {
            columns = new ArrayList<String>();
            DatabaseMetaData meta_data = connection.getMetaData();
            try (ResultSet result_set = meta_data.getPrimaryKeys(null, "PUBLIC", table_name))
            {
                while (result_set.next())
                {
                    columns.add(result_set.getString("COLUMN_NAME"));
                }
            }
            primary_keys.put(table_name, columns);
        }
        return columns;
    }
}
