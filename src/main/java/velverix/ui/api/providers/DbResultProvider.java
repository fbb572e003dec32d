package velverix.ui.api.providers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.utility.DbUtility;

/**
 * Database result provider allows reading values from the underlying database.
 * They can either read single value as an {@link Object} or multiple values as
 * {@link Map} or {@link List}.
 *
 * The database is specified as a {@link Connection} (passed directly or as provider).
 * The execute statement is taken either directly as a string or as string provider.
 * The parameters of the {@link PreparedStatement} are filled (before execution)
 * with the values of the encapsulated providers.
 *
 * <br>
 * Example configuration:
 * <pre>
 *   &lt;provider class="Object" type="dbResult" connection="myConn" sql="SELECT objectID FROM tb_obj WHERE value=?"&gt;
 *       &lt;provider class="String" type="param"/&gt;
 *   &lt;/provider&gt;
 * </pre>
 * 
 * @param <T> the type of value provided by this provider
 */
public class DbResultProvider<T> extends AbstractParametrizedProvider<T> {

    /** Command provider */
    private final Provider<? extends PreparedStatement> sqlCommandProvider;

    /** Number of retries in case of any transient errors */
    private final int retriesCount;

    /** Flag whether to close the SQL command after processing results */
    private final boolean closeSqlCommand;

    /** Flag whether to return only a single first row from the result set */
    private final boolean firstRow;

    /** Flag whether to give access to the generated keys */
    private final boolean generatedKeys;

    /** Flag whether to give access to key-value pairs */
    private final boolean keyValPairs;
    
    /**
     * Constructs a new provider.
     * @param sqlCommandProvider the provider that returns {@link PreparedStatement} to use for searching
     * @param retriesCount the number of retries in case of exception
     * @param closeSqlCommand close the sql command after execution
     * @param firstRow flag whether only first row should be returned
     * @param generatedKeys flag whether to give access to the generated keys
     * @param keyValPairs flag whether to access as key-value pairs
     * @param id the ID of this provider for recall
     * @param providingClass the class of values this provider provides
     * @param scope the scope for this provider
     * @param logLevel the log level for this provider
     * @param timeAttribute the name of the time attribute
     * @throws IllegalArgumentException if the SQL command provider is null or multiple rows
     *             are requested for a class other than Map or List
     */
    public DbResultProvider(Provider<? extends PreparedStatement> sqlCommandProvider, int retriesCount, boolean closeSqlCommand, boolean firstRow, boolean generatedKeys, boolean keyValPairs, String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) {
        super(id, providingClass, scope, logLevel, timeAttribute);
        if (sqlCommandProvider == null)
            throw new IllegalArgumentException("SQL command provider must be specified");
        // A multi-row result can only be shaped into a Map or List. Void classes pass because the
        // value is discarded after execution. Generated keys pass because they are always read as
        // a single row.
        if (!(firstRow || generatedKeys || providingClass == List.class || providingClass == Map.class || providingClass == Void.TYPE || providingClass == Void.class))
            throw new IllegalArgumentException("Only Map or List provided values are allowed when multiple rows are requested (use firstRow=true otherwise)");
        this.sqlCommandProvider = sqlCommandProvider;
        this.retriesCount = retriesCount;
        this.closeSqlCommand = closeSqlCommand;
        this.firstRow = firstRow;
        this.generatedKeys = generatedKeys;
        this.keyValPairs = keyValPairs;
    }

