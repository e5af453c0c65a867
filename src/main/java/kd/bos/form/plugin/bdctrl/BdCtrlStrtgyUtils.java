/*
 * Reads the base data control strategy entity to decide which fields of a base data form an
 * organization may see or edit. getShareInfoFromBdCtrlStrtgy finds the view record for a base data
 * number and fills share and update maps keyed by field number for the given creating org.
 * setVisibleByBdCtrlStrtgy uses those maps to disable properties and entry operations, hide
 * unshared fields and, in edit status, re-enable updatable ones. setListVisibleByBdCtrlStrtgy
 * hides unshared fields on a list directly from its own query, and trimFieldNumber strips a dotted
 * prefix so field numbers match control keys.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdCtrlStrtgyUtils
{
	/**
	 * Entity, entry and property keys, joined with dots to build query paths such as
	 * entryentity.subentry_fieldstrtgy.fieldnumber.
	 */
	public static final String ENTITY_BASEDATAVIEW        = "bd_basedataview";
	public static final String ENTITY_BDCTRLSTRTGY        = "bd_bdctrlstrtgy";
	public static final String ENTRY_ORGSTRTGY            = "entryentity";
	public static final String SUBENTRY_FIELDSTRTGY       = "subentry_fieldstrtgy";
	public static final String ENTITY_ORG_VIEW			  = "bos_org_viewschema";

	public static final String PROP_BASEDATA         	  = "basedata";
	public static final String PROP_BASEDATAVIEW     	  = "basedataview";
	public static final String PROP_CREATEORG     		  = "createorg";
	public static final String PROP_FIELDNUMBER           = "fieldnumber";
	public static final String PROP_FIELDNAME         	  = "fieldname";
	public static final String PROP_ISALLOWSHARE          = "isallowshare";
	public static final String PROP_ISALLOWUPDATE         = "isallowupdate";
	public static final String PROP_ID         			  = "id";
	

	    /*
         * 功能描述：从基础资料共享控制策略中，根据基础资料的编码、创建组织的id，获取共享字段，和是否可更新的字段的信息。
	     
         * @param baseData 调用基础资料共享策略方法的当前视图的基础资料的编码
         * @param orgId 当前调用基础资料共享策略的当前视图的组织id
         * @mapShare 字段和字段是否可共享关系Map 
         * @mapUpdate 字段和字段是否可更新关系Map 
         */
	public static void getShareInfoFromBdCtrlStrtgy(String baseData, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate)
	{
		// 从基础资料视图表里按基础资料编码查出对应的bd_basedataview的id
    	DynamicObject entityBdView = ORM.create().queryOne(ENTITY_BASEDATAVIEW,
    			PROP_ID, new QFilter[] {
				        new QFilter(PROP_BASEDATA, "=", baseData)
		});
    	
    	// With no view record for the base data there is no strategy, so the caller's maps stay
    	// empty and callers read that as having no strategy.
    	if (entityBdView == null)
    	{
    		return;
    	}
    	
    	String bdViewId = (String) entityBdView.get(PROP_ID);
    	// 构成过滤条件，分别通过过滤分录外键ID和创建组织id，来把所有每个基础资料编码关联的每个创建组织的信息
    	// 若存在，将在返回结果集里得到
    	QFilter[] filters = new QFilter[] {
    			new QFilter(PROP_BASEDATAVIEW, "=", bdViewId),
    			new QFilter(ENTRY_ORGSTRTGY + "." + PROP_CREATEORG,
    		            "=", orgId)
	    };

        // 选择字段时，带上分录的编码fieldnumber,是否共享，是否可更新
    	String selectFields = ENTRY_ORGSTRTGY + "." 
    			+ SUBENTRY_FIELDSTRTGY + "." + PROP_FIELDNUMBER + ", "
    			
    			+ ENTRY_ORGSTRTGY + "." 
       			+ SUBENTRY_FIELDSTRTGY + "." + PROP_ISALLOWSHARE + ", "
    	    			
       			+ ENTRY_ORGSTRTGY + "." 
       			+ SUBENTRY_FIELDSTRTGY + "." + PROP_ISALLOWUPDATE;

    	// Each returned row carries one field strategy's number and its share and update flags for
    	// entries whose create org equals orgId.
    	DynamicObjectCollection collection = QueryServiceHelper
    		.query(ENTITY_BDCTRLSTRTGY, selectFields, filters);
    	
    	// 若什么都没有查到，就不需要过滤字段了，直接用布局设定的字段就行
    	if (CollectionUtils.isEmpty(collection))
    	{
    		return;
    	}

    	for (DynamicObject data : collection)
    	{
    		String fieldNumber = data.getString(ENTRY_ORGSTRTGY + "." 
    			    + SUBENTRY_FIELDSTRTGY + "." + PROP_FIELDNUMBER);
    		// Rows without a field number cannot be keyed and are skipped.
    		if (StringUtils.isEmpty(fieldNumber))
    		{
    			continue;
    		}

    		boolean bIsAllowShare = data.getBoolean(ENTRY_ORGSTRTGY + "." 
    				+ SUBENTRY_FIELDSTRTGY + "." + PROP_ISALLOWSHARE);
    		
    		// A field that may not be shared is never marked updatable, e.g. isallowshare false
    		// with isallowupdate true stores false; a repeated field number keeps the last row's
    		// values.
    		boolean bIsAllowUpdate = bIsAllowShare && data.getBoolean(ENTRY_ORGSTRTGY + "." 
    				+ SUBENTRY_FIELDSTRTGY + "." + PROP_ISALLOWUPDATE);
    		
    		mapShare.put(fieldNumber, bIsAllowShare);
    		mapUpdate.put(fieldNumber, bIsAllowUpdate);
    	}
	}
	
	/**
	 * 函数功能：截取字段编号中最后一个点号之后的部分。
	 * @param pFieldNumber 字段编号
	 * @return 截取后的字段编号 
	 */
	public static String trimFieldNumber(String pFieldNumber)
	{
		// pFieldNumber must not be null; e.g. "entryentity.name" gives "name", and a number
		// without a dot is returned unchanged.
		int lastDotIndex = pFieldNumber.lastIndexOf('.');
		if (lastDotIndex != - 1)
		{
			pFieldNumber = pFieldNumber.substring(lastDotIndex + 1 , pFieldNumber.length());
		}

		return pFieldNumber;
	}

	
	/**
	 * 
	 * 函数功能：从基础资料共享控制策略中获取不可共享的字段，或不可更新字段。
	 *         如果没有共享策略，用户是不能修改编码字段的。
	 *         
	 * @param baseData 当前调用基础资料共享策略的当前视图的基础资料的编码
	 * @param orgId    当前调用基础资料共享策略的当前视图的组织id
	 * @param status   当前的操作状态，就是新增，编辑，查看
	 * @return boolean 是否存在共享策略
	 */
	public static boolean setVisibleByBdCtrlStrtgy(String baseData, Long orgId, 
					IFormView fv, OperationStatus status)
	{
		Map<String, Boolean> mapShare = new HashMap<String, Boolean>(16);
		Map<String, Boolean> mapUpdate = new HashMap<String, Boolean>(16);

		// 从基础资料共享控制策略中根据基础资料的编码、创建组织的id，获取共享字段，和是否可更新的字段的信息
		getShareInfoFromBdCtrlStrtgy(baseData, orgId, mapShare, mapUpdate);

		// 没有共享策略时只禁用编码字段
		if (mapShare.size() == 0)
		{
			// With no strategy only the "number" control is disabled and false is returned,
			// leaving every other control as the layout set it.
			fv.setEnable(Boolean.FALSE, new String[] { "number" });
			return false;
		}
		
		Map<String, List<String>> propNameToOperateKeys = new HashMap<String, List<String>>(16);
		List<String> propNames = new ArrayList<String>(16);
		
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(baseData);
		List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(baseData);
		// Every property name is collected for disabling; for entry, tree-entry and sub-entry
		// properties, operations whose "entryId" parameter equals the property name are recorded
		// per property and their keys are disabled too.
		for (IDataEntityProperty prop : dt.getProperties())
		{
			String propName = trimFieldNumber(prop.getName());
			propNames.add(propName);

			if (!(prop instanceof EntryProp)
					&& !(prop instanceof TreeEntryProp)
					&& !(prop instanceof SubEntryProp))
			{
				continue;
			}

			for (Map<String, Object> operation : operations)
			{
				Map<String, String> params = (Map<String, String>) operation.get("parameter");
				if (params != null && propName.equals(params.get("entryId")))
				{
					String keyword = (String) operation.get("key");
					propNameToOperateKeys.computeIfAbsent(propName, key -> new ArrayList<String>()).add(keyword);
					propNames.add(keyword);
				}
			}
		}

		if (!CollectionUtils.isEmpty(propNames))
		{
			// toArray allocates a new array of the right size when the given one is smaller, so
			// the sizing argument does not limit which keys are disabled.
			fv.setEnable(Boolean.FALSE, propNames.toArray(
				new String[propNameToOperateKeys.size()]));
		}

		// 隐藏不可共享的字段
		for (Map.Entry<String, Boolean> entry : mapShare.entrySet())
		{
			// Only fields marked not shareable are hidden; shareable ones keep their current
			// visibility.
			if (!entry.getValue())
			{
				fv.setVisible(entry.getValue(), new String[] {
					trimFieldNumber(entry.getKey())
				});
			}
		}

		// 只有在编辑状态下才设置这个功能。
		if (OperationStatus.EDIT == status)
		{
			// Re-enabling relies on the blanket disable above having run first; fields allowed to
			// update, except "ctrlstrategy", are enabled together with the operation keys of their
			// entry.
			List<String> enableKeys = new ArrayList<String>(16);
			for (Map.Entry<String, Boolean> entry : mapUpdate.entrySet())
			{
				if ("ctrlstrategy".equals(entry.getKey()))
				{
					continue;
				}
				
				if (entry.getValue())
				{
					String propName = trimFieldNumber(entry.getKey());
					enableKeys.add(propName);
	
					List<String> operateKeys = propNameToOperateKeys.get(propName);
					if (!CollectionUtils.isEmpty(operateKeys))
					{
						enableKeys.addAll(operateKeys);
					}
				}
			}
	
			if (!CollectionUtils.isEmpty(enableKeys))
			{
				fv.setEnable(Boolean.TRUE, enableKeys.toArray(
					new String[enableKeys.size()]));
			}
		}
		
		// True means a strategy exists, even if no field ended up hidden or enabled.
		return true;
	}
	
	// 隐藏控制策略中不可共享的字段
	public static void setListVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv) {
		// Matches strategy records for the base data number that have an entry for this creating
		// org and a field with isallowshare 0.
		QFilter[] qfArr = new QFilter[3];
		qfArr[0] = new QFilter("basedataview.basedata", "=", baseData);
		qfArr[1] = new QFilter("entryentity.subentry_fieldstrtgy.isallowshare","=","0");
		qfArr[2] = new QFilter(ENTRY_ORGSTRTGY + "." + PROP_CREATEORG, "=", orgId);
		ORM orm = ORM.create();
		DynamicObjectCollection col = orm.query(ENTITY_BDCTRLSTRTGY, qfArr);
		// Only the first returned strategy record is used. Each field row of the org's entry that
		// may not be shared is hidden by its raw fieldnumber, without trimming.
		if (col != null && col.size() > 0) {
			DynamicObjectCollection orgEntry =col.get(0).getDynamicObjectCollection("entryentity");
			for(DynamicObject ctrl:orgEntry){
				DynamicObject createOrg = ctrl.getDynamicObject(PROP_CREATEORG);
				// Entry rows of the record that belong to other orgs or have no create org are
				// skipped.
				if (createOrg == null || !orgId.equals(createOrg.getPkValue())) {
					continue;
				}
				DynamicObjectCollection proEntry=ctrl.getDynamicObjectCollection("subentry_fieldstrtgy");
				for (DynamicObject obj:proEntry) {
					if (obj.getBoolean(PROP_ISALLOWSHARE)) {
						continue;
					}
					fv.setVisible(false, new String[] {obj.getString("fieldnumber")
						});
				}
			}
		}
	}
 }
