// Stand-in for the platform: a list's filter panel. Its metadata lists the common columns
// ({"fieldName", "defaultValues"}; the value "loginorg" stands for the login org), the main-org field, and the
// field names of the scheme ("scheme") and fast ("fast") filter columns.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private JSONObject meta = new JSONObject();
    private final List<FilterColumn> columns = new ArrayList<>();
    private final List<FilterColumn> schemeColumns = new ArrayList<>();
    private final List<FilterColumn> fastColumns = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<SearchClickListener> afterSearchClickListeners = new ArrayList<>();
    private List<Long> selectedMainOrgIds = new ArrayList<>();
    private LocaleString title;

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
        record("title " + key + ": " + title.getLocaleValue());
    }

    public LocaleString getTitle() {
        return title;
    }

    /** The common columns. */
    public List<FilterColumn> getColumns() {
        return columns;
    }

    /** The common column of the field, or null. */
    public FilterColumn getColumn(String fieldName) {
        return columns.stream().filter(c -> c.getFieldName().equalsIgnoreCase(fieldName)).findFirst().orElse(null);
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastColumns;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The listener hears each search after the list has reloaded. */
    public void addAfterSearchClickListener(SearchClickListener listener) {
        afterSearchClickListeners.add(listener);
    }

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> ids) {
        selectedMainOrgIds = ids;
        record("main orgs " + ids);
    }

    /** Builds the columns from the metadata and raises filterContainerInit; the defaults become the chosen values. */
    public void init() {
        JSONArray list = meta.getJSONArray("columns");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            CommonFilterColumn column = new CommonFilterColumn(c.getString("fieldName"));
            JSONArray defaults = c.getJSONArray("defaultValues");
            for (int j = 0; defaults != null && j < defaults.size(); j++) {
                String v = defaults.getString(j);
                column.getDefaultValues().add("loginorg".equals(v) ? String.valueOf(RequestContext.get().getOrgId()) : v);
            }
            columns.add(column);
        }
        for (String name : names("scheme")) {
            schemeColumns.add(new FilterColumn(name));
        }
        for (String name : names("fast")) {
            fastColumns.add(new FilterColumn(name));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, columns, schemeColumns, fastColumns);
        fire(p -> p.filterContainerInit(args));
        for (FilterColumn c : columns) {
            ((IListView) view).getControlFilters().setFilter(c.getFieldName(), c.getDefaultValues());
            record("filter " + c.getFieldName() + " default " + c.getDefaultValues() + describe(c));
        }
        if (!schemeColumns.isEmpty() || !fastColumns.isEmpty()) {
            record("filter scheme " + fieldNames(schemeColumns) + " fast " + fieldNames(fastColumns));
        }
    }

    /** The user searches with these values of one field; the main orgs are the values of the main-org field. */
    public void search(String fieldName, Object... values) {
        search(Collections.singletonMap(fieldName, Arrays.asList(values)), new ArrayList<>());
    }

    /**
     * The user searches with the values of these fields (the other common columns keep their chosen values) and
     * the fast filters: filterContainerSearchClick and filterContainerAfterSearchClick, the list reloads (the fast
     * filters apply), then the after-search listeners.
     */
    public void search(Map<String, List<Object>> values, List<QFilter> fastFilters) {
        Map<String, List<Object>> fieldValues = new LinkedHashMap<>();
        for (FilterColumn column : columns) {
            List<Object> chosen = ((IListView) view).getControlFilters().getFilter(column.getFieldName());
            if (!chosen.isEmpty() && !values.containsKey(column.getFieldName())) {
                fieldValues.put(column.getFieldName(), new ArrayList<>(chosen));
            }
        }
        fieldValues.putAll(values);
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        List<Long> mainOrgs = new ArrayList<>();
        for (Map.Entry<String, List<Object>> field : fieldValues.entrySet()) {
            Map<String, List<Object>> entry = new HashMap<>();
            entry.put("FieldName", new ArrayList<>(Arrays.asList((Object) field.getKey())));
            entry.put("Value", new ArrayList<>(field.getValue()));
            customFilter.add(entry);
            ((IListView) view).getControlFilters().setFilter(field.getKey(), field.getValue());
            if (field.getKey().equalsIgnoreCase(meta.getString("mainOrg"))) {
                for (Object v : field.getValue()) {
                    if (v != null && v.toString().matches("\\d+")) {
                        mainOrgs.add(Long.valueOf(v.toString()));
                    }
                }
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", customFilter);
        filterValues.put("fastfilter", new ArrayList<>());
        selectedMainOrgIds = mainOrgs;
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues, mainOrgs);
        args.setCurrentCommonFilter(fieldValues.isEmpty() ? null : new LinkedHashMap<>(fieldValues));
        args.setFastQFilters(new ArrayList<>(fastFilters));
        record("search " + fieldValues + (fastFilters.isEmpty() ? "" : " fast " + fastFilters));
        fire(p -> p.filterContainerSearchClick(args));
        fire(p -> p.filterContainerAfterSearchClick(args));
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).setSearchFilters(fastFilters);
        }
        ((IListView) view).refresh();
        for (SearchClickListener listener : new ArrayList<>(afterSearchClickListeners)) {
            listener.search(args.getSearchClickEvent());
        }
    }

    /**
     * The user opens the F7 of a field: beforeF7Select (plug-ins, then listeners), then the lookup list of the
     * referenced entity with the event's filters and custom parameters (and the list's orgs as its use orgs).
     */
    public void f7(String fieldName) {
        BeforeFilterF7SelectEvent args = new BeforeFilterF7SelectEvent(this, fieldName);
        DynamicProperty prop = EntityMetadataCache.getDataEntityType(view.getEntityId())
                .getProperty(fieldName.split("\\.")[0]);
        if (prop instanceof BasedataProp) {
            args.setRefEntityId(((BasedataProp) prop).getBaseEntityId());
        }
        fire(p -> p.filterContainerBeforeF7Select(args));
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(args);
        }
        ListShowParameter f7 = new ListShowParameter();
        f7.setBillFormId(args.getRefEntityId());
        f7.setLookUp(true);
        f7.getOpenStyle().setShowType(ShowType.Modal);
        if (args.getQfilters() != null) {
            f7.getListFilterParameter().getQFilters().addAll(args.getQfilters());
        }
        f7.setCustomParams(args.getCustomParams());
        if (prop instanceof BasedataProp && view instanceof AbstractListView) {
            // the list's org(s) are the F7's use org (one) or use orgs (several)
            List<Long> orgs = ((AbstractListView) view).getSelectedMainOrgIds();
            if (orgs.size() == 1) {
                f7.setUseOrgId(orgs.get(0));
            } else {
                f7.setUseOrgIds(new ArrayList<>(orgs));
            }
        }
        view.showForm(f7);
    }

    private List<String> names(String key) {
        JSONArray array = meta.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    private static List<String> fieldNames(List<FilterColumn> list) {
        List<String> names = new ArrayList<>();
        list.forEach(c -> names.add(c.getFieldName()));
        return names;
    }

    /** What a plug-in set on a common column: caption, type, combo items, mandatory. */
    private static String describe(FilterColumn c) {
        if (!(c instanceof CommonFilterColumn)) {
            return "";
        }
        CommonFilterColumn column = (CommonFilterColumn) c;
        return (column.getCaption() == null ? "" : " caption " + column.getCaption())
                + (column.getType() == null ? "" : " type " + column.getType())
                + " items " + column.getComboItems() + (column.isMustInput() ? " mandatory" : "");
    }

    private void fire(java.util.function.Consumer<AbstractListPlugin> event) {
        ((BaseView) view).fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void record(String text) {
        ((BaseView) view).record(text);
    }
}
