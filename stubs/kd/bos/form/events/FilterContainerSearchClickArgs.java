// Stand-in for the platform: raised when the user searches in a list's filter panel.
// Filter values: "customfilter" / "fastfilter" to entries {"FieldName": [name], "Value": [values]}.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final List<Long> selectMainOrgIds;
    private Object currentCommonFilter;
    private List<QFilter> fastQFilters = new ArrayList<>();

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
            List<Long> selectMainOrgIds) {
        super(source);
        this.searchClickEvent = new SearchClickEvent(filterValues);
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The main orgs chosen in the panel (mutable). */
    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }

    /** The common filter the search used (its field values), or null when it had none. */
    public Object getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public void setCurrentCommonFilter(Object currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    /** The filters of the fast (fuzzy) search. */
    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public void setFastQFilters(List<QFilter> fastQFilters) {
        this.fastQFilters = fastQFilters;
    }

    public static class SearchClickEvent {
        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
            this.filterValues = filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }
    }
}
