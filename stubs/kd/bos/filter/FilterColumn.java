// Stand-in for the platform: a column of a list's filter panel (field name and default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String toString() {
        return fieldName;
    }

    /** Replaces the defaults by these values. */
    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        if (values != null) {
            defaultValues.addAll(values);
        }
    }

    /** Replaces the defaults by this one value (none when null). */
    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }
}
