// Stand-in for the platform: the values chosen in a list's filter fields, by field name.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** The values of the field; an empty list (never null) when none is chosen. */
    public List<Object> getFilter(String fieldName) {
        return filters.computeIfAbsent(fieldName, k -> new ArrayList<>());
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ArrayList<>(values));
    }
}
