/*
 * Cancel-assign variant of the base data pre-check, supplying its own caption and permission item
 * and its own permission check in place of the shared one. preValidate is a separate, lighter
 * entry point. It checks the same permission against an entity passed in and requires both id sets
 * to be non-empty, without querying any data.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataCancelAssignPreValidator extends AbstractBaseDataPreValidator {

    /**
     * The permission checks below pass this same value as a literal.
     */
    private static final String PERM_UN_ASSIGN = "80513209000000ac";

    public BaseDataCancelAssignPreValidator(IFormView view, String entity, String type) {
        init(view, entity, type);
    }

    @Override
    String generateOpMsg() {
        return ResManager.loadKDString("取消分配", "BaseDataCancelAssignPreValidator_0", SYSTEM_TYPE, new Object[0]);
    }

    @Override
    protected String getPermItemId() {
        return PERM_UN_ASSIGN;
    }

    @Override
    boolean permValidate(final String appId, final Long orgId) {
        final RequestContext context = RequestContext.get();
        final long userId = context.getCurrUserId();
        // Unlike assignPermValidate, this overload takes the user and org as Long objects and no
        // dimension type; only a result of 1 counts as granted.
        final boolean hasCancelAssignPerm = 1 == PermissionServiceHelper.checkPermission(Long.valueOf(userId), orgId, appId, this.entity, "80513209000000ac");
        if (!hasCancelAssignPerm) {
            final String caption = FormMetadataCache.getFormConfig(this.entity).getCaption().getLocaleValue();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“取消分配”操作的功能权限。", "BaseDataCancelAssignPreValidator_1", SYSTEM_TYPE, new Object[0]), caption));
        }
        return hasCancelAssignPerm;
    }

    @Override
    public boolean otherBusinessValidate(final Long currentOrgId, final DynamicObjectCollection collection, final List<Long> dataIds) {
        // Defers to the default hook, which accepts.
        return super.otherBusinessValidate(currentOrgId, collection, dataIds);
    }

    public boolean preValidate(final String entity, final long currentOrgId, final Set<Long> dataIds, final Set<Long> orgIds) {
        final String appId = this.getView().getFormShowParameter().getAppId();
        final RequestContext context = RequestContext.get();
        // Here only a result of 0 is treated as refusal. The entity passed in, not this.entity, is
        // the one checked, and the permission check runs before the selection check.
        if (PermissionServiceHelper.checkPermission(Long.valueOf(context.getCurrUserId()), Long.valueOf(currentOrgId), appId, entity, "80513209000000ac") == 0) {
            final String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“取消分配”操作的功能权限。", "BaseDataCancelAssignPreValidator_1", SYSTEM_TYPE, new Object[0]), caption));
            return false;
        }
        // Both the data ids and the target org ids must contain entries before cancel-assign can
        // go ahead.
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的数据。", "BaseDataCancelAssignService_2", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        return true;
    }
}
