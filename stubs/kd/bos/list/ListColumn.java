// Stand-in for the platform: a column of a list control; a hidden column is not shown.
package kd.bos.list;

public class ListColumn {
    private final String key;
    private boolean visible = true;

    public ListColumn(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Visibility as bits of the places a column shows in; 0 hides it everywhere. */
    public void setVisible(int visible) {
        this.visible = visible != 0;
    }
}
