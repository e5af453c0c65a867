// Stand-in for the platform: a list page: its rows come from the list's entity through the list filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractListView extends BaseView implements IListView {
    private static final String CUSTOM_FILTER = "customfilter";
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private List<QFilter> searchFilters = new ArrayList<>();
    private List<Long> selectedMainOrgIds = new ArrayList<>();
    private IListDataProvider provider;

    public BillList getBillList() {
        for (Control c : controls.values()) {
            if (c instanceof BillList) {
                return (BillList) c;
            }
        }
        return null;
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

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        this.selectedMainOrgIds = orgIds;
    }

    public FilterContainer getFilterContainer() {
        for (Control c : controls.values()) {
            if (c instanceof FilterContainer) {
                return (FilterContainer) c;
            }
        }
        return null;
    }

    /** When the list opens, before its first rows: filterContainerInit; the columns' defaults become the chosen values. */
    public void initList() {
        FilterContainer container = getFilterContainer();
        if (container == null) {
            return;
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(container, new FilterContainerInitEvent(
                container.getCommonFilterColumns(), container.getSchemeFilterColumns(), container.getFastFilterColumns()));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        });
        for (FilterColumn column : container.getCommonFilterColumns()) {
            controlFilters.setFilter(column.getFieldName(), column.getValues());
        }
        record("filter columns: common " + container.getCommonFilterColumns() + ", scheme "
                + container.getSchemeFilterColumns() + ", fast " + container.getFastFilterColumns());
    }

    /** The list's filters, then setFilter on the list plug-ins, then the rows are read (through a plug-in's provider when one is set). */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getAllFilters());
        }
        filters.addAll(new ListCache(getPageCache()).getTreeListFilterParameter().getQFilters());
        filters.addAll(searchFilters);
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this, provider);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        });
        provider = providerArgs.getListDataProvider();
        BillList list = getBillList();
        if (provider == null) {
            list.load(e.getQFilters());
        } else {
            QueryBuilder query = new QueryBuilder();
            query.setEntityName(entityId);
            query.setSelectFields(list.getColumns());
            query.setFilters(e.getQFilters().toArray(new QFilter[0]));
            provider.setQueryBuilder(query);
            list.setRows(provider.getData(0, -1));
        }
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

    /** The user selects these rows (by primary key); each row carries its record's number. */
    public void select(Object... pks) {
        selectedRows.clear();
        Map<Object, String> numbers = new HashMap<>();
        MainEntityType type = entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId);
        if (type != null && type.getProperty(type.getNumberProperty()) != null && pks.length > 0) {
            for (DynamicObject row : QueryServiceHelper.query(entityId, "id," + type.getNumberProperty(),
                    new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))})) {
                numbers.put(row.get("id"), row.getString(type.getNumberProperty()));
            }
        }
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setNumber(numbers.get(pk));
            selectedRows.add(row);
        }
    }

    /**
     * The user searches: the given common filter values (field to values; other fields keep theirs) and fast
     * filters. filterContainerSearchClick, the rows under the remaining values, filterContainerAfterSearchClick,
     * then the container's after-search listeners.
     */
    public void search(Map<String, List<Object>> commonValues, List<QFilter> fastFilters) {
        FilterContainer container = getFilterContainer();
        Map<String, List<Object>> common = new LinkedHashMap<>();
        if (container != null) {
            for (FilterColumn column : container.getCommonFilterColumns()) {
                common.put(column.getFieldName(), controlFilters.getFilter(column.getFieldName()));
            }
        }
        common.putAll(commonValues);
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : common.entrySet()) {
            controlFilters.setFilter(entry.getKey(), entry.getValue());
            if (entry.getValue().isEmpty()) {
                continue;
            }
            Map<String, List<Object>> value = new HashMap<>();
            value.put("FieldName", new ArrayList<>(Arrays.asList((Object) entry.getKey())));
            value.put("Value", new ArrayList<>(entry.getValue()));
            customFilter.add(value);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put(CUSTOM_FILTER, customFilter);
        filterValues.put("fastfilter", new ArrayList<>());
        SearchClickEvent event = new SearchClickEvent(container, filterValues);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(container, event,
                customFilter.isEmpty() ? null : common, new ArrayList<>(fastFilters));
        record("search " + common + (fastFilters.isEmpty() ? "" : " fast " + fastFilters));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        });
        searchFilters = new ArrayList<>(fastFilters);
        List<Map<String, List<Object>>> remaining = filterValues.get(CUSTOM_FILTER);
        for (Map<String, List<Object>> value : remaining == null ? customFilter : remaining) {
            List<Object> values = value.get("Value");
            if (values != null && !values.isEmpty() && !(values.size() == 1 && "".equals(values.get(0)))) {
                searchFilters.add(new QFilter(value.get("FieldName").get(0).toString(), "in", values));
            }
        }
        refresh();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerAfterSearchClick(args);
            }
        });
        if (container != null) {
            for (SearchClickListener listener : new ArrayList<>(container.getAfterSearchClickListeners())) {
                listener.search(event);
            }
        }
    }

    /**
     * The user opens the F7 of a filter field: the plug-ins and the container's listeners may add filters and
     * parameters, then the F7 list of the referenced entity opens with them.
     */
    public void filterF7(String fieldName) {
        String refEntity = null;
        String propName = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        DynamicProperty prop = entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId).getProperty(propName);
        if (prop instanceof BasedataProp) {
            refEntity = ((BasedataProp) prop).getBaseEntityId();
        }
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(getFilterContainer(), fieldName, refEntity);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(event);
            }
        });
        FilterContainer container = getFilterContainer();
        if (container != null) {
            for (BeforeFilterF7SelectListener listener : new ArrayList<>(container.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
            }
        }
        ListShowParameter f7 = new ListShowParameter();
        f7.setFormId("bos_listf7");
        f7.setBillFormId(event.getRefEntityId());
        f7.setLookUp(true);
        f7.getOpenStyle().setShowType(ShowType.Modal);
        if (event.getQfilters() != null) {
            f7.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        }
        f7.setCustomParams(event.getCustomParams());
        showForm(f7);
    }

    /** The user opens a record of the list (its edit form); beforeShowBill may change how it opens. */
    public void openRow(Object pk) {
        showBill(pk, OperationStatus.EDIT);
    }

    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(event);
            }
        });
        showForm(parameter);
    }

    /** The list's own operations: new (and copy) open the edit form of a new record. */
    @Override
    protected OperationResult executeOperation(FormOperate operate) {
        if ("new".equals(operate.getType()) || "copy".equals(operate.getType())) {
            showBill(null, OperationStatus.ADDNEW);
            return new OperationResult();
        }
        return super.executeOperation(operate);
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
