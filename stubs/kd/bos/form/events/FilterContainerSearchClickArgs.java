// Stand-in for the platform: raised on list plug-ins when the user searches in the filter container.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final Object currentCommonFilter;
    private final List<QFilter> fastQFilters;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent, Object currentCommonFilter,
            List<QFilter> fastQFilters) {
        super(source);
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter;
        this.fastQFilters = fastQFilters;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The common filter the search used (its field values), or null when the search had none. */
    public Object getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
