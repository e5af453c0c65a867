// Stand-in for the platform: list state kept in the page cache (the tree list's filter).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public class ListCache {
    public static final String TREE_FILTER = "treeListFilterParameter";
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The filter of the tree node the list shows (never null). */
    public FilterParameter getTreeListFilterParameter() {
        FilterParameter parameter = new FilterParameter();
        String text = pageCache.get(TREE_FILTER);
        if (text != null) {
            for (String filter : SerializationUtils.<String>fromJsonStringToList(text, String.class)) {
                parameter.getQFilters().add(QFilter.fromSerializedString(filter));
            }
        }
        return parameter;
    }

    public void setTreeListFilterParameter(FilterParameter parameter) {
        List<String> filters = new ArrayList<>();
        for (QFilter filter : parameter.getAllFilters()) {
            filters.add(filter.toSerializedString());
        }
        pageCache.put(TREE_FILTER, SerializationUtils.toJsonString(filters));
    }
}
