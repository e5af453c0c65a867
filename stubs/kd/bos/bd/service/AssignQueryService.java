// Stand-in for the platform: assignment queries over the use range of base data.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRange;
import kd.bos.bd.engine.BaseDataUseRange.Rec;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AssignQueryService {

    private final String entity;

    public AssignQueryService() {
        this(null);
    }

    public AssignQueryService(String entity) {
        this.entity = entity;
    }

    /** The assign-type records ("1", "2") the assign org uses and the selected org does not use yet. */
    public QFilter queryUnAssignDataFilter(Long selectedOrgId, Long assignOrgId) {
        Set<Long> ids = BaseDataUseRange.usableIds(entity, Collections.singletonList(assignOrgId), false);
        ids.removeAll(BaseDataUseRange.usableIds(entity, Collections.singletonList(selectedOrgId), false));
        Map<Long, Rec> recs = BaseDataUseRange.records(entity, ids);
        ids.removeIf(id -> !"1".equals(recs.get(id).strategy) && !"2".equals(recs.get(id).strategy));
        return new QFilter("id", "in", new ArrayList<>(ids));
    }

    /** The control units of the view below the org (not the org itself). */
    public Set<Long> getAllCuSubordinateOrgIds(Long viewId, Long orgId) {
        Set<Long> result = new LinkedHashSet<>(
                OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(orgId), false));
        Set<Long> units = DB.query(kd.bos.db.DBRoute.base,
                "select forgid from t_org_structure where fviewid = ? and fisctrlunit = '1'", new Object[] {viewId}, rs -> {
                    Set<Long> set = new LinkedHashSet<>();
                    while (rs.next()) {
                        set.add(rs.getLong(1));
                    }
                    return set;
                });
        result.retainAll(units);
        return result;
    }

    /** The records assigned to the org (its registrations in `<table>UseReg`). */
    public Collection<Long> getAssignTypeDataList(String entityNumber, Long orgId) {
        return DB.query(BaseDataUseRange.route(entityNumber), "select fdataid from " + BaseDataUseRange.table(entityNumber)
                + "UseReg where fuseorgid = ? and fisassign = '1'", new Object[] {orgId}, rs -> {
                    Set<Long> ids = new LinkedHashSet<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
    }
}
