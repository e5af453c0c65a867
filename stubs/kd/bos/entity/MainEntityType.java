// Stand-in for the platform: the type of an entity read from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntryType {

    public String getAppId() {
        return getMeta().getString("appId");
    }

    public String getBillStatus() {
        String status = getMeta().getString("billStatus");
        return status == null && getProperty("status") != null ? "status" : status;
    }

    public String getNumberProperty() {
        String number = getMeta().getString("numberProp");
        return number == null ? "number" : number;
    }

    public String getNameProperty() {
        String name = getMeta().getString("nameProp");
        return name == null ? "name" : name;
    }

    public String getLocaleTable() {
        return getMeta().getString("localeTable");
    }

    /** The fields of the main entity by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The fields of the entity and of all its entries by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(EntryType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType(), fields);
            } else if (!"id".equals(p.getName()) || type instanceof MainEntityType) {
                fields.put(p.getName(), p);
            }
        }
    }
}
