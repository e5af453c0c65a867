// Stand-in for the platform: the list of selected items beside a tree; the user removes one item or all.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mvc.base.BaseView;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** The items the list shows: the client draws the list it is sent, so these replace the shown ones. */
    public void addItems(List<ValueTextItem> newItems) {
        items.clear();
        items.addAll(newItems);
        ((BaseView) view).record("selected list " + key + ": " + items);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    /** The user removes the item of that value, or (value null) all items. */
    public void remove(String value) {
        items.removeIf(item -> value == null || item.getValue().equals(value));
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(e);
        }
    }
}
