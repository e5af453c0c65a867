/*
 * Assign variant of the base data pre-check, supplying the "assign" caption and permission item
 * and using the shared permission check. init runs in the constructor, so the instance is ready to
 * validate at once.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class BaseDataAssignPreValidator extends AbstractBaseDataPreValidator {

    public BaseDataAssignPreValidator(IFormView view, String entity, String type) {
        init(view, entity, type);
    }

    @Override
    String generateOpMsg() {
        return ResManager.loadKDString("分配", "BaseDataAssignPreValidator_0", SYSTEM_TYPE, new Object[0]);
    }

    @Override
    protected String getPermItemId() {
        return "80513208000000ac";
    }

    @Override
    boolean permValidate(final String appId, final Long orgId) {
        return assignPermValidate(appId, orgId);
    }
}
