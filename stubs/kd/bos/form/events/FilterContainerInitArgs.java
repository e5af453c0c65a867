// Stand-in for the platform: raised when a list's filter panel is built, with its columns (live lists).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent initEvent;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        this(source, commonFilterColumns, new ArrayList<>(), new ArrayList<>());
    }

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns,
            List<FilterColumn> schemeFilterColumns, List<FilterColumn> fastFilterColumns) {
        super(source);
        this.initEvent = new FilterContainerInitEvent(commonFilterColumns, schemeFilterColumns, fastFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return initEvent;
    }

    public static class FilterContainerInitEvent {
        private final List<FilterColumn> commonFilterColumns;
        private final List<FilterColumn> schemeFilterColumns;
        private final List<FilterColumn> fastFilterColumns;

        FilterContainerInitEvent(List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns,
                List<FilterColumn> fastFilterColumns) {
            this.commonFilterColumns = commonFilterColumns;
            this.schemeFilterColumns = schemeFilterColumns;
            this.fastFilterColumns = fastFilterColumns;
        }

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }

        public List<FilterColumn> getSchemeFilterColumns() {
            return schemeFilterColumns;
        }

        public List<FilterColumn> getFastFilterColumns() {
            return fastFilterColumns;
        }
    }
}
