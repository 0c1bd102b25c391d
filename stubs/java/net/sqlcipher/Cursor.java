// Stand-in for SQLCipher's Cursor: the framework Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
