// Stand-in for the platform: the type of an entry's rows (table, pk, parent key and sequence columns from metadata).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private JSONObject meta = new JSONObject();

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public String getPkColumn() {
        return meta.getString("pk");
    }

    public String getParentColumn() {
        return meta.getString("fk");
    }

    public String getSeqColumn() {
        return meta.getString("seq");
    }
}
