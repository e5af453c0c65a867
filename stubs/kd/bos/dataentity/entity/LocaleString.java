// Stand-in for the platform: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text of the current language from a map of language to text. */
    public static LocaleString fromMap(java.util.Map<?, ?> map) {
        Object text = map.get("zh_CN");
        if (text == null && !map.isEmpty()) {
            text = map.values().iterator().next();
        }
        return new LocaleString(text == null ? null : text.toString());
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
