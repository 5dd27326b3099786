// Stand-in for the host platform (kd.bos): the per-page text cache.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
