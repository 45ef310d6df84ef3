/*
 * Stand-in for the persistence framework's DataAccess (com.adventnet.persistence), which cannot
 * be had here: a small working replacement over an embedded H2 database, with only what the
 * credential provider calls.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataAccess
{
    /**
     * Deletes the rows that meet the criteria, every row when it is null. Rows of other tables
     * that refer to them go as the schema's foreign keys say.
     */
    public static int delete(String table_name, Criteria criteria) throws DataAccessException
    {
        List<Object> params = new ArrayList<Object>();
        String sql = "DELETE FROM " + Column.quote(table_name) + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
        return execute(sql, params);
    }

    public static DataObject update(DataObject dobj) throws DataAccessException
    {
        return new Persistence().update(dobj);
    }

    public static int update(UpdateQueryImpl update_query) throws DataAccessException
    {
        List<Object> params = new ArrayList<Object>();
        return execute(update_query.toSQL(params), params);
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException
    {
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection connection = relapi.getConnection();
             PreparedStatement statement = relapi.prepare(connection, sql, params))
        {
            return statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to run " + sql, e);
        }
    }
}
