/*
 * Form plugin that moves management (createorg) of selected base data records to another
 * organization. Records come in the custom param "data", which maps record id to display text.
 * afterCreateNewData takes modify mutex locks on them and sets a page-cache flag only when every
 * lock succeeds; pageRelease releases the locks only when that flag is set. On save, beforeClick
 * checks function permission and data rules and may cancel. click then runs either the new-model
 * service or the old-model rewrite, notifies the parent page, logs each record and closes.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataMutexUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 管理组织变动界面插件
 *
 */
public class OrgPermChangePlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(OrgPermChangePlugin.class);
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";
	private static final String CTRL_TARGET_ORG = "targetorg";
	private static final String CTRL_SAVE = "save";
	/** 操作协议目标状态 **/
	private static final String OP_MODIFY = "modify";
	/** 基础资料锁定结果Key **/
	private static final String KEY_MUTEX_LOCK_RET = "mutex_lock_Key";

	/**
	 * Appended to the entity alias in handleUseData to name the registration table.
	 */
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	public static final String BASEDATAUSERANGESUFFIX = "_U";
	public static final String CTRLSTRATEGY_CU_ASSIGN = "1";
	public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
	public static final String CTRLSTRATEGY_OU_ASSIGN = "3";
	public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
	public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
	public static final String CTRLSTRATEGY_CU_SHARE = "6";
	public static final String CTRLSTRATEGY_PRIVATE = "7";
	public static final String CREATEORG = "createorg";
	@Override
	public void initialize() {
		// Registers save so that beforeClick and click receive its events.
		addClickListeners(new String[] { CTRL_SAVE });
		OrgEdit bde = (OrgEdit) this.getControl(CTRL_TARGET_ORG);
		String orgFunc = (String) getView().getFormShowParameter().getCustomParam("orgFunc");
		//获取参数中的方案编码，没有则为空
		String viewNum = (String) getView().getFormShowParameter().getCustomParam("viewNum");
		List<QFilter> filters = new ArrayList<>();
		// With a view number, only control-unit orgs of that view's structure are offered; if none
		// are found, the "in" filter has an empty list.
		if(viewNum != null){
			QFilter viewFilter = new QFilter("view.number", "=", viewNum);
			QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", true);
			DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "org", new QFilter[] { viewFilter, ctrlUnitFilter });
			List<Long> viewOrgIds = new ArrayList<>();
			if(null != viewOrgs){
				for(DynamicObject viewOrg : viewOrgs){
					if(viewOrg.getDynamicObject("org") != null){
						viewOrgIds.add((Long)viewOrg.getDynamicObject("org").getPkValue());
					}
				}
			}
			filters.add(new QFilter("id", "in", viewOrgIds));
		}
		// Excludes the current createOrg, so the target differs from the current owner.
		filters.add(new QFilter("id", "<>", getView().getFormShowParameter().getCustomParam("createOrg")));
		bde.setQFilters(filters);
		bde.setOrgFunc(orgFunc);
		//将选择的方案编码传到管理组织f7下拉框中
		bde.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getFormShowParameter()
				.setCustomParam("orgViewSchemeNumber", viewNum));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// oriorg shows the organization the records are moved away from.
		getModel().setValue("oriorg", getView().getFormShowParameter().getCustomParam("createOrg"));
		super.afterCreateNewData(e);
		// Copied into a HashSet so that failed ids can be removed before releasing the rest.
		Set<Long> ids = new HashSet<>(getChangePermDataIds());
		if (ids.isEmpty()) {
			return;
		}
		String entityId = (String) getView().getFormShowParameter().getCustomParam("objecttype");
		// Returns only failed locks; an empty result means every id is now locked.
		List<DataMutexResult> dataMutexResults = BaseDataMutexUtils.batchRequireAndReturnFailMutex(entityId, ids,
				OP_MODIFY);
		if (CollectionUtils.isEmpty(dataMutexResults)) {
			// The flag is written only on full success, because pageRelease relies on it.
			getView().getPageCache().put(KEY_MUTEX_LOCK_RET, Boolean.TRUE.toString());
			return;
		}
		Map<String, String> param = (Map<String, String>) getView().getFormShowParameter().getCustomParam("data");
		String msg = ResManager.loadKDString("%1$s：%2$s","OrgPermChangePlugin_5",
				SYSTEM_TYPE, new Object[0]);
		// One failure gives a tip; several give one message with a line per record in the form
		// "display text：reason".
		if (dataMutexResults.size() == 1) {
			DataMutexResult dataMutexResult = dataMutexResults.get(0);
			String dataId = dataMutexResult.getId();
			// Ids left in the set are the ones locked successfully. Example: ids {1,2,3} with 2
			// failing releases 1 and 3.
			ids.remove(Long.valueOf(dataId));
			getView().showTipNotification(
					String.format(msg, param.get(dataId), dataMutexResult.getMessage()));
		} else {
			String title = ResManager.loadKDString("部分数据被锁定","OrgPermChangePlugin_4",
					SYSTEM_TYPE, new Object[0]);
			StringJoiner joiner = new StringJoiner("\r\n");
			for (DataMutexResult result : dataMutexResults) {
				String dataId = result.getId();
				joiner.add(String.format(msg, param.get(dataId), result.getMessage()));
				ids.remove(Long.valueOf(dataId));
			}
			getView().showMessage(title, joiner.toString(), MessageTypes.Default);
		}
		// Save and target org are disabled, so a partly locked set can never be transferred.
		getView().setEnable(Boolean.FALSE, new String[] { CTRL_SAVE, CTRL_TARGET_ORG });
		if (!ids.isEmpty()) {
			BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
		}
	}

	/**
	 * Record ids are the keys of "data", parsed as Long.
	 */
	private List<Long> getChangePermDataIds() {
		Map<String, String> param = (Map<String, String>) getView().getFormShowParameter().getCustomParam("data");
		List<Long> dataIds = new ArrayList<>(param.size());
		if (CollectionUtils.isEmpty(param)) {
			return dataIds;
		}
		param.keySet().forEach(dataId -> dataIds.add(Long.valueOf(dataId)));
		return dataIds;
	}

	@Override
	public void pageRelease(EventObject e) {
		String lockCache = getView().getPageCache().get(KEY_MUTEX_LOCK_RET);
		// With a partial failure the flag is never set, since afterCreateNewData already released
		// its locks.
		if (Boolean.parseBoolean(lockCache)) {
			List<Long> ids = getChangePermDataIds();
			if (ids.isEmpty()) {
				return;
			}
			String entityId = (String) getView().getFormShowParameter().getCustomParam("objecttype");
			BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		// The match is case-insensitive by prefix, so any control key starting with "save"
		// triggers the checks.
		if (control.getKey().toLowerCase().startsWith(CTRL_SAVE)) {
			Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
			String appId = (String) paramsMap.get("appid");
			String entityNumber = (String) paramsMap.get("entitynumber");
			List<Long> ids = getChangePermDataIds();
			long createOrg = Long.parseLong(paramsMap.get("createOrg").toString());
			String opName = ResManager.loadKDString("管理权转让", "BaseDataListPlugin_88", SYSTEM_TYPE);

			// A failed function permission check on createOrg cancels the click, so click does not
			// run the transfer.
			boolean hasFuncPerm = PermissionValidatorHelper.checkFuncPerm("DIM_ORG", createOrg, appId, entityNumber, "4730fc9f000000ac", opName, this.getView());
			if (!hasFuncPerm) {
				evt.setCancel(true);
			} else {
				// Any data-rule messages are shown in a form built by the helper, and the click is
				// cancelled.
				Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityNumber, "4730fc9f000000ac", createOrg, opName, ids);
				List<String> messages = (List<String>) map.get("messages");
				if(messages.size() > 0) {
					FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
					getView().showForm(parameter);
					evt.setCancel(true);
				}
			}
		}
	}

	/**
	 * 点击事件
	 */
	@Override
    public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		if (key.startsWith(CTRL_SAVE)) {
			// Without a target org, or without ids, the method returns and the form stays open.
			DynamicObject org = (DynamicObject) getModel().getValue(CTRL_TARGET_ORG);
			if (org == null) {
				return;
			}
			List<Long> ids = getChangePermDataIds();
			if (ids.isEmpty()) {
				return;
			}
			String objecttype = (String) getView().getFormShowParameter().getCustomParam("objecttype");
			Map<Long, String> bizCheckResultMap;
			// Both paths return record id → rejection message for records the control plugin
			// refused, and remove those ids from the list.
			if (BaseDataCommonService.isNewModel(objecttype)) {
				bizCheckResultMap = changeOrgPermOnNewModel(org, ids, objecttype);
			} else {
				bizCheckResultMap = changeOrgPermOnOldModel(org, ids, objecttype);
			}
			getView().returnDataToParent(true);
			// Only the first rejection message is shown, and in this branch no log entries are
			// written.
			if (bizCheckResultMap.size() > 0) {
				String pageId = getView().getFormShowParameter().getParentPageId();
				if (null != getView().getViewNoPlugin(pageId)) {
					getView().getViewNoPlugin(pageId)
							.showErrorNotification(bizCheckResultMap.values().iterator().next());
					getView().sendFormAction(getView().getViewNoPlugin(pageId));
				}
			} else {
				String pageId = getView().getFormShowParameter().getParentPageId();
				if (null != getView().getViewNoPlugin(pageId)) {
					getView().getViewNoPlugin(pageId)
							.showSuccessNotification(ResManager.loadKDString("操作成功。",
									"OrgPermChangePlugin_1", SYSTEM_TYPE, new Object[0]));
					getView().sendFormAction(getView().getViewNoPlugin(pageId));
					// 记录管理权转让日志
					MainEntityType entity = EntityMetadataCache.getDataEntityType(objecttype);
					if (entity != null) {
						List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(ids.size());
						String opName = ResManager.loadKDString("管理权转让",
								"OrgPermChangePlugin_2", SYSTEM_TYPE, new Object[0]);
						// The log entry records the original createOrg as the operating org.
						Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("createOrg")
								.toString());
						QFilter[] filters = {new QFilter("id", "in", ids)};
						// Loads each record's number for the log description; ids still holds
						// every record here, because nothing was rejected.
						Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(objecttype, "number",
								filters).values();
						for (DynamicObject value : values) {
							String number = value.getString("number");
							String opDescription = String.format(ResManager.loadKDString("%s：管理权转让成功。",
									"OrgPermChangePlugin_3", SYSTEM_TYPE, new Object[0]), number);
							BaseDataCtrlLog log = new BaseDataCtrlLog("basedata", entity.getName(), opName, orgId,
									opDescription);
							bdCtrlLogs.add(log);
						}
						BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
					}
				}
			}
			getView().close();
		}
	}

	/**
	 * Old-model path: the control plugin checks a copy of the ids and the rejected ids are removed
	 * from the caller's list. The remaining records then have their use range deleted and
	 * createorg and org set to the target. They are saved and their registration rows cleaned up,
	 * and afterPermChangeCheck gets the remaining ids.
	 */
	private Map<Long, String> changeOrgPermOnOldModel(DynamicObject org, List<Long> ids, String objecttype) {
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(objecttype);
		Map<Long, String> bizCheckResultMap = new HashMap<>(8);
		if (baseDataCtrlPlugin != null) {
			List<Long> checkIds = new ArrayList<>(8);
			// Passes a copy, so the plugin works on its own list and not on the caller's.
			checkIds.addAll(ids);
			bizCheckResultMap = baseDataCtrlPlugin.orgPermChangeCheck(checkIds, org);
		}
		// Mutates the list from click, which later uses it for logging.
		ids.removeAll(bizCheckResultMap.keySet());
		DynamicObject[] records = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType(objecttype));
		// Cached copies are cleared before the records change.
		BaseDataServiceHelper.clearCache(records);
		BaseDataCommonServiceHelper.deleteBaseDataUseRange(objecttype, ids);
		List<DynamicObject> saveData = new ArrayList<>(records.length);
		for (DynamicObject data : records) {
			data.set("createorg", org);
			data.set("org", org);
			saveData.add(data);
		}
		// Saving and handleUseData run only when records remain, since handleUseData reads the
		// first element.
		if (saveData != null && saveData.size() > 0) {
			SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
			handleUseData(saveData);
		}
		if (baseDataCtrlPlugin != null) {
			baseDataCtrlPlugin.afterPermChangeCheck(ids);
		}
		return bizCheckResultMap;
	}

	/**
	 * New-model path: rejected ids are removed, then BaseDataCommonService moves the rest from the
	 * current owner to the target.
	 */
	private Map<Long, String> changeOrgPermOnNewModel(DynamicObject org, List<Long> ids, String objecttype) {
		if (CollectionUtils.isEmpty(ids)) {
			return Collections.emptyMap();
		}
		// The createorg of the first id is used as the current org for the whole batch.
		DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), objecttype, "createorg");
		DynamicObject currentOrg = data.getDynamicObject("createorg");
		Map<Long, String> bizCheckResultMap = new HashMap<>(16);
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(objecttype);
		if (baseDataCtrlPlugin != null) {
			bizCheckResultMap = baseDataCtrlPlugin.orgPermChangeCheck(new ArrayList<>(ids), org);
			ids.removeAll(bizCheckResultMap.keySet());
		}
		BaseDataCommonService service = new BaseDataCommonService();
		service.changeOrgPermOnNewModel(objecttype, org, ids, (Long) currentOrg.getPkValue());
		if (baseDataCtrlPlugin != null) {
			baseDataCtrlPlugin.afterPermChangeCheck(ids);
		}
		return bizCheckResultMap;
	}

	/**
	 * Deletes the registration rows of the saved records from "<alias>UseReg" in its own
	 * transaction, then calls baseDataOrgChangeHandler on each record.
	 */
	private void handleUseData(List<DynamicObject> saveData) {
		DynamicObject dataInfo = saveData.get(0);
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		DBRoute dbRoute = null;
		String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		StringBuilder sb = new StringBuilder();
		// Example: three records give "delete from <alias>UseReg where fdataid in ( ?, ?, ?)" with
		// their primary keys as parameters.
		sb.append("delete from ").append(bsaeDataUseRegTableName).append(" where fdataid in (");
		Object[] param = new Object[saveData.size()];
		for (int i = 0; i < saveData.size(); i++) {
			sb.append(" ?");
			param[i] = saveData.get(i).getPkValue();
			if (i != saveData.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		// requiresNew isolates the delete; on error it is marked for rollback and the exception is
		// rethrown, so the org-change handlers are not reached.
		try (TXHandle h = TX.requiresNew()) {
			try {
				DB.execute(dbRoute, sb.toString(), param);
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}
		for (DynamicObject obj : saveData) {
			BaseDataServiceHelper.baseDataOrgChangeHandler(obj);
		}
	}

}
