/*
 * Save-time check on field control strategy configuration. Before the operation transaction, each
 * data entity's number is read, and the first one equal to the literal "number" cancels the whole
 * operation with a localized message. A null or empty entity array passes unchecked.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 字段控制策略配置保存校验
 */
public class CtrlStrtgyFieldCfgSavePlugin extends AbstractOperationServicePlugIn {

	/**
	 * 字段标识
	 */
	private static final String FIELD_NUMBER = "number";
	/**
	 * 系统标识：基础平台元数据
	 */
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		if (objs == null || objs.length == 0) {
			return;
		}
		// A field whose number is the literal "number" is rejected, which cancels the whole
		// operation.
		for (DynamicObject obj : objs) {
			String number = obj.getString(FIELD_NUMBER);
			if (FIELD_NUMBER.equals(number)) {
				e.setCancelMessage(ResManager.loadKDString("不能添加编码为\"number\"的字段",
						"CtrlStrtgyFieldCfgSavePlugin_0", SYSTEM_TYPE, new Object[0]));
				e.setCancel(true);
				return;
			}
		}
	}

}
