/*
 * Runs a base data list so that it always has a current "use organization", stored in the page
 * cache under the createOrg key, and checks toolbar actions against that organization, the
 * selected rows and the user's permissions. initialize reads the license mode. In single-org mode
 * it caches the login org. Otherwise filterContainerInit builds an org filter column from the orgs
 * the user may query, and filterContainerSearchClick and multiOrgHandle keep the cached org, or a
 * multi_org list of selected orgs, up to date after each search. setFilter and
 * beforeCreateListDataProvider then turn the cached org or orgs into base data filters and into
 * the provider's org. beforeItemClick validates each click before itemClick opens the assign,
 * control strategy, org permission or personalization dialog, and closedCallBack rebuilds the
 * search filter and refreshes the list when some of those dialogs close.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.provider.BaseDataListProvider;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.validator.BaseDataChangeOrgValidator;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.PinnedCondition;
import kd.bos.filter.PinnedConditionCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.form.plugin.bdctrl.validator.AbstractBaseDataPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignQueryPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataCancelAssignPreValidator;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

	public static final String BASEDATALISTPLUGIN_0 = "BaseDataListPlugin_0";
	public static final String BILLLISTAP = "billlistap";
	public static final String BDCTRLCHANGE = "bdctrlchange";
	public static final String PERSONALIZEDMODIFY = "personalizedmodify";
	public static final String TBLASSIGN = "tblassign";
	private static final String BTN_BD_UN_ASSIGN = "btn_bd_unassign";// 取消分配
	public static final String BAR_INDIVIDUATION = "bar_individuation";
	public static final String ORGPERMCHANGE = "orgpermchange";
	public static final String TBLASSIGN_SEARCH = "tblassign_search";
	public static final String TBLUNASSIGN_SEARCH = "tblunassign_search";
	public static final String TBLASSIGN_SEARCHORG = "tblassign_searchorg";
	public static final String USEORG = "useorg";
	public static final String USEORGID = "useOrgId";
	public static final String ENTITYNUMBER = "entityNumber";
	public static final String ASSIGN = "assign";
	public static final String MASTERID = "masterid";
	public static final String VIEWID = "view.id";
	public static final String ISCTRLUNIT = "isctrlunit";
	public static final String CUSTOMFILTER = "customfilter";
	public static final String FIELDNAME = "FieldName";
	public static final String VALUE = "Value";
	private static final String ASSIGN_SEARCH = "assign_search";
	private static final String ASSIGN_CANCEL = "assign_cancel";
	private static final String KEY_DATA_STRATEGY = "bd_ctrl_strategy";
	private static final String PARAM_CANCEL_DATA = "cancel_data";

	private static final String ORGVIEWSCHEMENUMBER = "orgViewSchemeNumber";

	/**
	 * Permission item passed to getAllPermOrgs and getDataRuleWithoutDim. It decides which orgs
	 * the user may query for this entity and which data rule restricts the rows, so it is shared
	 * by the org F7 filters, the org combo items and the list filtering.
	 */
	private static final String QUERY_PERM = "47150e89000000ac";
	private static final String ORG_ENTITY = "bos_org";
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

	/**
	 * Org-based list filter produced by the private setFilter(Map, List) and appended to the query
	 * by setFilter(SetFilterEvent). It stays null until a use-org custom filter entry has been
	 * processed.
	 */
	private QFilter qfilter;
	private static final String USEORG_FILEDNAME = "useorg.id";
	private static final String CTRLSTRATEGY_FILEDNAME = "ctrlstrategy";
	/**
	 * Fast and custom filter values keyed by "fastfilter" and "customfilter". filterContainerInit
	 * seeds it only while it is null, and filterContainerSearchClick replaces it with the values
	 * carried by each search event.
	 */
	private Map<String, List<Map<String, List<Object>>>> filterValues = null;
	/**
	 * Custom filter entries, each a map with FieldName and Value lists. They are serialized under
	 * the customfilter page-cache key so setFilter can rebuild them in a later request.
	 */
	private List<Map<String, List<Object>>> customfilter = null;

	// 变更组织权限
	private static final String ORGPERM_CHANGE = "4730fc9f000000ac";
	/**
	 * Close callback id shared by the org permission change dialog and the control strategy change
	 * page. closedCallBack refreshes the list when either closes.
	 */
	private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack";

	/**
	 * Close callback id given to the assign, unassigned and by-data assign query dialogs.
	 * closedCallBack does not act on it, so closing those dialogs leaves the list as it is.
	 */
	private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";

	// 查询下级数据
	private static final String LOWERDATA_PERMISSION_ITERMID = "0Q0ZY9JU=CYF";
	/**
	 * Confirm-box callback id that links the control strategy change prompt raised in itemClick to
	 * confirmCallBack.
	 */
	private static final String BD_CTRLCHANGE_CHANGE_CONFIRM = "bdctrlchangeConfirm";
	/**
	 * Use-org filter column kept by filterContainerInit so that multiOrgHandle can reset its
	 * default after a single-org search. It stays null when init found no useorg.id column.
	 */
	private CommonFilterColumn filterColumn;

	/**
	 * Control strategy codes as stored in the ctrlstrategy field. CU_ASSIGN is also the target
	 * strategy validated before a control strategy change and decides whether the cancel-assign
	 * org tree is rooted at the current org. GLOBAL_SHARE and CU_SHARE block personalization.
	 */
	public static final String CTRLSTRATEGY_CU_ASSIGN = "1";
	public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
	public static final String CTRLSTRATEGY_OU_ASSIGN = "3";
	public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
	public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
	public static final String CTRLSTRATEGY_CU_SHARE = "6";
	/** 自有的数据类型，没有分配类型，例如人员、部门基础数据或者是管控组织的数据 **/
	public static final String CTRLSTRATEGY_PRIVATE = "7";

	// 组织管理模式（许可）
	private int modelType = 0;
	/**
	 * Compared with modelType from the license service. Only the single mode changes behaviour in
	 * this class: it hides org filter fields and toolbar items and skips org filtering.
	 */
	private int ORG_MANAGE_MODE_SINGLE = 1;
	private int ORG_MANAGE_MODE_MULTI = 2;
	private int ORG_MANAGE_MODE_GROUP = 3;
	/**
	 * Control strategy reported by the last pre-validator run in checkAssignDatas. beforeItemClick
	 * fills it so that the assign query and cancel-assign dialogs opened afterwards in itemClick
	 * can pass it on, so those dialogs depend on the validation having run first.
	 */
	private String assignQueryCtrlStrategy;

	public static final String PRO_CREATEORG = "createOrg";
	public static final String CREATEORG = "createorg";
	/**
	 * 校验组织
	 */
	public static final String VERIFYORG = "verifyOrg";

	/**
	 * Org rows (id and name) the user may query within the entity's control view, loaded lazily.
	 * Whichever of filterContainerInit, createTreeListView, showAssignForm, getOrgUnlimitedQFilter
	 * or beforeCreateListDataProvider runs first fills it, and the others reuse it.
	 */
	private DynamicObjectCollection allUseOrg = null;

	/**
	 * 基础资料是否支持多组织模式，此字段在多个方法中频繁调用，为提升效率，使得多次调用类同一个结果，本次请求里设置flag开关。
	 */
	private Boolean newModel = null;

	private static final String NUMBER = "number";

	/**
	 * Filter field names removed from the common, scheme and fast filter columns in single-org
	 * mode, where there is only one org to choose. hideFields matches them exactly against each
	 * column's field name.
	 */
	private static List<String> hideFieldsList = new ArrayList<>(10);
	static {
		hideFieldsList.add(CTRLSTRATEGY_FILEDNAME);
		hideFieldsList.add(CREATEORG + '.' + NUMBER);
		hideFieldsList.add(CREATEORG + ".name");
		hideFieldsList.add("org." + NUMBER);
		hideFieldsList.add("org.name");
		hideFieldsList.add(USEORG + '.' + NUMBER);
		hideFieldsList.add(USEORG + ".name");
	}

	/**
	 * Page-cache big-object key holding the JSON list of selected org ids while several orgs are
	 * chosen. beforeItemClick and filterContainerInit test whether it is present to detect the
	 * multi-org statistics mode.
	 */
	private static final String MULTI_ORG = "multi_org";

	private static final String TBL_NEW = "tblnew";
	private static final String TBL_COPY = "tblcopy";
	private static final String TBL_REFRESH = "tblrefresh";

	/**
	 * 变更控制策略权限项
	 */
	private static final String BD_CTRL_CHANGE_PERMITERM = "/IN0GIK354+3";

	/**
	 * Registers this plugin as the before-F7 listener of the filter container, so beforeF7Select
	 * can narrow the org lookups opened from the filter panel. The license mode is read once per
	 * instance, and filterContainerInit, setFilter and afterBindData branch on it.
	 */
	@Override
	public void initialize() {
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.addBeforeF7SelectListener(this);
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		modelType = licenseService.getModeType();
		if (modelType == ORG_MANAGE_MODE_SINGLE) {
			// In single-org mode no org column is offered, so the login org becomes both the
			// create org and the verify org for every later check that reads PRO_CREATEORG.
			Long orgId = RequestContext.get().getOrgId();
			// 记录创建组织和校验组织
			this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
			this.getPageCache().put(VERIFYORG, String.valueOf(orgId));
		}
	}

	/**
	 * Checks each toolbar click before itemClick acts on it. The event is cancelled when a
	 * row-bound item has no selection, when a selected row no longer exists, when no org is cached
	 * outside multi-org mode, or when the item's own permission or data check fails. Each failure
	 * shows a notification and sets cancel, so itemClick only acts on clicks that passed. The
	 * validators called here also set assignQueryCtrlStrategy for the dialogs opened in itemClick.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		int orgmanageMode = OrgUnitServiceHelper.getOrgmanageMode();
		// 非单组织模式下，新增前校验组织
		if (TBL_NEW.equals(itemkey) && 1 != orgmanageMode) {
			boolean orgIsNull = beforeItemClickNew(evt);
			if (orgIsNull) {
				return;
			}
		}
		BillList billList = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// Items that act on the selected rows. They need at least one selection and are checked
		// again below for rows that were deleted since the list was loaded.
		Set<String> itemKeys = new HashSet<>(Arrays.asList(BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY,
				BAR_INDIVIDUATION, BTN_BD_UN_ASSIGN));
		if (itemKeys.contains(itemkey) && rows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BaseDataListPlugin_14",
					"bos-bd-formplugin", new Object[0])); // No data selected
			evt.setCancel(true);
			return;
		}
		// Primary keys are cast to Long, so a key of any other type throws ClassCastException
		// here.
		List<Long> ids = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			ids.add((Long) row.getPrimaryKeyValue());
		}

		// 校验选中的数据是否还存在，如果已经不存在，则需要提示用户刷新页面
		if ((itemKeys.contains(itemkey) || itemkey.equals(TBLASSIGN_SEARCHORG)) && ids.size() > 0) {
			Long[] pkArray = ids.toArray(new Long[ids.size()]);
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(pkArray, getEntityNumber());
			for (Long id : ids) {
				if (!map.containsKey(id)) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
							"BaseDataListPlugin_92", "bos-bd-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
			}
		}

		Long userId = RequestContext.get().getCurrUserId();
		// Not the multi-org statistics mode: an item clicked without an org is refused below.
		boolean singleOrgModel = getPageCache().getBigObject(MULTI_ORG) == null;

		// Without a cached org, every item except close is refused unless the multi-org mode is
		// active. The method returns in both cases, so none of the item checks below run without
		// an org.
		if (StringUtils.isEmpty(this.getPageCache().get(PRO_CREATEORG))) {
			// 点击关闭不做判断
			if (!"tblclose".equals(itemkey) && singleOrgModel) {
				// 如果组织为空，给出提示
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。", "BaseDataListPlugin_15",
						"bos-bd-formplugin", new Object[0]));// please select business organization
				evt.setCancel(true);
			}
			return;
		}
		Long orgId = null;
		if (StringUtils.isNotEmpty(this.getPageCache().get(PRO_CREATEORG))) {
			orgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
		}

		String appId = this.getView().getFormShowParameter().getAppId();
		String entityName = getEntityNumber();
		int permRes = 0;
		// Keys are lower-cased with Locale.ENGLISH before matching. All case labels are lower-case
		// constants, so mixed-case keys from the toolbar still match.
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
		case TBL_NEW:
		case TBL_COPY:
			// 校验是否配置了控制视图，如果没有且资料无数据，则禁止新增
			checkHasCtrlView(entityName, evt);
			break;
		case ORGPERMCHANGE:
			evt.setCancel(!checkOrgPermChangeDatas(ids, rows));
			break;
		case BDCTRLCHANGE:
			// 判断是否有变更控制策略权限
			permRes = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId,
					entityName, BD_CTRL_CHANGE_PERMITERM);
			boolean bdCtrlChangePerm = permRes == 0 ? false : true;
			if (!bdCtrlChangePerm) {
				String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"您没有“%s”的“变更控制策略”操作的功能权限。", "BaseDataListPlugin_93", "bos-bd-formplugin", new Object[0]), caption));
				evt.setCancel(true);
				break;
			}
			
			//判断如果是树形资料的话，则不需要检查
			if(BaseDataCommonService.isTreeType(entityName)){
				break;
			}
			
			//校验控制策略是否能修改
			ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityName);
			BaseDataResponse response = service.validate(new HashSet<>(ids), CTRLSTRATEGY_CU_ASSIGN, appId, orgId);
			if(!response.isSuccess()){
				this.getView().showTipNotification(response.getErrorMsg());
				evt.setCancel(true);
			}
			break;
		case TBLASSIGN_SEARCH:
			beforeItemClickAssignSearch(evt, orgId, appId, entityName);
			break;
		case PERSONALIZEDMODIFY:
			evt.setCancel(!checkPersonalizedModifyDatas(ids));
			break;
		case BAR_INDIVIDUATION:
			// 判断是否有个性化权限项
			permRes = PermissionServiceHelper.checkPermission(userId, orgId, appId, entityName, "0DYOW+U/0B9B");
			// Without the personalization permission the method returns at once. Otherwise every
			// selected row must also have a non-zero master id.
			if (0 == permRes) {
				String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"您没有“%s”的“个性化”操作的功能权限。", "BaseDataListPlugin_16", "bos-bd-formplugin", new Object[0]), caption));
				evt.setCancel(true);
				return;
			}
			evt.setCancel(!checkMasterIdNotEmpty(ids));
			break;
		case TBLUNASSIGN_SEARCH:
			beforeItemClickUNAssignSearch(evt, orgId, appId, entityName);
			break;
		case TBLASSIGN_SEARCHORG:
			// 校验分配查询按钮的权限
			if (ids.isEmpty()) {
				permRes = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId,
						this.getEntityNumber(), "80513208000000ac");
				boolean hasAssignPerm = permRes == 0 ? false : true;
				if (!hasAssignPerm) {
					String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
					this.getView().showErrorNotification(String.format(ResManager.loadKDString(
							"您没有“%s”的“分配查询”操作的功能权限。", "BaseDataListPlugin_23", "bos-bd-formplugin", new Object[0]), caption));
					evt.setCancel(true);
				}
				break;
			}
			evt.setCancel(!checkAssignDatas(ids, ASSIGN_SEARCH));
			break;
		case "tbl_lowerdata_search":
			// 判断是否有查询下级数据权限
			permRes = PermissionServiceHelper.checkPermission(Long.parseLong((RequestContext.get().getUserId())),
					"DIM_ORG", orgId, appId, entityName, LOWERDATA_PERMISSION_ITERMID);
			boolean hasLowerDataPerm = permRes == 0 ? false : true;
			if (!hasLowerDataPerm) {
				String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"您没有“%s”的“查询下级数据”操作的功能权限。", "BaseDataListPlugin_17", "bos-bd-formplugin", new Object[0]), caption));
				evt.setCancel(true);
				return;
			}
			break;
		case TBLASSIGN:
			// 校验masterid是否存在异常问题
			evt.setCancel(!checkMasterIdNotEmpty(ids));
			break;
		case BTN_BD_UN_ASSIGN:
			evt.setCancel(!checkAssignDatas(ids, ASSIGN_CANCEL));
			break;
		}
	}

	/**
	 * 校验当前资料是否配置了控制视图，如果没有配置且资料中没有数据，那么将不能进行“新增”或者“复制”操作
	 * 
	 * @param entityName
	 *            当前实体名字
	 */
	private void checkHasCtrlView(String entityName, BeforeItemClickEvent evt) {
		// Without a control view, a top-1 query on the entity's table decides the outcome. An
		// empty table cancels New or Copy with a configuration message. A non-empty table lets the
		// action continue and only notifies the parent view.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityName);
		if (null == ctrlView) {
			BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
			// Only whether a row exists matters, so at most one fid is read from the table named
			// by the entity alias, through the entity's DB route.
			String sql = String.format("select top 1 fid from %s;", dt.getAlias());
			if (!(boolean) DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[0], rs -> {
				if (rs.next()) {
					return true;
				}
				return false;
			})) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"当前基础资料没有配置控制视图和默认控制策略，请联系管理员在【系统服务云】->【基础服务】->【管控策略】->【基础数据管控策略】中新增加入该资料，并设置控制视图和默认控制策略。",
						"BaseDataListPlugin_90", "bos-bd-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else {
				// 如果能取到数据，表明列表能取到数据
				// 给出提示，且只给出一次
				String noticeAddCtrlstrategy = getPageCache().get("noticeAddCtrlstrategy");
				// The noticeAddCtrlstrategy page-cache flag limits the hint to one showing per
				// page. The hint goes to the parent view and is dropped when that view cannot be
				// found.
				if (StringUtils.isEmpty(noticeAddCtrlstrategy)) {
					getPageCache().put("noticeAddCtrlstrategy", "1");
					String pageId = this.getView().getFormShowParameter().getParentPageId();
					IFormView parentView = this.getView().getViewNoPlugin(pageId);
					if( null != parentView ) {
						parentView.showTipNotification(ResManager.loadKDString(
								"当前基础资料没有配置控制视图和默认控制策略，如有组织隔离需求，请联系管理员在【系统服务云】->【基础服务】->【管控策略】->【基础数据管控策略】中新增配置。",
								"BaseDataListPlugin_91", "bos-bd-formplugin", new Object[0]));
					}
					
				}

			}
		}
	}

	/**
	 * Returns false with a tip as soon as any selected record has master id 0. The master id field
	 * can load either as a referenced object or as a raw Long, so both forms are read; any other
	 * value leaves masterID at 0 and also fails. Ids that the load does not find are not checked.
	 */
	private boolean checkMasterIdNotEmpty(List<Long> ids) {
		// 当前资料的masterid字段名字
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(this.getEntityNumber());
		String selectFields = "id,number," + masteridPropName;
		QFilter[] qfArr = new QFilter[] { new QFilter("id", "in", ids) };
		DynamicObject[] dyCol = BusinessDataServiceHelper.load(this.getEntityNumber(), selectFields, qfArr);
		for (DynamicObject dynamicObject : dyCol) {
			Long masterID = 0L;
			if (dynamicObject.get(masteridPropName) instanceof DynamicObject) {
				masterID = (Long) dynamicObject.getDynamicObject(masteridPropName).getPkValue();
			} else if (dynamicObject.get(masteridPropName) instanceof Long) {
				masterID = (Long) dynamicObject.get(masteridPropName);
			}
			if (0L == masterID) {
				this.getView().showTipNotification(ResManager.loadKDString("存在masterid为0的异常数据，请联系管理员修复数据。",
						"BaseDataListPlugin_77", "bos-bd-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验选中数据的创建组织是否为当前组织，不是则提示并取消操作
	 */
	private void checkCreateOrgIsCurrentOrg(BeforeDoOperationEventArgs args, String msg) {
		BillList billList = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		List<Long> ids = new ArrayList<>(rows.size());

		rows.forEach(row -> {
			ids.add((Long) row.getPrimaryKeyValue());
		});

		// 查询出所有的创建组织
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
		DynamicObject[] dyCol = BusinessDataServiceHelper.load(getEntityNumber(), CREATEORG, filters);

		// 当前的使用组织
		long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		// 创建组织需要与当前组织相同才可以进行操作
		for (DynamicObject data : dyCol) {
			Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, CREATEORG);
			// createOrgId is unboxed for the comparison with the primitive, so the two ids are
			// compared by value.
			if (createOrgId != useOrgId) {
				this.getView().showTipNotification(msg);
				args.setCancel(true);
				return;
			}
		}

	}

	/**
	 * Unassigned-query version of beforeItemClickAssignSearch. It checks the same permission item,
	 * names the unassigned query in the error, and then requires a control view through
	 * checkCtrlStrategy.
	 */
	private void beforeItemClickUNAssignSearch(BeforeItemClickEvent evt, Long orgid, String appId, String entityName) {
		// 判断是否有分配查询权限，并校验是否配置了控制视图
		int permRes = PermissionServiceHelper.checkPermission(
				Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", orgid, appId,
				entityName, "80513208000000ac");
		boolean hasUnassignPerm = permRes == 0 ? false : true;
		if (!hasUnassignPerm) {
			String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
			this.getView().showErrorNotification(String.format(ResManager.loadKDString(
					"您没有“%s”的“未分配查询”操作的功能权限。", "BaseDataListPlugin_19", "bos-bd-formplugin", new Object[0]), caption));
			evt.setCancel(true);
			return;
		}
		if (!checkCtrlStrategy()) {
			evt.setCancel(true);
		}
	}

	/**
	 * Returns true and cancels the click when no org is cached. The message names the entity's
	 * use-org field via getOrgPropertyName and falls back to a generic business-org caption for
	 * lookups or entities without that field.
	 */
	private boolean beforeItemClickNew(BeforeItemClickEvent evt) {
		boolean orgIsNull = false;
		String createOrg = getPageCache().get(PRO_CREATEORG);
		if (StringUtils.isEmpty(createOrg)) {
			LocaleString orgPropertyName = getOrgPropertyName();
			if (orgPropertyName == null) {
				orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0,
						"BaseDataListPlugin_20", new Object[0]));
			}
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s为空不能执行新增操作。",
					"BaseDataListPlugin_21", "bos-bd-formplugin", new Object[0]), orgPropertyName));
			evt.setCancel(true);
			orgIsNull = true;
		}
		return orgIsNull;
	}

	/**
	 * Cancels unless the user holds the assign-query permission in the current org and the entity
	 * has a control view. The checks run in that order, so a missing permission is reported before
	 * a missing view.
	 */
	private void beforeItemClickAssignSearch(BeforeItemClickEvent evt, Long orgid, String appId, String entityName) {
		// 判断是否有分配查询权限，并校验是否配置了控制视图
		int permRes = PermissionServiceHelper.checkPermission(
				Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", orgid, appId,
				entityName, "80513208000000ac");
		boolean hasAssignPerm = permRes == 0 ? false : true;
		if (!hasAssignPerm) {
			String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
			this.getView().showErrorNotification(String.format(ResManager.loadKDString(
					"您没有“%s”的“分配查询”操作的功能权限。", "BaseDataListPlugin_23", "bos-bd-formplugin", new Object[0]), caption));
			evt.setCancel(true);
			return;
		}
		if (!checkCtrlStrategy()) {
			evt.setCancel(true);
		}
	}

	/**
	 * 校验控制视图是否为空
	 * 
	 * @return
	 */
	private boolean checkCtrlStrategy() {
		// Only the presence of a control view is tested; its content is not examined here.
		DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber());
		if (view == null) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "BaseDataListPlugin_24", "bos-bd-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 获取使用组织字段的显示名称，弹出F7时返回null
	 */
	private LocaleString getOrgPropertyName() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		LocaleString orgPropertyName = null;
		if (listShowParameter.isLookUp()) {
			return orgPropertyName;
		}

		// Unlike getBizOrgName, this returns null instead of a default when the entity type, its
		// properties or its useorg property is missing, and leaves the fallback to the caller. The
		// cast below assumes that useorg, when present, is a BasedataProp.
		String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
		if (StringUtils.isEmpty(entityType)) {
			return orgPropertyName;
		}
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		if (dt == null || dt.getProperties() == null) {
			return orgPropertyName;
		}
		BasedataProp orgProp = null;
		orgProp = (BasedataProp) dt.getProperties().get(USEORG);
		if (orgProp != null) {
			orgPropertyName = orgProp.getDisplayName();
		}
		return orgPropertyName;
	}

	/**
	 * Carries out the clicks that beforeItemClick allowed. For row-bound items with no selection
	 * it returns silently, because beforeItemClick has already told the user. Most branches open
	 * modal dialogs, and those opened with the org permission callback are refreshed in
	 * closedCallBack when they close.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey().toLowerCase();

		BillList billList = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		Set<String> itemKeys = new HashSet<>(Arrays.asList(BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY,
				BAR_INDIVIDUATION, BTN_BD_UN_ASSIGN));
		if (itemKeys.contains(itemKey) && rows.isEmpty()) {
			return;
		}
		switch (itemKey) {
		case ORGPERMCHANGE:
			itemClickOrgPermChange(rows);
			break;
		case "bdctrlchange":
			// 树形资料，需要提醒会变更所有下级资料
			
			if (BaseDataCommonService.isTreeType(getEntityNumber())) {
				this.getView().showConfirm(
						ResManager.loadKDString("变更控制策略将会影响基础资料的使用，请慎重！\r\n" + "本次变更将变更所有的下级资料，是否继续？",
								"BaseDataListPlugin_86", "bos-bd-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BD_CTRLCHANGE_CHANGE_CONFIRM, this));
				break;
			} else {
				this.getView().showConfirm(
						ResManager.loadKDString("变更控制策略将会影响基础资料的使用，请慎重！确认要变更吗？", "BaseDataListPlugin_25",
								"bos-bd-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BD_CTRLCHANGE_CHANGE_CONFIRM, this));
			}
			break;
		// The assign and unassigned queries share showAssignForm and differ only in the form id;
		// the unassigned form also receives an org filter.
		case TBLASSIGN_SEARCH: // 分配查询
			showAssignForm(rows, "bd_assign_query_new");
			break;
		case PERSONALIZEDMODIFY:
			showPersonalForm(rows);
			break;
		case BAR_INDIVIDUATION:
			itemClickIndividuation(rows);
			break;
		case TBLUNASSIGN_SEARCH:
			showAssignForm(rows, "bd_unassign_query");
			break;
		case TBLASSIGN_SEARCHORG:
			showAssignQueryForm(rows);
			break;
		case "tbl_clearcache":
			itemClickClearcache();
			break;
		case "tbl_lowerdata_search":
			// 用于打开查询下级数据界面参数赋值
			Map<String, Object> params = new HashMap<>(16);
			// 使用组织
			params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
			// 基础资料标识
			params.put(ENTITYNUMBER, this.getEntityNumber());
			// The dialog gets the cached org and the entity number. No close callback is
			// registered, so the list is not refreshed when it closes.
			showForm("bd_lowerdata_query", params, null, ShowType.Modal);
			break;
		case BTN_BD_UN_ASSIGN:
			showCancelAssignForm(rows);
			break;
		}

	}

	/**
	 * Opens the given query form modally with the selected ids, the app id from getAppId, the
	 * cached org and the entity number. For the unassigned query it adds a serialized id-in filter
	 * over every org the user may query, which is an id-in over an empty list when the user may
	 * query none.
	 */
	private void showAssignForm(ListSelectedRowCollection rows, String formId) {
		Map<String, Object> params = new HashMap<>(16);
		List<Long> ids = new ArrayList<>(rows.size());
		rows.forEach(row -> {
			ids.add((Long) row.getPrimaryKeyValue());
		});
		String entityNumber = getEntityNumber();
		params.put("ids", ids);
		params.put("appId", getAppId());
		// 使用组织
		params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
		// 基础资料标识
		params.put(ENTITYNUMBER, entityNumber);
		if ("bd_unassign_query".equals(formId)) {
			List<Long> orgIds = new ArrayList<>(10);
			if (null == allUseOrg) {
				allUseOrg = getAllUseOrg(entityNumber);
			}
			if (null != allUseOrg) {
				allUseOrg.forEach(org -> orgIds.add(org.getLong("id")));
			}
			// The filter is serialized so that it can travel as a plain string custom parameter.
			params.put("viewOrgFilter", new QFilter("id", "in", orgIds).toSerializedString());
		}
		CloseCallBack callBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
		showForm(formId, params, callBack, ShowType.Modal);
	}

	/**
	 * Opens the org tree F7 for cancelling the assignment of the selected rows, limited to control
	 * units of the entity's control view, and does nothing when no control view exists. The
	 * strategy recorded by the cancel-assign pre-validator in beforeItemClick is passed on.
	 */
	private void showCancelAssignForm(ListSelectedRowCollection rows) {
		String entity = getEntityNumber();
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		if (null == ctrlView) {
			return;
		}
		// 取消分配
		List<Long> dataIds = new ArrayList<>(rows.size());
		rows.forEach(row -> {
			dataIds.add((Long) row.getPrimaryKeyValue());
		});
		// 当前业务组织
		Long currentOrgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
		ListShowParameter parameter = ShowFormHelper.createShowListForm(ORG_ENTITY, true);
		parameter.setFormId("bos_bd_orgtreelistf7");
		// 控制组织的过滤
		parameter.setCustomParam(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
		// 组织职能
		parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
		// 业务组织
		parameter.setCustomParam(USEORGID, currentOrgId);
		// 控制策略
		parameter.setCustomParam(KEY_DATA_STRATEGY, assignQueryCtrlStrategy);
		// 需要取消分配的id
		parameter.setCustomParam(PARAM_CANCEL_DATA, dataIds);
		// 当前实体
		parameter.setCustomParam(ENTITYNUMBER, entity);
		// Only CU_ASSIGN roots the tree at the current org. With any other strategy, or none
		// recorded, no rootId is set.
		if (CTRLSTRATEGY_CU_ASSIGN.equals(assignQueryCtrlStrategy)) {
			// 以当前组织为根节点
			parameter.setCustomParam("rootId", currentOrgId);
		}

		// A fresh show parameter may have no list filter parameter, so one is created and attached
		// before the control-unit condition is applied.
		ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
		if (null == listFilterParameter) {
			listFilterParameter = new ListFilterParameter();
			parameter.setListFilterParameter(listFilterParameter);
		}
		listFilterParameter.setFilter(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
		this.getView().showForm(parameter);
	}

	/**
	 * Passes the ids, the cached org, the entity number and the strategy captured by
	 * checkAssignDatas for the assign search. When no rows were selected, no validator ran for
	 * this click, so the field still holds whatever value it had before, which is null if it was
	 * never set.
	 */
	private void showAssignQueryForm(ListSelectedRowCollection rows) {
		List<Long> ids = new ArrayList<>(rows.size());
		rows.forEach(row -> {
			ids.add((Long) row.getPrimaryKeyValue());
		});
		String entityNumber = getEntityNumber();
		Map<String, Object> params = new HashMap<>(16);
		params.put("ids", ids);
		// 使用组织
		params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
		// 基础资料标识
		params.put(ENTITYNUMBER, entityNumber);
		params.put(CTRLSTRATEGY_FILEDNAME, assignQueryCtrlStrategy);
		// 分配查询视图
		CloseCallBack assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
		showForm("bd_assign_query_by_data", params, assignQueryCallBack, ShowType.Modal);
	}

	/**
	 * Opens the entity's own form in a new main tab for the first selected row, in edit status and
	 * flagged as a personalized modify. checkPersonalizedModifyDatas has already required exactly
	 * one selected row.
	 */
	private void showPersonalForm(ListSelectedRowCollection rows) {
		BaseShowParameter para = new BaseShowParameter();
		para.setBillStatus(BillOperationStatus.ADDNEW);
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.setFormId(this.getEntityNumber());
		Map<String, Object> params = new HashMap<>(16);
		params.put("isPersonalizedModify", Boolean.TRUE);
		para.setCustomParams(params);
		para.setPkId(rows.get(0).getPrimaryKeyValue().toString());
		para.setStatus(OperationStatus.EDIT);
		this.getView().showForm(para);
	}

	/**
	 * Clears the base data filter cache for the cached org and refreshes that org's use range
	 * before reloading, so the list is queried again with rebuilt filters. It needs a cached org,
	 * because Long.parseLong rejects null.
	 */
	private void itemClickClearcache() {
		long useorgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		BaseDataService baseDataService = new BaseDataService();
		baseDataService.clearBaseDataFilterCache(this.getEntityNumber(), useorgId);
		List<Long> orgIDList = new ArrayList<>(1);
		orgIDList.add(useorgId);
		BaseDataServiceHelper.refreshBaseDataUseRange(this.getEntityNumber(), orgIDList);
		this.reload();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("清除缓存完成。", "BaseDataListPlugin_26", "bos-bd-formplugin", new Object[0]));
	}

	/**
	 * Several selected rows are accepted only when they share one primary key, and the scan stops
	 * at the second distinct key. For example, keys 5, 5, 7 fail when 7 is reached, while keys 5,
	 * 5 pass and personalize record 5.
	 */
	private void itemClickIndividuation(ListSelectedRowCollection rows) {
		// 不支持多条数据同时个性化
		if (rows.size() > 1) {
			Set<Object> distinctPks = new HashSet<>();
			for (ListSelectedRow row : rows) {
				distinctPks.add(row.getPrimaryKeyValue());
				if (distinctPks.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("不支持同时个性化多条数据，请选择一条数据。",
							"BaseDataListPlugin_27", "bos-bd-formplugin", new Object[0]));
					return;
				}
			}
		}
		personalizeData(rows.get(0).getPrimaryKeyValue());
	}

	/**
	 * Collects the selected numbers keyed by id string, plus the id list, and loads only the
	 * createOrg field of the first selected record; that record's create org stands for the whole
	 * selection. The org function and view number are sent only when a control view exists.
	 * checkOrgPermChangeDatas has already validated the selection in beforeItemClick.
	 */
	private void itemClickOrgPermChange(ListSelectedRowCollection rows) {
		Map<String, Object> params = new HashMap<>(16);
		String entityName = getEntityNumber();
		Map<String, String> dataMap = new HashMap<>(rows.size());
		List<Long> ids = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			Object pk = row.getPrimaryKeyValue();
			dataMap.put(String.valueOf(pk), row.getNumber());
			ids.add((Long) pk);
		}
		// data and its create org are read without null checks, so the first selected record must
		// still exist and have a create org.
		DynamicObject data = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName, PRO_CREATEORG);
		// 获取当前资料的控制视图，如果没有控制策略，返回null
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityName);
		if (null != ctrlview) {// 获取组织职能方案和视图
			String orgFunc = ctrlview.getString("treetype");
			String viewNum = ctrlview.getString(NUMBER);
			params.put("orgFunc", orgFunc);
			params.put("viewNum", viewNum);
		}
		DynamicObject createOrg = data.getDynamicObject(PRO_CREATEORG);
		// 选中行的number
		params.put("data", dataMap);
		// 选中行的id
		params.put("ids", ids);
		// 创建组织
		params.put(PRO_CREATEORG, createOrg.getPkValue());
		// 应用id
		params.put("appid", this.getView().getFormShowParameter().getAppId());
		// 当前实体标识
		params.put("objecttype", entityName);
		params.put("entitynumber", getEntityNumber());
		// 回调对象
		CloseCallBack callBack = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
		// 打开变更组织权限的弹窗
		showForm("orgpermchangepage", params, callBack, ShowType.Modal);
	}

	/**
	 * Continues the control strategy change after the confirm box, and any answer other than Yes
	 * ends it silently. It reads the current selection again, takes the strategy and create org of
	 * the first selected record, and opens the change page with the same callback id as the org
	 * permission change, so closedCallBack refreshes the list after either dialog.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// 动态实体标识
		String entityID = ((AbstractListView) this.getView()).getEntityTypeId();
		if (BD_CTRLCHANGE_CHANGE_CONFIRM.equals(callBackId)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				BillList billList = this.getView().getControl(BILLLISTAP);
				ListSelectedRowCollection rows = billList.getSelectedRows();
				Map<String, String> dataMap = new HashMap<>(rows.size());
				List<Long> ids = new ArrayList<>(rows.size());
				for (ListSelectedRow row : rows) {
					Object pk = row.getPrimaryKeyValue();
					ids.add((Long) pk);
					dataMap.put(String.valueOf(pk), row.getNumber());
				}

				String entityName = getEntityNumber();

				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName,
						CTRLSTRATEGY_FILEDNAME + " ," + PRO_CREATEORG);
				Map<String, Object> params = new HashMap<>(16);
				// 选中行的number
				params.put("data", dataMap);
				// 选中行的id
				params.put("ids", ids);
				// 控制策略
				params.put("bdctrl", dynamicObject.getString(CTRLSTRATEGY_FILEDNAME));
				// 动态实体标识
				params.put("objecttype", entityName);
				// 创建组织
				params.put(PRO_CREATEORG, dynamicObject.getDynamicObject(PRO_CREATEORG).getPkValue());
				// 使用组织
				params.put(USEORG, this.getPageCache().get(PRO_CREATEORG));
				// 当前实体标识
				params.put("entityID", entityID);
				// 应用id
				String appId = this.getView().getFormShowParameter().getAppId();
				params.put("appId", appId);
				// 是否是树形资料
				boolean treeType = BaseDataCommonService.isTreeType(entityName);
				// The tree flag is passed as the string "1" for tree data and as null otherwise,
				// not as a boolean.
				params.put("isTreeTypeData", treeType ? "1" : null);

				CloseCallBack ccb = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
				this.showForm("bdctrlchangepage", params, ccb, ShowType.Modal);
			}
		}
	}

	/**
	 * Raises the batch size of every operation to 5000, then acts by operation type, matched
	 * case-insensitively. Assign runs the assign pre-validator. Delete, unaudit, enable and
	 * disable receive the cached org as the createOrg option. Refresh clears the cached fast
	 * filters. Submit and audit require every selected record's create org to equal the cached
	 * org.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// 放大运算单据个数
		operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(5000));
		String useOrgID = this.getPageCache().get(PRO_CREATEORG);
		if (ASSIGN.equalsIgnoreCase(operate.getType())) {
			BillList billList = this.getControl(BILLLISTAP);
			ListSelectedRowCollection rows = billList.getSelectedRows();
			List<Long> ids = new ArrayList<>(rows.size());
			for (ListSelectedRow row : rows) {
				ids.add((Long) row.getPrimaryKeyValue());
			}
			args.cancel = !checkAssignDatas(ids, ASSIGN);
		} else if ("delete".equalsIgnoreCase(operate.getType())) {
			// The cached org is passed through as it is, including null when no org is cached.
			operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
		} else if ("unaudit".equalsIgnoreCase(operate.getType())) {
			operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
		} else if ("enable".equalsIgnoreCase(operate.getType())) {
			operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
		} else if ("disable".equalsIgnoreCase(operate.getType())) {
			operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
		} else if ("refresh".equalsIgnoreCase(operate.getType())) {
			// 刷新时清空缓存的快速过滤条件
			clearFastFilters();
		} else if ("submit".equalsIgnoreCase(operate.getType())) {
			// 提交
			String msg = ResManager.loadKDString("使用组织与创建组织相同才能提交。", "BaseDataListPlugin_75",
					"bos-bd-formplugin", new Object[0]);
			checkCreateOrgIsCurrentOrg(args, msg);
		} else if ("audit".equalsIgnoreCase(operate.getType())) {
			// 审核
			String msg = ResManager.loadKDString("使用组织与创建组织相同才能审核。", "BaseDataListPlugin_76",
					"bos-bd-formplugin", new Object[0]);
			checkCreateOrgIsCurrentOrg(args, msg);
		}
	}

	/**
	 * After a delete, the common search filter is rebuilt so that the cached fuzzy-query filter is
	 * recomputed from the saved conditions.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		if ("delete".equalsIgnoreCase(operate.getType())) {
			// 重置公共搜索条件
			resetCommonSearchFilter();
		}
	}

	/**
	 * 重置公共搜索条件
	 */
	private void resetCommonSearchFilter() {
		// Acts only while a common search is active, that is, while bd_list_common_search is
		// "true". It reads the serialized QFilter strings kept in the show parameter, turns them
		// back into QFilters and hands them to cacheCommonSearchFilter, which recomputes the
		// cached fuzzy-query filter for the currently selected orgs.
		if (!Boolean.parseBoolean(this.getPageCache().get("bd_list_common_search"))) {
			return;
		}
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		String value = parameter.getCustomParam("bd_list_common_search_filter");
		
		// On the non-lookup path, cacheCommonSearchFilter writes this custom parameter together
		// with the "true" flag, so the value is present whenever the check above passes.
		List<?> filters = SerializationUtils.fromJsonStringToList(value, String.class);
		List<QFilter> commonFilters = new ArrayList<>(filters.size());
		filters.forEach(filter -> {
			commonFilters.add(QFilter.fromSerializedString(filter.toString()));
		});
		this.cacheCommonSearchFilter(commonFilters);
	}

	/**
	 * Checks that the record was not created by the cached org, that its strategy is neither
	 * global share nor control-unit share, and, for the two CU assign strategies, that no other
	 * org has already personalized it. The first failing check shows a tip and stops. When all
	 * pass, the entity form opens in edit mode with the personalization flags and a
	 * personalizeData close callback, which closedCallBack uses to refresh the list.
	 */
	private void personalizeData(Object id) {
		String entityName = getEntityNumber();
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName);
		String useOrg = this.getPageCache().get(PRO_CREATEORG);
		// The create org can load as a referenced object or as a raw Long; any other value leaves
		// createOrgId at 0. It is then compared with the cached org as a string, so cached "100"
		// and create org 100L match and block personalization.
		Long createOrgId = 0L;
		DynamicObject createorg = null;
		if (obj.get(CREATEORG) instanceof DynamicObject) {
			createorg = obj.getDynamicObject(CREATEORG);
			createOrgId = (Long) createorg.getPkValue();
		} else if (obj.get(CREATEORG) instanceof Long) {
			createOrgId = (Long) obj.get(CREATEORG);
		}
		// 当前组织不能个性化自己创建的数据
		if (useOrg.equals(createOrgId.toString())) {
			boolean isMaterialInfo = BaseDataCommonServiceHelper.checkIsMaterialInfo(obj);
			String number = obj.getString("number");
			// For material-info records the tip shows the master record's number instead of this
			// record's own number.
			if (isMaterialInfo) {
				number = ((DynamicObject) obj.get(MASTERID)).getString("number");
			}
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%s：当前组织不能个性化自己创建的数据。", "BaseDataListPlugin_28",
							"bos-bd-formplugin", new Object[0]),
					number));
			return;
		}
		String ctrlstrategy = obj.getString(CTRLSTRATEGY_FILEDNAME);
		if (CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlstrategy)) {
			this.getView().showTipNotification(ResManager.loadKDString("“控制策略”为“全局共享”的数据不允许个性化。",
					"BaseDataListPlugin_29", "bos-bd-formplugin", new Object[0]));
			return;
		}
		if (CTRLSTRATEGY_CU_SHARE.equals(ctrlstrategy)) {
			this.getView().showTipNotification(ResManager.loadKDString("“控制策略”为“管控范围内共享”的数据不允许个性化。",
					"BaseDataListPlugin_30", "bos-bd-formplugin", new Object[0]));
			return;
		}
		Long pk = (Long) obj.getPkValue();
		Long masterId = 0L;
		DynamicObject masterObj;
		if (obj.get(masteridPropName) instanceof DynamicObject) {
			masterObj = obj.getDynamicObject(masteridPropName);
			masterId = (Long) masterObj.getPkValue();
		} else if (obj.get(masteridPropName) instanceof Long) {
			masterId = (Long) obj.get(masteridPropName);
		}
		if (pk != null && !pk.equals(masterId)
				&& useOrg.equals(createOrgId.toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("已做过个性化的数据不允许再做个性化。",
					"BaseDataListPlugin_31", "bos-bd-formplugin", new Object[0]));
			return;
		}
		// Only the two CU assign strategies ask the helper whether another use org already holds a
		// personalized copy.
		if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlstrategy) || CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlstrategy)) {
			// 判断是否被其他使用组织个性化了
			boolean have = BaseDataCommonServiceHelper.havePersonaliedData(obj, useOrg);
			if (have) {
				this.getView().showTipNotification(ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。",
						"BaseDataListPlugin_32", "bos-bd-formplugin", new Object[0]));
				return;
			}
		}

		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId(entityName);
		baseShowParameter.setPkId(id);
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
		baseShowParameter.setCustomParam("isPersonalizeData", Boolean.TRUE);
		baseShowParameter.setCustomParam("isPersonalizedModify", Boolean.TRUE);
		baseShowParameter.setCustomParam(CTRLSTRATEGY_FILEDNAME, ctrlstrategy);
		CloseCallBack callBack = new CloseCallBack(this, "personalizeData");
		baseShowParameter.setCloseCallBack(callBack);
		// The form opens with the entity's configured view show type rather than a fixed one.
		ShowType viewShowType = FormMetadataCache.getFormConfig(entityName).getViewShowType();
		baseShowParameter.getOpenStyle().setShowType(viewShowType);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * Narrows the useorg.id F7 in the filter panel to orgs the user may query that are control
	 * units in the entity's control view, plus the extension plugin's org filter. Other fields are
	 * left alone, and a null permission result leaves the F7 unfiltered. The control view number
	 * is also passed as the orgViewSchemeNumber custom parameter.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		if (!USEORG_FILEDNAME.equals(fieldName)) {
			return;
		}

		// 增加组织权限的过滤，不允许查看无权限的组织
		long userId = Long.parseLong(RequestContext.get().getUserId());
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, getAppId(), getEntityNumber(),
				QUERY_PERM);
		if (result == null) {
			return;
		}
		// 获取控制视图
		String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
		// View id 16 is used when the entity has no control view. getAllUseOrg falls back to the
		// same id, so the F7 and the org combo are built from the same view.
		String view = "16";
		if (null != ctrlView) {
			view = ctrlView.getString("id");
			args.getCustomParams().put(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
		}

		List<QFilter> filterList = getViewOrgF7Filters(entityType, Long.valueOf(view), result);

		// The computed filters are added to any filters already on the event instead of replacing
		// them.
		List<QFilter> f7SelectFilters = args.getQfilters();
		if (f7SelectFilters == null) {
			args.setQfilters(filterList);
		} else {
			f7SelectFilters.addAll(filterList);
		}
	}

	/**
	 * 获取最终的组织F7过滤<br>
	 * 
	 * @param entityType
	 * @param viewId
	 * @param perm
	 * @return
	 */
	private List<QFilter> getViewOrgF7Filters(String entityType, Long viewId, HasPermOrgResult perm) {
		// Queries the org structure for org ids in the given view that are control units, limited
		// to the permitted orgs unless the user has permission on all orgs. It returns an id-in
		// filter over those ids plus the plugin's extended org filter, if any. For example, view
		// 16 with permitted orgs 1, 2 and 3, of which only 2 and 3 are control units, gives id in
		// (2, 3).
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter(VIEWID, "=", viewId));
		filters.add(new QFilter(ISCTRLUNIT, "=", Boolean.TRUE));
		if (!perm.hasAllOrgPerm()) {
			filters.add(new QFilter("org", "in", perm.getHasPermOrgs()));
		}
		Set<Long> viewOrgIds = new HashSet<>(16);
		ORM orm = ORM.create();
		// try-with-resources closes the DataSet, and null org ids are skipped so that the set
		// holds only real ids.
		try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, "org.id",
				filters.toArray(new QFilter[0]))) {
			for (Row row : ds) {
				Long orgId = row.getLong("org.id");
				if (orgId != null) {
					viewOrgIds.add(orgId);
				}
			}
		}
		List<QFilter> filterList = new ArrayList<>();
		filterList.add(new QFilter("id", "in", viewOrgIds));
		// 默认的控制视图，可能没有配置扩展的组织插件
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
		if (baseDataCtrlPlugin != null) {
			QFilter filter = baseDataCtrlPlugin.getExtendOrgQFilter();
			if (filter != null) {
				filterList.add(filter);
			}
		}
		return filterList;
	}

	/**
	 * In single-org mode it only strips the org fields from the three filter column lists.
	 * Otherwise, outside lookups, it turns the useorg.id common column into a non-entity enum of
	 * permitted orgs and picks its default from the cached multi-org selection, the cached org or
	 * the default use org. It shows the chosen org names as a pinned condition and, on the first
	 * call only, seeds filterValues and the serialized customfilter cache that setFilter reads.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		if (modelType == ORG_MANAGE_MODE_SINGLE) {
			Iterator<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns()
					.iterator();
			hideFields(commonFilterColumns);
			Iterator<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns()
					.iterator();
			hideFields(schemeFilterColumns);
			Iterator<FilterColumn> fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns()
					.iterator();
			hideFields(fastFilterColumns);
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) { // 弹出F7不需要赋默认值
			return;
		}
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

		LocaleString orgPropertyName = getBizOrgName();

		String entityType = getEntityNumber();
		CommonFilterColumn orgColumn = null;
		// The loop keeps the last matching column. Without a useorg.id column the method returns,
		// so no org cache or custom filter is written.
		for (FilterColumn orgCol : filterColumnList) {
			if (USEORG_FILEDNAME.equals(orgCol.getFieldName())) {
				orgColumn = (CommonFilterColumn) orgCol;
			}
		}
		if (null == orgColumn) {
			return;
		}

		orgColumn.setEntityField(false);
		orgColumn.setCaption(orgPropertyName);
		List<ComboItem> combos = new ArrayList<>();
		if (allUseOrg == null) {
			allUseOrg = getAllUseOrg(entityType);
		}
		// getDefaultUseOrg prefers the login org when the user may query it, then the first
		// permitted org, and gives null when the user may query no org.
		String defaultOrg = getDefaultUseOrg(allUseOrg);
		StringBuilder defaultOrgName = new StringBuilder();
		List<Object> selectedOrgs = new ArrayList<>(16);
		// Orgs already chosen in the control filters are saved under MULTI_ORG, even when only one
		// is chosen.
		if (((IListView) this.getView()).getControlFilters() != null) {
			selectedOrgs = ((IListView) this.getView()).getControlFilters().getFilter(USEORG_FILEDNAME);
			if (!CollectionUtils.isEmpty(selectedOrgs)) {
				this.getPageCache().putBigObject(MULTI_ORG,
						SerializationUtils.toJsonString(selectedOrgs));
			}
		}
		// 未选使用组织，同时未传pk-createOrg
		if (CollectionUtils.isEmpty(selectedOrgs)) {
			String useOrg = this.getPageCache().get(PRO_CREATEORG);
			if (StringUtils.isNotBlank(useOrg)) {
				defaultOrg = useOrg;
			}
		}
		// When a multi-org list is cached and no single org is, that list fills an empty
		// selection, so the column keeps showing the earlier multi-org choice.
		String multiOrgStr = this.getPageCache().getBigObject(MULTI_ORG);
		List<Long> multiOrgs = new ArrayList<>(16);
		if (null != multiOrgStr) {
			multiOrgs = (List<Long>) SerializationUtils.fromJsonString(multiOrgStr, ArrayList.class);
			if (null == this.getPageCache().get(PRO_CREATEORG) && CollectionUtils.isEmpty(selectedOrgs)) {
				selectedOrgs.addAll(multiOrgs);
			}
		}

		// Builds one combo item per permitted org and collects the pinned caption: the default
		// org's name when nothing is selected, the single selected name, or up to 20 selected
		// names joined by commas. For three selected orgs A, B and C the caption is "A,B,C",
		// because no comma is added once the count reaches the selection size; at the 20th name
		// "..." is appended.
		int pinnedConditionOrgSize = 0;
		for (DynamicObject org : allUseOrg) {
			if (org == null) {
				continue;
			}
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(org.getString("name")));
			String tempOrgId = String.valueOf(org.get("id"));
			item.setValue(tempOrgId);
			combos.add(item);
			if (StringUtils.isNotBlank(defaultOrg) && defaultOrg.equals(tempOrgId) && selectedOrgs.size() == 0) {
				defaultOrgName.append(org.getString("name"));
			} else if (selectedOrgs.size() == 1 && selectedOrgs.contains(tempOrgId)) {
				defaultOrgName.append(org.getString("name"));
			} else if (selectedOrgs.size() > 1 && pinnedConditionOrgSize < 20 && selectedOrgs.contains(tempOrgId)) {
				pinnedConditionOrgSize += 1;
				defaultOrgName.append(org.getString("name"));
				if (pinnedConditionOrgSize > 0) {
					if (selectedOrgs.size() != pinnedConditionOrgSize) {
						defaultOrgName.append(',');
					}
					if (pinnedConditionOrgSize == 20) {
						defaultOrgName.append("...");
					}
				}
			}
		}
		orgColumn.setComboItems(combos);
		orgColumn.setType("enum");
		String createOrg = this.getPageCache().get(PRO_CREATEORG);
		// With nothing selected, one default is set: the cached org if there is one, else the
		// computed default. Otherwise every selected org becomes a default value.
		if (CollectionUtils.isEmpty(selectedOrgs)) {
			if (StringUtils.isBlank(createOrg)) {
				orgColumn.setDefaultValue(defaultOrg);
			} else {
				orgColumn.setDefaultValue(createOrg);
			}
		} else {
			orgColumn.setDefaultValues(selectedOrgs);
		}

		// 组织必填
		if (CollectionUtils.isEmpty(allUseOrg)) {
			// A user who may query no org is made to fill in the org condition.
			orgColumn.setMustInput(true);
		}
		// 快速过滤条件设置
		if (StringUtils.isNotBlank(defaultOrgName.toString())) {
			List<PinnedCondition> pinnedConditions = new ArrayList<>(1);
			pinnedConditions.add(new PinnedCondition(orgPropertyName.toString(), defaultOrgName.toString()));
			PinnedConditionCollection pinnedConditionCollection = new PinnedConditionCollection(pinnedConditions);
			((ListView) this.getView()).setPinnedCondition(pinnedConditionCollection);
		}

		// 保存fastfilter,customfilter的过滤条件
		if (filterValues == null) {
			// Each column with a value becomes a FieldName/Value map. The useorg.id entry takes
			// the cached multi-org list, the default org or the cached org, and the last two are
			// also written to PRO_CREATEORG and VERIFYORG, which is how a non-single list gets its
			// first current org.
			filterValues = new HashMap<>();
			filterValues.put("fastfilter", new ArrayList<>());
			filterValues.put(CUSTOMFILTER, new ArrayList<>());
            for (FilterColumn filterColumn : filterColumnList) {
                Map<String, List<Object>> customFiter = new HashMap<>();

                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put(FIELDNAME, fieldName);
                if (USEORG_FILEDNAME.equals(filterColumn.getFieldName())) {
                    List<Object> value = new ArrayList<>();
                    if (null != multiOrgStr) {
                        value.addAll(multiOrgs);
                    } else if (StringUtils.isBlank(createOrg)) {
                        value.add(defaultOrg);
                        this.getPageCache().put(PRO_CREATEORG, defaultOrg);
                        this.getPageCache().put(VERIFYORG, defaultOrg);
                    } else {
                        value.add(createOrg);
                        this.getPageCache().put(PRO_CREATEORG, createOrg);
                        this.getPageCache().put(VERIFYORG, createOrg);
                    }
                    customFiter.put(VALUE, value);
                } else if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                    customFiter.put(VALUE, filterColumn.getDefaultValues());
                }

                if (customFiter.get(VALUE) != null) {
                    filterValues.get(CUSTOMFILTER).add(customFiter);
                }
            }
			
			customfilter = filterValues.get(CUSTOMFILTER);
			this.filterColumn = orgColumn;

			// Stored in the page cache because setFilter runs in later requests and rebuilds
			// customfilter from there.
			String customfilterSer = SerializationUtils.toJsonString(customfilter);
			this.getPageCache().put(CUSTOMFILTER, customfilterSer);
		}
	}

	/**
	 * Columns are removed through the iterator itself, which removes them from the list it came
	 * from.
	 */
	private void hideFields(Iterator<FilterColumn> filterColumns) {
		while (filterColumns.hasNext()) {
			FilterColumn filterColumn = filterColumns.next();
			if (hideFieldsList.contains(filterColumn.getFieldName())) {
				filterColumns.remove();
			}
		}
	}

	/**
	 * 获取使用组织的名称
	 * 
	 * @return
	 */
	private LocaleString getBizOrgName() {
		// Returns the useorg property's display name, or the generic business-org caption for
		// lookups or when the property is missing, so unlike getOrgPropertyName it never returns
		// null. The entity type is dereferenced without a check, so it must resolve.
		LocaleString orgPropertyName = null;
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) { // 弹出F7 返回业务组织
			return new LocaleString(
					ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0, "BaseDataListPlugin_20", new Object[0]));
		}

		String entityType = getEntityNumber();
		if (!StringUtils.isEmpty(entityType)) {
			BasedataProp orgProp = null;
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
			orgProp = (BasedataProp) dt.getProperties().get(USEORG);
			if (orgProp != null) {
				orgPropertyName = orgProp.getDisplayName();
			}
		}
		if (orgPropertyName == null) {
			orgPropertyName = new LocaleString(
					ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0, "BaseDataListPlugin_20", new Object[0]));
		}
		return orgPropertyName;
	}

	/**
	 * Runs its setup once per page, guarded by the isFirstCreateTree cache flag. In a lookup, the
	 * org passed by the caller becomes PRO_CREATEORG. Otherwise the default use org is cached,
	 * replacing whatever org was cached before.
	 */
	@Override
	public void createTreeListView(CreateTreeListViewEvent e) {
		super.createTreeListView(e);

		String isFirstCreateTree = getPageCache().get("isFirstCreateTree");
		if (!StringUtils.isEmpty(isFirstCreateTree)) {
			return; // 不是第一次创建树形列表视图
		}
		getPageCache().put("isFirstCreateTree", "true");

		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (parameter.isLookUp()) // 如果是弹出F7，那么取前台传过来的组织
		{
			getPageCache().put(PRO_CREATEORG, String.valueOf(parameter.getUseOrgId()));
			return;
		}
		String entityType = getEntityNumber();

		if (allUseOrg == null) {
			allUseOrg = getAllUseOrg(entityType);
		}
		String defaultOrg = getDefaultUseOrg(allUseOrg);
		getPageCache().put(PRO_CREATEORG, defaultOrg);
	}

	/**
	 * Skipped in single-org mode and in lookups. It rebuilds customfilter from the page cache and
	 * turns the first useorg.id entry into qfilter and the selected org ids. It then removes raw
	 * useorg.id conditions from the event, adds the org-based filter and the user's data
	 * permission rule for those orgs, and after the base class has run records the orgs as the
	 * view's selected main orgs.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		if (modelType == ORG_MANAGE_MODE_SINGLE) {
			return;
		}
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (parameter.isLookUp()) { // 弹出F7不需要设置过滤条件
			return;
		}
		String customFilterSer = getPageCache().get("customfilter");
		List<Long> orgIds = new ArrayList<>(1);
		if (null != customFilterSer) {
			customfilter = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customFilterSer,
					ArrayList.class);
			for (Map<String, List<Object>> customFilter : customfilter) {
				List<Object> fieldNames = customFilter.get(FIELDNAME);
				if (CollectionUtils.isEmpty(fieldNames) || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
					continue;
				}
				setFilter(customFilter, orgIds);
				break;
			}
		}

		List<QFilter> filters = e.getQFilters();
		// Raw useorg.id conditions are dropped because qfilter carries the org restriction
		// instead.
		filters.removeIf(filter -> filter.getProperty().equals(USEORG_FILEDNAME));

		if (qfilter != null) {
			filters.add(this.qfilter);
			e.setQFilters(filters);
		}

		long userId = Long.parseLong(RequestContext.get().getUserId());
		if (!parameter.isLookUp()) { // 弹出F7不走数据权限过滤
			String appId = getAppId();
			PermissionService service = ServiceFactory.getService(PermissionService.class);
			// The data permission rule is built for QUERY_PERM over the collected org ids, and a
			// null result adds nothing.
			QFilter dataPermissionFilter = service.getDataRuleWithoutDim(userId, appId, this.getEntityNumber(),
					QUERY_PERM, orgIds);
			if (dataPermissionFilter != null) {
				filters.add(dataPermissionFilter);
			}
		}

		super.setFilter(e);
		// 设置使用组织
		((AbstractListView) this.getView()).setSelectedMainOrgIds(orgIds);
	}

	/**
	 * Turns one custom filter entry into qfilter and fills orgIds. An empty list or a blank first
	 * value means no org limit. One value gives the single-org base data filter; for example,
	 * ["100"] adds 100 to orgIds and filters by org 100. Several values give a combined filter
	 * that removes duplicates unless the entity is a tree type. While a common search is active,
	 * the cached fuzzy-query filter is used instead, but orgIds are still filled. A null single
	 * value returns without changing qfilter.
	 */
	@SuppressWarnings("unchecked")
	private void setFilter(Map<String, List<Object>> customFiter, List<Long> orgIds) {
		List<Object> orgFilterIds = customFiter.get(VALUE);
		boolean isCommonSearch = Boolean.parseBoolean(this.getPageCache().get("bd_list_common_search"));
		if (CollectionUtils.isEmpty(orgFilterIds) || StringUtils.isBlank(orgFilterIds.get(0))) {
			qfilter = getOrgUnlimitedQFilter(orgIds, isCommonSearch);
		} else if (orgFilterIds.size() == 1) {
			Object orgId = orgFilterIds.get(0);
			if (null == orgId) {
				return;
			}
			Long id = Long.valueOf(orgId.toString());
			orgIds.add(id);
			if (isCommonSearch) {
				String commonSearchFilter = this.getPageCache().getBigObject("bd_list_common_search_filter");
				qfilter = QFilter.fromSerializedString(commonSearchFilter);
			} else {
				qfilter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(), id);
			}
		} else if (orgFilterIds.size() > 1) {
			String entityNumber = getEntityNumber();
			List<Long> multiOrgs = new ArrayList<>(orgFilterIds.size());
			orgFilterIds.forEach(org -> {
				multiOrgs.add(Long.valueOf(String.valueOf(org)));
			});
			orgIds.addAll(multiOrgs);
			if (isCommonSearch) {
				String commonSearchFilter = this.getPageCache().getBigObject("bd_list_common_search_filter");
				qfilter = QFilter.fromSerializedString(commonSearchFilter);
			} else {
				boolean isRemoveDup = !BaseDataCommonService.isTreeType(entityNumber);
				qfilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, multiOrgs, isRemoveDup);
			}
		}
	}

	/**
	 * Used when no org is chosen: all permitted orgs go into orgIds and the filter covers all of
	 * them. With no permitted org at all, it returns a filter on id -1 and leaves orgIds empty.
	 * Duplicates across orgs are removed only for non-tree entities with more than one org.
	 */
	private QFilter getOrgUnlimitedQFilter(List<Long> orgIds, boolean isCommonSearch) {

		// 获取所有可用的使用组织
		if (CollectionUtils.isEmpty(allUseOrg)) {
			allUseOrg = getAllUseOrg(getEntityNumber());
			if (CollectionUtils.isEmpty(allUseOrg)) {
				return new QFilter("id", "=", -1L);
			}
		}

		List<Long> allHasPermOrgs = new ArrayList<>(allUseOrg.size());
		for (DynamicObject org : allUseOrg) {
			allHasPermOrgs.add(org.getLong("id"));
		}
		orgIds.addAll(allHasPermOrgs);

		String entityNumber = getEntityNumber();
		if (isCommonSearch) {
			String commonSearchFilter = this.getPageCache().getBigObject("bd_list_common_search_filter");
			return QFilter.fromSerializedString(commonSearchFilter);
		}
		// 非树形资料且有多个使用组织时去除重复数据
		boolean isRemoveDup = !BaseDataCommonService.isTreeType(entityNumber) && allHasPermOrgs.size() > 1;
		return BaseDataServiceHelper.getBaseDataFilter(entityNumber, allHasPermOrgs, isRemoveDup);
	}

	/**
	 * Stores the submitted filter values and caches the custom filter JSON again, then updates
	 * PRO_CREATEORG from the first useorg.id entry that has a value. An empty-string value clears
	 * the cached org. A single non-empty value is cached as both create org and verify org, and
	 * that entry is removed from the live list. multiOrgHandle then sets toolbar visibility before
	 * the base class runs.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFiterList = filterValues.get(CUSTOMFILTER);
		if (customFiterList == null) {
			return;
		}

		// The list is serialized before the loop, so the cached custom filter still contains the
		// org entry that the loop removes from the live list, and setFilter builds the org filter
		// from that cached entry.
		String customfilterSer = SerializationUtils.toJsonString(customFiterList);
		this.getPageCache().remove(CUSTOMFILTER);
		this.getPageCache().put(CUSTOMFILTER, customfilterSer);
		Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator();
		while (iterator.hasNext()) {
			Map<String, List<Object>> customFiter = iterator.next();
			List<Object> fieldNames = customFiter.get(FIELDNAME);
			if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
				continue;
			}

			List<Object> orgIds = customFiter.get(VALUE);
			if (orgIds == null || orgIds.isEmpty()) {
				continue;
			}

			// 组织条件值为空字符串时，移除创建组织缓存
			if (orgIds.size() == 1 && "".equals(orgIds.get(0))) {
				// An empty-string org means the user cleared the org condition. setFilter then
				// reads the blank value from the cached entry and applies no org limit.
				this.getPageCache().remove(PRO_CREATEORG);
				break;
			}

			if (orgIds.size() == 1 && StringUtils.isNotEmpty(String.valueOf(orgIds.get(0)))) {
				String orgId = String.valueOf(orgIds.get(0));
				iterator.remove();
				this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
				this.getPageCache().put(VERIFYORG, orgId);
				break;
			}
		}
		multiOrgHandle(args);
		super.filterContainerSearchClick(args);
	}

	/**
	 * 搜索之后，缓存快速过滤条件
	 */
	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
		// The fast filters built by the search become the common search filter. An empty or null
		// list switches common search off in cacheCommonSearchFilter.
		List<QFilter> fastQFilters = args.getFastQFilters();
		this.cacheCommonSearchFilter(fastQFilters);
	}

	/**
	 * Reads the ids of all toolbar items from the entity's runtime ToolBar metadata and shows or
	 * hides them by org selection. With one non-empty org, every item is shown, the org column's
	 * default follows PRO_CREATEORG, and the MULTI_ORG cache is dropped. Otherwise, if any org is
	 * permitted, PRO_CREATEORG is removed, the selection (or every permitted org when the
	 * selection is the empty string) is cached under MULTI_ORG, and only the bar item, refresh and
	 * close stay visible, with a hint shown once per page through the isSwitchedMultiOrg flag.
	 */
	private void multiOrgHandle(FilterContainerSearchClickArgs args) {
		if (null == args.getCurrentCommonFilter()) {
			return;
		}
		// 获取工具栏的按钮标识
		MetadataService metadataService = new MetadataServiceImpl();
		String runTimeMetaStr = metadataService.loadFormRuntimeMeta(this.getEntityNumber(), (short) 8,
				"ToolBar");
		JSONObject obj = (JSONObject) JSON.parse(runTimeMetaStr);
		// The items value is parsed from its string form into an array of objects whose id fields
		// are the toolbar item keys.
		JSONArray itemArr = (JSONArray) JSON.parse(obj.get("items").toString());
		String[] tbls = new String[itemArr.size()];
		for (int i = 0; i < itemArr.size(); i++) {
			JSONObject itemObj = (JSONObject) JSONObject.parse(itemArr.get(i).toString());
			tbls[i] = itemObj.get("id").toString();
		}
		List<Object> selectedOrgs = ((IListView) this.getView()).getControlFilters().getFilter(USEORG_FILEDNAME);
		if (selectedOrgs.size() == 1 && !StringUtils.isEmpty(String.valueOf(selectedOrgs.get(0)))) {
			// 单选组织，显示所有按钮
			this.getView().setVisible(Boolean.TRUE, tbls);
			String useOrg = this.getPageCache().get(PRO_CREATEORG);
			// 组织过滤列未初始化时不处理
			if (this.filterColumn == null) {
				return;
			}
			filterColumn.setDefaultValue(useOrg);
			// 如果设置单一组织，那么移除掉缓存
			this.getPageCache().removeBigObject(MULTI_ORG);

		} else {
			if (CollectionUtils.isEmpty(allUseOrg)) {
				return;
			}
			this.getPageCache().remove(PRO_CREATEORG);
			// 如果是多选模式，那么缓存需要存储的多组织
			if (!CollectionUtils.isEmpty(selectedOrgs)) {
				// 组织条件为空时，取所有有权限的组织
				if (selectedOrgs.size() == 1 && "".equals(selectedOrgs.get(0))) {
					List<Object> allHasPermOrgs = new ArrayList<>(allUseOrg.size());
					for (DynamicObject org : allUseOrg) {
						allHasPermOrgs.add(org.getLong("id"));

					}
					selectedOrgs = allHasPermOrgs;
				}
				this.getPageCache().putBigObject(MULTI_ORG, SerializationUtils.toJsonString(selectedOrgs));
			}
			this.getView().setVisible(Boolean.FALSE, tbls);
			this.getView().setVisible(Boolean.TRUE, new String[] { "baritemap", TBL_REFRESH, "tblclose" });
			String isSwitchedMultiOrg = this.getPageCache().get("isSwitchedMultiOrg");
			// 多组织状态下，进入统计查询模式，支持基础资料查询、引入引出操作
			if (StringUtils.isEmpty(isSwitchedMultiOrg)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("多选组织状态下，进入统计查询模式，支持基础资料查询、引入引出操作。",
								"BaseDataListPlugin_87", "bos-bd-formplugin", new Object[0]));
				isSwitchedMultiOrg = "1";
				this.getPageCache().put("isSwitchedMultiOrg", isSwitchedMultiOrg);
			}
		}

	}

	/**
	 * 快速过滤，常用过滤条件最终生成的过滤条件缓存
	 * 
	 * @param commonFilters
	 */
	private void cacheCommonSearchFilter(List<QFilter> commonFilters) {
		// 仅支持多组织模式的资料缓存快速过滤条件
		if (!isNewModel()) {
			return;
		}

		// Only for entities in the multi-org model. It first collects the target org ids: for
		// lookups, the caller's use org ids plus the use org id when it is not 0; for the list
		// itself, the selected control-filter orgs, or every permitted org when the selection is
		// the empty string. It then either delegates to cacheLookUpCommonSearchFilter or, for the
		// list, records the on/off flag, keeps the serialized conditions and caches the
		// fuzzy-query filter for those orgs.
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		// useOrgId 使用组织，useOrgIds 适用组织
		Set<Long> selectedOrgIds = new HashSet<>(10);
		if (parameter.isLookUp()) {
			List<Long> useOrgIds = parameter.getUseOrgIds();
			if (!CollectionUtils.isEmpty(useOrgIds)) {
				selectedOrgIds.addAll(useOrgIds);
			}
			if (parameter.getUseOrgId() != 0) {
				selectedOrgIds.add(parameter.getUseOrgId());
			}
		} else {
			// 如果有组织条件，则用选中的组织，否则使用所有组织范围
			List<Object> useOrgIds = ((IListView) this.getView()).getControlFilters().getFilter(USEORG_FILEDNAME);
			// A single empty-string value means no org was chosen, so the set is filled from
			// allUseOrg, which filterContainerInit has loaded for non-lookup lists.
			if (useOrgIds.size() == 1 && "".equals(useOrgIds.get(0))) {
				allUseOrg.forEach(org -> {
					selectedOrgIds.add(org.getLong("id"));
				});
			} else {
				useOrgIds.forEach(orgId -> {
					selectedOrgIds.add(Long.valueOf(orgId.toString()));
				});
			}
		}

		// Non-empty conditions mean a fuzzy search is active. No conditions switch the common
		// search off and remove its cached filter from both the page cache and the show parameter.
		boolean isFuzzyQuery = !CollectionUtils.isEmpty(commonFilters);
		// 弹出f7缓存到formParamter
		if (parameter.isLookUp()) {
			cacheLookUpCommonSearchFilter(parameter, selectedOrgIds, commonFilters, isFuzzyQuery);
			return;
		}

		this.getPageCache().put("bd_list_common_search", Boolean.toString(isFuzzyQuery));
		if (!isFuzzyQuery) {
			this.getPageCache().removeBigObject("bd_list_common_search_filter");
			parameter.getCustomParams().remove("bd_list_common_search_filter");
		} else {
			List<String> filters = new ArrayList<>(commonFilters.size());
			commonFilters.forEach(filter -> {
				filters.add(filter.toSerializedString());
			});
			// The raw conditions are kept as a JSON array of serialized QFilters so that
			// resetCommonSearchFilter can rebuild them after a delete or after a dialog closes.
			parameter.setCustomParam("bd_list_common_search_filter", SerializationUtils.toJsonString(filters));

			QFilter fuzzQueryFilter = new BaseDataCommonService().getBaseDataFuzzQueryFilter(getEntityNumber(),
					commonFilters, selectedOrgIds);
			this.getPageCache().putBigObject("bd_list_common_search_filter", fuzzQueryFilter.toSerializedString());
		}
		// 重置formParameter
		getView().cacheFormShowParameter();
	}

	/**
	 * 清除缓存的快速过滤条件
	 */
	private void clearFastFilters() {
		// 只有开启多组织之后才缓存了常用搜索条件
		ITreeListView treeListView = ((ListView) getView()).getTreeListView();
		// Only tree lists in the multi-org model have the common search flag switched off and its
		// cached filter dropped. The copy of the conditions in the show parameter is left in
		// place.
		if (null != treeListView && isNewModel()) {
			this.getPageCache().put("bd_list_common_search", Boolean.FALSE.toString());
			this.getPageCache().removeBigObject("bd_list_common_search_filter");
		}
	}

	/**
	 * 如果是返回列表（弹出f7），列表传参
	 * 
	 * @param parameter
	 * @param selectedOrgIds
	 * @param filters
	 * @param isFuzzyQuery
	 */
	private void cacheLookUpCommonSearchFilter(ListShowParameter parameter, Set<Long> selectedOrgIds,
			List<QFilter> filters, boolean isFuzzyQuery) {
		// For lookups the state lives in the show parameter instead of the page cache. With a
		// fuzzy search and known orgs, it stores the fuzzy-query filter and moves the first list
		// filter whose property contains "bitindex" into bd_use_filter_default. The
		// bd_rm_default_success mark makes that move happen only once, so a later search does not
		// remove another filter. Otherwise only the cached filter string is removed.
		parameter.setCustomParam("bd_list_common_search", isFuzzyQuery);

		if (isFuzzyQuery && !selectedOrgIds.isEmpty()) {
			QFilter fuzzQueryFilter = new BaseDataCommonService().getBaseDataFuzzQueryFilter(getEntityNumber(), filters,
					selectedOrgIds);
			parameter.setCustomParam("bd_list_common_search_filter", fuzzQueryFilter.toSerializedString());

			// 去除组织默认过滤条件
			ListFilterParameter filterParameter = parameter.getListFilterParameter();
			Object rmMark = parameter.getCustomParam("bd_rm_default_success");
			Iterator<QFilter> iterator = filterParameter.getQFilters().iterator();
			// filterParameter is dereferenced without a check, so a lookup that reaches this point
			// must carry a list filter parameter.
			while (iterator.hasNext() && null == rmMark) {
				QFilter filter = iterator.next();
				if (null == filter) {
					continue;
				}
				String property = filter.getProperty();
				if (null != property && property.contains("bitindex")) {
					parameter.setCustomParam("bd_use_filter_default", filter.toSerializedString());
					parameter.setCustomParam("bd_rm_default_success", Boolean.TRUE);
					iterator.remove();
					break;
				}
			}
			// 重置formParameter
			getView().cacheFormShowParameter();
		} else {
			parameter.getCustomParams().remove("bd_list_common_search_filter");
			getView().cacheFormShowParameter();
		}
	}

	private Control findControl(String key, List<Control> items) {
		for (Control ctl : items) {
			if (StringUtils.equals(key, ctl.getKey())) {
				return ctl;
			} else if (ctl instanceof Container) {
				Control subCtl = findControl(key, ((Container) ctl).getItems());
				if (subCtl != null) {
					return subCtl;
				}
			}
		}

		return null;
	}

	/**
	 * In single-org mode, after each data bind, hides the assignment, assign query, control
	 * strategy, org permission, personalization, batch group, manage, cache-clearing and
	 * cancel-assign toolbar items, as well as the ctrlstrategy field.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (modelType == ORG_MANAGE_MODE_SINGLE) {
			// 如果是单组织业务模式那么需要隐藏【我的申请分配】按钮
			this.getView().setVisible(false, new String[] { "tblmanage" });
			// 隐藏【分配】按钮
			this.getView().setVisible(false, new String[] { TBLASSIGN });
			this.getView().setVisible(false, new String[] { TBLASSIGN_SEARCH });
			// 隐藏【变更组织权限】
			this.getView().setVisible(false, new String[] { ORGPERMCHANGE });
			// 隐藏【变更控制策略】
			this.getView().setVisible(false, new String[] { BDCTRLCHANGE });
			this.getView().setVisible(false, new String[] { "btn_batchgroup" });
			this.getView().setVisible(false, new String[] { TBLASSIGN });
			this.getView().setVisible(false, new String[] { TBLASSIGN_SEARCH });
			this.getView().setVisible(false, new String[] { TBLUNASSIGN_SEARCH });
			this.getView().setVisible(false, new String[] { TBLASSIGN_SEARCHORG });
			this.getView().setVisible(false, new String[] { "bar_manage" });
			this.getView().setVisible(false, new String[] { BAR_INDIVIDUATION });// 个性化
			this.getView().setVisible(false, new String[] { BDCTRLCHANGE });// 变更控制策略
			this.getView().setVisible(false, new String[] { ORGPERMCHANGE });// 变更组织权限
			this.getView().setVisible(false, new String[] { "tbl_clearcache" });// 清除缓存
			this.getView().setVisible(false, new String[] { CTRLSTRATEGY_FILEDNAME });// 控制策略
			// 取消分配
			this.getView().setVisible(false, new String[] { BTN_BD_UN_ASSIGN });
		}
	}

	/**
	 * 获取当前单据主实体的标识
	 * 
	 * @return 主实体标识
	 */
	private String getEntityNumber() {
		// The bill form id is mapped through its form config to the entity type id on every call;
		// the result is not stored.
		String entity = ((AbstractListView) this.getView()).getBillFormId();
		return FormMetadataCache.getFormConfig(entity).getEntityTypeId();
	}

	/**
	 * Starts from the first org's id, then switches to the login org if that org appears anywhere
	 * in the collection. For example, orgs 10, 20 and 30 with login org 20 give "20", with login
	 * org 99 they give "10", and an empty collection gives null.
	 */
	private String getDefaultUseOrg(DynamicObjectCollection col) {
		String defaultUseOrg = null;
		if (!col.isEmpty()) {
			defaultUseOrg = String.valueOf(col.get(0).get("id"));
		}
		// 如果登录组织在可使用的组织中，那么将此组织设置为默认组织
		long longinOrg = RequestContext.get().getOrgId();
		for (DynamicObject obj : col) {
			if (longinOrg == obj.getLong("id")) {
				defaultUseOrg = String.valueOf(longinOrg);
			}
		}
		return defaultUseOrg;
	}

	/**
	 * Shared dialog opener. A null params map or callback is simply not set, so a form opened
	 * without a callback never reaches closedCallBack.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	/**
	 * Calls refreshTreeRootNode after every filter search, so the root of a tree list is reloaded
	 * under the new conditions.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		filterContainer.addAfterSearchClickListener(searchClickEvent -> {
			refreshTreeRootNode();
		});
	}

	/**
	 * 搜索之后刷新树形列表的根节点
	 */
	private void refreshTreeRootNode() {
		// Applies only to tree lists whose group property is a ParentBasedataProp marked as
		// needing a tree refresh. It reloads the root node, and if a node was current it finds
		// that node again under the new root.
		ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
		if (null == treeListView) {
			return;
		}

		ITreeModel treeModel = treeListView.getTreeModel();
		if (null == treeModel) {
			return;
		}

		GroupProp prop = treeModel.getGroupProp();
		if (null == prop) {
			return;
		}

		if (!prop.isNeedRefreshTree()) {
			return;
		}

		if (!(prop instanceof ParentBasedataProp)) {
			return;
		}

		TreeNode root = treeModel.getRoot();
		treeModel.refreshNode(root.getId());
		treeListView.refreshTreeNode(root.getId(), false);

		Object currentId = treeModel.getCurrentNodeId();
		if (currentId == null) {
			return;
		}
		// When the node is found again, the tree-list filter conditions in the list cache are
		// cleared, its parent is expanded and the node is focused. When it is not found, the tree
		// stays as reloaded and nothing is selected.
		TreeNode afterNode = root.getTreeNode(currentId.toString(), 20);
		if (afterNode != null) {
			// 刷新根节点后，重新选中刷新后对应的节点
			ListCache listCache = new ListCache(getPageCache());
			FilterParameter treeListFilterParameter = listCache.getTreeListFilterParameter();
			treeListFilterParameter.getQFilters().clear();
			listCache.setTreeListFilterParameter(treeListFilterParameter);

			TreeView treeView = treeListView.getTreeView();
			treeView.expand(afterNode.getParentid());
			treeView.focusNode(afterNode);
		}
	}

	/**
	 * 显示详情时，传入组织
	 * 
	 * @param e
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Passes the cached org to the bill form as useorgId. When no org is cached, as in the
		// multi-org statistics mode, the bill opens read-only in view status.
		super.beforeShowBill(e);
		BillShowParameter param = (BillShowParameter) e.getParameter();
		String useOrgID = this.getPageCache().get(PRO_CREATEORG);
		param.setCustomParam("useorgId", useOrgID);
		boolean singleOrgModel = isSingleOrgModel();
		if (!singleOrgModel) {
			param.setBillStatus(BillOperationStatus.VIEW);
			param.setStatus(OperationStatus.VIEW);
		}
	}

	/**
	 * 主要对不同的操作类型进行校验处理，如果返回false，表示出错，将停止下面的步骤
	 * 
	 * @param ids
	 * @param type
	 * @return
	 */
	private boolean checkAssignDatas(List<Long> ids, String type) {
		// 当前使用组织
		String createOrg = this.getPageCache().get(PRO_CREATEORG);
		// Picks a pre-validator by operation type and whether the entity is a tree: tree or flat
		// validators for assign and cancel-assign, and one validator for the assign search; any
		// other type passes. It runs the validator for the ids in the cached org and stores the
		// validator's control strategy in assignQueryCtrlStrategy for the dialogs opened
		// afterwards. Without a cached org it shows a tip and fails.
		if (createOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择数据。", "BaseDataListPlugin_40", "bos-bd-formplugin", new Object[0]));
			return false;
		}
		// 当前资料
		String entity = this.getEntityNumber();
		Long orgId = Long.valueOf(createOrg);
		// 数据校验
		AbstractBaseDataPreValidator validator;
		if (ASSIGN.equals(type)) {
			if (BaseDataCommonService.isTreeType(entity)) {
				validator = new TreeBaseDataAssignPreValidator(this.getView(), entity, ASSIGN, orgId);
			} else {
				validator = new BaseDataAssignPreValidator(this.getView(), entity, ASSIGN);
			}
		} else if (ASSIGN_CANCEL.equals(type)) {
			if (BaseDataCommonService.isTreeType(entity)) {
				validator = new TreeBaseDataCancelAssignPreValidator(this.getView(), entity, orgId, ASSIGN_CANCEL);
			} else {
				validator = new BaseDataCancelAssignPreValidator(this.getView(), entity, ASSIGN_CANCEL);
			}
		} else if (ASSIGN_SEARCH.equals(type)) {
			validator = new BaseDataAssignQueryPreValidator(this.getView(), entity, ASSIGN_SEARCH);
		} else {
			return true;
		}

		boolean success = validator.validateDataWithSpecificOpType(getAppId(), orgId, ids);
		this.assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
		return success;
	}

	// 变更组织权限（管理权转让）前校验
	private boolean checkOrgPermChangeDatas(List<Long> ids, ListSelectedRowCollection selectRows) {
		// First runs BaseDataChangeOrgValidator for the ids in the cached org, then the data rule
		// check for the org permission change item. Any messages are shown in a separate form. The
		// result is the helper's isMatch flag, which is returned separately from the messages, so
		// messages can appear even when the check passes.
		long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		
		BaseDataChangeOrgValidator baseDataChangeOrgValidator=new BaseDataChangeOrgValidator(this.getView());
		
		if(!baseDataChangeOrgValidator.validate(ids, useOrgId)) {
			return false;
		}
		
		String entityNumber = getEntityNumber();
		String opMsg = ResManager.loadKDString("管理权转让", "BaseDataListPlugin_89", "bos-bd-formplugin",
				new Object[0]);
		Map<String, Object> map = PermissionValidatorHelper.checkDataRule(getAppId(), entityNumber, ORGPERM_CHANGE,
				useOrgId, opMsg, selectRows);
		@SuppressWarnings("unchecked")
		List<String> messages = (List<String>) map.get("messages");
		if (messages.size() > 0) {
			FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
			this.getView().showForm(parameter);
		}
		return (boolean) map.get("isMatch");
	}

	/**
	 * Requires a cached org, exactly one selected id, an existing record whose create org differs
	 * from the cached org, and the modify permission item in that org. Each failed condition shows
	 * its own tip, except a missing record, which fails without a message. The createorg value
	 * read with getString is compared as a string with the cached org.
	 */
	private boolean checkPersonalizedModifyDatas(List<Long> ids) {
		String orgId = this.getPageCache().get(PRO_CREATEORG);
		LocaleString orgPropertyName = getBizOrgName();
		if (orgId == null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s", "BaseDataListPlugin_67",
					"bos-bd-formplugin", new Object[0]), orgPropertyName));// 请先选择使用组织
			return false;
		}
		if (ids.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行操作。",
					"BaseDataListPlugin_68", "bos-bd-formplugin", new Object[0]));
			return false;
		}
		String selectFields = "id, ctrlstrategy, createorg";
		DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields,
				new QFilter[] { new QFilter("id", "=", ids.get(0)) });
		if (dyCol.size() == 0)
			return false;
		// 获取当前创建组织的id
		String createOrgId = dyCol.get(0).getString(CREATEORG);
		if (orgId != null && orgId.equals(createOrgId)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("当前业务组织是该数据的%s",
					"BaseDataListPlugin_69", "bos-bd-formplugin", new Object[0]), getCreateOrgName()));//Cannot be personalized by your own organization
			return false;
		}
		// 校验当前组织是否存在修改权限
		int permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
				"DIM_ORG", Long.parseLong(orgId), getAppId(), this.getEntityNumber(),
				"4715a0df000000ac");// Modify permission
		if (0 == permRes) {
			this.getView().showTipNotification(ResManager.loadKDString("该用户没有修改权限。",
					"BaseDataListPlugin_70", "bos-bd-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * When the org permission change, control strategy change or personalization dialog closes,
	 * whatever its result, the common search filter is rebuilt, the selection is cleared and the
	 * list is refreshed. Entities outside the multi-org model also refresh the bill list control
	 * directly.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String callBackId = closedCallBackEvent.getActionId();
		if (ORGPERM_CHANGE_CALLBACK.equals(callBackId) || "personalizeData".equals(callBackId)) {
			resetCommonSearchFilter();
			BillList billList = this.getControl(BILLLISTAP);
			billList.clearSelection();
			((IListView) this.getView()).refresh();
			if (!isNewModel()) {
				billList.refresh();
			}
		}
	}

	/**
	 * 支持多组织模式下，增加权限过滤条件
	 */
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// Handles the org F7s opened from the filter container, for which this plugin was
		// registered in initialize. Only bos_org lookups on an entity with a useorg OrgProp are
		// narrowed, using the same control-unit filters as filterContainerBeforeF7Select. When a
		// control view exists, its org function is also set on the useorg property.
		if (!ORG_ENTITY.equals(event.getRefEntityId())) {
			return;
		}
		event.setRefEntityId(ORG_ENTITY);
		// 动态实体标识
		String entityType = ((AbstractListView) this.getView()).getEntityTypeId();

		// 获取注册的使用组织字段
		Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityType).getAllFields();
		OrgProp pro = (OrgProp) map.get(USEORG);
		if (pro == null) {
			return;
		}
		// 增加组织权限的过滤，不允许查看无权限的组织
		long userId = Long.parseLong(RequestContext.get().getUserId());
		HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, getAppId(), getEntityNumber(),
				QUERY_PERM);
		if (perm == null) {
			return;
		}
		// 获取控制视图
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
		String view = "16";
		if (ctrlView != null) {
			view = ctrlView.getString("id");
			String orgFunc = ctrlView.getString("treetype");
			pro.setOrgFunc(orgFunc);
		}
		List<QFilter> filterList = getViewOrgF7Filters(entityType, Long.valueOf(view), perm);

		List<QFilter> eventFilters = event.getQfilters();
		if (null == eventFilters) {
			event.setQfilters(filterList);
		} else {
			eventFilters.addAll(filterList);
		}
	}

	/**
	 * Loads the orgs the user may query under QUERY_PERM and delegates the rest. A null permission
	 * result gives an empty collection, which callers treat as having no permitted org.
	 */
	private DynamicObjectCollection getAllUseOrg(String entityType) {
		// 增加组织权限的过滤，不允许查看无权限的组织
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String appid = getAppId();
		String entityNumber = getEntityNumber();
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityNumber, QUERY_PERM);
		if (result == null)
			return new DynamicObjectCollection();
		return getAllUseOrg(entityType, entityNumber, result);
	}

	/**
	 * Two-step query. Org structure rows that are enabled control units in the control view,
	 * limited to the permitted orgs unless the user has permission on all orgs, give the org ids.
	 * Then bos_org is queried for the id and name of those ids, ordered by id, and is further
	 * limited to orgs with the entity's use-org function property and to the plugin's extended org
	 * filter when these exist.
	 */
	private DynamicObjectCollection getAllUseOrg(String entityType, String entityNumber, HasPermOrgResult result) {
		String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityNumber);
		QFilter[] filters = null;
		// idsFilter first limits the structure rows by org and is later replaced by the id-in
		// filter used for the bos_org query.
		QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
		List<QFilter> filterList = new ArrayList<>();
		if (!StringUtils.isEmpty(useOrgFunc)) {
			String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
			if (StringUtils.isNotEmpty(orgFuncPro)) {
				QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", Boolean.TRUE);
				filterList.add(orgFuncFilter);
			}
		}

		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
		Long view = 0L;
		// The fallback view id 16 matches the one used for the F7 filters.
		if (null == ctrlview) {
			view = 16L;
		} else {
			view = ctrlview.getLong("id");
		}

		QFilter viewFilter = new QFilter(VIEWID, "=", view);
		QFilter ctrlUnitFilter = new QFilter(ISCTRLUNIT, "=", Boolean.TRUE);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] qfilters = null;
		if (result.hasAllOrgPerm()) {
			qfilters = new QFilter[] { viewFilter, ctrlUnitFilter, enableFilter };
		} else {
			qfilters = new QFilter[] { viewFilter, ctrlUnitFilter, enableFilter, idsFilter };
		}
		Set<Long> viewOrgIds = new HashSet<>(16);
		ORM ormOV = ORM.create();
		try (DataSet ds = ormOV.queryDataSet(BaseDataListPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, "org.id",
				qfilters, "")) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long orgId = row.getLong("org.id");
				if (orgId != null) {
					viewOrgIds.add(orgId);
				}
			}
		}
		idsFilter = new QFilter("id", "in", viewOrgIds);
		filterList.add(idsFilter);
		addExtendOrgFilter(filterList, entityType);
		filters = filterList.toArray(new QFilter[0]);
		return QueryServiceHelper.query(ORG_ENTITY, "id,name", filters, "id");
	}

	/**
	 * Appends the entity's control plugin org filter only when both the plugin and its filter
	 * exist.
	 */
	private void addExtendOrgFilter(List<QFilter> filterList, String entityType) {
		// 默认的控制视图，可能没有配置扩展的组织插件
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
		if (baseDataCtrlPlugin != null) {
			QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
			if (extendOrgQFilter != null)
				filterList.add(extendOrgQFilter);
		}
	}

	/**
	 * Resolves the app number from the show parameter to an app id. If that lookup throws, the
	 * entity's own app id is used, and with no app number it returns null.
	 */
	private String getAppId() {
		MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = null;
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appid = met.getAppId();
			}
		}
		return appid;
	}

	/**
	 * 获取创建组织的名字
	 * 
	 * @return
	 */
	private String getCreateOrgName() {
		String entityID = getEntityNumber();
		IDataEntityProperty createorgPro = EntityMetadataCache.getDataEntityType(entityID)
				.getProperties().get(CREATEORG);
		if (null != createorgPro) {
			return createorgPro.getDisplayName().getLocaleValue();
		}
		return ResManager.loadKDString("创建组织", "BaseDataListPlugin_71", "bos-bd-formplugin",
				new Object[0]);
	}

	/**
	 * Only for entities in the multi-org model. It makes sure the list uses a BaseDataListProvider
	 * bound to the current org, creating one when none is set and otherwise assuming the existing
	 * provider is of that type. The org comes from the lookup caller, else PRO_CREATEORG, else the
	 * default permitted org, and a blank result leaves the provider's org null.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		String entity = getEntityNumber();
		if (StringUtils.isBlank(entity)) {
			return;
		}
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		if (StringUtils.isBlank(entity) || !isNewModel()) {
			return;
		}

		String orgId;
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		// 弹出F7时取前台传过来的组织
		if (parameter.isLookUp()) {
			// getUseOrgId is converted with String.valueOf, so a lookup without an org gives "0",
			// which is not blank and becomes org id 0 below.
			orgId = String.valueOf(parameter.getUseOrgId());
		} else {
			// 未缓存组织时取默认使用组织
			orgId = this.getPageCache().get(PRO_CREATEORG);
			if (StringUtils.isBlank(orgId)) {
				if (allUseOrg == null) {
					allUseOrg = getHasPermOrgCollection(entity);
				}
				orgId = getDefaultUseOrg(allUseOrg);
			}

		}

		// 赋值组织属性
		BaseDataListProvider provider = (BaseDataListProvider) args.getListDataProvider();
		Long bizOrgId = StringUtils.isNotBlank(orgId) ? Long.valueOf(orgId) : null;
		if (null == provider) {
			args.setListDataProvider(new BaseDataListProvider(entity, bizOrgId, this.getView()));
		} else {
			provider.setOrgId(bizOrgId);
		}
	}

	/**
	 * Same steps as getAllUseOrg(String), but the app fallback and the permission lookup use the
	 * given entity instead of getEntityNumber().
	 */
	private DynamicObjectCollection getHasPermOrgCollection(String entity) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		String appId = null;
		String appNumber = this.getView().getFormShowParameter().getAppId();
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appId = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appId = met.getAppId();
			}
		}
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, QUERY_PERM);
		if (result == null)
			return new DynamicObjectCollection();
		return getAllUseOrg(entity, entity, result);
	}

	/**
	 * 是否支持多组织模式
	 * 
	 * @return
	 */
	private boolean isNewModel() {
		if (null == newModel) {
			String entityNumber = getEntityNumber();
			newModel = BaseDataCommonService.isNewModel(entityNumber);
		}
		return newModel;
	}

	/**
	 * True whenever some org is cached under PRO_CREATEORG, whatever the license mode.
	 * multiOrgHandle removes that key for multi-org searches, which makes this false.
	 */
	private boolean isSingleOrgModel() {
		boolean singleOrgModel = false;
		String useOrg = this.getPageCache().get(PRO_CREATEORG);
		if (StringUtils.isNotEmpty(useOrg)) {
			singleOrgModel = true;
		}
		return singleOrgModel;
	}

}