    /**
     * Constructor for direct configuration
     * @param connectionProvider the database connection used to create {@link PreparedStatement}
     * @param sqlCommand the SQL command to execute
     * @param sqlCommandProvider the provider of the SQL command
     * @param retriesCount the number of retries in case of exception
     * @param firstRow flag whether only first row should be returned
     * @param generatedKeys flag whether to give access to the generated keys
     * @param keyValPairs flag whether to access as key-value pairs
     * @param id the ID of this provider for recall
     * @param providingClass the class of values this provider provides
     * @param scope the scope for this provider
     * @param logLevel the log level for this provider
     * @param timeAttribute the name of the time attribute
     */
    @ConfigConstructor(attributes = {@ConfigAttribute(name = "connection", idref=true, required = true), @ConfigAttribute(name = "sql"), @ConfigAttribute(name = "sqlProvider", idref = true), @ConfigAttribute(name = "retries", defaultValue = "3"), @ConfigAttribute(name = "firstRow", defaultValue = "false"), @ConfigAttribute(name = "generatedKeys", defaultValue = "false"), @ConfigAttribute(name = "keyValPairs", defaultValue = "false"), @ConfigAttribute(name = "id"), @ConfigAttribute(name = "class", required = true), @ConfigAttribute(name = "scope"), @ConfigAttribute(name = "logLevel"), @ConfigAttribute(name = "timeAttribute")})
    public DbResultProvider(Provider<? extends Connection> connectionProvider, String sqlCommand, Provider<? extends String> sqlCommandProvider, int retriesCount, boolean firstRow, boolean generatedKeys, boolean keyValPairs, String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) {
        // Statements prepared from a connection are closed after every use (closeSqlCommand is
        // true), so each call prepares a fresh one.
        this(createStatementProvider(connectionProvider, sqlCommand, sqlCommandProvider, generatedKeys), retriesCount, true, firstRow, generatedKeys, keyValPairs, id, providingClass, scope, logLevel, timeAttribute);
    }

    /**
     * Create a provider of {@link PreparedStatement} for given SQL command and provider
     * (one, and only one, of the command and provider have to be defined).
     * @param connectionProvider the provider of connections
     * @param sqlCommand the constant SQL command
     * @param sqlCommandProvider the provider of the SQL command
     * @param generatedKeys flag whether to ask for generated keys
     * @return a new provider of {@link PreparedStatement} from a connection provider for the given command or provider
     */
    protected static Provider<? extends PreparedStatement> createStatementProvider(final Provider<? extends Connection> connectionProvider, final String sqlCommand, final Provider<? extends String> sqlCommandProvider, final boolean generatedKeys) {
        // Exactly one of the constant command and the command provider must be given; giving both
        // or neither is rejected.
        if (sqlCommand == null && sqlCommandProvider == null)
            throw new IllegalArgumentException("SQL command must be specified");
        if (sqlCommand != null && sqlCommandProvider != null)
            throw new IllegalArgumentException("SQL command must be specified either by string or by provider not both");
        if (connectionProvider == null)
            throw new IllegalArgumentException("Connection provider must be specified");
        if (!Connection.class.isAssignableFrom(connectionProvider.getValueClass()))
            throw new IllegalArgumentException("Connection provider must provide database connections");
        return new Provider<PreparedStatement>() {
            @Override
            public String getId() {
                // This inner provider has no ID, so it cannot be recalled from configuration.
                return null;
            }
            @Override
            public PreparedStatement getValue(Context context) throws ProviderException {
                Connection connection = connectionProvider.getValue(context);
                if (connection == null)
                    throw new NoValueProviderException(this, "Provided database connection is null");
                String sql;
                if (sqlCommandProvider == null)
                    sql = sqlCommand;
                else
                    sql = sqlCommandProvider.getValue(context);
                if (sql == null)
                    throw new NoValueProviderException(this, "Provided sql command is null");
                try {
                    // A new statement is prepared on every call. The driver is asked for generated
                    // keys only when they are requested, as JDBC needs that flag for
                    // getGeneratedKeys to return them.
                    return connection.prepareStatement(sql, generatedKeys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
                } catch (SQLException e) {
                    throw new ProviderException(this, e);
                }
            }
            @Override
            public Class<? extends PreparedStatement> getValueClass() {
                return PreparedStatement.class;
            }
        };
    }

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        // retriesCount is the total number of attempts. With 3, the first and second recoverable
        // failures loop again and the third throws; with 0 or 1, a single attempt is made.
        int retries = retriesCount;
        do {
            // The statement is requested again on each attempt, so a retry after a recoverable
            // error uses a newly provided statement.
            PreparedStatement cmd = sqlCommandProvider.getValue(context);
            if (cmd == null)
                throw new NoValueProviderException(this, "No SQL command was provided");
            // When a statement is shared (closeSqlCommand false), the lock keeps another thread
            // from overwriting its parameters between setting, execution and reading the results.
            synchronized (cmd) {
                try {
                    cmd.clearParameters();
                    // JDBC parameters are 1-based, hence i + 1. Clearing first drops values left
                    // over from an earlier use of a shared statement.
                    for (int i = 0; i < getParameterCount(); i++)
                        cmd.setObject(i + 1, getParameter(i, context));
                    boolean hasResultSet = cmd.execute();
                    // The statement is always executed first; a void provider only wants its side
                    // effect.
                    if (getValueClass() == Void.TYPE || getValueClass() == Void.class)
                        return null;
                    if (hasResultSet)
                        return convertResultSet(cmd.getResultSet(), firstRow, keyValPairs);
                    // Keys are read only when the statement returned no result set, and always as
                    // one row.
                    if (generatedKeys)
                        return convertResultSet(cmd.getGeneratedKeys(), true, false);
                    // An int provider gets the row count reported for an update or insert.
                    if (isAssignableFrom(Integer.TYPE))
                        return castValue(cmd.getUpdateCount());
                    throw new ProviderException(this, "Data manipulation statement cannot return value of " + getValueClass());
                } catch (SQLRecoverableException ex) {
                    // retry
                    if (--retries <= 0)
                        throw new ProviderException(this, ex);
                } catch (SQLException ex) {
                    // well, we cannot do anything about serious error
                    throw new ProviderException(this, ex);
                } finally {
                    // The return value is computed before this block runs, so closing the
                    // statement here does not cut the conversion short, even though JDBC closes
                    // its result set along with it. Close errors are ignored so they cannot
                    // replace the result or the original exception.
                    if (closeSqlCommand)
                        try { cmd.close(); } catch (SQLException e) {}
                }
            }
        } while (true); // never ends...
    }

