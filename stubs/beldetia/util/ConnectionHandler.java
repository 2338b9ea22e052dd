/*
 * Stand-in for the connection holder of the structure database toolkit, which no registry serves:
 * holds one JDBC connection.
 */
package beldetia.util;

import java.sql.Connection;

public class ConnectionHandler {

    private final Connection connection;

    public ConnectionHandler(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
