// Stand-in for the platform: common base-data control answers, from the entity's metadata (`newModel`, `tree`, `masterId`, `longNumberDLM`, `ctrlView`) and its use tables.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRange;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataCommonService extends AbstractBaseDataService {

    /** Whether the entity keeps its data in the new (multi-org) model: its metadata says so, or the setting `newmodel` lists it. */
    public static boolean isNewModel(String entity) {
        String listed = RequestContext.getSetting("newmodel");
        return BaseDataUseRange.meta(entity).getBooleanValue("newModel")
                || listed != null && Arrays.asList(listed.toLowerCase().split("\\s*,\\s*")).contains(entity.toLowerCase());
    }

    public static boolean isTreeType(String entity) {
        return BaseDataUseRange.meta(entity).getBooleanValue("tree");
    }

    /** Whether the master id refers to a record of another entity (which keeps number and name). */
    public static boolean isOtherMasterIdType(String entity) {
        String masterId = BaseDataUseRange.meta(entity).getString("masterId");
        DynamicProperty prop = masterId == null ? null : BaseDataUseRange.type(entity).getProperty(masterId);
        return prop instanceof BasedataProp && !entity.equalsIgnoreCase(((BasedataProp) prop).getBaseEntityId());
    }

    /** The long-number delimiter of the entity's metadata, "." when none is given. */
    public static String getLongNumberDLM(String entity) {
        String dlm = BaseDataUseRange.meta(entity).getString("longNumberDLM");
        return dlm == null || dlm.isEmpty() ? "." : dlm;
    }

    /** The use range of the orgs (one record per master id for non-tree data), and'ed with the given filters. */
    public QFilter getBaseDataFuzzQueryFilter(String entity, List<QFilter> filters, Set<Long> orgIds) {
        QFilter result = BaseDataServiceHelper.getBaseDataFilter(entity, new ArrayList<>(orgIds),
                !isTreeType(entity) && orgIds.size() > 1);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    result = result == null ? filter : result.and(filter);
                }
            }
        }
        return result == null ? QFilter.isNotNull("id") : result;
    }

    /** Child org to its direct superior in the control view, for the orgs and their superiors below the top org. */
    public Map<Long, Long> getChild2ParentOrgMap(List<Long> orgIds, Long topOrgId, String entity) {
        String view = BaseDataUseRange.ctrlViewNumber(entity);
        Map<Long, Long> map = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> chain = OrgUnitServiceHelper.getAllSuperiorOrgs(view, orgId);
            chain.add(orgId);
            int start = Math.max(chain.indexOf(topOrgId), 0);
            for (int i = start + 1; i < chain.size(); i++) {
                map.put(chain.get(i), chain.get(i - 1));
            }
        }
        return map;
    }

    /** New model: gives each record without one the next bit index, and its own index and id as source. */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] objs, String entity) {
        String column = BaseDataUseRange.column(entity, "bitindex");
        if (column == null) {
            return;
        }
        long next = DB.query(BaseDataUseRange.route(entity), "select coalesce(max(" + column + "), 0) from "
                + BaseDataUseRange.table(entity), rs -> rs.next() ? rs.getLong(1) : 0L);
        for (DynamicObject obj : objs) {
            if (obj.getLong("bitindex") == 0L) {
                obj.set("bitindex", ++next);
            }
            if (obj.containsProperty("srcindex") && obj.getLong("srcindex") == 0L) {
                obj.set("srcindex", obj.get("bitindex"));
            }
            if (obj.containsProperty("sourcedata") && getLongPropertyFromDynamicObject(obj, "sourcedata") == 0L) {
                obj.set("sourcedata", obj.getPkValue());
            }
        }
    }

    /**
     * New model, after submit: each record's create org enters its use range. The use range is kept by bit
     * index, so a record whose bit index another record already holds cannot be registered.
     */
    public void handleSubmitNewCtrlData(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            String entity = obj.getDataEntityType().getName();
            String column = BaseDataUseRange.column(entity, "bitindex");
            if (column != null && DB.query(BaseDataUseRange.route(entity), "select 1 from " + BaseDataUseRange.table(entity)
                    + " where " + column + " = ? and " + BaseDataUseRange.column(entity, "id") + " <> ?",
                    new Object[] {obj.getLong("bitindex"), obj.getPkValue()}, rs -> rs.next())) {
                throw new KDBizException(String.format("数据%s的位图索引%s已被其他数据占用。", obj.getString("number"),
                        obj.getLong("bitindex")));
            }
        }
        BaseDataServiceHelper.baseDataSubmitHandler(objs);
    }

    /** New model: the records move to the target org (create org and org), whose use range replaces theirs (registrations dropped). */
    public void changeOrgPermOnNewModel(String entity, DynamicObject targetOrg, List<Long> ids, Long currentOrgId) {
        String table = BaseDataUseRange.table(entity);
        String pk = BaseDataUseRange.column(entity, "id");
        String org = BaseDataUseRange.column(entity, "org");
        Object target = targetOrg.getPkValue();
        for (Long id : ids) {
            DB.execute(BaseDataUseRange.route(entity), "update " + table + " set "
                    + BaseDataUseRange.column(entity, "createorg") + " = ?" + (org == null ? "" : ", " + org + " = ?")
                    + " where " + pk + " = ?", org == null ? new Object[] {target, id} : new Object[] {target, target, id});
            DB.execute(BaseDataUseRange.route(entity), "delete from " + table + "_U where fdataid = ?", new Object[] {id});
            DB.execute(BaseDataUseRange.route(entity), "delete from " + table + "UseReg where fdataid = ?", new Object[] {id});
            BaseDataUseRange.addUseRange(entity, id, (Long) target);
        }
    }
}
