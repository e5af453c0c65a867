/*
 * Transfers the creating organization (createorg) of assistant data categories or of their detail
 * records to a target organization picked in the targetorg field. When the form binds and before
 * the org picker opens, it limits the choices to organizations under the category's creating org
 * in the category's control view, and the picker also drops the original org. Saving checks the
 * input and loads the records fresh, preferring allIds over ids. A category goes through a
 * detail-range check and a same-level test; a detail with control strategy "6" waits for a Yes in
 * confirmCallBack, and any other detail is updated at once. Each write runs in a TX.required
 * transaction and clears the entity cache; afterwards the parent is notified and this view closes,
 * and beforeClosed returns the target org or refreshes the parent.
 */
package kd.bos.designer.assistant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgPermChangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener,IConfirmCallBack {


	private static Log log = LogFactory.getLog(OrgPermChangePlugin.class);
	private static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";
	private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
	private static final String TARGET_ORG = "targetorg";
	private static final String GROUP_ID = "groupId";
	private static final String ENTITY_ID = "entityId";
	private static final String CTRL_VIEW = "ctrlview";
	private static final String CTRL_VIEW_NUMBER = "ctrlview.number";
	private static final String CTRL_VIEW_ID = "ctrlview.id";
	private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";
	private static final String CREATE_ORG = "createorg";
	/**
	 * Fallback values for when the category is missing or has no control view: the view number as
	 * a string, the view id as a long, and the creating org id.
	 */
	private static final String DEFAULT_FUNC="16";
	private static final long DEFAULT_VIEW = 16;
	private static final long DEFAULT_ORG = 100000;
	private static final String CONFIRM_ORGCHANGE = "confirmOrgChange";
	/**
	 * When the category's control strategy equals this value, a detail transfer first shows a
	 * Yes/No confirmation and the write happens in confirmCallBack.
	 */
	private static final String CTRLSTRATEGY_CU_SHARE = "6";
	/**
	 * Model field holding the current creating org; afterCreateNewData fills it and it drives the
	 * picker exclusion, the confirmation text and the list of details to transfer.
	 */
	private static final String ORIORG = "oriorg";


	@Override
	public void initialize() {
		// Only "save" is registered, and click accepts any key that starts with "save" in any
		// case.
		this.addClickListeners(new String[]{ "save" });
		// Routes the target org picker's before-open event to beforeF7Select.
		OrgEdit org = (OrgEdit) this.getView().getControl("targetorg");
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OrgEdit bde = (OrgEdit) this.getControl(TARGET_ORG);
		String groupId = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
		List<QFilter> filters = new ArrayList<>();
		// Falls back to DEFAULT_FUNC when no groupId is passed.
		String view = DEFAULT_FUNC;//默认为管理

		if (StringUtils.isNotBlank(groupId)) {
			DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(groupId)),
					ASSISTANT_GROUP_ENTITYID);
			// The number is used only when the group loads and both its control view and the view
			// number are set; otherwise the fallback applies.
			view = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_NUMBER) != null ? group.getString(CTRL_VIEW_NUMBER) : DEFAULT_FUNC;
			if (ASSISTANT_DATA_ENTITY.equals(entityId)) {
				// Only for detail records is the field limited to the subordinates of the
				// category's creating org under the category's view id.
				Long viewType = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_ID) != null ? group.getLong(CTRL_VIEW_ID) : DEFAULT_VIEW;
				long createOrg = group != null && group.get(CREATE_ORG+".id") != null ? group.getLong(CREATE_ORG+".id") : DEFAULT_ORG;
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(createOrg);
				List<Long> ids = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, orgIds, true);
				log.info(String.format("明细目标组织范围控制，分类控制视图为：%s，创建组织为：%s，所有下级为：%s", viewType, createOrg, SerializationUtils.toJsonString(orgIds)));
				QFilter filter = new QFilter("id", "in", ids);
				filters.add(filter);
			}
		}

		// With no groupId, or an entity other than the detail entity, the filter list is empty and
		// only the org function limits the field.
		bde.setQFilters(filters);
		bde.setOrgFunc(view);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

		// Other F7 fields are left untouched.
		if (TARGET_ORG.equals(event.getProperty().getName())) {
			String groupId = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
			String view = DEFAULT_FUNC;
			long groupCreatorId = 0;
			if (StringUtils.isNotBlank(groupId)){
				DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(groupId)),
						ASSISTANT_GROUP_ENTITYID);
				view = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_NUMBER) != null ? group.getString(CTRL_VIEW_NUMBER) : DEFAULT_FUNC;
				// groupCreatorId stays 0 when there is no groupId or the group fails to load,
				// which sends the picker to the empty-tree branch below.
				groupCreatorId = group == null ? 0 : (Long) group.getDynamicObject(CREATE_ORG).getPkValue();
			}
			ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
			// Makes the picker use the same view scheme as the category.
			param.setCustomParam("orgViewSchemeNumber",view);
			//来自辅助资料分类时，此处无需再限制
			String fromAssistantGroup = (String) this.getView().getFormShowParameter().getCustomParam("fromAssistantGroup");
			// When opened from a category, the view scheme is the only limit on the picker.
			if ("true".equals(fromAssistantGroup)){
				return;
			}
			Object oriorg = getModel().getValue(ORIORG);
			// For example, if the service returns [1, 2, 3] for creator 1 and the original org is
			// 2, the list filter becomes id in [1, 3].
			if (groupCreatorId != 0){
				List<Long> orgIds = new ArrayList<>(1);
				orgIds.add(groupCreatorId);
				List<Long> allSubordOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(view, orgIds, true);
				// 0L is used when no original org is set, so the stream only removes an id equal
				// to 0.
				Long oriorgId = oriorg != null ? (Long) ((DynamicObject)oriorg).getPkValue() : 0L;
				//移除原组织
				allSubordOrgs = allSubordOrgs.stream().filter(item -> !item.equals(oriorgId)).collect(Collectors.toList());
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", allSubordOrgs));
			} else {
				// A filter of 1 != 1 matches no row, so the org tree shows nothing when the
				// category's creator is unknown.
				param.getTreeFilterParameter().getQFilters().add(new QFilter("1", "!=","1"));
			}

		}
	}

	@Override
	public void afterCreateNewData(EventObject e){
		// The parent passes the current creating org as custom param "createOrg"; it is stored
		// before super runs.
		getModel().setValue(ORIORG, this.getView().getFormShowParameter().getCustomParam("createOrg"));
		super.afterCreateNewData(e);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		if (c.getKey().toLowerCase().startsWith("save")) {
			DynamicObject originalOrg = (DynamicObject) this.getModel().getValue(ORIORG);
			DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);
			String groupId = (String) this.getView().getFormShowParameter().getCustomParam("groupId");
			List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");

			// The checks run in this order (target org, ids, groupId); each shows a tip and
			// returns before anything is loaded or written.
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("目标创建组织不能为空。", "OrgPermChangePlugin_assistant_0", BOS_DESIGNER_PLUGIN));
				return;
			}
			if (ids == null || ids.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("至少选择一条记录。", "OrgPermChangePlugin_assistant_3", BOS_DESIGNER_PLUGIN));
				return;
			}
			if (StringUtils.isBlank(groupId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个分类。", "OrgPermChangePlugin_assistant_4", BOS_DESIGNER_PLUGIN));
				return;
			}
			String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
			List<Long> allIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("allIds");
			Object[] idArr;
			// allIds takes priority when it is non-empty, yet ids must still be non-empty to pass
			// the check above.
			if (!CollectionUtils.isEmpty(allIds)){
				idArr =allIds.toArray();
			} else {
				idArr = ids.toArray();
			}

			// Records are reloaded by primary key, so the write works on current rows, keyed by
			// pk.
			Map<Object, DynamicObject> datas = loadNoCache(entityId, idArr);
			// Any entity other than the category entity is handled as detail data.
			if (ASSISTANT_GROUP_ENTITYID.equals(entityId)) {
				groupOrgChange(org, groupId, entityId, datas);
			} else {
				assistantDetailOrgChange(org, groupId, datas, originalOrg);
			}
		}
	}

	/**
	 * Notifies the parent page found by parent page id and pushes the action to it, then closes
	 * this view even when that parent is gone.
	 */
	private void doAfterOrgChange() {

		String pageId = this.getView().getFormShowParameter().getParentPageId();
		if (null !=  this.getView().getViewNoPlugin(pageId)) {
			this.getView().getViewNoPlugin(pageId).showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_assistant_2", BOS_DESIGNER_PLUGIN));
			this.getView().sendFormAction(this.getView().getViewNoPlugin(pageId));
		}
			this.getView().close();
	}

	/**
	 * 明细数据转让创建组织：控制策略为共享时先提示确认，否则直接转让。
	 * @param targetOrg 目标组织
	 * @param groupId   分类id
	 * @param datas     明细数据
	 * @param originalOrg 原创建组织
	 */
	private void assistantDetailOrgChange(DynamicObject targetOrg, String groupId, Map<Object, DynamicObject> datas, DynamicObject originalOrg) {

		//根据分类的控制策略判断是否需要确认
		String ctrlstrategy = AssistantDataServiceHelper.getAssistantDataCtrlstrategy(Long.valueOf(groupId));
		// Both the control strategy and the control view number come from the category, read by
		// its id.
		String ctrlViewNumber = AssistantDataServiceHelper.getAssistantDataCtrlView(Long.valueOf(groupId));

		// In the confirm branch, datas is not used; confirmCallBack reloads the records after the
		// user answers Yes.
		if (CTRLSTRATEGY_CU_SHARE.equals(ctrlstrategy)) {
			//根据原组织和目标组织的关系，进行提示
			String confirmMsg = getConfirmMsg(originalOrg, targetOrg, ctrlViewNumber);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ORGCHANGE, this);
			 getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			// The write runs inside a required transaction, and doAfterOrgChange runs only after
			// the handle closes.
			try (TXHandle h = TX.required()) {
				//不需要判断是否相同，直接同步
				orgChange(datas, targetOrg, ASSISTANT_DATA_ENTITY);
			}
			//不需要进入confirm回调
			 doAfterOrgChange();

		}

	}

	/**
	 * Sorts the target by where it sits relative to the original org in the control view:
	 * subordinate first, then superior, else peer. Example: original 10, subordinates [11, 12],
	 * superiors {10: [1]}; target 12 gives the subordinate text, target 1 the superior text,
	 * target 20 the peer text.
	 */
	private String getConfirmMsg(DynamicObject originalOrg, DynamicObject targetOrg, String ctrlViewNumber) {
		String confrimMsg = null;
		Long originalOrgId = (Long)originalOrg.getPkValue();
		Long targetOrgId = (Long)targetOrg.getPkValue();
		String originalOrgName = originalOrg.getString("name");
		String targetOrgName = targetOrg.getString("name");
		List<Long> list = Collections.singletonList(originalOrgId);
		List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewNumber, list, false);
		Map<Long, List<Long>> allSupOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlViewNumber,list);
		// The superior map's lists are merged into one flat list so that a single contains check
		// can be used.
		Collection<List<Long>> collection = allSupOrgs.values();
		List<Long> supOrgs = new ArrayList<>(collection.size());
		collection.forEach(supOrgs::addAll);
		// Subordinates are tested first, so an org found in both lists gets the subordinate
		// message.
		if (subOrgs.contains(targetOrgId)){//越权
			confrimMsg = String.format(ResManager.loadKDString("转让目标组织“%1$s”是创建组织“%2$s”的下级，转让后创建组织的下级组织（转让目标组织“%3$s”除外）无法看到，不影响历史数据。", "OrgPermChangePlugin_assistant_5", BOS_DESIGNER_PLUGIN),targetOrgName,originalOrgName, targetOrgName);
		} else if (supOrgs.contains(targetOrgId)){//不越权
			confrimMsg = String.format(ResManager.loadKDString("转让目标组织“%1$s”是创建组织“%2$s”的上级，转让后创建组织的平级组织可见。", "OrgPermChangePlugin_assistant_6", BOS_DESIGNER_PLUGIN),targetOrgName,originalOrgName);
		} else {//越权
			confrimMsg = String.format(ResManager.loadKDString("转让目标组织“%1$s”是创建组织“%2$s”的平级，转让后创建组织的下级组织无法看到，不影响历史数据；同时转让目标组织的下级组织可见。", "OrgPermChangePlugin_assistant_7", BOS_DESIGNER_PLUGIN),targetOrgName,originalOrgName);
		}
		return confrimMsg;
	}

	/**
	 * 根据明细的数据进行校验，明细无越权的数据情况下方可转让创建组织到目标组织。
	 * @param org 目标组织
	 * @param groupId 分类id
	 * @param entityId 实体标识
	 * @param datas   待转让的数据
	 */
	private void groupOrgChange(DynamicObject org, String groupId, String entityId, Map<Object, DynamicObject> datas) {
		// Gathers every detail record that belongs to this category.
		QFilter [] qfilters = new QFilter[1];
		qfilters[0] = new QFilter("group", "=", Long.parseLong(groupId));
		Map<Object, DynamicObject> details = loadNoCache(ASSISTANT_DATA_ENTITY, qfilters);
		//明细的创建组织不在目标组织及其下级范围内时，转让失败
		if (checkDetailData(details,groupId, org)){
			this.getView().showTipNotification(ResManager.loadKDString("管理权转让失败。" +
					"该类别的创建组织的下级（非转让目标组织）已经维护了辅助资料明细，" +
					"转让会导致该下级组织无法看到该类别。建议转让给创建组织的上级。", "OrgPermChangePlugin_assistant_1", BOS_DESIGNER_PLUGIN));
			return;
		}

		// At the same level, the category and all its details move together in one transaction;
		// otherwise only the category's createorg changes.
		if (isSameLeveGroup(datas,org,groupId)){
			//同平级，转让分类的创建组织，同时同步明细的创建组织。
			try (TXHandle h = TX.required()) {
				log.info(String.format("分类组织与目标组织同级，更新分类下的明细组织,明细数量：%s", details.size()));
				orgChange(datas, org, ASSISTANT_GROUP_ENTITYID);
				orgChange(details, org, ASSISTANT_DATA_ENTITY);
			}
			//非同平级，只转让分类的创建组织，明细不变。
		} else {
			try (TXHandle h = TX.required()) {
				orgChange(datas, org, ASSISTANT_GROUP_ENTITYID);
			}
		}
		//刷新树
		IFormView iformView = this.getView().getParentView();
		if (null != iformView) {
			AbstractListView listView = (AbstractListView) iformView.getParentView();
			if (null != listView) {
				listView.showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_assistant_2", BOS_DESIGNER_PLUGIN));
				ITreeListView treeView = listView.getTreeListView();
				treeView.focusRootNode();
			}
			iformView.close();
			iformView.sendFormAction(iformView);
		}
		doAfterOrgChange();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
		if (ASSISTANT_GROUP_ENTITYID.equals(entityId)){
			Map<String, Object> returnData = new HashMap<>();
			DynamicObject org = (DynamicObject) getModel().getValue(TARGET_ORG);
			if (org != null) {
				returnData.put(TARGET_ORG, org.getPkValue());
			}
			getView().returnDataToParent(returnData);

		} else if (this.getView().getParentView() instanceof ListView) {
			ListView listView = (ListView) this.getView().getParentView();
			BillList billList = (BillList) listView.getControl("billlistap");
			billList.refresh();
		} else {
			this.getView().getParentView().updateView();
		}

	}

	/**
	 * True when at least one detail falls outside the target's range; the pk is turned into a Long
	 * by way of its string form.
	 */
	private boolean checkDetailData(Map<Object, DynamicObject> details, String groupId, DynamicObject org) {
		Long targetOrg = Long.valueOf(String.valueOf(org.getPkValue()));
		Map<Object,Long> overOrgIds = getOverOrg(details, groupId, targetOrg);
		return overOrgIds.size() > 0;
	}

	/**
	 * Returns an empty list for a blank org id; otherwise the superiors of that org in the
	 * category's view, of which compare reads only the first.
	 */
	private List<Long> getTargetDirectSuper(String groupId, String targetOrg) {
		List<Long> superOrgIds = new ArrayList<>();
		if (StringUtils.isBlank(targetOrg)){
			return superOrgIds;
		}
		DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(groupId)),
				ASSISTANT_GROUP_ENTITYID);
		String view = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_NUMBER) != null ? group.getString(CTRL_VIEW_NUMBER) : DEFAULT_FUNC;
		//直接上级，理论取第一个
		superOrgIds = OrgUnitServiceHelper.getSuperiorOrgs(view, Long.parseLong(targetOrg));
		return superOrgIds;
	}



	/**
	 * Maps each out-of-range detail pk to its creating org id; for example, with subordinates [5,
	 * 6] and details A (org 5) and B (org 7), the result is {B: 7}.
	 */
	private Map<Object, Long> getOverOrg(Map<Object, DynamicObject> details, String groupId, Long targetOrg) {
		Map<Object,Long> overOrgIds = new HashMap<>();
		List<Long> subOrgIds = getTargetSubOrgIds(groupId,targetOrg);
		// An empty subordinate list or no details yields no out-of-range entries, so the check
		// passes.
		if (CollectionUtils.isEmpty(subOrgIds) || CollectionUtils.isEmpty(details)){
			return overOrgIds;
		}
		for (Map.Entry<Object, DynamicObject> entry : details.entrySet()) {
			DynamicObject detail = entry.getValue();
			DynamicObject createOrg = (DynamicObject) detail.get(CREATE_ORG);
			// Details with no creating org are never counted as out of range.
			if (createOrg == null){
				continue;
			}
			long createOrgId = (Long)createOrg.getPkValue();
			if (!subOrgIds.contains(createOrgId)){
				overOrgIds.put(entry.getKey(), createOrgId);
			}
		}
		return overOrgIds;
	}

	/**
	 * Uses the same control view fallback as the other group lookups, so the range matches the
	 * picker's filter.
	 */
	private List<Long> getTargetSubOrgIds(String groupId, Long targetOrg) {
		DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(groupId)),
				ASSISTANT_GROUP_ENTITYID);
		String viewNumber = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_NUMBER) != null ? group.getString(CTRL_VIEW_NUMBER) : DEFAULT_FUNC;
		//所有子组织
		return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, Collections.singletonList(targetOrg), true);
	}

	/**
	 * Walks the categories in map order: it returns false as soon as one already has the target as
	 * creator, and true at the first whose direct superior matches the target's. Example: category
	 * org 20 with superior [1] and target 30 with superior [1] gives true.
	 */
	private boolean isSameLeveGroup(Map<Object, DynamicObject> datas, DynamicObject targetOrg, String groupId) {
		String targetOrgId = String.valueOf(targetOrg.getPkValue());
		List<Long> targetSuper = getTargetDirectSuper(groupId, targetOrgId);
		String targetSuperStr = targetSuper == null ? "" : SerializationUtils.toJsonString(targetSuper);
		for (Map.Entry<Object, DynamicObject> entry : datas.entrySet()) {
			DynamicObject org = (DynamicObject) entry.getValue().get("createorg");
			if (org == null){
				continue;
			}

			String orgId = String.valueOf(org.getPkValue());
			if (orgId.equals(targetOrgId)){
				log.info(String.format("分类组织与目标组织相同，不同步明细数据，分类组织为：%s,目标组织为：%s，直接上级为：%s", orgId, targetOrgId, targetSuperStr));
				return false;
			}
			//分类创建组织的直接上级
			List<Long> orgSuper = getTargetDirectSuper(groupId, orgId);
			String orgSuperStr = orgSuper == null ? "" : SerializationUtils.toJsonString(orgSuper);
			log.info(String.format("分类组织为：%s,直接上级为%s，目标组织为：%s，直接上级为：%s", orgId, orgSuperStr, targetOrgId, targetSuperStr));

			if (compare(targetSuper, orgSuper)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Two empty (or null) lists count as the same level, while exactly one empty list does not.
	 */
	private boolean compare(List<Long> target, List<Long> org) {
		if ((target == null || target.isEmpty()) && (org == null || org.isEmpty())) return true;
		if ((target == null || target.isEmpty()) && (org != null && !org.isEmpty())) return false;
		if (!(target == null || target.isEmpty()) && (org == null || org.isEmpty())) return false;
		// 上级组织，取第一个
		Long targetSuper = target.get(0);
		Long orgSuper = org.get(0);
		log.info(String.format("compare,本次比较当前组织为%s，目标组织为：%s", orgSuper, targetSuper));

		//上级均为0时不视为同级
		if (targetSuper == 0 && orgSuper == 0) return false;

		if (targetSuper.equals(orgSuper)) return true;
		return false;
	}

	/**
	 * 将数据的创建组织改为目标组织，保存后清除缓存。
	 * @param datas 待转让的数据
	 * @param org 目标组织
	 * @param entityId 实体标识
	 */
	private void orgChange(Map<Object, DynamicObject> datas, DynamicObject org, String entityId) {
		// Sets createorg on each loaded object and writes them all in one update; an empty map
		// gives an empty array.
		DynamicObject[] objs = new DynamicObject[datas.size()];
		int index = 0;
		for (Map.Entry<Object, DynamicObject> entry : datas.entrySet()) {
			DynamicObject data = entry.getValue();
			data.set("createorg", org);
			objs[index] = data;
			++index;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		BusinessDataWriter.update(type, objs);
		// Clears the cached entries for this entity type so that later cached loads see the new
		// createorg.
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
		cacheManager.removeByDt();
	}

	private Map<Object, DynamicObject> loadNoCache(String entityId, Object[] pkIds) {
		// Keyed by primary key; returns an empty map when nothing loads.
		Map<Object, DynamicObject> map = new HashMap<>(16);
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
		DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds, dt);
		if (objs == null || objs.length == 0) {
			return map;
		}

		for (int i = 0; i < objs.length; ++i) {
			DynamicObject obj = objs[i];
			map.put(obj.getPkValue(), obj);
		}

		return map;
	}

	private Map<Object, DynamicObject> loadNoCache(String entityId, QFilter[] filters) {
		Map<Object, DynamicObject> map = new HashMap<>(16);
		List<Object> idList = new ArrayList<>(10);
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
		// Queries only the id column with distinct rows; try-with-resources closes the DataSet
		// before the full objects are loaded.
		try (DataSet ds = ORM.create()
				.queryDataSet("OrgPermChangePlugin.loadNoCache", entityId, "id",  filters, null, -1, WithEntityEntryDistinctable.get())) {
			ds.forEach(row -> idList.add(row.get(0)));
		}
		// Loads the full objects for the queried ids so that orgChange can set and save createorg.
		DynamicObject[] objs = BusinessDataReader.load(idList.toArray(), dt, true);

		if (objs == null || objs.length == 0) {
			return map;
		}

		for (int i = 0; i < objs.length; ++i) {
			DynamicObject obj = objs[i];
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}


	/**
	 * 确认后将明细数据的创建组织转让至目标组织。
	 * @param event 确认框关闭事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Acts only on the org-change callback with a Yes answer; a No leaves the form open with
		// nothing written.
		String key = event.getCallBackId();
		if (CONFIRM_ORGCHANGE.equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
				List<Long> allIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("allIds");
				Object[] idArr;
				if (!CollectionUtils.isEmpty(allIds)) {
					idArr = allIds.toArray();
				} else {
					// Unlike click, a missing ids list gives an empty array here instead of a tip.
					List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
					idArr = ids == null ? new Object[0] : ids.toArray();
				}
				Map<Object, DynamicObject> datas = loadNoCache(entityId, idArr);
				DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);
				// The target comes from the model at callback time, and the write always uses the
				// detail entity type.
				try (TXHandle h = TX.required()) {
					orgChange(datas, org, ASSISTANT_DATA_ENTITY);
				}
				doAfterOrgChange();
			}
		}
	}
}
