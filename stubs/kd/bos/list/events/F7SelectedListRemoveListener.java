// Stand-in for the platform: listens to items removed from a selected list (one, or all).
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
