/*
 * Collects typed SQL arguments in memory and replays them onto any SqlProgram through bindTo.
 * Instances are recycled through a static pool keyed by capacity: obtain takes the smallest pooled
 * instance that can hold the requested argument count, or builds a new one, and release puts it
 * back and trims the pool. The bind methods only record a type code and a value per 1-based index,
 * and bindTo later forwards indices 1 through argCount in that order.
 */
package app.db;

import app.sqlite.BindableQuery;
import app.sqlite.SqlProgram;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SqlQuery implements BindableQuery, SqlProgram {
    /**
     * Shared across threads and guarded by synchronizing on itself. It holds at most one instance
     * per capacity, because put replaces any entry with the same key.
     */
    static final TreeMap pool = new TreeMap();
    private volatile String sql;
    int argCount;
    final int capacity;
    private final int[] argTypes;
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;

    private SqlQuery(int i) {
        this.capacity = i;
        // Each array gets one extra slot because bind indices start at 1, so slot 0 stays unused.
        this.argTypes = new int[i + 1];
        this.longArgs = new long[i + 1];
        this.doubleArgs = new double[i + 1];
        this.stringArgs = new String[i + 1];
        this.blobArgs = new byte[i + 1][];
    }

    public static SqlQuery obtain(String str, int i) {
        Map.Entry entry;
        TreeMap treeMap = pool;
        synchronized (treeMap) {
            // ceilingEntry picks the smallest capacity at or above i: asking for 3 while
            // capacities 2 and 5 are pooled yields the 5.
            entry = treeMap.ceilingEntry(i);
            if (entry != null) {
                pool.remove(entry.getKey());
            }
        }
        if (entry != null) {
            SqlQuery sqlQuery = (SqlQuery) entry.getValue();
            sqlQuery.init(str, i);
            return sqlQuery;
        }
        SqlQuery sqlQuery2 = new SqlQuery(i);
        sqlQuery2.init(str, i);
        return sqlQuery2;
    }

    private static void trimPool() {
        TreeMap treeMap = pool;
        int size = treeMap.size();
        // Above 15 entries, the largest capacities are dropped until 10 remain; for example, 16
        // entries lose their 6 largest.
        if (size > 15) {
            for (Iterator it = treeMap.descendingKeySet().iterator(); it.hasNext() && size > 10; size--) {
                it.next();
                it.remove();
            }
        }
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void bindTo(SqlProgram program) {
        for (int i = 1; i <= this.argCount; i++) {
            // Type codes are 1 null, 2 long, 3 double, 4 string and 5 blob; any other code binds
            // nothing at that index.
            int i2 = this.argTypes[i];
            if (i2 == 1) {
                program.bindNull(i);
            } else if (i2 == 2) {
                program.bindLong(i, this.longArgs[i]);
            } else if (i2 == 3) {
                program.bindDouble(i, this.doubleArgs[i]);
            } else if (i2 == 4) {
                program.bindString(i, this.stringArgs[i]);
            } else if (i2 == 5) {
                program.bindBlob(i, this.blobArgs[i]);
            }
        }
    }

    @Override
    public void bindBlob(int i, byte[] bArr) {
        this.argTypes[i] = 5;
        this.blobArgs[i] = bArr;
    }

    @Override
    public void bindDouble(int i, double d) {
        this.argTypes[i] = 3;
        this.doubleArgs[i] = d;
    }

    @Override
    public void bindLong(int i, long j) {
        this.argTypes[i] = 2;
        this.longArgs[i] = j;
    }

    @Override
    public void bindNull(int i) {
        this.argTypes[i] = 1;
    }

    @Override
    public void bindString(int i, String str) {
        this.argTypes[i] = 4;
        this.stringArgs[i] = str;
    }

    @Override
    public void close() {
    }

    void init(String str, int i) {
        this.sql = str;
        this.argCount = i;
    }

    public void release() {
        TreeMap treeMap = pool;
        synchronized (treeMap) {
            treeMap.put(Integer.valueOf(this.capacity), this);
            trimPool();
        }
    }
}
