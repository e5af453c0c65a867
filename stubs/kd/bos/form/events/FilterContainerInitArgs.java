// Stand-in for the platform: raised when a list's filter panel is built, with its columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent initEvent;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.initEvent = new FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return initEvent;
    }

    public static class FilterContainerInitEvent {
        private final List<FilterColumn> commonFilterColumns;

        FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
            this.commonFilterColumns = commonFilterColumns;
        }

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }
    }
}
