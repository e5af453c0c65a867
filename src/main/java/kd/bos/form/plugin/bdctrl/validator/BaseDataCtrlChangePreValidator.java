/*
 * Decides whether the user may change the control strategy of the selected base data rows.
 * beforeItemClickBdctrlChange runs its checks in a fixed order and stops at the first one that
 * fails. The checks are: function permission on the passed org, data permission rules, a
 * configured control view, per-row consistency and no assignment (checkBdCtrlDatas with
 * checkEachBdCtrlData and getAssignResult), permission on the rows' create org, and finally
 * checkFreeAssgin for rows whose strategy forbids the change. Each failing check reports through
 * the passed view and yields false. The class holds only constants, so its methods share no state.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 变更控制策略权限校验。<br />
 */
public class BaseDataCtrlChangePreValidator {

	/**
	 * The value of this property may come back as a referenced object or as a bare Long, and both
	 * checkBdCtrlDatas and checkEachBdCtrlData handle the two forms.
	 */
	private static final String CREATEORG = "createorg";

	/**
	 * 变更控制策略权限项
	 */
	private static final String BDCTRL_CHANGE = "/IN0GIK354+3";

	/**
	 * These codes are compared as strings against the ctrlstrategy field. In checkFreeAssgin, a
	 * personalized row with "2" blocks the change for every entity, "1" blocks only tree entities,
	 * and "7" blocks tree entities even when the row is its own master.
	 */
	private static final String CTRLSTRATEGY_CU_ASSIGN = "1";
	private static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
	private static final String CTRLSTRATEGY_PRIVATE = "7";

	private static final String CTRLSTRATEGY_FILEDNAME = "ctrlstrategy";

	private static final String NUMBER = "number";

	/**
	 * 变更控制策略
	 * @param evt 按钮新增行操作事件对象
	 * @param userId 进行操作的人用户id
	 * @param orgid 被操作权限实体对象所在的业务组织id
	 * @param appId 应用Id
	 * @param entityName 基础资料标识
	 * @param ids 选择要操作的数据id集合
	 * @param viewPlugin 当前界面插件
	 * @return is validate pass ?
	 * @see kd.bos.form.control.events.BeforeItemClickEvent
	 */
	public boolean beforeItemClickBdctrlChange(BeforeItemClickEvent evt, Long userId, Long orgid, String appId,
			String entityName, List<Long> ids, IFormView viewPlugin) {
		// A result of 0 means no function permission. This check uses the org passed in by the
		// caller; permission on the data's own create org is checked later in checkBdCtrlDatas.
		int permRes = PermissionServiceHelper.checkPermission(userId, orgid, appId, entityName, BDCTRL_CHANGE);
		if (0 == permRes) {
			// The caption comes from form metadata so the message names the entity as users see it
			// on the form.
			String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
			viewPlugin.showErrorNotification(String
					.format(ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。", "BaseDataListPlugin_22",
							"bos-bd-formplugin", new Object[0]), caption));
			return false;
		}

		if (!checkDataRule(orgid, appId, entityName, ids, viewPlugin)) {// 不符合数据权限规则，终止操作。
			return false;
		}

		// 校验是否有管控策略
		if (!this.checkHaveConfigOfCtrlStrategy(entityName, viewPlugin)) {
			return false;
		}

		if (!this.checkBdCtrlDatas(entityName, ids, viewPlugin, orgid)) {
			return false;
		}

		// The sense is inverted here: checkFreeAssgin returns true when a blocking row exists, so
		// true fails the validation.
		if (this.checkFreeAssgin(entityName, ids, viewPlugin)) {
			return false;
		}

