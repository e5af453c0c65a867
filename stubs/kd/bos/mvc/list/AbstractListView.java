// Stand-in for the platform: a list page: its rows come from the list's entity through the list filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;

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
            QFilter filter = ((ListShowParameter) showParameter).getListFilterParameter().getFilter();
            if (filter != null) {
                filters.add(filter);
            }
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
            selectedRows.add(getBillList().selectedRow(pk));
        }
    }

    /**
     * An operation of type "assign" runs the entity's own "assign" operation when it has one, then
     * opens the assign dialog (the operation's metadata "form", default bd_assign) with the
     * entity, the selected ids and the list's org: the org the list's plug-in keeps in the page
     * cache under "createOrg", else the login org.
     */
    @Override
    protected OperationResult executeOperation(FormOperate operate) {
        if (!"assign".equals(operate.getType())) {
            return super.executeOperation(operate);
        }
        OperationResult result = EntityOperate.getOperation(entityId, operate.getOperateKey()) == null
                ? new OperationResult()
                : EntityOperate.execute(entityId, operate.getOperateKey(), getOperationData(), operate.getOption());
        if (result.isSuccess()) {
            Map<String, Object> op = config.getOperations().getJSONObject(operate.getOperateKey());
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(op != null && op.get("form") != null ? op.get("form").toString() : "bd_assign");
            parameter.setAppId(showParameter.getAppId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
            }
            String org = getPageCache().get("createOrg");
            parameter.setCustomParam("entityNumber", entityId);
            parameter.setCustomParam("ids", ids);
            parameter.setCustomParam("useOrgId", org == null ? RequestContext.get().getOrgId() : Long.parseLong(org));
            showForm(parameter);
        }
        return result;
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
