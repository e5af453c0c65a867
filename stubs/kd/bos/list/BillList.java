// Stand-in for the platform: the list control; holds the rows the list shows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.BeforeCreateListColumnsArgs;
import kd.bos.list.events.BeforeCreateListColumnsListener;
import kd.bos.list.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * The main list of a list page loads through the page; a list control on any other page loads
 * itself: its filter parameter (the custom filters, which SetFilterListeners may replace) and
 * its setFilter filter, through the data provider its listeners choose. Such a list keeps its
 * own selection across reloads.
 */
public class BillList extends Control {
    private String entityId;
    private String columns = "id";
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private QFilter filter;
    private int count;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Map<String, ListColumn> listColumns;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<BeforeCreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The list shows the records of that form's entity. */
    public void setBillFormId(String formId) {
        FormConfig form = FormMetadataCache.getFormConfig(formId);
        entityId = form == null || form.getEntityTypeId() == null ? formId : form.getEntityTypeId();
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

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addCreateListColumnsListener(BeforeCreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    /** The count of the last load, as its data provider gave it. */
    public int getCount() {
        return count;
    }

    /** Reads the rows of the list's entity that pass the filters. */
    public void load(List<QFilter> filters) {
        load(filters, null);
    }

    public void load(List<QFilter> filters, String orderBy) {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filters));
        if (filter != null) {
            e.getQFilters().add(filter);
        }
        e.getCustomQFilters().addAll(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            e.getCustomQFilters().add(filterParameter.getFilter());
        }
        new ArrayList<>(setFilterListeners).forEach(l -> l.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        new ArrayList<>(providerListeners).forEach(l -> l.createListDataProvider(args));
        IListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        QueryBuilder builder = new QueryBuilder(entityId, shownColumns(), all.toArray(new QFilter[0]));
        builder.setOrderBy(orderBy);
        provider.setQueryBuilder(builder);
        rows = provider.getData(0, -1);
        count = provider.getRealCount();
        selected.removeIf(row -> findRow(row.getPrimaryKeyValue()) == null);
    }

    /** The columns shown: the configured ones but those the columns listeners hid. */
    public String shownColumns() {
        if (listColumns == null) {
            listColumns = new LinkedHashMap<>();
            for (String c : columns.split(",")) {
                listColumns.put(c.trim(), new ListColumn(c.trim()));
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(listColumns);
            new ArrayList<>(columnsListeners).forEach(l -> l.beforeCreateListColumns(args));
        }
        List<String> shown = new ArrayList<>();
        for (String c : columns.split(",")) {
            ListColumn column = listColumns.get(c.trim());
            if (column == null || column.isVisible() || "id".equals(c.trim())) {
                shown.add(c.trim());
            }
        }
        return String.join(",", shown);
    }

    private boolean isPageList() {
        return view instanceof AbstractListView && ((AbstractListView) view).getBillList() == this;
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

    public void refresh() {
        if (isPageList()) {
            ((IListView) view).refresh();
            return;
        }
        load(new ArrayList<>());
        ((BaseView) view).record("list " + key + ": " + rows.size() + " rows, count " + count);
    }

    public void refreshData() {
        refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return isPageList() ? ((IListView) view).getSelectedRows() : selected;
    }

    /** The row shown for that primary key, or null. */
    public DynamicObject findRow(Object pk) {
        for (DynamicObject row : rows) {
            if (Objects.equals(String.valueOf(row.get("id")), String.valueOf(pk))) {
                return row;
            }
        }
        return null;
    }

    /** A selected row of that primary key, with the number the list shows for it. */
    public ListSelectedRow selectedRow(Object pk) {
        DynamicObject row = findRow(pk);
        Object key = row == null ? pk : row.get("id");
        return new ListSelectedRow(key, row != null && row.containsProperty("number") ? row.getString("number") : null);
    }

    /** The user selects these rows (by primary key). */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(selectedRow(pk));
        }
    }

    public void selectAllRows() {
        selected.clear();
        rows.forEach(row -> selected.add(selectedRow(row.get("id"))));
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public void clearEntryState() {
    }

    public void clearData() {
        rows = new DynamicObjectCollection();
        count = 0;
    }
}
