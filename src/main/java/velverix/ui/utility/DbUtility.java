package velverix.ui.utility;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for reading JDBC results.
 */
public abstract class DbUtility {

    /**
     * Appends the column values of the current row to the list.
     * @param resultSet the result set positioned at a row
     * @param list the list to append to, <code>null</code> for a new one
     * @return the list of the column values
     * @throws SQLException if a database access error occurs
     */
    public static List<Object> jdbcResultSetRowToList(ResultSet resultSet, List<Object> list) throws SQLException {
        if (list == null)
            list = new ArrayList<>();
        // JDBC columns are numbered from 1. Only the current row is read; the caller positions the
        // cursor.
        int columnCount = resultSet.getMetaData().getColumnCount();
        for (int i = 1; i <= columnCount; i++)
            list.add(resultSet.getObject(i));
        return list;
    }

    /**
     * Puts the column labels and values of the current row to the map, in column order.
     * @param resultSet the result set positioned at a row
     * @param map the map to put to, <code>null</code> for a new one
     * @return the map of column labels to values
     * @throws SQLException if a database access error occurs
     */
    public static Map<String, Object> jdbcResultSetRowToMap(ResultSet resultSet, Map<String, Object> map) throws SQLException {
        if (map == null)
            map = new LinkedHashMap<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        // With duplicate labels, e.g. two "id" columns of a join, the later value overwrites the
        // earlier one but keeps the first position.
        for (int i = 1; i <= metaData.getColumnCount(); i++)
            map.put(metaData.getColumnLabel(i), resultSet.getObject(i));
        return map;
    }

    /**
     * Reads the remaining rows as maps of column labels to values.
     * @param resultSet the result set
     * @return the list of row maps
     * @throws SQLException if a database access error occurs
     */
    public static List<Map<String, Object>> jdbcResultSetToListMap(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> ret = new ArrayList<>();
        // Reads from the current cursor position on; rows already passed are not included.
        while (resultSet.next())
            ret.add(jdbcResultSetRowToMap(resultSet, null));
        return ret;
    }

    /**
     * Reads the remaining rows as a map of column labels to the lists of the column values.
     * @param resultSet the result set
     * @return the map of column labels to the column values
     * @throws SQLException if a database access error occurs
     */
    public static Map<String, List<Object>> jdbcResultSetToMapList(ResultSet resultSet) throws SQLException {
        Map<String, List<Object>> ret = new LinkedHashMap<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        // A list is created per column before reading, so an empty result still gives every label
        // with an empty list. Duplicate labels share one list.
        for (int i = 1; i <= metaData.getColumnCount(); i++)
            ret.put(metaData.getColumnLabel(i), new ArrayList<>());
        while (resultSet.next())
            for (int i = 1; i <= metaData.getColumnCount(); i++)
                ret.get(metaData.getColumnLabel(i)).add(resultSet.getObject(i));
        return ret;
    }

    /**
     * Reads the remaining rows as a map of the first column to the second column, in row order.
     * @param resultSet the result set
     * @return the map of the first column values to the second column values
     * @throws SQLException if a database access error occurs
     */
    public static Map<Object, Object> jdbcResultSetToKeyValPairs(ResultSet resultSet) throws SQLException {
        Map<Object, Object> ret = new LinkedHashMap<>();
        // Needs at least two columns. A repeated key keeps the latest value at its first position.
        while (resultSet.next())
            ret.put(resultSet.getObject(1), resultSet.getObject(2));
        return ret;
    }

}
