// Stand-in for the platform: a common filter column (caption, type, combo items, mandatory).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private boolean entityField = true;
    private LocaleString caption;
    private String type;
    private boolean mustInput;
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** What the user sees of the column. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getFieldName());
        if (caption != null) {
            text.append(" \"").append(caption).append('"');
        }
        if (type != null) {
            text.append(' ').append(type);
        }
        if (!comboItems.isEmpty()) {
            text.append(" items ").append(comboItems);
        }
        text.append(" default ").append(getValues());
        if (mustInput) {
            text.append(" mandatory");
        }
        return text.toString();
    }
}
