/*
 * Rejects un-audit of base data records when the option variable "createOrg" names an organization
 * other than the record's creating organization. It checks that the first entity has a data object
 * with a named type, then loops over every entity and adds a per-record error message ("the
 * current org is not the base data's creating org, un-audit failed") on mismatch.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BaseDataUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        DynamicObject baseData = null;
        String entity = null;
        // Only the first entity is probed, and if it has no data object or its type has no name,
        // no record in the batch is checked.
        baseData = dataEntities[0].getDataEntity();
        if (baseData == null) {
            return;
        }

        entity = baseData.getDataEntityType().getName();
        if (entity == null) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (extendedDataEntity.getDataEntity().getDynamicObject("createorg") != null) {
                // A missing option falls back to "0", and "0" or null turns the check off, so a
                // record is rejected only when an org id was supplied and differs from its create
                // org.
                String useorg = this.getOption().getVariableValue("createOrg", "0");
                String createOrg = extendedDataEntity.getDataEntity().getDynamicObject("createorg").getPkValue().toString();
                if (null != useorg && !"0".equals(useorg) && !createOrg.equals(useorg)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。", "BaseDataUnAuditValidator_1",
                            "bos-bd-formplugin", new Object[0]));
                }
            }
        }
    }
}
