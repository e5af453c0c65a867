// Stand-in for the platform: the page cache of one page.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Values live only in this object's two maps, so a new instance starts empty; the platform keeps a
 * page's cache on the server.
 */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    /** The cached values (big objects after the others). */
    @Override
    public String toString() {
        return new java.util.TreeMap<>(values) + (bigObjects.isEmpty() ? "" : " " + new java.util.TreeMap<>(bigObjects));
    }
}
