// Stand-in for the platform: the metadata service, answered from the form metadata files.
package kd.bos.service.metadata;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;

public class MetadataServiceImpl implements MetadataService {

    /** "ToolBar": the items of every toolbar of the form's list (the list layout with the form's list part). */
    @Override
    public String loadFormRuntimeMeta(String formId, short type, String key) {
        JSONObject result = new JSONObject();
        if (!"ToolBar".equals(key)) {
            return result.toJSONString();
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        JSONObject controls = FormRuntime.formMeta(parameter).getJSONObject("controls");
        JSONArray items = new JSONArray();
        if (controls != null) {
            for (Map.Entry<String, Object> c : controls.entrySet()) {
                if (c.getValue() instanceof JSONObject && "toolbar".equals(((JSONObject) c.getValue()).getString("type"))) {
                    JSONObject toolbarItems = ((JSONObject) c.getValue()).getJSONObject("items");
                    for (String item : toolbarItems == null ? new java.util.HashSet<String>() : toolbarItems.keySet()) {
                        JSONObject i = new JSONObject();
                        i.put("id", item);
                        items.add(i);
                    }
                }
            }
        }
        result.put("items", items);
        return result.toJSONString();
    }
}