		return true;
	}

	/**
	 * Delegates to PermissionValidatorHelper, which returns a map carrying a "messages" list and
	 * an "isMatch" flag; this method reads both keys.
	 */
	private boolean checkDataRule(Long orgid, String appId, String entityName, List<Long> dataIds,
			IFormView viewPlugin) {
		String opMsg = ResManager.loadKDString("变更控制策略", "BdCtrlChangePlugin_12", "bos-bd-formplugin",
				new Object[0]);
		// 校验是否符合数据权限规则
		Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityName, BDCTRL_CHANGE, orgid,
				opMsg, dataIds);
		List<String> messages = (List<String>) map.get("messages");
		// Any messages open a popup form built from them, but the result still comes only from
		// isMatch, so a match that also has messages shows the form and passes.
		if (messages.size() > 0) {
			FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
			viewPlugin.showForm(parameter);
		}

		return (Boolean) map.get("isMatch");
	}

	/**
	 * 变更控制策略：校验数据
	 * <pre>
	 * 	创建组织相同、控制策略相同且使用组织与创建组织相同
	 * 	未分配的资料才能变更控制策略
	 * 	当前用户在创建组织下有变更控制策略权限
	 * </pre>
	 * @param entityName 当前实体标识
	 * @param ids 选择要操作的数据id集合
	 * @param viewPlugin 当前插件
	 * @param useOrgId 当前使用组织
	 */
	@SuppressWarnings("deprecation")
	private boolean checkBdCtrlDatas(String entityName, List<Long> ids, IFormView viewPlugin, Long useOrgId) {
		// 获取MasterIdPropName
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
		// Loads only the fields the later checks read. The master-id property name differs per
		// entity, so it is appended at run time.
		String selectFields = "id, ctrlstrategy, createOrg," + masteridPropName + "," + NUMBER + ",level";
		DynamicObject[] dyCol = BusinessDataServiceHelper.load(entityName, selectFields,
				new QFilter[] { new QFilter("id", "in", ids) });

		String appId = viewPlugin.getFormShowParameter().getAppId();
		// When no rows are found, for example because no ids match, the check fails without any
		// notification.
		if (dyCol == null || dyCol.length == 0) {
			return false;
		}

		// This is the first row's create org. It stays 0 when the field is neither a reference nor
		// a Long. Permission is checked for this org only, so checkEachBdCtrlData must first make
		// every row share it.
		Long orgId = 0L;

		if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
			orgId = (Long) dyCol[0].getDynamicObject(CREATEORG).getPkValue();
		} else if (dyCol[0].get(CREATEORG) instanceof Long) {
			orgId = (Long) dyCol[0].get(CREATEORG);
		}

		// The per-row checks run before the permission call. Only after every row is known to
		// share the first row's create org does permission on that single org cover the whole
		// selection.
		if (!checkEachBdCtrlData(dyCol, orgId, useOrgId, viewPlugin, masteridPropName, entityName)) {
			return false;
		} else if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
						orgId.longValue(), appId, entityName, BDCTRL_CHANGE) == 0) {
			viewPlugin.showErrorNotification(
					ResManager.loadKDString("该用户没有变更控制策略权限。", "BaseDataListPlugin_61", "bos-bd-formplugin", new Object[0]));
			return false;
		}

		return true;// 合法
	}

	/**
	 * Fails when getCtrlview returns null for the entity, meaning no control view is configured;
	 * the message asks the user to configure one before changing strategies.
	 */
	private boolean checkHaveConfigOfCtrlStrategy(String entityId, IFormView formView) {
		DynamicObject view = BaseDataServiceHelper.getCtrlview(entityId);
		if (view == null) {
			formView.showErrorNotification(
					ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "BaseDataListPlugin_24",
							"bos-bd-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 校验是否存在不允许变更控制策略的数据
	 * <pre>
	 * 	1.树型：自由分配或逐级分配的个性化数据、私有型数据不允许变更
	 * 	2.非树型：自由分配的个性化数据不允许变更
	 * </pre>
	 *
	 * @return true 表示存在不允许变更的数据
	 */
	private boolean checkFreeAssgin(String entityName, List<Long> ids, IFormView viewPlugin) {
		// When the master-id property is not "masterid", masterid.number is also loaded, and the
		// messages show that number instead of the row's own number.
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
		String selectFilds = null;
		boolean isMaterialInfo = false;
		if (!"masterid".equals(masteridPropName)) {
			selectFilds = "id,number," + masteridPropName + "," + CTRLSTRATEGY_FILEDNAME + ",masterid.number";
			isMaterialInfo = true;
		} else {
			selectFilds = "id,number," + masteridPropName + "," + CTRLSTRATEGY_FILEDNAME;
		}
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "in", ids);
		QFilter[] filters = { filter };
		List<DynamicObject> list = orm.query(entityName, selectFilds, filters);
		// Stops at the first blocking row, so at most one tip is shown. A row whose master id
		// differs from its own id counts as personalized data, as the in-code comment states.
		for (DynamicObject obj : list) {
			String id = obj.get("id").toString();
			String masterid = obj.get(masteridPropName).toString();
			String ctrlstrategy = obj.get(CTRLSTRATEGY_FILEDNAME).toString();
			boolean checkIdentify = true;
			StringBuilder noticeMsg = new StringBuilder();
			// Example: a tree row with ctrlstrategy "1", id 100 and master 50 is blocked with the
			// step-by-step assignment message; the same row with master 100 passes. A tree row
			// with "7" is blocked whatever its master. A non-tree row is blocked only for "2".
			if (BaseDataCommonService.isTreeType(entityName)) {
				checkIdentify = (ctrlstrategy.equals(CTRLSTRATEGY_CU_FREE_ASSIGN)
						|| ctrlstrategy.equals(CTRLSTRATEGY_CU_ASSIGN)) && !masterid.equals(id);// 判断是否分配型的个性化数据
				if (checkIdentify) {
					Object number = isMaterialInfo ? obj.get("masterid.number") : obj.get(NUMBER);
					noticeMsg.append(number).append("：");
					if (ctrlstrategy.equals(CTRLSTRATEGY_CU_FREE_ASSIGN)) {
						noticeMsg.append(ResManager.loadKDString("自由分配的个性化数据不允许变更控制策略。", "BaseDataListPlugin_72",
								"bos-bd-formplugin", new Object[0]));
					} else {
						noticeMsg.append(ResManager.loadKDString("逐级分配的个性化数据不允许变更控制策略。", "BaseDataListPlugin_80",
								"bos-bd-formplugin", new Object[0]));
					}
					viewPlugin.showTipNotification(noticeMsg.toString());
					return true;
				} else if (ctrlstrategy.equals(CTRLSTRATEGY_PRIVATE)) {
					viewPlugin.showTipNotification(
							ResManager.loadKDString("“私有型”数据不允许变更控制策略。", "BaseDataListPlugin_81", "bos-bd-formplugin", new Object[0]));
					return true;
				}
			} else {
				checkIdentify = ctrlstrategy.equals(CTRLSTRATEGY_CU_FREE_ASSIGN) && !masterid.equals(id);
				if (checkIdentify) {
					Object number = isMaterialInfo ? obj.get("masterid.number") : obj.get(NUMBER);
					viewPlugin.showTipNotification(
							String.format(
									ResManager.loadKDString("%s：自由分配的个性化数据不允许变更控制策略。", "BaseDataListPlugin_88",
											"bos-bd-formplugin", new Object[0]),
									number));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares every row, the first included, against the first row's create org and strategy, so
	 * the first row always passes those two checks. Rows are checked one at a time, and each check
	 * ends the method with false and a tip.
	 */
	private boolean checkEachBdCtrlData(DynamicObject[] dyCol, Long orgId, Long useOrgId, IFormView viewPlugin,
			String masteridPropName, String entityName) {
		String ctrlstrategy = dyCol[0].getString(CTRLSTRATEGY_FILEDNAME);
		String baseDataTableName = dyCol[0].getDataEntityType().getAlias();
		// The use-registration table name is the entity table alias with "UseReg" appended. It is
		// queried on the same DB route as the entity.
		String dataTableUseName = baseDataTableName + "UseReg";// 获取资料使用登记表
		String dbRouteKey = dyCol[0].getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		for (int i = 0; i < dyCol.length; i++) {
			Long createorg = 0L;
			// The first row decides whether create org is read as a reference or as a Long, and
			// that choice is applied to every row. A row in neither form keeps 0 and then fails
			// unless orgId is 0.
			if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
				createorg = (Long) dyCol[i].getDynamicObject(CREATEORG).getPkValue();
			} else if (dyCol[0].get(CREATEORG) instanceof Long) {
				createorg = (Long) dyCol[i].get(CREATEORG);
			}
			if (!orgId.equals(createorg)) {
				viewPlugin.showTipNotification(
						ResManager.loadKDString("创建组织相同的数据才能变更控制策略。", "BaseDataListPlugin_62", "bos-bd-formplugin", new Object[0]));
				return false;
			}
			if (!ctrlstrategy.equals(dyCol[i].getString(CTRLSTRATEGY_FILEDNAME))) {
				viewPlugin.showTipNotification(ResManager
						.loadKDString("“控制策略”相同的数据才能变更控制策略。", "BaseDataListPlugin_63", "bos-bd-formplugin", new Object[0]));
				return false;
			}
			// This compares the create org with the current use org and does not depend on the
			// row, so the first iteration already settles it.
			if (!orgId.equals(useOrgId)) {
				viewPlugin.showTipNotification(
						String.format(
								ResManager.loadKDString("使用组织与%s相同时才能变更控制策略。", "BaseDataListPlugin_78", "bos-bd-formplugin",
										new Object[0]),
								ResManager.loadKDString("创建组织", "BaseDataListPlugin_71", "bos-bd-formplugin", new Object[0])));
				return false;
			}
			// Runs one query per row. Any use-registration record marked as assigned blocks the
			// change, and the tip names that row's number.
			List<String> AssignResult = getAssignResult(dyCol, dataTableUseName, dbRoute, i);
			if (AssignResult != null && AssignResult.size() > 0) {
				viewPlugin.showTipNotification(String.format(ResManager
						.loadKDString("%s 数据未分配才能变更控制策略。", "BaseDataListPlugin_66", "bos-bd-formplugin", new Object[0]),
						dyCol[i].get(NUMBER)));
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the use org ids, as strings, from registration records of row i whose FisAssign is
	 * '1'. An unassigned row yields an empty list; the caller checks only whether the list is
	 * empty.
	 */
	private List<String> getAssignResult(DynamicObject[] dyCol, String dataTableUseName, DBRoute dbRoute, int i) {

		String sql = " SELECT  mu.fuseorgid uoid from " + dataTableUseName + " mu  where mu.fdataid = "
				+ dyCol[i].getPkValue() + " and mu.FisAssign = '1' ";

		return DB.query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> list = new ArrayList<String>(8);
				while (rs.next()) {
					list.add(rs.getString(1));
				}
				return list;
			}
		});
	}
}
