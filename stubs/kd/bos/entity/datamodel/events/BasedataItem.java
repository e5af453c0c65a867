// Stand-in for the platform: a reference value of an imported row (field, referenced entity, the value searched by).
package kd.bos.entity.datamodel.events;

public class BasedataItem {
    private final String fieldKey;
    private final String entityNumber;
    private final String searchProp;
    private final String searchValue;

    public BasedataItem(String fieldKey, String entityNumber, String searchProp, String searchValue) {
        this.fieldKey = fieldKey;
        this.entityNumber = entityNumber;
        this.searchProp = searchProp;
        this.searchValue = searchValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The property searched by: number, name or id. */
    public String getSearchProp() {
        return searchProp;
    }

    public String getSearchValue() {
        return searchValue;
    }
}
