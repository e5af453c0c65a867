/*
 * Assign-query variant of the base data pre-check, supplying its own caption and data rule
 * permission item while reusing the base class's assign permission check.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class BaseDataAssignQueryPreValidator extends AbstractBaseDataPreValidator {

    public BaseDataAssignQueryPreValidator(IFormView view, String entity, String type) {
        init(view, entity, type);
    }

    @Override
    String generateOpMsg() {
        return ResManager.loadKDString("分配查询", "BaseDataAssignQueryPreValidator_0", SYSTEM_TYPE, new Object[0]);
    }

    @Override
    protected String getPermItemId() {
        // Passed to the data rule check through matchDataRule.
        return "/IN0GIK354+3";
    }

    @Override
    boolean permValidate(final String appId, final Long orgId) {
        return assignPermValidate(appId, orgId);
    }
}
