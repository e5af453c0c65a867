// Stand-in for the platform: listens to a list control building its columns.
package kd.bos.list.events;

public interface BeforeCreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
