/*
 * Cancels the assignment of base data records to using organizations. For each selected pair of
 * data id and org id, it decides whether the pair may be removed, deletes the allowed pairs from
 * the UseReg, Exc and _U tables, clears the filter cache, shows one result notice and writes one
 * app log entry per pair. The constructors copy the caller's maps into fields, and the
 * five-argument form also loads parent links, control strategies and the org parent chain that the
 * tree checks need. cancelAssign is the entry point: the permission, tree-integrity, plugin and
 * custom checks each remove org ids from the shared dataId2UseOrgIdMap and add blocked
 * "dataId+orgId" keys to unableCancelDataIdOrgSet, which the per-pair loop then honours. A block
 * spreads upward to parent data and, under strategy "1", to parent organizations.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@Deprecated
public class BaseDataCancelAssignService {

	private static final Log LOG = LogFactory.getLog(BaseDataCancelAssignService.class);

	/**
	 * Resource project key passed to every ResManager lookup in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";
	private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
	/**
	 * Suffixes appended to the entity's table alias: deleteDataInfo deletes the same pairs from
	 * all three tables, and getDataUseRegMap reads the UseReg table.
	 */
	private static final String SUFFIX_BD_USE_REG = "UseReg";
	private static final String SUFFIX_BD_EXC = "Exc";
	private static final String SUFFIX_BD_USE_RANGE = "_U";
	/**
	 * Permission item checked in preValidate; a checkPermission result of 0 stops the operation
	 * before anything else runs.
	 */
	private static final String PERM_UN_ASSIGN = "80513209000000ac";

	private static final String PARAM_ENTITY_NUMBER = "entityNumber";
	private static final String FIELD_ORG_ID = "org.id";
	private static final String FIELD_ORG_PARENT_ID = "parent.id";

	private IFormView view;

	/**
	 * Keys of pairs that failed a plugin or custom check, built as the data id text followed by
	 * the org id text, e.g. data 12 and org 345 give "12345"; read by callers through
	 * getFailedKey.
	 */
	private List<String> failedKey = new ArrayList<>(10);

	/**
	 * Data number mapped to the org name where a personalized record was found;
	 * showCancelAssignTip shows one entry taken from the key set.
	 */
	private Map<String, String> personalDataMap = new HashMap<>(16);

	/**
	 * Records loaded by initDataInfo for every data id that shares a master id with a selected
	 * record, keyed by primary key, so unselected records of the same master are included.
	 */
	private Map<Object, DynamicObject> baseDataMap = new HashMap<>(16);

	/**
	 * Data id text to display number, used only for messages and log descriptions.
	 */
	private Map<String, String> dataId2NumberMap = new HashMap<>(16);

	/**
	 * Working selection: data id text to the org ids still to be cancelled. The checks remove org
	 * ids from these sets in place, so whatever remains when copyCancelData runs is what the main
	 * loop may cancel. putAll copies only the outer map, so these sets are the caller's objects.
	 */
	private Map<String, Set<Long>> dataId2UseOrgIdMap = new HashMap<>(16);

	/**
	 * Org id text to org name; its keys also set the org range used in init and
	 * checkTreeDataIntegrity.
	 */
	private Map<String, String> useOrgId2NameMap = new HashMap<>(16);

	/**
	 * Child data id to parent data id, stored by init only when the parent is itself selected;
	 * every upward walk over data ends where this map has no entry.
	 */
	private Map<Long, Long> dataId2PidMap = new HashMap<>(16);

	/**
	 * Data id to its create org name, used to name the org in the tree-integrity message.
	 */
	private Map<Long, String> dataId2OrgNameMap = new HashMap<>(16);

	// key-父数据id，value-仍存在分配的下级数据的创建组织名称
	private Map<Long, Set<String>> unableCancelAssignDataMap = new HashMap<>(16);

	// 下级组织到上级组织的关系，key是下级组织
	private Map<Long, Long> child2ParentOrgMap = new HashMap<>(16);

	// 数据id对应的控制策略
	private Map<Long, String> dataStrategyMap = new HashMap<>(16);

	/**
	 * Blocked pairs as concatenated "dataId+orgId" keys; the main loop skips any pair found here,
	 * including pairs blocked after the loop started.
	 */
	private Set<String> unableCancelDataIdOrgSet = new HashSet<>(16);

	/**
	 * Set only by the five-argument constructor; while false, none of the parent/child propagation
	 * runs.
	 */
	private boolean isTreeTypeBaseData = false;

	/**
	 * Field read for a record's number: the master's number for entities of another master id
	 * type, otherwise the record's own number.
	 */
	private String numberField;

	/**
	 * Property that holds the master id; getMasterIdFromDynamicObject lists the value forms it
	 * accepts.
	 */
	private String masterIdPropName;

	/**
	 * Each null argument is rejected with KDBizException, checked in argument order, and the view
	 * is stored before the maps are checked. The four-argument form leaves isTreeTypeBaseData
	 * false and numberField and masterIdPropName null.
	 */
	public BaseDataCancelAssignService(IFormView formView, Map<String, Set<Long>> dataId2UseOrgIdMap,
			Map<String, String> useOrgId2NameMap, Map<String, String> dataId2NumberMap) {
		if (null == formView) {
			throw new KDBizException("formView can not be null.");
		}
		this.view = formView;
		if (null == dataId2UseOrgIdMap) {
			throw new KDBizException("dataId2UseOrgIdMap can not be null.");
		}
		this.dataId2UseOrgIdMap.putAll(dataId2UseOrgIdMap);
		if (null == useOrgId2NameMap) {
			throw new KDBizException("useOrgId2NameMap can not be null.");
		}
		this.useOrgId2NameMap.putAll(useOrgId2NameMap);
		if (null == dataId2NumberMap) {
			throw new KDBizException("dataId2NumberMap can not be null.");
		}
		this.dataId2NumberMap.putAll(dataId2NumberMap);
	}

	/**
	 * Adds the entity-specific setup: tree type, number field and master id property are resolved
	 * before init, because init reads isTreeTypeBaseData.
	 */
	public BaseDataCancelAssignService(IFormView formView, Map<String, Set<Long>> dataId2UseOrgIdMap,
			Map<String, String> useOrgId2NameMap, Map<String, String> dataId2NumberMap, String entity) {
		this(formView, dataId2UseOrgIdMap, useOrgId2NameMap, dataId2NumberMap);
		this.isTreeTypeBaseData = BaseDataCommonService.isTreeType(entity);

		boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entity);
		this.numberField = isOtherMasterIdType ? "masterid.number" : "number";
		this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
		init(entity);
	}

	public IFormView getView() {
		return this.view;
	}

	public List<String> getFailedKey() {
		return failedKey;
	}

	/**
	 * Does nothing for non-tree entities or an empty selection. One cached load fetches every
	 * selected record plus every record whose parent is selected, recording strategy and create
	 * org name for each; it then asks for each selected org's parent within the entity's control
	 * view, filling child2ParentOrgMap.
	 */
	private void init(String entity) {
		if (!isTreeTypeBaseData || dataId2UseOrgIdMap.isEmpty()) {
			return;
		}

		Set<Long> selectDataIds = new HashSet<>(16);
		dataId2UseOrgIdMap.keySet().forEach(dataId -> selectDataIds.add(Long.valueOf(dataId)));

		String selectFields = "id,createorg.name,parent.id,ctrlstrategy";
		QFilter[] filters = new QFilter[] {
				new QFilter(FIELD_ORG_PARENT_ID, "in", selectDataIds).or(new QFilter("id", "in", selectDataIds)) };
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields,
				filters);
		for (Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
			DynamicObject data = entry.getValue();
			Long dataId = data.getLong("id");
			Long pId = data.getLong(FIELD_ORG_PARENT_ID);
			dataStrategyMap.put(dataId, data.getString("ctrlstrategy"));
			dataId2OrgNameMap.put(dataId, data.getString("createorg.name"));
			// Links to unselected parents are dropped, so upward walks stop at the highest
			// selected ancestor; e.g. with 3 under 2 under 1 and only 2 and 3 selected, 3 maps to
			// 2 and 2 maps to nothing, while an unselected child 4 under 3 still maps to 3.
			if (!selectDataIds.contains(pId)) {
				continue;
			}
			dataId2PidMap.put(dataId, pId);
		}
		// 获取组织关系map
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);

		OrgTreeParam orgTreeParam = new OrgTreeParam();
		orgTreeParam.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		orgTreeParam.setOrgViewId((Long) ctrlView.getPkValue());

		List<Long> orgIds = new ArrayList<>(useOrgId2NameMap.size());
		useOrgId2NameMap.keySet().forEach(orgId -> orgIds.add(Long.valueOf(orgId)));
		orgTreeParam.setOrgRangeList(orgIds);

		// The root of the tree built over the selected org range becomes the top org passed to
		// getChild2ParentOrgMap.
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
		Long topOrgId = Long.valueOf(rootNode.getId());
		// 获取下级组织到上级组织的关系
		child2ParentOrgMap.putAll(new BaseDataCommonService().getChild2ParentOrgMap(orgIds, topOrgId, entity));
	}

	/**
	 * Returns true only when at least one pair went to the delete. The checks that prune the
	 * selection (tree integrity, then the plugin) all run before copyCancelData, so the loop
	 * starts from the pruned sets; the records and org maps are built in between.
	 */
	public boolean cancelAssign(String entity, Long currentOrgId) {
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		if (!preValidate(entity, currentOrgId) || null == ctrlView) {
			return false;
		}
		if (isTreeTypeBaseData) {
			checkTreeDataIntegrity(entity);
		}

		// Filled as a side effect of getBusinessCancelAssignCheckData and then used by
		// initDataInfo; it holds every selected data id, even one whose org set was emptied by the
		// tree check.
		Set<Long> dataIds = new HashSet<>(dataId2UseOrgIdMap.size());
		List<Long[]> unAssignDataList = getBusinessCancelAssignCheckData(dataIds);
		List<Object[]> checkResult = businessValidate(entity, unAssignDataList);

		initDataInfo(entity, dataIds);
		Map<Long, List<Long>> masterId2IdMap = getMasterIdToIdInfo();
		// directSubOrgIdsMap covers only the selected orgs and their direct children.
		// dataUseRegMap holds child-org registrations made by assignment under strategy "1".
		// isNotCuDataUseRegMap holds those not made by assignment, leaving out currentOrgId.
		Map<Long, List<Long>> directSubOrgIdsMap = getDirectSubOrgIdsMap(ctrlView);
		Map<Long, List<Long>> dataUseRegMap = getDataCuUseRegMap(directSubOrgIdsMap, entity);
		Map<Long, List<Long>> isNotCuDataUseRegMap = getIsNotCuDataUseRegMap(directSubOrgIdsMap, entity, currentOrgId);

		Map<Long, Set<Long>> unableCancelData = new HashMap<>(dataId2UseOrgIdMap.size());

		// isNoneCustomEntity false means a custom entity; only then are master ids,
		// personalized-data checks and subordinate-org expansion used.
		boolean customEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
		Long viewId = (Long) ctrlView.getPkValue();

		List<Object[]> params = new ArrayList<>();

		// The loop walks a snapshot: exclusions triggered inside it still change
		// dataId2UseOrgIdMap and unableCancelDataIdOrgSet, and the set check at the top of the
		// inner loop is what makes those blocks apply to later pairs.
		Map<String, Set<Long>> cancelDataMap = copyCancelData();
		for (Entry<String, Set<Long>> entry : cancelDataMap.entrySet()) {
			Long currentDataId = Long.valueOf(entry.getKey());
			// Stays 0 for non-custom entities, so packCustomDataParams finds no list unless some
			// loaded record resolves to master id 0.
			Long masterId = 0L;
			DynamicObject baseData = baseDataMap.get(currentDataId);
			if (customEntity) {
				masterId = getMasterIdFromDynamicObject(baseData);
			}

			Set<Long> useOrgIds = entry.getValue();
			String strategy = baseData.getString("ctrlstrategy");
			Set<Long> subOrgIds = new HashSet<>(0);
			// 获取下级组织
			if (customEntity && "1".equals(strategy)) {
				subOrgIds.addAll(
						OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, new ArrayList<>(useOrgIds), true));
			}
			for (Long orgId : useOrgIds) {
				// 校验数据是否可以被取消分配
				if (unableCancelDataIdOrgSet.contains(currentDataId.toString() + orgId)) {
					// 不可取消数据
					continue;
				}
				// A personalized record fails the pair and adds it to failedKey; such pairs are
				// not added to unableCancelData, so they do not appear in the sub-org message.
				if (customEntity && customValidate(masterId2IdMap, currentDataId, masterId, orgId, subOrgIds)) {
					// 校验定制化实体是否存在下级组织存在个性化数据
					failedKey.add(currentDataId.toString() + orgId);
					continue;
				}
				// An org with no direct children in the structure is cancelled as a single pair,
				// without the non-assigned child registrations or the same-master records that
				// later steps add.
				List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
				if (CollectionUtils.isEmpty(directSubOrgIds)) {
					params.add(packCancelParams(currentDataId, orgId));
					continue;
				}

				// 下级组织是否存在分配
				Long unableOrgId = getAlreadyAssignSubOrgId(useOrgIds, currentDataId, directSubOrgIdsMap,
						dataUseRegMap, orgId);
				if (null != unableOrgId) {
					unableCancelData.computeIfAbsent(currentDataId, k -> new HashSet<>(1)).add(orgId);
					continue;
				}

				// Besides the pair itself, two kinds of pairs are also deleted: non-assigned
				// registrations in direct child orgs outside the selection, and the same org for
				// every record that shares the master id.
				params.add(packCancelParams(currentDataId, orgId));

				// 下级组织下的特殊情况数据
				params.addAll(packNotCuParams(isNotCuDataUseRegMap, currentDataId, useOrgIds, directSubOrgIds));

				// 取消分配以主数据id为维度
				params.addAll(packCustomDataParams(masterId2IdMap, currentDataId, masterId, orgId));
			}
		}
		// Cache keys are cleared for every org id left in the selection sets after pruning,
		// whether or not its pair was deleted.
		Set<Long> userOrgIds = new HashSet<>(16);
		dataId2UseOrgIdMap.values().forEach(userOrgIds::addAll);
		deleteDataInfo(entity, params, userOrgIds);

		// The tip and the log come after the delete; if a delete throws, neither runs.
		showCancelAssignTip(checkResult, unableCancelData);
		writOpLog(params, entity, currentOrgId);
		return !params.isEmpty();
	}

	/**
	 * Each set is copied, so removing org ids from the live sets during the loop neither changes
	 * the sets being iterated nor raises a ConcurrentModificationException.
	 */
	private Map<String, Set<Long>> copyCancelData() {
		Map<String, Set<Long>> copy = new HashMap<>(dataId2UseOrgIdMap.size());
		for (Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}
		return copy;
	}

	/**
	 * 校验树形数据的完整性：<br>
	 * 选中的父数据在某组织取消分配时，如果未选中的下级数据仍分配在该组织，则父数据在该组织不可取消分配。
	 */
	private void checkTreeDataIntegrity(String entity) {
		// Only parent links loaded by init are checked, so a child counts only when its parent is
		// selected and the child itself is not. Example: parent 10 selected for orgs 1 and 2,
		// unselected child 11 still assigned in org 2: 10 is blocked in org 2, only org 1 stays,
		// and 11's create org name is kept for the message.
		Set<Long> selectDataIds = new HashSet<>(16);
		dataId2UseOrgIdMap.keySet().forEach(dataId -> selectDataIds.add(Long.valueOf(dataId)));
		Set<Long> orgIds = new HashSet<>(useOrgId2NameMap.size());
		useOrgId2NameMap.keySet().forEach(orgId -> orgIds.add(Long.valueOf(orgId)));
		// key-使用组织id,value-已分配的数据id
		Map<Long, Set<Long>> assignDataInfo = getAssignDataInfo(selectDataIds, orgIds, entity);

		Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
		for (Entry<Long, Long> entry : dataId2PidMap.entrySet()) {
			Long dataId = entry.getKey();
			Long pid = entry.getValue();
			Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(pid.toString());
			if (selectDataIds.contains(dataId) || CollectionUtils.isEmpty(selectOrgIds)) {
				// 下级数据也在本次取消范围内，或父数据没有要取消分配的组织，无需校验数据完整性
				continue;
			}

			for (Long orgId : selectOrgIds) {
				Set<Long> assignDataId = assignDataInfo.get(orgId);
				if (CollectionUtils.isEmpty(assignDataId) || !assignDataId.contains(dataId)) {
					continue;
				}
				unableCancelData2OrgMap.computeIfAbsent(pid, k -> new HashSet<>(16)).add(orgId);
				unableCancelAssignDataMap.computeIfAbsent(pid, k -> new HashSet<>(16))
						.add(dataId2OrgNameMap.get(dataId));
			}
		}
		// Propagation to parent orgs and parent data follows the strategy rules in
		// excludeUnableCancelData.
		excludeUnableCancelData(unableCancelData2OrgMap);
	}

	/**
	 * For each blocked data id with strategy "1" or "2", the blocked orgs are removed from its
	 * selection, their keys are recorded, and the block is propagated. Strategy values are read
	 * from dataStrategyMap, which init fills only for tree data. A record with any other value, or
	 * none, is skipped entirely, so even its direct pair stays selected.
	 */
	private void excludeUnableCancelData(Map<Long, Set<Long>> unableCancelData2OrgMap) {
		for (Entry<Long, Set<Long>> entry : unableCancelData2OrgMap.entrySet()) {
			Long dataId = entry.getKey();
			String strategy = dataStrategyMap.get(dataId);

			if (!"1".equals(strategy) && !"2".equals(strategy)) {
				// 仅控制策略为1或2的数据需要处理上下级影响
				continue;
			}
			Set<Long> unableCancelOrgIds = entry.getValue();
			Set<Long> selectOrgId = dataId2UseOrgIdMap.get(dataId.toString());
			if (!CollectionUtils.isEmpty(selectOrgId)) {
				selectOrgId.removeAll(unableCancelOrgIds);
			}
			for (Long unableCancelOrgId : unableCancelOrgIds) {
				unableCancelDataIdOrgSet.add(dataId.toString() + unableCancelOrgId);
				// Example for strategy "1": data 10 blocked at org C, whose parent is B under A,
				// also loses B and A; if 10's selected parent is 9, then 9 loses C, B and A too.
				if ("1".equals(strategy)) {
					// 从当前组织开始往上遍历，依次排除上级组织和上级数据对应的组织
					Long parentOrgId = child2ParentOrgMap.get(unableCancelOrgId);
					eachExcludeUnableCancelOrg(parentOrgId, dataId2UseOrgIdMap.get(dataId.toString()), dataId);
					eachExcludeUnableCancelData(unableCancelOrgId, dataId);
				} else {
					// 递归排除上级数据在该组织的取消分配
					eachExcludeUnableCancelDataOnFreeType(dataId, unableCancelOrgId);
				}
			}
		}
	}

	/**
	 * Walks up from the given org through child2ParentOrgMap, recording a key and removing each
	 * org from selectOrgIds. It stops at an org with no parent or once the set is empty, so higher
	 * orgs are then not recorded.
	 */
	private void eachExcludeUnableCancelOrg(Long parentOrgId, Set<Long> selectOrgIds, Long dataId) {
		if (CollectionUtils.isEmpty(selectOrgIds) || null == parentOrgId) {
			// 父组织为空或者选择的组织为空，结束遍历。
			return;
		}

		unableCancelDataIdOrgSet.add(dataId.toString() + parentOrgId);
		selectOrgIds.remove(parentOrgId);
		parentOrgId = child2ParentOrgMap.get(parentOrgId);
		eachExcludeUnableCancelOrg(parentOrgId, selectOrgIds, dataId);
	}

	/**
	 * Walks up the data chain. For each ancestor record with orgs still selected, it removes
	 * currentOrgId and all of that org's ancestors, because the org walk starts at currentOrgId
	 * itself. Ancestors with nothing selected are passed over, and the walk ends at a record with
	 * no entry in dataId2PidMap.
	 */
	private void eachExcludeUnableCancelData(Long currentOrgId, Long currentDataId) {
		Long parentDataId = dataId2PidMap.get(currentDataId);
		if (null == parentDataId) {
			// 父数据为空，结束遍历
			return;
		}

		Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(parentDataId.toString());

		if (!CollectionUtils.isEmpty(selectOrgIds)) {
			// 从父数据要取消分配的组织中排除当前组织及其上级组织
			eachExcludeUnableCancelOrg(currentOrgId, selectOrgIds, parentDataId);
		}
		eachExcludeUnableCancelData(currentOrgId, parentDataId);
	}

	/**
	 * Removes only the same org from this record and from every selected ancestor, recording each
	 * key, until dataId2PidMap gives no parent.
	 */
	private void eachExcludeUnableCancelDataOnFreeType(Long dataId, Long currentOrgId) {
		if (null == dataId) {
			// 无数据，结束遍历。
			return;
		}

		unableCancelDataIdOrgSet.add(dataId.toString() + currentOrgId);
		Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(dataId.toString());
		if (!CollectionUtils.isEmpty(selectOrgIds)) {
			selectOrgIds.remove(currentOrgId);
		}
		dataId = dataId2PidMap.get(dataId);
		eachExcludeUnableCancelDataOnFreeType(dataId, currentOrgId);
	}

	/**
	 * 查询范围内的分配记录<br>
	 * key-使用组织id，value-已分配的数据id
	 */
	private Map<Long, Set<Long>> getAssignDataInfo(Set<Long> dataIds, Set<Long> orgIds, String entity) {

		// Child ids from dataId2PidMap are added because the check concerns unselected children.
		// Their _U rows, limited to the selected orgs, are grouped by org.
		Set<Long> allDataIds = new HashSet<>(dataIds);
		allDataIds.addAll(dataId2PidMap.keySet());

		MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
		SqlBuilder builder = new SqlBuilder();
		builder.append(String.format("select fdataid, fuseorgid from %s_u where ", dt.getAlias()));
		builder.appendIn("fdataid", allDataIds.toArray(new Object[0])).append(" and ");
		builder.appendIn("fuseorgid", orgIds.toArray(new Object[0])).append(";");

		return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
			Map<Long, Set<Long>> result = new HashMap<>(16);
			while (rs.next()) {
				result.computeIfAbsent(rs.getLong("fuseorgid"), k -> new HashSet<>(16)).add(rs.getLong("fdataid"));
			}
			return result;
		});
	}

	/**
	 * 取消定制化基础资料时，需要同步取消同主数据id下的数据分配记录
	 * 
	 * @param masterId2IdMap masterId和id的关系map
	 * @param currentDataId 当前选中的数据id
	 * @param masterId 数据的主数据id
	 * @param orgId 当前需要执行取消分配的除下级组织外的组织
	 * @return List<Object[]> 需要删除的同主数据id下的数据分配记录
	 */
	private List<Object[]> packCustomDataParams(Map<Long, List<Long>> masterId2IdMap, Long currentDataId, Long masterId,
			Long orgId) {
		// When it returns pairs, they include the master record itself, because masterId2IdMap
		// lists every loaded record under the master; it returns nothing when the current record
		// is the master.
		List<Long> dataIds = masterId2IdMap.get(masterId);
		// 当前数据不是主数据时，需要同步取消同主数据id下数据在该组织的分配
		if (currentDataId.equals(masterId) || CollectionUtils.isEmpty(dataIds)) {
			return Collections.emptyList();
		} else {
			List<Object[]> params = new ArrayList<>(dataIds.size());
			dataIds.forEach(dataId -> {
				// 同主数据id的数据需要同步取消同一个组织的分配
				params.add(packCancelParams(dataId, orgId));
			});
			return params;
		}
	}

	/**
	 * 取消某个组织下特殊分配方式的数据
	 * 
	 * @param isNotCuDataUseRegMap 取消范围内下级组织中不是由分配产生的使用登记记录，key-数据id
	 * @param currentDataId 当前数据id
	 * @param useOrgIds 本次取消分配的组织id
	 * @param directSubOrgIds 当前分配的组织的下级组织id
	 * @return List<Object[]> 需要取消分配的数据
	 */
	private List<Object[]> packNotCuParams(Map<Long, List<Long>> isNotCuDataUseRegMap, Long currentDataId,
			Set<Long> useOrgIds, List<Long> directSubOrgIds) {
		// Example: children 5 and 6 both hold non-assigned registrations and 6 is in the
		// selection; only (data, 5) is returned, because 6 gets its own pass through the main
		// loop.
		List<Long> isNotCuOrgIds = getIsNotCuOrgIds(currentDataId, directSubOrgIds, isNotCuDataUseRegMap);
		if (CollectionUtils.isEmpty(isNotCuOrgIds)) {
			return Collections.emptyList();
		}
		List<Object[]> params = new ArrayList<>(isNotCuOrgIds.size());
		for (Long notCuOrgId : isNotCuOrgIds) {
			// 组织不是当前选择分配的组织
			if (!useOrgIds.contains(notCuOrgId)) {
				params.add(packCancelParams(currentDataId, notCuOrgId));
			}
		}
		return params;
	}

	/**
	 * Order is data id then org id, matching the two placeholders of the delete SQL and the
	 * lookups in writOpLog.
	 */
	private Object[] packCancelParams(Long dataId, Long orgId) {
		Object[] param = new Object[2];
		param[0] = dataId;
		param[1] = orgId;
		return param;
	}

	/**
	 * Permission is checked for the current user in currentOrgId under the form's app id. A 0
	 * result shows an error; an empty selection shows a tip; either way cancelAssign returns
	 * false.
	 */
	private boolean preValidate(String entity, long currentOrgId) {
		String appId = getView().getFormShowParameter().getAppId();
		RequestContext context = RequestContext.get();
		if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), currentOrgId, appId, entity,
				PERM_UN_ASSIGN) == 0) {
			String message = ResManager.loadKDString("该用户没有取消分配权限。", "BaseDataCancelAssignService_1", SYSTEM_TYPE,
					new Object[0]);
			getView().showErrorNotification(message);
			return false;
		}

		if (dataId2UseOrgIdMap.isEmpty()) {
			String message = ResManager.loadKDString("请选择要取消分配的数据。", "BaseDataCancelAssignService_2", SYSTEM_TYPE,
					new Object[0]);
			getView().showTipNotification(message);
			return false;
		}
		return true;
	}

	/**
	 * 业务校验
	 */
	private List<Object[]> businessValidate(String entity, List<Long[]> unAssignDataList) {
		// 内置校验
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
		// Without a plugin no checks run and the result is empty, so the tip cannot report plugin
		// failures.
		if (null == baseDataCtrlPlugin) {
			return Collections.emptyList();
		}

		Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
		// The detailed check is tried first; only when it returns nothing is the older check used,
		// with its pairs padded by an empty message so every row reads [dataId, orgId, message].
		List<Object[]> checkResult = baseDataCtrlPlugin.unAssignCheckWitchDetail(unAssignDataList);
		// 业务校验
		if (CollectionUtils.isEmpty(checkResult)) {
			List<Long[]> checkResultOld = baseDataCtrlPlugin.unAssignCheck(unAssignDataList);
			checkResult = new ArrayList<>(10);
			for (Long[] result : checkResultOld) {
				checkResult.add(new Object[] {result[0], result[1], ""});
			}
		}

		// 处理校验结果
		for (Object[] dataArr : checkResult) {
			String curDataId = String.valueOf(dataArr[0]);
			Set<Long> useOrgIds = dataId2UseOrgIdMap.get(curDataId);

			if (CollectionUtils.isEmpty(useOrgIds)) {
				continue;
			}
			Long useOrgId = Long.valueOf(dataArr[1].toString());
			failedKey.add(curDataId + useOrgId);
			if (isTreeTypeBaseData) {
				unableCancelData2OrgMap.computeIfAbsent(Long.valueOf(curDataId), k -> new HashSet<>(16))
						.add(useOrgId);
			} else {
				useOrgIds.remove(useOrgId);
			}
		}
		// 排除校验不通过后不可执行取消分配的数据
		if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
			excludeUnableCancelData(unableCancelData2OrgMap);
		}
		return checkResult;
	}

	private void deleteDataInfo(String entity, List<Object[]> params, Set<Long> userOrgIds) {
		// With no pairs, nothing is deleted and the cache is left alone.
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		ORM orm = ORM.create();

		IDataEntityType dt = orm.getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		String dataTableName = dt.getAlias();
		// The same pairs are deleted from the UseReg table, the Exc table (custom entities only)
		// and the _U table, in one transaction: a failed delete rolls back the others.
		try (TXHandle tx = TX.required()) {
			try {
				executeDelete(params, dataTableName + SUFFIX_BD_USE_REG, dbRoute);
				boolean isCustomEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
				if (isCustomEntity) {
					executeDelete(params, dataTableName + SUFFIX_BD_EXC, dbRoute);
				}
				executeDelete(params, dataTableName + SUFFIX_BD_USE_RANGE, dbRoute);
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}

		// Filter cache keys are the entity number followed by an org id.
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		List<String> keys = new ArrayList<>(userOrgIds.size());
		userOrgIds.forEach(orgId -> keys.add(entity + orgId));
		BaseDataCtrlCacheMrg.clearCache(type, keys.toArray(new String[] {}));
	}

	/**
	 * Deletes in batches of 1000, e.g. 2500 pairs run as 1000, 1000 and 500. An exception is
	 * logged and rethrown, so the other tables, the cache clear and the tip do not run.
	 */
	private void executeDelete(List<Object[]> params, String dataTableName, DBRoute dbRoute) {
		try {
			String deleteSql = "delete from " + dataTableName + " where fdataid = ? and fuseorgid = ?";
			List<Object[]> deleteParamsList = new ArrayList<>(params.size());
			for (Object[] param : params) {
				deleteParamsList.add(param);
				if (deleteParamsList.size() % 1000 == 0) {
					// 每1000个执行一次
					DB.executeBatch(dbRoute, deleteSql, deleteParamsList);
					deleteParamsList.clear();
				}
			}
			if (!deleteParamsList.isEmpty()) {
				DB.executeBatch(dbRoute, deleteSql, deleteParamsList);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Two cached loads: the first reads the master ids of the selected records, and the second
	 * loads every record sharing one of them with master id, number, create org and strategy.
	 */
	private void initDataInfo(String entity, Set<Long> dataIds) {
		Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, masterIdPropName,
				new QFilter[] {new QFilter("id", "in", dataIds)});
		Set<Long> masterIdSet = new HashSet<>(dataIds.size());
		dynamicObjects.values().forEach(bd -> masterIdSet.add(getMasterIdFromDynamicObject(bd)));
		List<String> selectFieldList = new ArrayList<>(Arrays.asList(masterIdPropName, numberField, "createorg", "ctrlstrategy"));

		String selectFields = String.join(String.valueOf(','), selectFieldList);
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields,
				new QFilter[] {new QFilter(masterIdPropName, "in", masterIdSet)});
		baseDataMap.putAll(objectMap);
	}

	/**
	 * Groups each loaded record's primary key under its master id; a list holds the master record
	 * too when it was loaded.
	 */
	private Map<Long, List<Long>> getMasterIdToIdInfo() {
		Map<Long, List<Long>> masterId2IdMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : baseDataMap.values()) {
			Long masterId = getMasterIdFromDynamicObject(dynamicObject);
			masterId2IdMap.computeIfAbsent(masterId, k -> new ArrayList<>(1)).add((Long) dynamicObject.getPkValue());
		}
		return masterId2IdMap;
	}

	/**
	 * Checks records under the master id, skipping the master itself and stopping at the first
	 * hit. Each record's own strategy is used: under "1" a hit is a record created in one of
	 * subOrgIds, otherwise one created in useOrgId. A hit fills personalDataMap and, for tree
	 * data, blocks currentDataId in the create org. Example: master 100 with record 101 created in
	 * sub org 7 under "1" returns true.
	 */
	private boolean customValidate(Map<Long, List<Long>> masterId2IdMap, Long currentDataId, Long masterId, Long useOrgId,
			Set<Long> subOrgIds) {
		Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
		boolean hasCustomData = false;
		List<Long> dataIds = masterId2IdMap.get(masterId);
		for (Long dataId : dataIds) {
			DynamicObject curObj = baseDataMap.get(dataId);
			Long createOrgId = curObj.getLong("createorg.id");
			String ctrlStrategy = curObj.getString("ctrlstrategy");
			if ("1".equals(ctrlStrategy)) {
				// 控制策略为1
				if (masterId.equals(dataId)) {
					continue;
				}
				// 数据在下级组织中创建
				if (!subOrgIds.contains(createOrgId)) {
					continue;
				}
				if (isTreeTypeBaseData) {
					unableCancelData2OrgMap.computeIfAbsent(currentDataId, k -> new HashSet<>(1)).add(createOrgId);
				}
				String createOrgName = String.valueOf(curObj.get("createorg.name"));
				personalDataMap.put(curObj.getString(numberField), createOrgName);
				hasCustomData = true;
			} else {
				// 跳过主数据本身
				if (masterId.equals(dataId)) {
					continue;
				}

				// 数据不是在该使用组织中创建
				if (!useOrgId.equals(createOrgId)) {
					continue;
				}
				if (isTreeTypeBaseData) {
					unableCancelData2OrgMap.computeIfAbsent(currentDataId, k -> new HashSet<>(1)).add(createOrgId);
				}
				personalDataMap.put(dataId2NumberMap.get(currentDataId.toString()),
						useOrgId2NameMap.get(String.valueOf(useOrgId)));
				hasCustomData = true;
			}
			break;
		}

		// 排除校验不通过后不可执行取消分配的数据
		if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
			excludeUnableCancelData(unableCancelData2OrgMap);
		}
		return hasCustomData;
	}

	/**
	 * Returns 0 for null input or an unrecognised value. It accepts a master reference object,
	 * using its primary key, or a raw Long. For the "masterid" property it falls back to
	 * masterid_id when the reference is absent.
	 */
	private Long getMasterIdFromDynamicObject(DynamicObject baseData) {
		Long masterId = 0L;
		if (baseData == null) {
			return masterId;
		}

		Object value = baseData.get(masterIdPropName);
		// 未取到主数据对象时，取主数据id字段的值
		if (null == value && "masterid".equals(masterIdPropName)) {
			value = baseData.get("masterid_id");
		}
		if (value instanceof DynamicObject) {
			DynamicObject masterObj = (DynamicObject) value;
			masterId = (Long) masterObj.getPkValue();
		} else if (value instanceof Long) {
			return (Long) value;
		}
		return masterId;
	}

	/**
	 * 获取下级组织，<br>
	 * key-组织（选择的基准组织），value-该基准组织的直接下级
	 */
	private Map<Long, List<Long>> getDirectSubOrgIdsMap(DynamicObject ctrlView) {
		ORM orm = ORM.create();

		// Every selected org gets an empty list before the query. A parent in the result therefore
		// always has a list, and a leaf org maps to an empty list. Only one level is queried, so
		// deeper levels appear only where a child is itself selected.
		Map<Long, List<Long>> directSubOrgIdsMap = new HashMap<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		for (Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			Set<Long> dataOrgIds = entry.getValue();
			orgIds.addAll(dataOrgIds);
			for (Long orgId : orgIds) {
				directSubOrgIdsMap.put(orgId, new ArrayList<>(16));
			}
		}

		QFilter[] filters = new QFilter[] {new QFilter("view.id", "=", ctrlView.getPkValue()),
				new QFilter(FIELD_ORG_PARENT_ID, "in", orgIds)};

		try (DataSet ds =
				orm.queryDataSet(this.getClass().getName(), ENTITY_ORG_STRUCTURE, "org.id,parent.id", filters)) {
			for (Row row : ds) {
				Long orgId = row.getLong(FIELD_ORG_ID);
				Long orgParentId = row.getLong(FIELD_ORG_PARENT_ID);

				if (null == orgId || null == orgParentId) {
					continue;
				}
				directSubOrgIdsMap.get(orgParentId).add(orgId);
			}
		}
		return directSubOrgIdsMap;
	}

	/**
	 * 获取业务校验用的选中数据
	 * 
	 * @param dataIds 收集选中的数据id
	 * @return List<Long[]> 数据id和组织id组成的数组
	 */
	private List<Long[]> getBusinessCancelAssignCheckData(Set<Long> dataIds) {
		// Returns one [dataId, orgId] array per pair left after tree pruning; dataIds receives
		// every selected key.
		List<Long[]> unAssignDataList = new ArrayList<>(10);
		for (Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			Long dataId = Long.valueOf(entry.getKey());
			dataIds.add(dataId);
			Set<Long> orgIds = entry.getValue();
			for (Long orgId : orgIds) {
				Long[] unAssignData = new Long[2];
				unAssignData[0] = dataId;
				unAssignData[1] = orgId;
				unAssignDataList.add(unAssignData);
			}
		}
		return unAssignDataList;
	}

	/**
	 * @param directSubOrgIdsMap key-当前选择的组织id（使用组织id），value：直接下级组织id的所组成的集合
	 * @return 取消中的数据在其下级组织中由上级集中方式的数据情况 ，key-数据id，value-该数据由上级集中分配的组织
	 */
	private Map<Long, List<Long>> getDataCuUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity) {
		return getDataUseRegMap(directSubOrgIdsMap, entity, null, true);
	}

	/**
	 * 取消数据类型不是上级集中的的分配
	 * 
	 * @param directSubOrgIdsMap 取消的数据记录范围内的组织的直接下级组织
	 * @param createOrgId 需要排除的组织id
	 * @return Map<Long, List<Long>> key-数据id，value-该数据下不是由上级集中分配的组织（特殊情况）
	 */
	private Map<Long, List<Long>> getIsNotCuDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity,
			Long createOrgId) {
		return getDataUseRegMap(directSubOrgIdsMap, entity, createOrgId, false);
	}

	/**
	 * @param directSubOrgIdsMap 取消范围内的组织的直接下级组织
	 * @param entity 当前的基础资料实体
	 * @param createOrgId 需要过滤掉的组织id
	 * @param isSelectCuData 是否查询由上级集中分配的
	 * @return Map<Long, List<Long>> key-数据id，value-符合条件的使用组织id
	 */
	private Map<Long, List<Long>> getDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity,
			Long createOrgId, boolean isSelectCuData) {
		// Collects the direct children of all selected orgs and returns an empty map without
		// querying when there are none.
		Set<Object> orgIds = new HashSet<>(16);

		List<Object> dataIds = new ArrayList<>(dataId2UseOrgIdMap.size());
		for (Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			String dataId = entry.getKey();
			dataIds.add(Long.valueOf(dataId));
			Set<Long> useOrgIds = entry.getValue();

			for (Long orgId : useOrgIds) {
				List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
				if (CollectionUtils.isEmpty(directSubOrgIds)) {
					continue;
				}
				orgIds.addAll(directSubOrgIds);
			}
		}

		if (orgIds.isEmpty()) {
			return new HashMap<>(0);
		}

		ORM orm = ORM.create();
		IDataEntityType dt = orm.getDataEntityType(entity);
		String dataTableName = dt.getAlias();
		String dataTableUseName = dataTableName + SUFFIX_BD_USE_REG;

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder
				.append(String.format(
						"SELECT mu.fdataid,mu.fuseorgid uoid from %s mu INNER JOIN %s m on m.fid = mu.fdataid where ",
						dataTableUseName, dataTableName));
		sqlBuilder.appendIn("mu.fdataid", dataIds).append(" and ");
		sqlBuilder.appendIn("mu.fuseorgid", orgIds.toArray());
		// The assigned view requires FisAssign '1' with strategy '1'; the other view takes
		// FisAssign '0' rows regardless of strategy.
		if (isSelectCuData) {
			sqlBuilder.append(" and mu.FisAssign = '1' and mu.fctrlstrategy = '1';");
		} else {
			sqlBuilder.append(" and mu.FisAssign = '0';");
		}
		return DB.query(DBRoute.of(dt.getDBRouteKey()), sqlBuilder, rs -> {
			Map<Long, List<Long>> map = new HashMap<>(orgIds.size());
			while (rs.next()) {
				Long dataId = rs.getLong(1);
				Long useOrgId = rs.getLong(2);
				if (isSelectCuData) {
					map.computeIfAbsent(dataId, k -> new ArrayList<>(16)).add(useOrgId);
				} else {
					// In the non-assigned view, every returned data id gets a list, possibly
					// empty, and rows for createOrgId (the current org passed by cancelAssign) are
					// left out.
					List<Long> orgIdList = map.computeIfAbsent(dataId, k -> new ArrayList<>(16));
					if (!createOrgId.equals(useOrgId)) {
						orgIdList.add(useOrgId);
					}
				}
			}
			return map;
		});
	}

	/**
	 * 取消分配的基准组织下的下下级已存在的分配记录 <br>
	 * 举个例子：A/B/C/D/F五个组织在同一棵组织视图树中，交由A对象集中分配，取消A的分配，需要校验B到F的分配记录
	 * 
	 * @param useOrgIds 本次取消分配的组织范围
	 * @param dataId 当前数据id
	 * @param directSubOrgIdsMap 取消的组织的直接下级组织
	 * @param dataUseRegMap 数据被上级集中的分配记录
	 * @param currentOrgId 当前取消分配的组织id
	 * @return 下级组织中是否存在未取消的分配记录
	 */
	private boolean existSubOrgHaveNoCancel(Set<Long> useOrgIds, Long dataId, Map<Long, List<Long>> directSubOrgIdsMap,
			Map<Long, List<Long>> dataUseRegMap, Long currentOrgId) {

		// Same descendant test as getAlreadyAssignSubOrgId, but it returns only whether a match
		// exists and blocks nothing.
		List<Long> useOrgList = dataUseRegMap.get(dataId);
		if (CollectionUtils.isEmpty(useOrgList)) {
			return false;
		}
		Set<Long> directAndInDirectSubOrgIds = getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, currentOrgId);
		for (Long useOrgId : useOrgList) {
			if (directAndInDirectSubOrgIds.contains(useOrgId) && !useOrgIds.contains(useOrgId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取存在分配记录的下级组织id
	 */
	private Long getAlreadyAssignSubOrgId(Set<Long> useOrgIds, Long dataId, Map<Long, List<Long>> directSubOrgIdsMap,
			Map<Long, List<Long>> dataUseRegMap, Long currentOrgId) {

		// Returns the first registered org that is a descendant within directSubOrgIdsMap and not
		// in the selection. For tree data the current pair is blocked at once, so parent data and
		// org ancestors are excluded too.
		List<Long> useOrgList = dataUseRegMap.get(dataId);
		if (CollectionUtils.isEmpty(useOrgList)) {
			return null;
		}
		Set<Long> directAndInDirectSubOrgIds = getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, currentOrgId);
		for (Long useOrgId : useOrgList) {
			if (directAndInDirectSubOrgIds.contains(useOrgId) && !useOrgIds.contains(useOrgId)) {
				if (isTreeTypeBaseData) {
					Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
					unableCancelData2OrgMap.computeIfAbsent(dataId, k -> new HashSet<>(1)).add(currentOrgId);
					excludeUnableCancelData(unableCancelData2OrgMap);
				}
				return useOrgId;
			}
		}
		return null;
	}

	/**
	 * 获取当前基准组织的直接下级组织和非直接下级组织
	 */
	private Set<Long> getDirectAndInDirectSubOrgIds(Map<Long, List<Long>> directSubOrgIdsMap,
			Long currentSelectOrgId) {
		// Recurses only through orgs with entries in directSubOrgIdsMap, which are the selected
		// orgs. Example: selected A with child B, and B selected with child C, gives {B, C} for A;
		// if B is unselected, the descent stops at B.
		Set<Long> directAndInDirectSubOrgIds = new HashSet<>(directSubOrgIdsMap.size());
		List<Long> directSubOrgIds = directSubOrgIdsMap.get(currentSelectOrgId);
		directAndInDirectSubOrgIds.addAll(directSubOrgIds);
		for (Long inDirectSubOrgId : directSubOrgIds) {
			List<Long> inDirectSubOrgIds = directSubOrgIdsMap.get(inDirectSubOrgId);
			if (CollectionUtils.isEmpty(inDirectSubOrgIds)) {
				continue;
			}
			directAndInDirectSubOrgIds.addAll(getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, inDirectSubOrgId));
		}
		return directAndInDirectSubOrgIds;
	}

	/**
	 * 获取当前组织的直接下级中不是由上级集中分配的组织
	 * 
	 * @param dataId 当前的数据
	 * @param directSubOrgIds 当前数据在被取消分配的组织中的下级组织
	 * @param isNotCuDataUseRegMap 不是由上级集中分配的
	 */
	private List<Long> getIsNotCuOrgIds(Long dataId, List<Long> directSubOrgIds,
			Map<Long, List<Long>> isNotCuDataUseRegMap) {
		// Keeps the record's non-assigned registrations that are in the given child list, in
		// registration order; returns an empty list when the record has none.
		List<Long> useOrgIds = isNotCuDataUseRegMap.get(dataId);
		List<Long> isNotCuOrgIds = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(useOrgIds)) {
			return isNotCuOrgIds;
		}
		for (Long useOrgId : useOrgIds) {
			if (directSubOrgIds.contains(useOrgId)) {
				isNotCuOrgIds.add(useOrgId);
			}
		}
		return isNotCuOrgIds;
	}

	/**
	 * Exactly one notice is shown, in this priority: tree blocks, personalized data, then the
	 * plugin result combined with sub-org blocks. Example: no blocks and 3 plugin failures give a
	 * tip naming the first result's number, count 3 and its message. When both plugin failures and
	 * sub-org blocks exist, only the plugin count is shown, without its message.
	 */
	private void showCancelAssignTip(List<Object[]> checkResult, Map<Long, Set<Long>> unableCancelData) {

		// Returning here hides personalized-data and plugin messages even when those also
		// occurred.
		if (!unableCancelAssignDataMap.isEmpty()) {
			// 校验tree类型不可取消分配数据
			showTreeDataValidateTipNotification();
			return;
		}

		if (!personalDataMap.isEmpty()) {
			List<String> numbers = new ArrayList<>(personalDataMap.keySet());
			String number = numbers.get(0);
			String msg = ResManager.loadKDString("%1$s：在组织“%2$s”中存在个性化数据，请先删除个性化数据再取消分配。",
					"BaseDataCancelAssignService_3", SYSTEM_TYPE, new Object[0]);
			getView().showTipNotification(String.format(msg, number, personalDataMap.get(number)));
			return;
		}
		if (unableCancelData.isEmpty()) {
			if (checkResult.isEmpty()) {
				getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
						"BaseDataCancelAssignService_4", SYSTEM_TYPE, new Object[0]));
				return;
			}
			String number = dataId2NumberMap.get(String.valueOf(checkResult.get(0)[0]));
			Object errorMsg = checkResult.get(0)[2];
			String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。%3$s",
					"BaseDataCancelAssignService_5", SYSTEM_TYPE, new Object[0]);
			getView().showTipNotification(String.format(msg, number, checkResult.size(), errorMsg));
			return;
		} else {
			if (checkResult.isEmpty()) {
				int failSize = getUnableCancelAssignDataSize(unableCancelData);
				String msg = getUnableCancelAssignMsg(unableCancelData, failSize);
				if (failSize > 1) {
					String title = ResManager.loadKDString("存在%1$s条取消分配失败数据。", "BaseDataCancelAssignService_6",
							SYSTEM_TYPE, new Object[0]);
					getView().showMessage(String.format(title, failSize), msg, MessageTypes.Default);
				} else {
					getView().showTipNotification(msg);
				}
				return;
			}

			String number = dataId2NumberMap.get(String.valueOf(checkResult.get(0)[0]));
			String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。",
					"BaseDataCancelAssignService_5", SYSTEM_TYPE, new Object[0]);
			getView().showTipNotification(String.format(msg, number, checkResult.size()));
		}
	}

	/**
	 * Builds one line per blocked parent and child create org name, joined by CRLF. A single line
	 * goes to a tip, otherwise all lines go to a message box. Names are held in sets, so two
	 * children from the same org give one line.
	 */
	private void showTreeDataValidateTipNotification() {
		String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。",
				"BaseDataCancelAssignService_8", SYSTEM_TYPE, new Object[0]);

		int size = 0;
		StringJoiner joiner = new StringJoiner("\r\n");

		for (Entry<Long, Set<String>> entry : unableCancelAssignDataMap.entrySet()) {
			Set<String> orgNames = entry.getValue();
			String number = dataId2NumberMap.get(entry.getKey().toString());
			for (String orgName : orgNames) {
				joiner.add(String.format(msg, number, orgName));
			}

			size += orgNames.size();
		}
		if (1 == size) {
			getView().showTipNotification(joiner.toString());
			return;
		}
		String title = ResManager.loadKDString("部分数据无法取消分配", "BaseDataCancelAssignService_9", SYSTEM_TYPE,
				new Object[0]);
		getView().showMessage(title, joiner.toString(), MessageTypes.Default);
	}

	/**
	 * Looks up the names of all blocked orgs in one query. With failSize 1 it returns the longer
	 * message for the only pair; otherwise it returns one short line per pair, joined by CRLF.
	 */
	private String getUnableCancelAssignMsg(Map<Long, Set<Long>> unableCancelData, int failSize) {
		Set<Long> orgIds = new HashSet<>();
		unableCancelData.values().forEach(orgIds::addAll);

		QFilter[] filters = new QFilter[] {new QFilter("id", "in", orgIds)};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", filters);
		Map<Long, String> orgNameMap = new HashMap<>(orgCol.size());
		orgCol.forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));
		String msg;
		List<String> alreadyAssignMsg = new ArrayList<>(unableCancelData.size());

		for (Entry<Long, Set<Long>> entry : unableCancelData.entrySet()) {
			Long dataId = entry.getKey();
			String dataNumber = dataId2NumberMap.get(dataId.toString());
			Set<Long> values = entry.getValue();
			for (Long orgId : values) {
				if (1 == failSize) {
					msg = ResManager.loadKDString("%1$s：在“%2$s”取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
							"BaseDataCancelAssignService_7", SYSTEM_TYPE, new Object[0]);
					return String.format(msg, dataNumber, orgNameMap.get(orgId));
				}

				msg = ResManager.loadKDString("%1$s：请先在“%2$s”的下级组织取消分配。",
						"BaseDataCancelAssignService_0", SYSTEM_TYPE, new Object[0]);
				alreadyAssignMsg.add(String.format(msg, dataNumber, orgNameMap.get(orgId)));
			}
		}
		return String.join("\r\n", alreadyAssignMsg);
	}

	/**
	 * Counts pairs, not data ids: data 1 blocked at two orgs and data 2 at one give 3.
	 */
	private int getUnableCancelAssignDataSize(Map<Long, Set<Long>> unableCancelData) {
		if (unableCancelData.isEmpty()) {
			return 0;
		}
		int size = 0;
		Collection<Set<Long>> values = unableCancelData.values();
		for (Set<Long> orgIds : values) {
			size += orgIds.size();
		}
		return size;
	}

	/**
	 * 具体记录取消分配日志的方法 <br>
	 * 
	 * @param params 数据对象&组织对象
	 * @param currentOrgId 当前用户所在组织对象id
	 */
	private void writOpLog(List<Object[]> params, String entity, Long currentOrgId) {
		// Writes one entry per deleted pair, all sharing one timestamp and request context. Org
		// and data are shown by name and number when known, else by raw id. The form's app id is
		// passed to getAppIdByAppNumber to get the id stored in each entry.
		String appNumber = getView().getFormShowParameter().getAppId();
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		List<AppLogInfo> logInfos = new ArrayList<>(10);

		Date opTime = new Date();

		RequestContext context = RequestContext.get();
		Long userId = context.getCurrUserId();
		String opName = ResManager.loadKDString("取消分配", "BaseDataCancelAssignService_10", SYSTEM_TYPE, new Object[0]);

		for (Object[] param : params) {
			AppLogInfo appLogInfo = new AppLogInfo();

			appLogInfo.setUserID(userId);
			appLogInfo.setOrgID(currentOrgId);
			appLogInfo.setAccountId(context.getAccountId());
			appLogInfo.setClientIP(context.getLoginIP());
			appLogInfo.setClientName(context.getClient());
			appLogInfo.setClientType(context.getClient());
			appLogInfo.setTenantId(context.getTenantId());
			appLogInfo.setLanguage(context.getLang().name());

			appLogInfo.setOpTime(opTime);

			appLogInfo.setOpName(opName);
			appLogInfo.setBizObjID(entity);
			appLogInfo.setBizAppID(appId);

			String orgName = useOrgId2NameMap.get(param[1].toString());
			Object showOrgInfo = (null == orgName ? param[1] : orgName);
			String dataNumber = dataId2NumberMap.get(param[0].toString());
			Object showDataInfo = (null == dataNumber ? param[0] : dataNumber);
			String des = ResManager.loadKDString("取消【%1$s】对组织【%2$s】的分配完成，实体%3$s。",
					"BaseDataCancelAssignService_11", SYSTEM_TYPE, new Object[0]);
			appLogInfo.setOpDescription(String.format(des, showDataInfo, showOrgInfo, entity));

			logInfos.add(appLogInfo);
		}
		LogServiceHelper.addBatchLog(logInfos);
	}

}
