// Stand-in for the platform: a row selected in a list.
package kd.bos.entity.datamodel;

import java.util.Objects;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Rows are equal when their primary keys are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ListSelectedRow && Objects.equals(primaryKeyValue, ((ListSelectedRow) o).primaryKeyValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(primaryKeyValue);
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
