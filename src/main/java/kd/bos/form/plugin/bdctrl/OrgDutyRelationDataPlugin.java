/*
 * Operation service plugin that adds an OrgDutyRelationDataValidator to each operation's
 * validators, giving it the current bill entity name as its entity key.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * module:基础数据管理
 * description: 组织职责关系数据操作插件
 */
public class OrgDutyRelationDataPlugin extends AbstractOperationServicePlugIn {

  	/**
  	* 注册数据校验器
  	* @param e
  	*/
  	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        String entityKey = this.billEntityType.getName();
        OrgDutyRelationDataValidator validator = new OrgDutyRelationDataValidator();
        // The validator is given the entity key before it is registered.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
	}

}
