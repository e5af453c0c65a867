// Stand-in for the platform: raised before a list control builds its columns.
package kd.bos.list.events;

import java.util.Map;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs {
    private final Map<String, ListColumn> columns;

    public BeforeCreateListColumnsArgs(Map<String, ListColumn> columns) {
        this.columns = columns;
    }

    /** The column of that key (a column the list does not have is created hidden-able all the same). */
    public ListColumn getListColumn(String key) {
        return columns.computeIfAbsent(key, ListColumn::new);
    }
}
