// Stand-in for the platform: base-data control (control view, master id, use range, assignment), answered from entity metadata and the use tables.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRange;
import kd.bos.bd.engine.BaseDataUseRange.Rec;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Entity metadata keys read: `ctrlView` (number of the control view), `masterId` (master-id
 * property), `tree`, `custom` (personalisable entity, with an Exc table), `useOrgFunc`,
 * `ctrlPlugin` (class of the entity's IBaseDataCtrlPlugin). Default control strategies per create
 * org come from t_bd_ctrlstrgycfg (fentitynum, fcreateorgid, fctrlstrategy; org 0 = every org).
 */
public class BaseDataServiceHelper {

    private static final Log LOG = LogFactory.getLog(BaseDataServiceHelper.class);

    /** The control view (bos_org_viewschema: id, number, name, treetype), or null when none is configured. */
    public static DynamicObject getCtrlview(String entity) {
        String number = BaseDataUseRange.ctrlViewNumber(entity);
        if (number == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id,number,name,treetype",
                new QFilter[] {new QFilter("number", "=", number)});
    }

    /** The id of the control view, as a string; null when none is configured. */
    public static String getCtrlStgyViewSchema(String entity) {
        DynamicObject view = getCtrlview(entity);
        return view == null ? null : String.valueOf(view.getPkValue());
    }

    public static String getMasterIdPropName(String entity) {
        return BaseDataUseRange.meta(entity).getString("masterId");
    }

    public static String getMasterIdFieldName(String entity) {
        return BaseDataUseRange.column(entity, getMasterIdPropName(entity));
    }

    /** The org function of the entity's use orgs: the metadata's `useOrgFunc`, else the control view's tree type. */
    public static String getUseOrgFunc(String entity) {
        String func = BaseDataUseRange.meta(entity).getString("useOrgFunc");
        if (func == null) {
            DynamicObject view = getCtrlview(entity);
            func = view == null ? null : view.getString("treetype");
        }
        return func;
    }

    public static boolean isNoneCustomEntity(String entity) {
        return !BaseDataUseRange.isCustom(entity);
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        String className = BaseDataUseRange.meta(entity).getString("ctrlPlugin");
        if (className == null) {
            return null;
        }
        try {
            return (IBaseDataCtrlPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The records the org may use; null for an entity without org control. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Collections.singletonList(orgId), false);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean removeDup) {
        if (!BaseDataUseRange.isControlled(entity)) {
            return null;
        }
        return new QFilter("id", "in", new ArrayList<>(BaseDataUseRange.usableIds(entity, orgIds, removeDup)));
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[] {filter, getBaseDataFilter(entity, orgId)});
    }

    /** Rebuilds the use range `<table>_U` of the orgs from their registrations and the records they created. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        String table = BaseDataUseRange.table(entity);
        DBRoute route = BaseDataUseRange.route(entity);
        Map<Long, Rec> recs = BaseDataUseRange.records(entity, null);
        for (Long orgId : orgIds) {
            DB.execute(route, "delete from " + table + "_U where fuseorgid = ?", new Object[] {orgId});
            DB.execute(route, "insert into " + table + "_U (fdataid, fuseorgid) select distinct fdataid, fuseorgid from "
                    + table + "UseReg where fuseorgid = ?", new Object[] {orgId});
            for (Rec rec : recs.values()) {
                if (rec.createOrg == orgId) {
                    BaseDataUseRange.addUseRange(entity, rec.id, orgId);
                }
            }
        }
    }

    /** The default control strategy (possibly a comma list) of records the org creates; "" when none is configured. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        String strategy = DB.query(DBRoute.basedata,
                "select fctrlstrategy from t_bd_ctrlstrgycfg where lower(fentitynum) = lower(?) and fcreateorgid in (?, 0)"
                        + " order by fcreateorgid desc",
                new Object[] {entity, orgId == null || orgId.isEmpty() ? -1L : Long.parseLong(orgId)},
                rs -> rs.next() ? rs.getString(1) : null);
        return strategy == null ? "" : strategy;
    }

    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        Map<String, String> map = new HashMap<>();
        for (Long orgId : orgIds) {
            map.put(String.valueOf(orgId), getBdCtrlStrgy(entity, String.valueOf(orgId)));
        }
        return map;
    }

    /** The orgs that may create the entity's records: those configured in t_bd_ctrlstrgycfg (org 0: every org of the control view). */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> configured = DB.query(DBRoute.basedata,
                "select fcreateorgid from t_bd_ctrlstrgycfg where lower(fentitynum) = lower(?)", new Object[] {entity}, rs -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                    return list;
                });
        if (configured.contains(0L)) {
            DynamicObject view = getCtrlview(entity);
            return view == null ? new ArrayList<>() : OrgUnitServiceHelper.getAllOrgByViewId(view.getLong("id"), true);
        }
        return configured;
    }

    /**
     * Assigns the records from an org to orgs: each pair is registered in `<table>UseReg` and
     * `<table>_U`. The answer holds the failures (data id, org id, message); empty means success.
     */
    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entity, Long fromOrgId, List<Long> dataIds,
            List<Long> orgIds) {
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>();
        Map<Long, Rec> recs = BaseDataUseRange.records(entity, dataIds);
        String view = BaseDataUseRange.ctrlViewNumber(entity);
        Set<Long> units = DB.query(DBRoute.base, "select s.forgid from t_org_structure s join t_org_viewschema v"
                + " on v.fid = s.fviewid where v.fnumber = ? and s.fisctrlunit = '1' and s.fenable = '1'",
                new Object[] {view}, rs -> {
                    Set<Long> set = new LinkedHashSet<>();
                    while (rs.next()) {
                        set.add(rs.getLong(1));
                    }
                    return set;
                });
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(view, Collections.singletonList(fromOrgId), false);
        Set<Long> usable = BaseDataUseRange.usableIds(entity, Collections.singletonList(fromOrgId), false);
        String status = BaseDataUseRange.column(entity, "status");
        for (Long dataId : dataIds) {
            Rec rec = recs.get(dataId);
            for (Long orgId : orgIds) {
                String error = null;
                if (rec == null) {
                    error = "数据不存在。";
                } else if (!"1".equals(rec.strategy) && !"2".equals(rec.strategy)) {
                    error = "数据的控制策略不是分配型，不能分配。";
                } else if (!usable.contains(dataId)) {
                    error = "分配组织不能使用该数据。";
                } else if (status != null && !"C".equals(statusOf(entity, status, dataId))) {
                    error = "数据未审核，不能分配。";
                } else if (!units.contains(orgId)) {
                    error = "组织不是管控视图中的管控单元。";
                } else if (orgId == rec.createOrg) {
                    error = "不能分配给数据的创建组织。";
                } else if ("1".equals(rec.strategy) && !subOrgs.contains(orgId)) {
                    error = "逐级分配只能分配给分配组织的下级组织。";
                }
                if (error == null) {
                    BaseDataUseRange.register(entity, dataId, orgId, fromOrgId, rec.strategy);
                } else {
                    result.computeIfAbsent(dataId, k -> new LinkedHashMap<>()).put(orgId, error);
                }
            }
        }
        return result;
    }

    /**
     * Cancels the assignment of each record to each org: the pair leaves `<table>UseReg`,
     * `<table>_U` (and `<table>Exc`). A pair that was not assigned, or whose org assigned the
     * record on or holds a personalised copy of it, fails with its message.
     */
    public static List<CancelAssignResult> cancelAssign(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        List<CancelAssignResult> results = new ArrayList<>();
        Map<Long, Rec> recs = BaseDataUseRange.records(entity, null);
        Map<Long, Set<Long>> registered = BaseDataUseRange.registeredOrgs(entity, dataIds);
        String table = BaseDataUseRange.table(entity);
        for (Long dataId : dataIds) {
            Rec rec = recs.get(dataId);
            for (Long orgId : orgIds) {
                String error = null;
                if (rec == null) {
                    error = String.format("数据%s不存在。", dataId);
                } else if (!registered.get(dataId).contains(orgId)) {
                    error = String.format("数据%s没有分配给组织%s，不能取消分配。", number(entity, dataId), orgName(orgId));
                } else if (DB.query(BaseDataUseRange.route(entity), "select 1 from " + table
                        + "UseReg where fdataid = ? and fassignorgid = ? and fisassign = '1'",
                        new Object[] {dataId, orgId}, rs -> rs.next())) {
                    error = String.format("组织%s已将数据%s分配给下级组织，不能取消分配。", orgName(orgId), number(entity, dataId));
                } else if (hasCopy(recs, rec, orgId)) {
                    error = String.format("组织%s已个性化数据%s，不能取消分配。", orgName(orgId), number(entity, dataId));
                }
                CancelAssignResult result = new CancelAssignResult();
                result.setSuccess(error == null);
                result.setErrorMsg(error);
                if (error == null) {
                    BaseDataUseRange.unregister(entity, dataId, orgId);
                }
                results.add(result);
            }
        }
        return results;
    }

    /** After submit: each record's create org enters the use range `<table>_U`. */
    public static void baseDataSubmitHandler(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            String entity = obj.getDataEntityType().getName();
            long createOrg = obj.getLong("createorg_id");
            if (createOrg != 0L) {
                BaseDataUseRange.addUseRange(entity, (Long) obj.getPkValue(), createOrg);
            }
        }
    }

    /**
     * Personalises the record for its use org: the object becomes a copy with a new id (same master
     * id) created by the use org, and is saved; the use org enters the copy's use range.
     */
    public static void handleModify(DynamicObject data) {
        String entity = data.getDataEntityType().getName();
        long useOrg = data.getLong("useorg_id");
        String masterProp = getMasterIdPropName(entity);
        if (masterProp != null && data.getLong(masterProp) == 0L) {
            data.set(masterProp, data.getPkValue());
        }
        data.set("id", DB.genLongId(BaseDataUseRange.table(entity)));
        data.set("createorg", useOrg);
        if (data.getDataEntityType().getProperty("org") != null) {
            data.set("org", useOrg);
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        BaseDataUseRange.addUseRange(entity, (Long) data.getPkValue(), useOrg);
    }

    /** The original record is excluded (`<table>Exc`) for the subordinate orgs, which use the personalised copy. */
    public static void saveBaseDataExc(DynamicObject oldData, Long dataId, Long createOrgId, List<Long> subOrgIds) {
        String entity = oldData.getDataEntityType().getName();
        String exc = BaseDataUseRange.table(entity) + "Exc";
        for (Long orgId : subOrgIds) {
            if (!BaseDataUseRange.exists(entity, exc, dataId, orgId)) {
                DB.execute(BaseDataUseRange.route(entity), "insert into " + exc + " (fdataid, fuseorgid) values (?, ?)",
                        new Object[] {dataId, orgId});
            }
        }
    }

    /** After a transfer of the managing org: the new create org enters the record's use range. */
    public static void baseDataOrgChangeHandler(DynamicObject data) {
        baseDataSubmitHandler(new DynamicObject[] {data});
    }

    /** Records what it was given (the stand-in keeps no cache). */
    public static void clearCache(DynamicObject[] data) {
        LOG.info("clearCache of " + data.length + " records");
    }

    private static String statusOf(String entity, String column, Long dataId) {
        return DB.query(BaseDataUseRange.route(entity), "select " + column + " from " + BaseDataUseRange.table(entity)
                + " where " + BaseDataUseRange.column(entity, "id") + " = ?", new Object[] {dataId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static boolean hasCopy(Map<Long, Rec> recs, Rec rec, Long orgId) {
        long master = rec.masterId == 0L ? rec.id : rec.masterId;
        for (Rec other : recs.values()) {
            if (other.masterId == master && other.id != master && other.createOrg == orgId) {
                return true;
            }
        }
        return false;
    }

    private static String number(String entity, Long dataId) {
        String column = BaseDataUseRange.column(entity, "number");
        String number = column == null ? null : DB.query(BaseDataUseRange.route(entity), "select " + column + " from "
                + BaseDataUseRange.table(entity) + " where " + BaseDataUseRange.column(entity, "id") + " = ?",
                new Object[] {dataId}, rs -> rs.next() ? rs.getString(1) : null);
        return number == null ? String.valueOf(dataId) : number;
    }

    private static String orgName(Long orgId) {
        String name = DB.query(DBRoute.base, "select fname from t_org_org where fid = ?", new Object[] {orgId},
                rs -> rs.next() ? rs.getString(1) : null);
        return name == null ? String.valueOf(orgId) : name;
    }
}
