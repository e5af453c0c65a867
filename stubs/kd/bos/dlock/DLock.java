// Stand-in for the platform: a named lock held within this process.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;
    private final boolean reentrant;
    private boolean locked;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            if (locked && reentrant) {
                return true;
            }
            locked = HELD.add(key);
            return locked;
        }
    }

    /**
     * Unlike the platform's lock, which waits up to millis for the key (and lock(), which blocks
     * until held), neither call here ever waits.
     */
    public boolean tryLock(long millis) {
        return tryLock();
    }

    public void lock() {
        tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
