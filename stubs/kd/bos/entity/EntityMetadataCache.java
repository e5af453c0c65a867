// Stand-in for the platform: entity metadata, read from metadata/entity/<number>.json on the class path.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        if (number == null) {
            return null;
        }
        String key = number.toLowerCase(Locale.ROOT);
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            JSONObject meta = readMeta("metadata/entity/" + key + ".json");
            if (meta == null) {
                throw new IllegalArgumentException("no metadata of entity " + number);
            }
            String kind = meta.getString("kind");
            type = "basedata".equals(kind) ? new BasedataEntityType()
                    : "bill".equals(kind) ? new BillEntityType() : new MainEntityType();
            type.setName(number);
            fill(type, meta);
            TYPES.put(key, type);
        }
        return type;
    }

    /** The operations of an entity as maps (key, type, and the rest of their metadata). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        JSONObject ops = getDataEntityType(number).getMeta().getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Map<String, Object> op = new HashMap<>(ops.getJSONObject(key));
                op.put("key", key);
                list.add(op);
            }
        }
        return list;
    }

    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        for (Map<String, Object> op : getDataEntityOperate(number)) {
            if (op.get("key").toString().equalsIgnoreCase(opKey)) {
                return op;
            }
        }
        return null;
    }

    /** Reads a JSON resource, or null when there is none. */
    public static JSONObject readMeta(String path) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(EntryType type, JSONObject meta) {
        type.setMeta(meta);
        type.setAlias(meta.getString("table"));
        JSONObject idMeta = new JSONObject();
        idMeta.put("type", meta.getString("pkType") == null ? "long" : meta.getString("pkType"));
        idMeta.put("column", meta.getString("pk"));
        DynamicProperty id = meta.getString("pkType") == null ? new LongProp() : newProperty(meta.getString("pkType"));
        id.init("id", type, idMeta);
        type.addProperty(id);
        JSONObject props = meta.getJSONObject("properties");
        if (props != null) {
            for (String name : props.keySet()) {
                JSONObject p = props.getJSONObject(name);
                DynamicProperty prop = newProperty(p.getString("type"));
                prop.init(name, type, p);
                type.addProperty(prop);
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                EntryType itemType = new EntryType();
                itemType.setName(name);
                fill(itemType, e);
                EntryProp prop = type instanceof MainEntityType ? new EntryProp() : new SubEntryProp();
                JSONObject p = new JSONObject();
                p.put("type", "entry");
                prop.init(name, type, p);
                prop.setItemType(itemType);
                type.addProperty(prop);
            }
        }
    }

    private static DynamicProperty newProperty(String kind) {
        switch (kind == null ? "text" : kind) {
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "date":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "mulilang":
                return new MuliLangTextProp();
            case "basedata":
            case "user":
                return new BasedataProp();
            case "org":
                return new OrgProp();
            case "parent":
                return new ParentBasedataProp();
            case "group":
                return new GroupProp();
            default:
                return new DynamicProperty();
        }
    }
}
