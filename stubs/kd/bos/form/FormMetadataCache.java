// Stand-in for the platform: reads form metadata from metadata/form/<formId>.json on the class path.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    /** The form's metadata; an entity without a form file has a plain form of its own; else null. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = EntityMetadataCache.readMeta("metadata/form/" + formId + ".json");
        if (meta == null && formId != null && EntityMetadataCache.readMeta("metadata/entity/" + formId + ".json") != null) {
            meta = new JSONObject();
            meta.put("entity", formId);
        }
        return meta == null ? null : new FormConfig(meta);
    }
}
