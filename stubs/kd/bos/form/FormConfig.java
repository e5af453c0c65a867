// Stand-in for the platform: a form's metadata, read from metadata/form/<formId>.json.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final JSONObject meta;

    public FormConfig(JSONObject meta) {
        this.meta = meta;
    }

    public JSONObject getMeta() {
        return meta;
    }

    /** bill, list, treelist or form. */
    public String getKind() {
        String kind = meta.getString("kind");
        return kind == null ? "form" : kind;
    }

    /** The form's caption (metadata "caption"), else its entity's or its own id. */
    public LocaleString getCaption() {
        String caption = meta.getString("caption");
        return new LocaleString(caption != null ? caption
                : getEntityTypeId() != null ? getEntityTypeId() : meta.getString("number"));
    }

    /** How the form's records open from a list (metadata "viewShowType"; default a new tab). */
    public ShowType getViewShowType() {
        String type = meta.getString("viewShowType");
        return type == null ? ShowType.MainNewTabPage : ShowType.valueOf(type);
    }

    public String getEntityTypeId() {
        return meta.getString("entity");
    }

    public List<String> getPlugins() {
        List<String> plugins = new ArrayList<>();
        if (meta.getJSONArray("plugins") != null) {
            plugins.addAll(meta.getJSONArray("plugins").toJavaList(String.class));
        }
        return plugins;
    }

    /** Control key to its type ("label"), or to an object with "type" (and "items" for a toolbar). */
    public JSONObject getControls() {
        JSONObject controls = meta.getJSONObject("controls");
        return controls == null ? new JSONObject() : controls;
    }

    /** Operation key to {"type", "plugins", "validators"}; the form's own, before its entity's. */
    public JSONObject getOperations() {
        JSONObject ops = meta.getJSONObject("operations");
        return ops == null ? new JSONObject() : ops;
    }
}
