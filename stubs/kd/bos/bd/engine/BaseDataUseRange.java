// Stand-in for the platform: the base-data use range, read from the entity's metadata and its <table>_U, <table>UseReg and <table>Exc tables.
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Rules of use: an org uses a record it created; a record of strategy "5" (global share); one of
 * "6" created by one of its superiors in the control view; one of any strategy but "7" (private)
 * that the use range `<table>_U` (fdataid, fuseorgid) gives it. A row of `<table>Exc` (custom
 * entities) excludes the record for that org, and an org that holds a personalised copy (same
 * master id, id not the master id, created by that org) uses the copy instead of its master.
 * (Master ids of another entity do not make copies.) Assignment registers each pair in `<table>UseReg` (fdataid, fuseorgid, fassignorgid,
 * fctrlstrategy, fisassign) and `<table>_U`.
 */
public class BaseDataUseRange {

    /** One record's control columns. */
    public static class Rec {
        public long id;
        public long createOrg;
        public String strategy;
        public long masterId;
        public long parentId;
    }

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public static JSONObject meta(String entity) {
        return type(entity).getMeta();
    }

    public static String table(String entity) {
        return type(entity).getAlias();
    }

    public static DBRoute route(String entity) {
        return DBRoute.of(type(entity).getDBRouteKey());
    }

    /** The column of a property (case ignored), or null when the entity has no such stored property. */
    public static String column(String entity, String property) {
        if (property == null) {
            return null;
        }
        if ("id".equalsIgnoreCase(property)) {
            return meta(entity).getString("pk");
        }
        DynamicProperty prop = type(entity).getProperty(property);
        return prop == null ? null : prop.getAlias();
    }

    /** The control view number of the entity's metadata (`ctrlView`), or null. */
    public static String ctrlViewNumber(String entity) {
        return meta(entity).getString("ctrlView");
    }

    public static boolean isCustom(String entity) {
        return meta(entity).getBooleanValue("custom");
    }

    /** Whether the entity is under org control (it has a create org). */
    public static boolean isControlled(String entity) {
        return column(entity, "createorg") != null;
    }

