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
        rows = QueryServiceHelper.query(entityId, columns, filters.toArray(new QFilter[0]));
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
