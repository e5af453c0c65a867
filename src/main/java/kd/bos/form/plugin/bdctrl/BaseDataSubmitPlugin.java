/*
 * Prepares base data records as they are submitted. onPreparePropertys loads the fields the later
 * steps read. Before the transaction, each record's org is aligned with its creating org, and a
 * new tree node takes its parent's control strategy. At transaction start, an empty master id is
 * filled from the record's id, and new-model entities get their bit index and source data
 * generated. After the transaction, new-model entities run new control-data handling only when the
 * "new_submit" option is true; other entities go to the standard submit handler.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.Iterator;
import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataSubmitPlugin extends AbstractOperationServicePlugIn {
	private static final Log LOGGER = LogFactory.getLog(BaseDataSubmitPlugin.class);
	private static final String CREATEORG = "createorg";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String FULLNAME = "fullname";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
    	// These fields are added so they are loaded for the handlers below. The master id property
    	// name is resolved per entity, so it can differ between entities.
    	args.getFieldKeys().add(CTRLSTRATEGY);
    	args.getFieldKeys().add("org");
    	args.getFieldKeys().add(CREATEORG);
        String entityId=billEntityType.getName();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        args.getFieldKeys().add(masteridPropName);
        // These three fields are loaded only for new-model entities, which are the same entities
        // whose bit index and source data are generated in beginOperationTransaction.
        if(BaseDataCommonService.isNewModel(billEntityType.getName())) {
        	args.getFieldKeys().add("bitindex");
        	args.getFieldKeys().add("srcindex");
        	args.getFieldKeys().add("sourcedata");
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        // A null list means there is nothing to adjust.
        if (objs == null) {
            return;
        }
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        while (iter.hasNext()) {
            ExtendedDataEntity entity = iter.next();
            DynamicObject createorg = null;
            DynamicObject adminorg = null;
            // Zero stands for "no org found". It stays zero when the field holds neither a
            // DynamicObject nor a Long.
            Long createOrgId = 0l;
            Long adminOrgId = 0l;
            DynamicObject obj = entity.getDataEntity();
            if (obj.get("createorg") instanceof DynamicObject) {
                createorg = obj.getDynamicObject("createorg");
                createOrgId = (Long)createorg.getPkValue();
            } else if (obj.get("createorg") instanceof Long) {
                createOrgId = (Long)obj.get("createorg");
            }
            if (obj.get("org") instanceof DynamicObject) {
                adminorg = obj.getDynamicObject("org");
                adminOrgId = (Long)adminorg.getPkValue();
            } else if (obj.get("org") instanceof Long) {
                adminOrgId = (Long)obj.get("org");
            }
            
				// The org is replaced with the creating org when it is unset or differs from it.
				// For example, createorg 100 and org 200 gives org_id 100. If createorg is also
				// missing, org_id is set to 0.
				if (adminOrgId == 0L || !adminOrgId.equals(createOrgId)) {
                obj.set("org_id", createOrgId);
            }
            setCtrlstrategy(obj);
        }
    }

    // New tree nodes inherit the control strategy of their parent
    private void setCtrlstrategy(DynamicObject obj) {
        if (!BaseDataCommonService.isTreeType(obj.getDataEntityType().getName())) {
            return;
        }
        Long id = (Long)obj.get("id");
        // A zero id marks a record that has not been saved yet. Saved nodes keep their own
        // strategy.
        if (id != 0L) {
            return;
        }
        if (null != obj.get("parent")) {
            DynamicObject parent = (DynamicObject) obj.get("parent");
            String parentCtrlstrategy = parent.getString(CTRLSTRATEGY);
            String objCtrlstrategy = obj.getString(CTRLSTRATEGY);
            if (!parentCtrlstrategy.equals(objCtrlstrategy)) {
                obj.set(CTRLSTRATEGY, parentCtrlstrategy);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (null == dataEntities || dataEntities.length == 0) {
			return;
		}
		// The entity type is read from the first element and used for every record in the array.
		String entityId = dataEntities[0].getDataEntityType().getName();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
		for (DynamicObject obj : dataEntities) {
			// When the property is named "masterid", the loop changes nothing. Otherwise a zero
			// master id is filled with the record's own id, so id 5 with master id 0 becomes
			// master id 5.
			if(!"masterid".equals(masteridPropName)) {
			Long id = obj.getLong("id");
			if (0L == obj.getLong(masteridPropName)) {
				obj.set(masteridPropName, id);
			    }
			}
		}
        // This runs after the master ids are filled, so generation sees their final values.
        if(BaseDataCommonService.isNewModel(entityId)) {
        	BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
        	baseDataCommonService.generateBaseDataBitIndexAndSourceId(dataEntities, entityId);
        }	
	}
	
    
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		if (objs == null) {
			return;
		}
		if(BaseDataCommonService.isNewModel(billEntityType.getName())) {
			// The option is read as a string that defaults to "false". Boolean.valueOf treats any
			// value other than "true", ignoring case, as false, and then nothing else is done.
			Boolean isNewData = Boolean.valueOf(operateOption.getVariableValue("new_submit",String.valueOf(false)));
			if(!isNewData) {
				return;
			}
			try {
				BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
				baseDataCommonService.handleSubmitNewCtrlData(objs);
			} catch (Exception ex) {
				LOGGER.error("提交数据时，处理位图信息异常",ex);
				for (DynamicObject obj : objs) {
					OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());
					errorInfo.setMessage(ResManager.loadKDString("提交处理位图信息发生异常。", "BaseDataSubmitPlugin_0", "bos-bd-formplugin", new Object[0]));
					operationResult.addErrorInfo(errorInfo);
				}
			}
		}else {
			// Entities that are not new-model go through the standard submit handler.
			BaseDataServiceHelper.baseDataSubmitHandler(objs);
		}
	}

}
