// Stand-in for the platform: the list control; holds the rows the list shows.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
    private String entityId;
    private String columns = "id";
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final EntryState entryState = new EntryState();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Reads the rows of the list's entity that pass the filters. */
    public void load(List<QFilter> filters) {
        load(filters, null);
    }

    public void load(List<QFilter> filters, String orderBy) {
        rows = QueryServiceHelper.query(entityId, columns, filters.toArray(new QFilter[0]), orderBy);
    }

    /** The next load starts with no row selected. */
    public void setClearSelection(boolean clear) {
        if (clear) {
            getSelectedRows().clear();
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** Whether the list keeps its page of rows on a refresh (the stand-in always reads them again). */
    public static class EntryState {
        private boolean keepPageData;

        public boolean isKeepPageData() {
            return keepPageData;
        }

        public void setKeepPageData(boolean keepPageData) {
            this.keepPageData = keepPageData;
        }
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public void clearSelection() {
        ((IListView) view).getSelectedRows().clear();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }
}
