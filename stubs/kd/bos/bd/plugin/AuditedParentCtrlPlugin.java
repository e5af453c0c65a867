// Stand-in for the platform: a base-data control plug-in (metadata `ctrlPlugin`): only audited records may get lower-level records.
package kd.bos.bd.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

public class AuditedParentCtrlPlugin implements IBaseDataCtrlPlugin {

    /** The parents whose status is not audited (C), with the reason. */
    @Override
    public Map<Long, String> checkBeforeAddSubData(String entity, List<Long> parentIds) {
        Map<Long, String> refused = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,status",
                new QFilter[] {new QFilter("id", "in", parentIds)})) {
            if (!"C".equals(row.getString("status"))) {
                refused.put(row.getLong("id"), String.format("上级资料%s未审核，不能新增下级资料。", row.getString("number")));
            }
        }
        return refused;
    }
}
