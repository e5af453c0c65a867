// Stand-in for the platform: a list page: its rows come from the list's entity through the list filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractListView extends BaseView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ITreeListView treeListView;
    private final ControlFilters controlFilters = new ControlFilters();
    private List<QFilter> searchFilters = new ArrayList<>();
    private List<Long> selectedMainOrgIds = new ArrayList<>();
    private IListDataProvider provider;

    /** The tree of a tree list (null for a plain list). */
    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    /** A list plug-in also hears the clicks of the list's toolbars. */
    @Override
    public void addPlugin(AbstractFormPlugin plugin) {
        super.addPlugin(plugin);
        if (plugin instanceof AbstractListPlugin) {
            for (Control c : controls.values()) {
                if (c instanceof Toolbar) {
                    ((Toolbar) c).addItemClickListener(plugin);
                }
            }
        }
    }

    public String getEntityTypeId() {
        return entityId;
    }

    public String getBillFormId() {
        return showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getBillFormId() : null;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The use orgs the rows were read for (set by a plug-in's setFilter). */
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        this.selectedMainOrgIds = orgIds;
    }

    /** The fast filters of the last search, applied to the rows. */
    public void setSearchFilters(List<QFilter> filters) {
        this.searchFilters = new ArrayList<>(filters);
    }

    public FilterContainer getFilterContainer() {
        for (Control c : controls.values()) {
            if (c instanceof FilterContainer) {
                return (FilterContainer) c;
            }
        }
        return null;
    }

    /** On opening: a tree list builds its tree (createTreeListView first), a filter panel raises its init. */
    public void bindTreeAndFilter() {
        if (treeListView != null) {
            CreateTreeListViewEvent e = new CreateTreeListViewEvent(this);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).createTreeListView(e);
                }
            });
        }
        if (treeListView instanceof TreeListView) {
            ((TreeListView) treeListView).initialize();
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof FilterContainer) {
                ((FilterContainer) c).init();
            }
        }
    }

    public BillList getBillList() {
        for (Control c : controls.values()) {
            if (c instanceof BillList) {
                return (BillList) c;
            }
        }
        return null;
    }

    /**
     * The list's filters, then setFilter on the list plug-ins (its main-org filter and order apply), then a tree
     * list's node filters, then the rows are read.
     */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getAllFilters());
            filters.addAll(((ListShowParameter) showParameter).getTreeFilterParameter().getQFilters());
        }
        filters.addAll(searchFilters);
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        BillList list = getBillList();
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        if (e.getMainOrgQFilter() != null) {
            all.add(e.getMainOrgQFilter());
        }
        String controller = config.getMeta().getString("controller");
        if (controller == null && entityId != null) {
            controller = EntityMetadataCache.getDataEntityType(entityId).getMeta().getString("controller");
        }
        if (controller != null && showParameter instanceof ListShowParameter) {
            BaseDataCustomControllerEvent core = newCoreFilterEvent();
            EntityOperate.<AbstractBasedataController>newInstance(controller).buildBaseDataCoreFilter(core);
            all.addAll(core.getQfilters());
            if (!core.getQfilters().isEmpty()) {
                record(core.toString());
            }
        }
        if (treeListView instanceof TreeListView) {
            all.addAll(((TreeListView) treeListView).nodeFilters());
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this, provider);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        });
        provider = providerArgs.getListDataProvider();
        if (provider == null) {
            list.load(all, e.getOrderBy());
        } else {
            QueryBuilder query = new QueryBuilder();
            query.setEntityName(entityId);
            query.setSelectFields(list.getColumns());
            query.setFilters(all.toArray(new QFilter[0]));
            provider.setQueryBuilder(query);
            list.setRows(provider.getData(0, -1));
        }
        selectedRows.clear();
        record("list " + list.getKey() + ": " + list.getRows().size() + " rows");
    }

    /**
     * The event in which the controller that the form's or the entity's metadata names ("controller") builds the
     * list's core filters; its source is the page's TemplateTreePlugin on a tree list, else the page.
     */
    public BaseDataCustomControllerEvent newCoreFilterEvent() {
        Object source = plugins.stream().filter(p -> p instanceof TemplateTreePlugin).findFirst().orElse(null);
        return new BaseDataCustomControllerEvent(source == null ? this : source, (ListShowParameter) showParameter,
                new ArrayList<>());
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
    private OperationResult assign(FormOperate operate) {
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

    /** The user clicks a row: it is selected, and the tree-list plug-ins hear listRowClick. */
    public void rowClick(Object pk) {
        select(pk);
        ListRowClickEvent e = new ListRowClickEvent(this, selectedRows.get(0));
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).listRowClick(e);
            }
        });
    }

    /**
     * Opens the edit form of a record (a new one when pk is null) after beforeShowBill. A new record of a tree
     * list gets the current node as custom parameter tree_parent_id {key: group property, value: node}.
     */
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(((ListShowParameter) showParameter).getBillFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (pk == null && treeListView != null && treeListView.getTreeModel().getCurrentNodeId() != null) {
            Map<String, Object> parent = new HashMap<>();
            parent.put("key", treeListView.getTreeModel().getGroupProp().getName());
            parent.put("value", String.valueOf(treeListView.getTreeModel().getCurrentNodeId()));
            parameter.setCustomParam("tree_parent_id", parent);
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(e);
            }
        });
        if (!e.isCancel()) {
            showForm(parameter);
        }
    }

    /** A list's "new" opens a new record, "modify" the first selected one; after a change of the store the list reloads. */
    @Override
    protected OperationResult executeOperation(FormOperate operate) {
        if ("assign".equals(operate.getType())) {
            return assign(operate);
        }
        if ("copy".equals(operate.getType())) {
            showBill(null);
            return new OperationResult();
        }
        if ("new".equals(operate.getType()) || "modify".equals(operate.getType())) {
            boolean none = "modify".equals(operate.getType()) && selectedRows.isEmpty();
            if (!none) {
                showBill("new".equals(operate.getType()) ? null : selectedRows.get(0).getPrimaryKeyValue());
            }
            OperationResult result = new OperationResult();
            result.setSuccess(!none);
            return result;
        }
        OperationResult result = super.executeOperation(operate);
        if (result.isSuccess() && Arrays.asList("save", "delete", "enable", "disable", "submit", "audit", "unaudit")
                .contains(operate.getType())) {
            refresh();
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
