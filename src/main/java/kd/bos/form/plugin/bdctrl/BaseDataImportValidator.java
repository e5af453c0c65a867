/*
 * Checks, before a row of a tree-type base data entity is imported, whether the parent named in
 * the row may take a new child, and cancels the import with a localized message when it may not.
 * The constructor keeps the import event; importNewDataValidate reads the row's "parent" and
 * "createorg" entries and asks getParentData for the parent record, which uses getImportDataProp
 * to pick the lookup key. The checks run in a fixed order: parent found, parent enabled, same
 * creating organization under strategies "5" or "6", then no custom organization records. The
 * first failing check sets cancel, writes its message and returns.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataImportValidator {
	/**
	 * Serves as both input (the row's source data) and output (the cancel flag and message).
	 */
	private BeforeImportDataEventArgs event;
	private static final String PARENT = "parent";
	private static final String PROJECT_NAME = "bos-bd-formplugin";

	public BaseDataImportValidator(BeforeImportDataEventArgs args) {
		this.event = args;
	}

	@SuppressWarnings("unchecked")
	public void importValidate(String entity)
	{

	}

	/**
	 * 新数据上级校验
	 * 
	 * @param entity
	 * @param createOrgId
	 */
	@SuppressWarnings("unchecked")
	void importNewDataValidate(String entity, Long createOrgId) {

		// Non-tree entities have no parent to check.
		if (!BaseDataCommonService.isTreeType(entity))
			return;

		Map<String, Object> dataJson = event.getSourceData();
		Object createOrg = dataJson.get("createorg");

		Object parentJson = dataJson.get(PARENT);

		// Rows without a parent or a createorg entry pass unchecked; only the createOrgId argument
		// is used for the checks below.
		if (parentJson == null || createOrg == null) {
			return;
		}

		// The parent's number for the message; without one, String.valueOf yields the text "null".
		String number = String.valueOf(((Map<String, Object>) parentJson).get("number"));

		DynamicObject parent = getParentData(parentJson, createOrgId,entity);

		if (parent == null) {
			event.setCancel(true);
			event.setCancelMessage(
					String.format(
							ResManager.loadKDString(
									"“上级”下“编码=%1$s”引入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件；3、该基础资料在使用组织或者其下级组织中不存在或没有使用权限",
									"BaseDataImportValidator_1", PROJECT_NAME, new Object[0]),
							number));
			return;
		}
		String parentNumber = parent.getString("number");
		if (!parent.getBoolean("enable")) {
			event.setCancel(true);
			event.setCancelMessage(
					String.format(
							ResManager.loadKDString(
									"上级%1$s：该数据被禁用，请先启用再新增下级明细。",
									"BaseDataImportValidator_0", PROJECT_NAME, new Object[0]),
							parentNumber));
			return;
		}
		String ctrlStrategy = parent.getString("ctrlstrategy");
		if("6".equals(ctrlStrategy) || "5".equals(ctrlStrategy))
		{
			Long parentOrg = BaseDataCommonService.getLongPropertyFromDynamicObject(parent, "createorg");
			// Under these strategies a child must share its parent's creating organization, e.g. a
			// parent created by org 100 imported under createOrgId 200 is cancelled.
			if(!parentOrg.equals(createOrgId))
			{
				event.setCancel(true);
				event.setCancelMessage(ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。","BaseDataTreeListPlugin_1",PROJECT_NAME, new Object[0]));
				return;
			}
		}
		
		BaseDataCustomService service = new BaseDataCustomService(entity);
		//上级是否使用当前组织或下级组织资料给出提示
		Map<Long,String> customOrgInfo = service.getCustomOrgInfo(parent,createOrgId);
		// An empty map means no organization holds lower-level or customized data for the parent,
		// so the import goes ahead.
		if(CollectionUtils.isEmpty(customOrgInfo))
		{
			return;
		}
		event.setCancel(true);
		// Only the first organization name the map yields appears in the message.
		String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
		event.setCancelMessage(
				String.format(
						ResManager.loadKDString(
								"%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料.",
								"BaseDataTreeListPlugin_2", PROJECT_NAME, new Object[0]),
						parentNumber,orgName));	 
	}


	/**
	 * 获取父数据
	 */
	@SuppressWarnings("unchecked")
	private DynamicObject getParentData(Object parent, Long orgId,String entity) {
		// Without a usable key the parent counts as not found, which gives the "not imported"
		// message.
		String importProp = getImportDataProp(parent);
		if (StringUtils.isBlank(importProp)) {
			return null;
		}
		String MasterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
		Object propValue = ((Map<String, Object>) parent).get(importProp);
		QFilter filter = new QFilter(importProp, "=", propValue);
		// The use-range filter limits the match to data visible to orgId. The selected columns
		// include every field that importNewDataValidate reads.
		QFilter useRangeFiler = BaseDataServiceHelper.getBaseDataFilter(entity,orgId);
		String selectProperties = "id,number,createorg,ctrlstrategy,status,enable,"+MasterIdPropName;

		QFilter[] filters = new QFilter[] { useRangeFiler, filter };

		return BusinessDataServiceHelper.loadSingleFromCache(entity,
				selectProperties, filters);
	}

	/**
	 * 获取导入的数据哪个属性来查询
	 */
	@SuppressWarnings("unchecked")
	private String getImportDataProp(Object data) {
		Map<String, Object> parent = (Map<String, Object>) data;
		// Key priority is an explicit importprop, then id, number and name, e.g. {number: "A01",
		// name: "X"} gives "number".
		if (parent.containsKey("importprop")) {
			return (String) parent.get("importprop");
		} else if (parent.containsKey("id")) {
			return "id";
		} else if (parent.containsKey("number")) {
			return "number";
		} else if (parent.containsKey("name")) {
			return "name";
		}

		return null;
	}
}
