/*
 * Form plugin for a hierarchical base-data tree list that limits the tree to data the current
 * organization may use and checks toolbar clicks and operations before they run. When a node
 * refreshes, it adds a use-range filter built from either a cached list of organizations or a
 * single use organization. Before a click or an operation, new and copy check the current tree
 * node as the parent, while individuation, disable and control-change checks look at the selected
 * list rows and cancel the event when a check fails. The delete helper widens a selection to every
 * descendant, found by long-number prefix.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Gets the tree model, list view and page cache from the template tree plugin, and several checks
 * here share its page-cache state.
 */
public class BaseDataTreeListPlugin extends TemplateTreePlugin {

	/**
	 * Hierarchical code field; a child's long number is its parent's long number plus a delimiter
	 * and its own segment, so descendants are found with a prefix match.
	 */
	private static final String LONGNUMBER = "longnumber";
	private static final String BILLLISTAP = "billlistap";
	/**
	 * Page-cache key that holds the use organization id as a decimal string; several checks below
	 * parse it with no guard, so it must be set before they run.
	 */
	private static final String PRO_CREATEORG = "createOrg";
	private static final String CREATEORG = "createorg";
	private static final String BAR_INDIVIDUATION = "bar_individuation";
	private static final String TBLDISABLE = "tbldisable";
	private static final String TBLNEW = "tblnew";
	private static final String TBLCOPY = "tblcopy";

	private static final String SYSTEM_TYPE = "bos-bd-business";

	/**
	 * 控制策略字段
	 */
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	/**
	 * 新增操作
	 */
	private static final String NEW = "new";
	/**
	 * 复制操作
	 */
	private static final String COPY = "copy";

	private static final String BOS_FORM_CORE = "bos-form-core";
	
	private static final String NUMBER = "number";
	
	private static final String ISLEAF = "isleaf";
	private static final String ENABLE = "enable";

	/**
	 * Page-cache big-object key that holds a JSON array of organization ids; when present it takes
	 * the place of the single use organization in refreshNode.
	 */
	private static final String MULTI_ORG = "multi_org";
	
	private static final String LEVEL = "level" ; 

	/**
	 * Returns the rows to delete: when the tree is grouped by a parent base-data property and the
	 * entity has a long number, the selection is replaced by the selected rows plus all their
	 * descendants, deepest first. For example, selecting "01" yields 01.02.03, then 01.02, then
	 * 01. Otherwise the original selection is returned unchanged.
	 */
	public ListSelectedRowCollection deleteOperation(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection sortListSelectedRowCollection = args.getListSelectedData();
		GroupProp props = getTreeListView().getTreeModel().getGroupProp();
		if (props instanceof ParentBasedataProp) {
			BasedataEntityType entityType = props.getEntityType();
			String primaryKey = entityType.getPrimaryKey().getName();
			DynamicObjectCollection deleteCol = getChildrenDynamicObject(args, entityType);
			// Null means the entity has no long-number property, so the original selection is
			// kept.
			if (deleteCol != null) {
				sortListSelectedRowCollection = new ListSelectedRowCollection();
				for (DynamicObject dynamicObject : deleteCol) {
					ListSelectedRow row = new ListSelectedRow(dynamicObject.get(primaryKey));
					// Skips a row equal to one already added, so a key matched by more than one
					// clause is listed once.
					if(!sortListSelectedRowCollection.contains(row)){
						sortListSelectedRowCollection.add(row);
					}
				}
			}
		}
		return sortListSelectedRowCollection;
	}

