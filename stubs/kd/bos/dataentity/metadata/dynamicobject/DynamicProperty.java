// Stand-in for the platform: a property of a dynamic type; `type` is the metadata's type word.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private String type = "text";
    private String caption;
    private JSONObject meta = new JSONObject();
    private IDataEntityType parent;

    public void init(String name, IDataEntityType parent, JSONObject meta) {
        this.name = name;
        this.parent = parent;
        if (meta != null) {
            this.meta = meta;
            this.alias = meta.getString("column");
            this.type = meta.getString("type") == null ? "text" : meta.getString("type");
            this.caption = meta.getString("caption");
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public JSONObject getMeta() {
        return meta;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public boolean isDbIgnore() {
        return alias == null;
    }

    public Object getDefaultValue() {
        return convert(meta.get("default"));
    }

    /** Converts a value to this property's kind, as a set or a read from the store does. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "text":
            case "combo":
            case "mulilang":
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
            case "time":
                return value instanceof Date ? value : value;
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
