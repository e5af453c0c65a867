// Stand-in for the platform: a toolbar; an item may be bound to an operation.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    /** Item key to the operation it runs ("" when none). */
    private final Map<String, String> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Map<String, String> getItems() {
        return items;
    }

    /** A listener added twice hears each click once. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The user clicks an item: beforeItemClick, itemClick, then the item's operation. */
    public void itemClick(String itemKey) {
        String opKey = items.get(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, opKey));
        }
        if (opKey != null && !opKey.isEmpty()) {
            view.invokeOperation(opKey);
        }
    }
}