	/**
	 * 获取子结点实体数据集合
	 * 
	 * @param args
	 * @param entityType
	 * @return
	 */
	public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args,
			BasedataEntityType entityType) {
		// Each selected primary key is cast to Long, so this only works for entities with long
		// primary keys.
		ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
		Long[] ids = new Long[listSelectedRowCollection.size()];
		for (int i = 0; i < listSelectedRowCollection.size(); i++) {
			ids[i] = (Long) listSelectedRowCollection.get(i).getPrimaryKeyValue();
		}
		return getChildrenDynamicObject(ids, entityType);
	}

	/**
	 * 按长编码查询所选数据及其所有下级数据（限定在所选数据的创建组织内）
	 * 
	 * @param ids
	 * @param entityType
	 * @return
	 */
	private DynamicObjectCollection getChildrenDynamicObject(Long[] ids, BasedataEntityType entityType) {
		// Runs two queries. The first loads the selected rows to collect their long numbers and
		// creation organizations. The second ORs a prefix clause for each long number with an id
		// clause for each selected id, restricts the result to those creation organizations, and
		// sorts by long number descending so children come before their parents. Returns null when
		// the entity has no long-number property.
		ORM orm = ORM.create();
		String number = entityType.getNumberProperty();
		if (entityType.getProperty(LONGNUMBER) != null) {
			String entityName = entityType.getName();
			String selectFields = "id,longnumber,parent.longnumber," + number + ",enable,createorg.id";
			String orderBy = "longnumber desc";
			QFilter[] filters = { new QFilter("id", "in", ids) };
			DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
			List<String> list = new ArrayList<String>();
			Set<Long> createOrgIds = new HashSet<Long>();
			for (int i = 0; i < collection.size(); i++) {
				DynamicObject dynamicObject = collection.get(i);
				// A row with a blank long number adds neither a prefix nor a creation
				// organization.
				if (dynamicObject.getString(LONGNUMBER) != null
						&& !"".equals(dynamicObject.getString(LONGNUMBER).trim())) {
					list.add(dynamicObject.getString(LONGNUMBER));
					createOrgIds.add(dynamicObject.getLong("createorg.id"));
				}
			}
			// The delimiter is fixed to "." here, while the disable check asks the property for
			// its delimiter.
			String longNumberDlm = ".";
			selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
			QFilter baseQfilter = null, createOrgFilter = null;
			// Left null when no selected row had a long number.
			if (createOrgIds.size() > 0) {
				createOrgFilter = new QFilter("createorg", "in", createOrgIds);
			}
			if (list.size() > 0) {
				// For example, long number "01.02" gives the pattern "01.02.%", which matches
				// "01.02.03" but not "01.02" itself or "01.020".
				baseQfilter = new QFilter(LONGNUMBER, "like", list.get(0) + longNumberDlm + "%");
			}
			if (baseQfilter != null) {
				for (int i = 1; i < list.size(); i++) {
					QFilter tempQfilter = new QFilter(LONGNUMBER, "like", list.get(i) + longNumberDlm + "%");
					baseQfilter.or(tempQfilter);
				}
			}
			// The prefix patterns never match the selected rows themselves, so each selected id is
			// ORed in by equality.
			for (Long id : ids) {
				if (baseQfilter == null) {
					baseQfilter = new QFilter("id", "=", id);
				} else {
					baseQfilter.or(new QFilter("id", "=", id));
				}
			}
			// Only reached when there are no prefixes and no ids, that is, an empty selection.
			if (baseQfilter == null) {
				return collection;
			}
			return orm.query(entityName, selectFields,
					new QFilter[] { baseQfilter, createOrgFilter }, orderBy);
		}
		return null;
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {

		// The base refresh runs first, and the use-range filter is then added to the tree model's
		// filter list.
		super.refreshNode(e);

		// Uses 0 when the page cache holds no use organization.
		Long useOrg = StringUtils.isEmpty(getPageCache().get(PRO_CREATEORG)) ? 0L
				: Long.parseLong(getPageCache().get(PRO_CREATEORG).toString());
		;
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		// In lookup mode, the use organization passed to the list overrides the cached one.
		if (listShowParameter.isLookUp()) {
			useOrg = listShowParameter.getUseOrgId();
		}
		String multiOrgStr = getPageCache().getBigObject(MULTI_ORG);
		QFilter baseDataUseRangefilter = null;
		if (null != multiOrgStr) {
			// The duplicate-removal flag passed to the filter helper is true only for entity types
			// that are not tree types.
			boolean isRemoveDup = !BaseDataCommonService.isTreeType(this.getEntityNumber());
			List<Object> multiOrgs = SerializationUtils.fromJsonString(multiOrgStr, ArrayList.class);
			List<Long> orgIds = new ArrayList<Long>(10);
			// Each element is converted through toString, so ids stored as JSON numbers or as
			// strings both parse.
			multiOrgs.forEach(org -> orgIds.add(Long.valueOf(org.toString())));
			baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(), orgIds,
					isRemoveDup);
		} else {
			baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(), useOrg);
		}
		// A null filter means no range restriction is added to the tree.
		if (null != baseDataUseRangefilter) {
			ITreeModel treemodel = this.getTreeListView().getTreeModel();
			treemodel.getTreeFilter().add(baseDataUseRangefilter);
		}

	}

	/**
	 * Turns the list's bill form id into its entity type id through the form metadata cache.
	 */
	private String getEntityNumber() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return entity;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if (evt.isCancel())
			return;
		if (evt.isCancel()) {
			return;
		}
		// The current tree node becomes the parent for new and copy. A null or non-numeric node
		// id, such as the root, falls back to 0, which checkAddDatas treats as adding a root
		// record.
		String itemkey = evt.getItemKey();
		ITreeModel treeModel = this.getTreeModel();
		GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		Long parentId = 0L;
		try {
			parentId = Long.valueOf(currentNodeId);
		} catch (Exception e) {
			parentId = 0L;
		}
		// Item keys are lowercased with the English locale so they match the lowercase constants
		// in any case without locale-specific rules.
		if (TBLNEW.equals(itemkey.toLowerCase(Locale.ENGLISH)) || TBLCOPY.equals(itemkey.toLowerCase(Locale.ENGLISH))) {
			// 基础资料新增校验

			boolean canProceed = this.checkAddDatas(parentId, entityId);
			evt.setCancel(!canProceed);
		} else {
			BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
			ListSelectedRowCollection rows = billList.getSelectedRows();
			boolean canProceed = false;
			// Keys other than the ones listed leave the event untouched.
			switch (itemkey.toLowerCase(Locale.ENGLISH)) {
			case BAR_INDIVIDUATION:
				canProceed = this.itemClickIndividuation(rows);
				evt.setCancel(!canProceed);
				break;
			case TBLDISABLE:
				canProceed = this.itemClickDisable(rows, evt);
				evt.setCancel(!canProceed);
				break;
			// Validates a control-strategy change for all selected ids under the cached use
			// organization and cancels the click if validation fails.
			case "bdctrlchange":
				// 变更单校验逻辑
				Long userId = RequestContext.get().getCurrUserId();
				String appId = this.getView().getFormShowParameter().getAppId();
				Long orgId = Long.valueOf(getPageCache().get(PRO_CREATEORG));
				boolean changeable;
				List<Long> ids = new ArrayList<>(rows.size());
				for (ListSelectedRow row : rows) {
					ids.add((Long) row.getPrimaryKeyValue());
				}
				changeable = this.ctrlChangeValidate(entityId, appId, orgId, ids, this.getView());
				if (!changeable) {
					evt.setCancel(true);
					return;
				}
				break;
			}
		}
	}

	/**
	 * Builds a change service for the entity and validates the ids as a set, so duplicates
	 * collapse. On failure it shows the response's error message as a tip and returns false.
	 */
	private boolean ctrlChangeValidate(String entityId, String appId, Long useOrgId, List<Long> ids, IFormView view) {
		ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);
		BaseDataResponse response = service.validate(new HashSet<>(ids), "1", appId, useOrgId);
		boolean changebale = true;
		if (!response.isSuccess()) {
			changebale = false;
			view.showTipNotification(response.getErrorMsg());
		}
		return changebale;
	}

	/**
	 * 禁用校验
	 * 
	 * @param listSelectedRowCollection
	 * @param evt
	 * @return
	 */
	private boolean itemClickDisable(ListSelectedRowCollection listSelectedRowCollection, BeforeItemClickEvent evt) {
		GroupProp prop = this.getTreeModel().getGroupProp();
		if (prop instanceof ParentBasedataProp) {
			String propName = prop.getName();
			String entityName = prop.getEntityType().getName();
			String numberName = ((ParentBasedataProp) prop).getNumberProp();

			String listCaption = this.getView().getFormShowParameter().getCaption();

			if (listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty()) {
				ORM orm = ORM.create();
				// Loads each selected row's name, parent enable flag, parent number, long number
				// and own enable flag.
				String selectField = "id," + prop.getEntityType().getNameProperty() + "," + propName + ".enable," + propName + "." + numberName + ",longnumber,enable";
				Object[] ids = new Object[listSelectedRowCollection.size()];
				Object[] numbers = new Object[listSelectedRowCollection.size()];
				for (int i = 0; i < listSelectedRowCollection.size(); i++) {
					ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
					numbers[i] = listSelectedRowCollection.get(i).getNumber();
				}
				QFilter[] filters = { new QFilter("id", "in", ids) };
				DynamicObjectCollection dynamicObjectCollection = orm.query(prop.getBaseEntityId(), selectField,
						filters);
				Object[] longNumbers = new Object[dynamicObjectCollection.size()];
				int needProcessData = 0;
				for (int i = 0; i < dynamicObjectCollection.size(); i++) {
					DynamicObject doj = dynamicObjectCollection.get(i);
					// enable==0 ，并且是禁用操作，则不处理
					if (!"0".equals(doj.get("enable")) || !evt.getItemKey().equals(TBLDISABLE)) {
						// 如果不是禁用操作，或者操作的数据是启用的，就处理
						needProcessData ++;
						longNumbers[i] = doj.get(LONGNUMBER);
					}
				}
				if(needProcessData > 0){
					QFilter baseQfilter = new QFilter(LONGNUMBER, "like",
							longNumbers[0] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
					for (int i = 1; i < longNumbers.length; i++) {
						QFilter tempQfilter = new QFilter(LONGNUMBER, "like",
								longNumbers[i] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
						baseQfilter.or(tempQfilter);
					}
					// The existence check has no organization restriction, which matches the
					// prompt's warning that descendants created by subordinate organizations are
					// disabled too.
					if (orm.exists(entityName, new QFilter[] { baseQfilter })) {
						evt.setCancel(true);
						if (evt.getItemKey().equals(TBLDISABLE)) {
							this.getView().showConfirm(
									ResManager.loadKDString("禁用提示", "StandardTreeListPlugin_8", BOS_FORM_CORE),
									String.format(ResManager.loadKDString(
											"本次禁用将禁用%1$s的所有下级基础资料，包含下级组织创建的下级资料，以下数据：%2$s,有下级数据，是否继续？",
											"AdminDivisionTreePlugin_1", "bos-bd-formplugin"), listCaption,
											Arrays.toString(numbers)),
									MessageBoxOptions.YesNo, null,
									new ConfirmCallBackListener("disablebyall", this));
						}
						// Continuing the disable is left to the confirmation callback.
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 个性化校验
	 * 
	 * @param rows
	 * @return
	 */
	private boolean itemClickIndividuation(ListSelectedRowCollection rows) {
		if (rows.isEmpty()) {
			return true;
		}
		Object id = rows.get(0).getPrimaryKeyValue();
		String entityName = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName);
		String ctrlstrategy = obj.getString(CTRLSTRATEGY);
		if (StringUtils.isNotBlank(ctrlstrategy) && "5".equals(ctrlstrategy)) {
			getView().showTipNotification(ResManager.loadKDString("“控制策略”为“全局共享”的数据不允许个性化。",
					"BaseDataListPlugin_29", "bos-bd-formplugin", new Object[0]));
			return false;
		}
		if (StringUtils.isNotBlank(ctrlstrategy) && "6".equals(ctrlstrategy)) {
			getView().showTipNotification(ResManager.loadKDString("“控制策略”为“管控范围内共享”的数据不允许个性化。",
					"BaseDataListPlugin_30", "bos-bd-formplugin", new Object[0]));
			return false;
		}

		Long useOrgId = Long.parseLong(getPageCache().get(PRO_CREATEORG));
		Long createOrgId = 0L;
		DynamicObject createorg = null;
		// The creation organization may load as a reference object or as a raw id; if it is
		// neither, the id stays 0.
		if (obj.get(CREATEORG) instanceof DynamicObject) {
			createorg = obj.getDynamicObject(CREATEORG);
			createOrgId = (Long) createorg.getPkValue();
		} else if (obj.get(CREATEORG) instanceof Long) {
			createOrgId = (Long) obj.get(CREATEORG);
		}

		if (useOrgId.equals(createOrgId)) {
			boolean isMaterialInfo = BaseDataCommonServiceHelper.checkIsMaterialInfo(obj);
			String number = obj.getString(NUMBER);
			if (isMaterialInfo) {
				// For material-info data, the number shown comes from the master record.
				number = ((DynamicObject) obj.get("masterid")).getString(NUMBER);
			}
			getView().showTipNotification(String.format(
					ResManager.loadKDString("%s：当前组织不能个性化自己创建的数据。", "BaseDataListPlugin_28", "bos-bd-formplugin"),
					number));
			return false;
		}

		boolean isleaf = obj.getBoolean(ISLEAF);
		if (!isleaf) {
			String number = obj.getString(NUMBER);
			getView().showTipNotification(String.format(
					ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。", "BaseDataTreeListPlugin_4", "bos-bd-formplugin"),
					number));
			return false;
		}
		return true;
	}

	/**
	 * 检查是否可以新增下级结点
	 * 
	 * @param parentId
	 * @param entityNumber
	 * @return
	 */
	private boolean checkAddDatas(Long parentId, String entityNumber) {
		// 如果是新增的根节点，可以
		if (parentId == 0) {
			return true;
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
		String number = obj.getString(NUMBER);
		// 若父资料被禁用，则不允许新增下级资料
		if(!obj.getBoolean(ENABLE)){
			String errorMsg = String.format(ResManager.loadKDString("上级%1$s：该数据被禁用，请先启用再新增下级明细。",
					"BaseDataImportValidator_0", "bos-bd-formplugin"), number);
			this.getView().showTipNotification(errorMsg);
			return false;
		}
		String ctrlstrategy = obj.getString(CTRLSTRATEGY);
		if (StringUtils.isNotBlank(ctrlstrategy) && ("5".equals(ctrlstrategy) || "6".equals(ctrlstrategy))) {
			// 判断父节点的创建组织是不是与当前组织相等。
			boolean isCurrentOrg = checkCreateOrgIsCurrentOrg(parentId);
			if (!isCurrentOrg) {
				String errorMsg = ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。",
						"BaseDataTreeListPlugin_1", "bos-bd-formplugin", new Object[0]);
				this.getView().showTipNotification(errorMsg);
				return false;
			}
		}
		Long useOrgId = Long.parseLong(getPageCache().get(PRO_CREATEORG));
		BaseDataCustomService service = new BaseDataCustomService(entityNumber);
		Map<Long, String> customOrgInfo = service.getCustomOrgInfo(obj, useOrgId);
		// One organization gives a single tip. Several give a message box with one line per
		// organization.
		if (!CollectionUtils.isEmpty(customOrgInfo)) {
			List<String> orgNames = new ArrayList<>(customOrgInfo.values());
			if (orgNames.size() == 1) {
				String errorMsg = String.format(ResManager.loadKDString(
						"%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。", "BaseDataTreeListPlugin_2",
						"bos-bd-formplugin"), number, orgNames.get(0));
				this.getView().showTipNotification(errorMsg);
			} else {
				// Uses an empty joiner delimiter because each formatted line already ends with a
				// CRLF.
				StringJoiner joiner = new StringJoiner("");
				for (String name : orgNames) {
					String msg = String.format(ResManager
							.loadKDString("%1$s在组织：“%2$s”存在个性化数据，不允许添加下级资料。\r\n", "BaseDataTreeListPlugin_2",
									"bos-bd-formplugin"), number, name);
					joiner.add(msg);
				}
				this.getView().showMessage(
						ResManager.loadKDString("新增失败", "BaseDataTreeListPlugin_3", "bos-bd-formplugin", new Object[0]),
						joiner.toString(), MessageTypes.Default);
			}
			return false;
		}
		return true;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();

		// For new, the list selection is cleared and the list refreshed before the check, so no
		// row stays selected when the new operation goes ahead.
		if (NEW.equalsIgnoreCase(operate.getType())) {
			BillList billList = this.getControl(BILLLISTAP);
			billList.clearSelection();
			billList.refresh();
		}

		GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		ITreeModel treeModel = this.getTreeModel();
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		Long parentId = 0L;
		try {
			parentId = Long.valueOf(currentNodeId);
		} catch (Exception e) {
			parentId = 0L;
		}

		// Operation types are compared ignoring case, and new and copy share the parent check used
		// for toolbar clicks.
		if (NEW.equalsIgnoreCase(operate.getType()) || COPY.equalsIgnoreCase(operate.getType())) {
			if (!this.checkAddDatas(parentId, entityId)) {
				args.setCancel(true);
			}
		}

	}

	/**
	 * 检查当前节点是不是创建组织与当前组织一致。
	 * 
	 * @param id
	 * @return
	 */
	private boolean checkCreateOrgIsCurrentOrg(Long id) {
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(getEntityNumber());
		String selectFields = "id, createOrg," + masteridPropName + ",number";
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter("id", "in", id);
		DynamicObject[] dyCol = BusinessDataServiceHelper.load(getEntityNumber(), selectFields, qfArr);
		long useOrgId = Long.parseLong(getPageCache().get(PRO_CREATEORG));
		for (int i = 0; i < dyCol.length; i++) {
			Long createorg = 0L;
			if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
				createorg = (Long) dyCol[i].getDynamicObject(CREATEORG).getPkValue();
			} else if (dyCol[0].get(CREATEORG) instanceof Long) {
				createorg = (Long) dyCol[i].get(CREATEORG);
			}

			if (!(createorg.longValue() == useOrgId)) {
				return false;
			}
		}
		return true;
	}

}
