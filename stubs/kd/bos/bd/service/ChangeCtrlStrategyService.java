// Stand-in for the platform: checks a change of control strategy against the records and their use tables.
package kd.bos.bd.service;

import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRange;
import kd.bos.bd.engine.BaseDataUseRange.Rec;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;

public class ChangeCtrlStrategyService {

    private final String entity;

    public ChangeCtrlStrategyService(String entity) {
        this.entity = entity;
    }

    /**
     * The records may change to the strategy when each exists, was created by the org and
     * (leaving an assign strategy) is assigned to no org; a change to an
     * assign strategy ("1", "2") needs the org to be a control unit of the control view.
     */
    public BaseDataResponse validate(Set<Long> ids, String strategy, String appId, Long orgId) {
        BaseDataResponse response = new BaseDataResponse();
        if (ids == null || ids.isEmpty()) {
            return fail(response, "请选择要变更控制策略的数据。");
        }
        Map<Long, Rec> recs = BaseDataUseRange.records(entity, ids);
        Map<Long, Set<Long>> assigned = BaseDataUseRange.registeredOrgs(entity, ids);
        for (Long id : ids) {
            Rec rec = recs.get(id);
            if (rec == null) {
                return fail(response, String.format("数据%s不存在。", id));
            }
            if (orgId == null || rec.createOrg != orgId) {
                return fail(response, "只能变更当前组织创建的数据的控制策略。");
            }
            if (("1".equals(rec.strategy) || "2".equals(rec.strategy)) && !assigned.get(id).isEmpty()) {
                return fail(response, "数据已分配给其他组织，不能变更控制策略。");
            }
        }
        if ("1".equals(strategy) || "2".equals(strategy)) {
            String view = BaseDataUseRange.ctrlViewNumber(entity);
            boolean unit = DB.query(DBRoute.base, "select 1 from t_org_structure s join t_org_viewschema v on v.fid = s.fviewid"
                    + " where v.fnumber = ? and s.forgid = ? and s.fisctrlunit = '1'", new Object[] {view, orgId},
                    rs -> rs.next());
            if (!unit) {
                return fail(response, "当前组织不是管控单元，不能变更为分配型控制策略。");
            }
        }
        return response;
    }

    private static BaseDataResponse fail(BaseDataResponse response, String message) {
        response.setSuccess(false);
        response.setErrorMsg(message);
        return response;
    }
}
