/*
 * Checks, for the current request user, whether base data rows pass the data rules and whether an
 * operation is allowed by function permission, and builds a modal result form for failures. Both
 * checkDataRule overloads ask the permission service for a data-rule filter for one organization,
 * then query every entity id that filter admits. They then add a localized message for each
 * requested row outside that set. Results come from packResult as a map with "isMatch" and
 * "messages", and the messages can go to buildFormShowParameter. checkFuncPerm reports its failure
 * directly on the given view.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 界面操作的数据规则权限与功能权限校验
 *
 */
public class PermissionValidatorHelper {

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * 校验用户是否拥有数据权限
     *
     * @param appId 当前应用id
     * @param entity 实体标识
     * @param permItemId 业务对象权限项标识
     * @param currentOrgId 数据权限下的业务组织id
     * @param opMsg 操作名称
     * @param dataIds 要校验的数据
     * @return 数据权限的错误提示
     */
    public static Map<String, Object> checkDataRule(String appId, String entity, String permItemId, Long currentOrgId,
                                                    String opMsg, List<Long> dataIds) {
        QFilter dataRuleFilter = getDataRuleFilter(appId, entity, permItemId, Collections.singletonList(currentOrgId));
        // A null filter means no data rule applies to this user, entity and organization, so the
        // check passes with an empty message list.
        if(null == dataRuleFilter){
            return packResult(new ArrayList<>(0));
        }
        // 获取满足行权限规則的附加条件数据
        Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter, entity);
        // 校验是否满足数据规则权限
        QFilter filter = new QFilter("id", "in", dataIds);
        // Only rows that still exist are checked, so an id in dataIds with no row yields no
        // message. For example, with dataIds [1, 2, 3] and rule ids {1, 3}, only row 2 gets a
        // message, formatted with its number and opMsg.
        DynamicObjectCollection selectObjs = QueryServiceHelper.query(entity, "id,number", filter.toArray());
        List<String> messages = new ArrayList<>(10);
        for (DynamicObject data : selectObjs) {
            long dataId = data.getLong("id");
            if (idsMatchDataRule.contains(dataId)) {
                continue;
            }
            String number = data.getString("number");
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。", "PermissionValidatorHelper_0",
                SYSTEM_TYPE);
            messages.add(String.format(msg, number, opMsg));
        }
        return packResult(messages);
    }

    private static QFilter getDataRuleFilter(String appId, String entity, String permItemId, List<Long> orgIds) {
        // The user is taken from the current RequestContext, and the organization list is passed
        // on as given; the callers here always pass a single organization.
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.getDataRuleWithoutDim(currUserId, appId, entity, permItemId, orgIds);
    }

    /**
     * 根据数据规则过滤，查询符合数据规则的数据id
     *
     * @param dataRuleFilter 数据规则过滤对象
     * @param entity         实体标识
     */
    private static Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter, String entity) {
        // The rule filter is the only condition, so the set covers every entity row the user may
        // access, not just the rows being checked; callers only test membership in it.
        DynamicObjectCollection objs = QueryServiceHelper.query(entity, "id", new QFilter[]{dataRuleFilter});
        return objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    private static Map<String, Object> packResult(List<String> messages) {
        Map<String, Object> res = new HashMap<>(16);
        // isMatch is true exactly when no message was collected, so an empty input also reports a
        // match.
        res.put("isMatch", messages.isEmpty());
        res.put("messages", messages);
        return res;
    }

    /**
     * 校验用户是否拥有数据权限，在列表中选择数据
     *
     * @param appId 当前应用id
     * @param entity 实体标识
     * @param permItemId 业务对象权限项标识
     * @param currentOrgId 数据权限下的业务组织id
     * @param opMsg 操作名称
     * @param selectedRows 要校验的数据
     * @return 数据权限的错误提示
     */
    public static Map<String, Object> checkDataRule(String appId, String entity, String permItemId, Long currentOrgId,
                                                    String opMsg, ListSelectedRowCollection selectedRows) {
        QFilter dataRuleFilter = getDataRuleFilter(appId, entity, permItemId, Collections.singletonList(currentOrgId));
        if(null == dataRuleFilter){
            return packResult(new ArrayList<>(0));
        }
        // 获取满足行权限规則的附加条件数据
        Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter, entity);
        // 如果选中数据不在“符合数据规则的数据”中，就认为没有权限，返回没有操作权的消息
        List<String> messages = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            // Here the primary key and number come from the selected list row itself, so this
            // overload runs no query for the rows being checked.
            Long dataId = (Long)row.getPrimaryKeyValue();
            if (idsMatchDataRule.contains(dataId)) {
                continue;
            }
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。", "PermissionValidatorHelper_0",
                SYSTEM_TYPE);
            messages.add(String.format(msg, row.getNumber(), opMsg));
        }
        return packResult(messages);
    }

    /**
     * 根据错误提示构造显示参数
     *
     * @param messages 错误提示
     * @return 显示参数
     */
    public static FormShowParameter buildFormShowParameter(List<String> messages) {
        Map<String, Object> customParams = new HashMap<>(1);
        // The messages reach the bos_operationresult form under "errorMsg"; it opens as a modal in
        // add-new status without a title.
        customParams.put("errorMsg", messages);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setShowTitle(false);
        return parameter;
    }

    /**
     * 校验功能权限
     */
    public static boolean checkFuncPerm(String dimOrg, long createOrg, String appId, String entityNumber, String permItemId,
                                        String opName, IFormView view) {
        long userId = RequestContext.get().getCurrUserId();
        // The caption is read before the permission check so the error can name the business
        // object in the current locale.
        String caption = FormMetadataCache.getFormConfig(entityNumber).getCaption().getLocaleValue();

        boolean hasFunction =
            1 == PermissionServiceHelper.checkPermission(userId, dimOrg, createOrg, appId, entityNumber, permItemId);
        if (!hasFunction) {
            final String msg =
                ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限。", "AbstractBaseDataPreValidator_0", SYSTEM_TYPE);
            view.showErrorNotification(String.format(msg, caption, opName));
            return false;
        }
        return true;
    }

}
