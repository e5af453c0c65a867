// Stand-in for the platform: raised on list plug-ins when a tree list creates its tree view.
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {
    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
