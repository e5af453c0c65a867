/*
 * Assigns base data records from one assigning organization to a set of target organizations and
 * saves a control log for the operation. The constructor validates its inputs, resolves the
 * entity's master id column and property and the number property, and loads organization numbers.
 * executeAssign either assigns everything to all target organizations in one batch (strategy "2")
 * or walks assignMap level by level from the assigning organization (strategy "1"). It merges the
 * per-data, per-organization results into one map. During the level walk, data is replaced by, or
 * stopped at, personalized copies a parent organization already created for the same master.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataAssignService {

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private String entity;

    private Long assignOrgId;

    /**
     * Either "1" for level-by-level assignment through assignMap or "2" for direct batch
     * assignment; the constructor rejects any other value.
     */
    private String strategy;

    /**
     * Column name of the master id, used in raw SQL and in the comparison that tells personalized
     * copies from master rows.
     */
    private String masterIdField;

    /**
     * ORM property path of the master id, used to filter and to read loaded objects.
     */
    private String masterIdProp;

    /**
     * 编码属性，其他主档类型取主档的编码
     */
    private final String numberPro;

    /**
     * 组织间数据控制方案分配组织集合，key--父组织id，value--子组织集合
     */
    private Map<Long, Set<Long>> assignMap;

    private Set<Long> orgIds;

    /**
     * Numbers of the target organizations keyed by id, read from T_ORG_ORG when the service is
     * built.
     */
    private Map<Long, String> orgNumMap;

    public BaseDataAssignService(String entity, Long assignOrgId, String strategy, Set<Long> orgIds,
                                 Map<Long, Set<Long>> assignMap) {
        if(StringUtils.isBlank(entity)) {
            throw new KDBizException("entity can not be null.");
        }
        this.entity = entity;
        if(null == assignOrgId) {
            throw new KDBizException("assignOrgId can not be null.");
        }
        this.assignOrgId = assignOrgId;
        boolean isAssignStrategy = "2".equals(strategy) || "1".equals(strategy);
        if(!isAssignStrategy) {
            throw new KDBizException("strategy is not assign type.");
        }
        this.strategy = strategy;
        if(CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException("'orgIds' can not be empty.");
        }
        this.orgIds = orgIds;
        // assignMap is required only for strategy "1"; with "2" it may be empty or null.
        if("1".equals(strategy) && CollectionUtils.isEmpty(assignMap)) {
            throw new KDBizException("gradually strategy type's data, 'assignMap' can not be empty.");
        }
        this.assignMap = assignMap;
        this.masterIdField = BaseDataServiceHelper.getMasterIdFieldName(entity);
        this.masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        // For entities of the other master id type, the number is read from the master record
        // through the masterid property.
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
        SqlBuilder builder = new SqlBuilder();
        builder.append("SELECT FID,FNUMBER FROM T_ORG_ORG WHERE ");
        builder.appendIn("FID", orgIds.toArray());
        // Organization ids with no row in T_ORG_ORG simply get no entry in this map.
        this.orgNumMap = DB.query(DBRoute.base, builder, (resultset) -> {
            Map<Long, String> orgNumMap = new HashMap<>(16);
            while (resultset.next()) {
                orgNumMap.put(resultset.getLong("FID"), resultset.getString("FNUMBER"));
            }
            return orgNumMap;
        } );
    }

    /**
     * 基础资料分配
     * @param dataIds 基础资料id集合
     * @return Map<Long, Map<Long, String>> key-基础资料id，value-需要分配的组织id（key--组织id，value--错误信息）
     */
    public Map<Long, Map<Long, String>> executeAssign(List<Long> dataIds) {
        if(CollectionUtils.isEmpty(dataIds)) {
            // Empty input returns an immutable empty map without running any query or writing a
            // log.
            return Collections.emptyMap();
        }
        Map<Long, String> dataIdNumberMap = initDataNumber(dataIds);
        Map<Long, Map<Long, String>> checkAssignRes = new HashMap<>(16);
        // strategy cannot be null here, because the constructor accepted only "1" or "2".
        if(strategy.equals("2")) {
            checkAssignRes = BaseDataServiceHelper.batchAssignWithDetail(entity, assignOrgId, dataIds, new ArrayList<>(orgIds));
        } else {
            // These are the id, control strategy, number and master id that the level walk reads
            // from each personalized record.
            String selectFields = String.join(",", "id", "ctrlstrategy", this.numberPro, this.masterIdProp);
            handleAssignDataByLevel(assignOrgId, checkAssignRes, dataIds, dataIdNumberMap, selectFields);
        }

        addAssignLog(dataIds, assignOrgId, orgIds, dataIdNumberMap, checkAssignRes);
        return checkAssignRes;
    }

    private Map<Long, String> initDataNumber(List<Long> dataIds) {
        // Reads fid and fnumber straight from the entity's table on its database route, giving
        // data numbers keyed by id.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, fnumber from ");
        builder.append(dt.getAlias());
        builder.append(" where ");
        builder.appendIn("fid", dataIds.toArray());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, (resultset) -> {
            Map<Long, String> idNumber = new HashMap<>(16);
            while (resultset.next()) {
                idNumber.put(resultset.getLong("FID"), resultset.getString("FNUMBER"));
            }
            return idNumber;
        });
    }

    /**
     * 逐级分配：按分配组织集合从分配组织逐级往下分配数据。若当前组织已有相同主档的个性化数据，
     *     仅当其控制策略为“1”时改为分配该个性化数据，否则不再往下分配
     * @param parentId 分配组织id
     * @param dataIds 需要分配的业务实体数据
     */
    private void handleAssignDataByLevel(Long parentId, Map<Long, Map<Long, String>> checkAssignRes, List<Long> dataIds,
                                         Map<Long, String> dataIdNumberMap, String selectFields) {
        // Recursion stops at an organization with no entry in assignMap or when nothing is left to
        // assign, so the walk follows the assignMap tree.
        if(!assignMap.containsKey(parentId) || CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        Map<Long, Long> dataIdMasterIdMap = getDataIdMasterIdMap(dataIds);
        // Matches rows of the same masters created by the parent organization whose id differs
        // from their master id, that is, personalized copies rather than the master rows.
        QFilter[] filters = new QFilter[]{
                new QFilter(masterIdProp, "in", dataIdMasterIdMap.values()),
                QFilter.sqlExpress("id", "!=", masterIdField),
                new QFilter("createorg", "=", parentId)
        };
        Map<Object, DynamicObject> individuation = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
        Map<Long, String> personalDataMap = new HashMap<>(individuation.size());
        for(DynamicObject data : individuation.values()) {
            Long mid = BaseDataCommonService.getLongPropertyFromDynamicObject(data, masterIdProp);
            Object dataId = data.getPkValue();
            // Packs id and control strategy into one string, for example "1001_1" for record 1001
            // with strategy "1"; the number is also added to the shared id-to-number map.
            personalDataMap.put(mid, dataId + "_" + data.getString("ctrlstrategy"));
            dataIdNumberMap.put((Long) dataId, data.getString(numberPro));
        }
        List<Long> assignDataIds = new ArrayList<>(dataIds.size());
        for (Long dataId : dataIds) {
            Long masterId = dataIdMasterIdMap.get(dataId);
            if (personalDataMap.containsKey(masterId)) {
                // With "1001_1" the strategy part is "1", so record 1001 is assigned in place of
                // the original. Any other strategy drops this master from this level and every
                // level below.
                if ("1".equals(personalDataMap.get(masterId).split("_")[1])) {
                    assignDataIds.add(Long.valueOf(personalDataMap.get(masterId).split("_")[0]));
                }
                continue;
            }
            assignDataIds.add(dataId);
        }
        // This local list shadows the orgIds field and holds only the direct children of parentId.
        List<Long> orgIds = new ArrayList<>(assignMap.get(parentId));
        Map<Long, Map<Long, String>> checkAssignReMap = BaseDataServiceHelper.batchAssignWithDetail(entity, parentId, assignDataIds, orgIds);

        if(!CollectionUtils.isEmpty(checkAssignReMap)) {
            for(Map.Entry<Long, Map<Long, String>> entry : checkAssignReMap.entrySet()) {
                // Results for the same data id from different levels are merged, so one data id
                // gathers organization entries across the whole walk.
                checkAssignRes.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).putAll(entry.getValue());
            }
        }

        for (Long org : orgIds) {
            // Each child assigns on to its own children with the ids actually assigned at this
            // level, so substituted personalized ids carry down.
            handleAssignDataByLevel(org, checkAssignRes, assignDataIds, dataIdNumberMap, selectFields);
        }
    }

    private Map<Long, Long> getDataIdMasterIdMap(List<Long> dataIds) {
        Map<Long, Long> dataIdMasterIdMap = new HashMap<>(dataIds.size());
        SqlBuilder builder = new SqlBuilder();
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        builder.append("select fid,").append(masterIdField);
        builder.append(" from ").append(dt.getAlias());
        builder.append(" where ");
        builder.appendIn("fid", new ArrayList<>(dataIds));
        // try-with-resources closes the DataSet once its rows are read.
        try (DataSet ds = DB.queryDataSet(BaseDataAssignService.class.getName(), DBRoute.of(dt.getDBRouteKey()), builder)) {
            for(Row row : ds){
                dataIdMasterIdMap.put(row.getLong("fid"), row.getLong(masterIdField));
            }
        }

        return dataIdMasterIdMap;
    }

    /**
     * 添加日志
     */
    private void addAssignLog(List<Long> dataIds, Long assignOrgId, Collection<Long> orgIds,
                              Map<Long, String> dataIdNumberMap, Map<Long, Map<Long, String>> checkAssignReMap) {
        if(CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        List<BaseDataCtrlLog> loges = new ArrayList<>(dataIds.size());
        String opName = ResManager.loadKDString("分配", "BaseDataAssignService_0", SYSTEM_TYPE);
        // A single log entry is built for the entity and assigning organization, then saved
        // through the batch log service.
        BaseDataCtrlLog log = new BaseDataCtrlLog("basedata", entity, opName, assignOrgId, "");
        loges.add(log);
        BDCtrlLogServiceHelper.saveLogBatch(loges);
    }

}
