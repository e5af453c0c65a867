// Stand-in for the platform: a list's filter panel. Its metadata lists the common columns
// ({"fieldName", "defaultValues"}; the value "loginorg" stands for the login org) and the main-org field.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;

public class FilterContainer extends Control {
    private JSONObject meta = new JSONObject();
    private final List<FilterColumn> columns = new ArrayList<>();
    private List<Long> selectedMainOrgIds = new ArrayList<>();

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> ids) {
        selectedMainOrgIds = ids;
        record("main orgs " + ids);
    }

    /** Builds the columns from the metadata and raises filterContainerInit. */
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
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, new ArrayList<>(columns));
        fire(p -> p.filterContainerInit(args));
        for (FilterColumn c : columns) {
            String items = c instanceof CommonFilterColumn ? " items " + ((CommonFilterColumn) c).getComboItems() : "";
            record("filter " + c.getFieldName() + " default " + c.getDefaultValues() + items);
        }
    }

    /** The user searches with these values of one field; the main orgs are the values of the main-org field. */
    public void search(String fieldName, Object... values) {
        Map<String, List<Object>> entry = new HashMap<>();
        entry.put("FieldName", new ArrayList<>(Arrays.asList((Object) fieldName)));
        entry.put("Value", new ArrayList<>(Arrays.asList(values)));
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", new ArrayList<>(Arrays.asList(entry)));
        filterValues.put("fastfilter", new ArrayList<>());
        List<Long> mainOrgs = new ArrayList<>();
        if (fieldName.equalsIgnoreCase(meta.getString("mainOrg"))) {
            for (Object v : values) {
                if (v != null && v.toString().matches("\\d+")) {
                    mainOrgs.add(Long.valueOf(v.toString()));
                }
            }
        }
        selectedMainOrgIds = mainOrgs;
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues, mainOrgs);
        fire(p -> p.filterContainerSearchClick(args));
        fire(p -> p.filterContainerAfterSearchClick(args));
        ((IListView) view).refresh();
    }

    /** The user opens the F7 of a field: beforeF7Select, then the lookup list of the referenced entity. */
    public void f7(String fieldName) {
        BeforeFilterF7SelectEvent args = new BeforeFilterF7SelectEvent(this, fieldName);
        fire(p -> p.filterContainerBeforeF7Select(args));
        BasedataProp prop = (BasedataProp) EntityMetadataCache.getDataEntityType(view.getEntityId())
                .getProperty(fieldName.split("\\.")[0]);
        ListShowParameter f7 = new ListShowParameter();
        f7.setBillFormId(prop.getBaseEntityId());
        f7.setLookUp(true);
        f7.getOpenStyle().setShowType(ShowType.Modal);
        f7.getListFilterParameter().getQFilters().addAll(args.getQfilters());
        view.showForm(f7);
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
