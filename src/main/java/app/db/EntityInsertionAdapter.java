/*
 * Inserts one entity per call: the subclass binds it onto a shared statement, which runs
 * executeInsert and is released even when binding or the insert throws.
 */
package app.db;

import androidx.room.RoomDatabase;

import app.sqlite.SqlStatement;

public abstract class EntityInsertionAdapter extends SharedSqlStatement {
    protected abstract void bind(SqlStatement statement, Object value);

    public EntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    public final void insert(Object entity) {
        SqlStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