    /** The control columns of the records (all records when ids is null), by id. */
    public static Map<Long, Rec> records(String entity, Collection<Long> ids) {
        Map<Long, Rec> map = new LinkedHashMap<>();
        if (ids != null && ids.isEmpty()) {
            return map;
        }
        String pk = column(entity, "id");
        String createOrg = column(entity, "createorg");
        String strategy = column(entity, "ctrlstrategy");
        DynamicProperty masterProp = meta(entity).getString("masterId") == null ? null
                : type(entity).getProperty(meta(entity).getString("masterId"));
        boolean otherMaster = masterProp instanceof BasedataProp
                && !entity.equalsIgnoreCase(((BasedataProp) masterProp).getBaseEntityId());
        String master = masterProp == null || otherMaster ? null : masterProp.getAlias();
        String parent = column(entity, "parent");
        StringBuilder sql = new StringBuilder("select ").append(pk).append(", ")
                .append(createOrg == null ? "0" : createOrg).append(", ")
                .append(strategy == null ? "''" : strategy).append(", ")
                .append(master == null ? "0" : master).append(", ")
                .append(parent == null ? "0" : parent)
                .append(" from ").append(table(entity));
        List<Object> params = new ArrayList<>();
        if (ids != null) {
            sql.append(" where ").append(pk).append(" in (");
            for (Long id : ids) {
                sql.append(params.isEmpty() ? "?" : ", ?");
                params.add(id);
            }
            sql.append(')');
        }
        sql.append(" order by ").append(pk);
        return DB.query(route(entity), sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                Rec rec = new Rec();
                rec.id = rs.getLong(1);
                rec.createOrg = rs.getLong(2);
                rec.strategy = rs.getString(3) == null ? "" : rs.getString(3).trim();
                rec.masterId = rs.getLong(4);
                rec.parentId = rs.getLong(5);
                map.put(rec.id, rec);
            }
            return map;
        });
    }

    /** The records the orgs use; with removeDup one record per master id (the master itself when used). */
    public static Set<Long> usableIds(String entity, Collection<Long> orgIds, boolean removeDup) {
        Map<Long, Rec> recs = records(entity, null);
        String view = ctrlViewNumber(entity);
        Set<Long> all = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            Set<Long> superiors = view == null ? Collections.emptySet()
                    : new HashSet<>(OrgUnitServiceHelper.getAllSuperiorOrgs(view, orgId));
            Set<Long> range = dataIds(entity, "_U", orgId);
            Set<Long> excluded = isCustom(entity) ? dataIds(entity, "Exc", orgId) : Collections.emptySet();
            Set<Long> usable = new LinkedHashSet<>();
            Set<Long> copiedMasters = new HashSet<>();
            for (Rec rec : recs.values()) {
                if (excluded.contains(rec.id)) {
                    continue;
                }
                boolean own = rec.createOrg == orgId;
                if (own || "5".equals(rec.strategy) || "6".equals(rec.strategy) && superiors.contains(rec.createOrg)
                        || !"7".equals(rec.strategy) && range.contains(rec.id)) {
                    usable.add(rec.id);
                    if (own && rec.masterId != 0L && rec.masterId != rec.id) {
                        copiedMasters.add(rec.masterId);
                    }
                }
            }
            usable.removeAll(copiedMasters);
            all.addAll(usable);
        }
        if (removeDup && orgIds.size() > 1) {
            Map<Long, Long> byMaster = new LinkedHashMap<>();
            for (Long id : all) {
                Rec rec = recs.get(id);
                long master = rec.masterId == 0L ? rec.id : rec.masterId;
                if (!byMaster.containsKey(master) || id == master) {
                    byMaster.put(master, id);
                }
            }
            return new LinkedHashSet<>(byMaster.values());
        }
        return all;
    }

    /** The data ids of `<table><suffix>` for the use org. */
    public static Set<Long> dataIds(String entity, String suffix, Long orgId) {
        String sql = "select fdataid from " + table(entity) + suffix + " where fuseorgid = ?";
        return DB.query(route(entity), sql, new Object[] {orgId}, rs -> {
            Set<Long> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /** The assigned use orgs of each record, from `<table>UseReg`. */
    public static Map<Long, Set<Long>> registeredOrgs(String entity, Collection<Long> dataIds) {
        Map<Long, Set<Long>> map = new HashMap<>();
        for (Long dataId : dataIds) {
            String sql = "select fuseorgid from " + table(entity) + "UseReg where fdataid = ? and fisassign = '1'";
            map.put(dataId, DB.query(route(entity), sql, new Object[] {dataId}, rs -> {
                Set<Long> orgs = new LinkedHashSet<>();
                while (rs.next()) {
                    orgs.add(rs.getLong(1));
                }
                return orgs;
            }));
        }
        return map;
    }

    /** Registers the assignment of a record to an org in `<table>UseReg` and `<table>_U`. */
    public static void register(String entity, long dataId, long orgId, long assignOrgId, String strategy) {
        String reg = table(entity) + "UseReg";
        if (!exists(entity, reg, dataId, orgId)) {
            DB.execute(route(entity), "insert into " + reg
                    + " (fdataid, fuseorgid, fassignorgid, fctrlstrategy, fisassign) values (?, ?, ?, ?, '1')",
                    new Object[] {dataId, orgId, assignOrgId, strategy});
        }
        addUseRange(entity, dataId, orgId);
    }

    /** Removes a record's pair from `<table>UseReg`, `<table>_U` and, for custom entities, `<table>Exc`. */
    public static void unregister(String entity, long dataId, long orgId) {
        List<String> suffixes = new ArrayList<>(java.util.Arrays.asList("UseReg", "_U"));
        if (isCustom(entity)) {
            suffixes.add("Exc");
        }
        for (String suffix : suffixes) {
            DB.execute(route(entity), "delete from " + table(entity) + suffix + " where fdataid = ? and fuseorgid = ?",
                    new Object[] {dataId, orgId});
        }
    }

    /** Adds the pair to the use range `<table>_U` when it is not there. */
    public static void addUseRange(String entity, long dataId, long orgId) {
        String range = table(entity) + "_U";
        if (!exists(entity, range, dataId, orgId)) {
            DB.execute(route(entity), "insert into " + range + " (fdataid, fuseorgid) values (?, ?)",
                    new Object[] {dataId, orgId});
        }
    }

    public static boolean exists(String entity, String tableName, long dataId, long orgId) {
        return DB.query(route(entity), "select 1 from " + tableName + " where fdataid = ? and fuseorgid = ?",
                new Object[] {dataId, orgId}, rs -> rs.next());
    }
}
