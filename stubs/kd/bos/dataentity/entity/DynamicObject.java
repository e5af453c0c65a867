// Stand-in for the platform: a record of a dynamic type. Names are matched without regard to case;
// "a.b" walks references; "<ref>_id" reads or sets a reference by id; a reference set by id is loaded when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.OrmEngine;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(key(p.getName()), new DynamicObjectCollection(
                        ((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            }
        }
        if (type.getProperty("id") != null) {
            values.put("id", 0L);
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return (type != null && type.getProperty(name) != null) || values.containsKey(key(name));
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        String key = key(name);
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null && !values.containsKey(key)) {
            if (key.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
                return getRefId(name.substring(0, name.length() - 3));
            }
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                if (head instanceof Number && "id".equals(key.substring(dot + 1))) {
                    return head;
                }
            }
            // A name that is no property, no reference id and no path gives null in this stub,
            // where the platform throws for a property the type does not have.
            return null;
        }
        Object value = values.get(key);
        if (value instanceof LazyRef) {
            LazyRef ref = (LazyRef) value;
            value = OrmEngine.loadReference(ref.entity, ref.id);
            values.put(key, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        String key = key(name);
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null && key.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (prop instanceof BasedataProp) {
            values.put(key, toReference((BasedataProp) prop, value));
        } else if (prop instanceof DynamicProperty && !(prop instanceof EntryProp)) {
            values.put(key, ((DynamicProperty) prop).convert(value));
        } else {
            // A name the type does not have is stored here as well in this stub, where the
            // platform throws for a missing property.
            values.put(key, value);
        }
    }

    private boolean isRef(String name) {
        return type != null && type.getProperty(name) instanceof BasedataProp;
    }

    private static Object toReference(BasedataProp prop, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String id = value.toString().trim();
        if (id.isEmpty() || "0".equals(id)) {
            return null;
        }
        Object pk = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
        if (pk instanceof String && id.matches("-?\\d+")) {
            pk = Long.valueOf(id);
        }
        return new LazyRef(prop.getBaseEntityId(), pk);
    }

    /** The id of a reference, without loading it: 0 when empty. */
    public Object getRefId(String name) {
        Object value = values.get(key(name));
        if (value instanceof LazyRef) {
            return ((LazyRef) value).id;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    /** A copy with the same values; entry rows are copied too, references are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject r = row.copy();
                    r.setParent(copy);
                    copied.add(r);
                }
                v = copied;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    /** A reference known by id, loaded when first read. */
    private static final class LazyRef {

        private final String entity;
        private final Object id;

        LazyRef(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }
}
