// Stand-in for the platform: a column of a list's filter container (field name, default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private String defaultValue;
    private List<Object> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** The values the column starts with: its default values, else its default value. */
    public List<Object> getValues() {
        List<Object> values = new ArrayList<>();
        if (defaultValues != null && !defaultValues.isEmpty()) {
            values.addAll(defaultValues);
        } else if (defaultValue != null) {
            values.add(defaultValue);
        }
        return values;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
