// Stand-in for the platform: reads form metadata from metadata/form/<formId>.json on the class path.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    /** The form's metadata, or null when it has no file. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = EntityMetadataCache.readMeta("metadata/form/" + formId + ".json");
        return meta == null ? null : new FormConfig(meta);
    }
}
