// Stand-in for SQLCipher's SQLiteDatabaseCorruptException: the database file is not a readable database.
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends net.sqlcipher.SQLException {
    public SQLiteDatabaseCorruptException(String message) {
        super(message);
    }
}
