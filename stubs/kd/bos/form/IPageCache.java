// Stand-in for the platform: string values kept for a page's life.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);
}
