package cloud.torviria.ahmadajmi;

import android.content.ContentProvider;

/**
 * A {@link ContentProvider} based on a SQLite database backend.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    // Per-thread transaction flag.
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
