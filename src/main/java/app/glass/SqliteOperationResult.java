package app.glass;

/**
 * Where a database operation's outcome goes: its value, or the details and message of an SQLite
 * error.
 */
public interface SqliteOperationResult {
    void success(Object result);

    void sqliteError(Object details, String message);
}