    /**
     * Converts the provided JDBC {@link ResultSet} into the expected object.
     * If only the first row is requested, this also closes the result set.
     * @param resultSet the database result set to convert
     * @param firstRow flag whether to take only the first row
     * @param keyValPairs true to get result as key-value pairs
     * @return a conversion of the provided result set
     * @throws SQLException if there was a problem accessing the result set
     * @throws ProviderException if the result in the result set doesn't match the result class for this provider
     */
    protected T convertResultSet(final ResultSet resultSet, boolean firstRow, boolean keyValPairs) throws SQLException, ProviderException {
        // In first-row mode the result set is closed here whatever happens, and any further rows
        // are ignored.
        if (firstRow)
            try {
                if (!resultSet.next())
                    throw new NoValueProviderException(this, "SQL command has not returned any row");
                if (List.class.isAssignableFrom(getValueClass()))
                    return castValue(DbUtility.jdbcResultSetRowToList(resultSet, null));
                if (Map.class.isAssignableFrom(getValueClass()))
                    return castValue(DbUtility.jdbcResultSetRowToMap(resultSet, null));
                // A scalar provider takes only the first column. A null column value is returned
                // without a type check.
                Object value = resultSet.getObject(1);
                if (value == null || isAssignableFrom(value.getClass()))
                    return castValue(value);
                throw new ProviderException(this, "SQL statement returned value of " + value.getClass() + " but " + getValueClass() + " is required");
            } finally {
                try { resultSet.close(); } catch (SQLException e) {}
            }
        // The List and Map shapes come from DbUtility; keyValPairs selects the key-value form for
        // Map.
        if (List.class.isAssignableFrom(getValueClass()))
            return castValue(DbUtility.jdbcResultSetToListMap(resultSet));
        if (Map.class.isAssignableFrom(getValueClass()))
            return castValue(keyValPairs ? DbUtility.jdbcResultSetToKeyValPairs(resultSet) : DbUtility.jdbcResultSetToMapList(resultSet));
        throw new InternalError("This should never happen - firstRow is false but return value is " + getValueClass());
    }

}
