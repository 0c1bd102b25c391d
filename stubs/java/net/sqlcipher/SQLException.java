// Stand-in for SQLCipher's SQLException: the framework SQLException.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException(String message) {
        super(message);
    }
}
