// Stand-in for the platform: a condition pinned above a list (caption and the values' text).
package kd.bos.filter;

public class PinnedCondition {
    private final String caption;
    private final String value;

    public PinnedCondition(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return caption + ": " + value;
    }
}
