// Stand-in for the platform: a list page: its rows come from the list's entity through the list filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractListView extends BaseView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList getBillList() {
        for (Control c : controls.values()) {
            if (c instanceof BillList) {
                return (BillList) c;
            }
        }
        return null;
    }

    /** The list's filters, then setFilter on the list plug-ins, then the rows are read. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        BillList list = getBillList();
        list.load(e.getQFilters());
        selectedRows.clear();
        record("list " + list.getKey() + ": " + list.getRows().size() + " rows");
    }

    @Override
    public void updateView() {
        refresh();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects these rows (by primary key). */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            getBillList().getRows().stream().filter(r -> pk.equals(r.get("id"))).findFirst()
                    .ifPresent(r -> row.setNumber(r.getString("number")));
            selectedRows.add(row);
        }
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return selectedRows;
    }

    /** The records an operation works on: the selected rows. */
    @Override
    protected DynamicObject[] getOperationData() {
        if (selectedRows.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(entityId));
    }
}
