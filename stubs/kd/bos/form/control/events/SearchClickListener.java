// Stand-in for the platform: listens to the searches of a filter panel (after the list has reloaded).
package kd.bos.form.control.events;

import kd.bos.form.events.FilterContainerSearchClickArgs.SearchClickEvent;

public interface SearchClickListener {
    void search(SearchClickEvent event);
}
