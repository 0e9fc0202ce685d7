/*
 * Stand-in of the kd.bos host platform, not the host itself: ids from one counter.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }
}
