/*
 * Pre-checks a batch of base data rows before an assignment-type operation, stopping at the first
 * failure and showing a notification on the form view. A subclass constructor calls init, which
 * fixes the entity, the operation type and the field names that later queries use.
 * validateDataWithSpecificOpType then runs these checks in order: the permission hook, the data
 * rule check, a query of the selected rows, the per-row checks in eachValidateData, the control
 * view and control unit checks, and finally the otherBusinessValidate hook. Subclasses supply the
 * operation caption, the permission item and the permission check, and the caption is built once
 * and reused in every message.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractBaseDataPreValidator {
    private static final Log LOG = LogFactory.getLog(AbstractBaseDataPreValidator.class);
    static final String SYSTEM_TYPE = "bos-bd-formplugin";
    private final static String FIELD_IS_CU = "isctrlunit";
    private final static String OP_ASSIGN_SEARCH = "assign_search";
    /**
     * Control strategy of the first row, stored only after every row passes eachValidateData; it
     * stays null when validation stops earlier.
     */
    private String assignQueryCtrlStrategy;
    private IFormView view;
    private String opType;
    private String masterIdPropName;
    /**
     * Overwritten in init with the entity's bill status property, which may be blank.
     */
    private String statusProName = "status";
    /**
     * True when the entity has no status property or that property is not stored in the database;
     * then status is neither queried nor checked.
     */
    private boolean isIgnoreStatus;
    private String opMsg;
    /**
     * Either "number" or "masterid.number", chosen in init; it is used both to select the number
     * and to read it for messages.
     */
    String numberField;
    String entity;

    IFormView getView() {
        return view;
    }

    /**
     * Must run before any other method, because the queries, the selected fields and the messages
     * rely on the fields set here. The cast assumes the entity's metadata is a BillEntityType.
     */
    void init(IFormView view, String entity, String type) {
        this.view = view;
        this.entity = entity;
        this.opType = type;
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        this.numberField = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entity);
        statusProName = dt.getBillStatus();
        // The blank check comes first, so getProperty is never called with a blank name.
        isIgnoreStatus = (StringUtils.isBlank(statusProName) || dt.getProperty(statusProName).isDbIgnore());
    }

    /**
     * The subclass caption is generated on the first message that needs it and is cached for later
     * ones.
     */
    private String getOpMsg() {
        if (null == this.opMsg) {
            this.opMsg = this.generateOpMsg();
        }
        return this.opMsg;
    }

    public String getAssignQueryCtrlStrategy() {
        return this.assignQueryCtrlStrategy;
    }

    /**
     * Returns true only when all checks pass. Each failing step shows its own notification or form
     * and returns false, so later steps, including the database lookups, are skipped. An empty
     * query result also fails, with no message.
     */
    public boolean validateDataWithSpecificOpType(String appId, Long currentOrgId, List<Long> dataIds) {
        if (!this.permValidate(appId, currentOrgId)) {
            return false;
        }
        if (!this.matchDataRule(appId, currentOrgId, dataIds)) {
            return false;
        }
        DynamicObjectCollection collection = this.getDataCollectionByDataIds(dataIds, Collections.emptyList());
        if (CollectionUtils.isEmpty(collection)) {
            return false;
        }
        // The first row's creating organization and strategy act as the reference for the whole
        // batch.
        DynamicObject baseData = collection.get(0);
        long orgId = baseData.getLong("createorg");
        String ctrlStrategy = baseData.getString("ctrlstrategy");
        // Under strategy "2" (free assignment by control unit), only the creating organization may
        // act; for example, current org 100 with createorg 200 is refused.
        if ("2".equals(ctrlStrategy) && !currentOrgId.equals(orgId)) {
            String msg = ResManager.loadKDString("当前组织不是数据的%1$s，不能%2$s。", "AbstractBaseDataPreValidator_13", "bos-bd-formplugin", new Object[0]);
            this.getView().showTipNotification(String.format(msg, this.getCreateOrgCaptionName(), this.getOpMsg()));
            return false;
        }
        if (!this.eachValidateData(collection)) {
            return false;
        }
        // The control view configured for the entity; the current org must belong to it.
        DynamicObject view = BaseDataServiceHelper.getCtrlview(this.entity);
        if (view == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "AbstractBaseDataPreValidator_2", "bos-bd-formplugin", new Object[0]));
            return false;
        }
        QFilter[] orgFilters = new QFilter[] { new QFilter("org", "=", currentOrgId), new QFilter("view", "=", view.getPkValue()) };
        // Looks up the current org's node in that view; no node means the org is outside the view.
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "isctrlunit,name", orgFilters);
        if (useOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前业务组织不在管控视图中。", "AbstractBaseDataPreValidator_3", "bos-bd-formplugin", new Object[0]));
            return false;
        }
        // Strategies "1" and "2" are the by-control-unit ones, so for them the current org must
        // itself be a control unit.
        boolean isAssignStrategy = ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy));
        if (!useOrg.getBoolean("isctrlunit") && isAssignStrategy) {
            String ctrlStrategyName;
            if ("2".equals(ctrlStrategy)) {
                ctrlStrategyName = ResManager.loadKDString("按管控单元自由分配", "AbstractBaseDataPreValidator_4", "bos-bd-formplugin", new Object[0]);
            }
            else {
                ctrlStrategyName = ResManager.loadKDString("按管控单元逐级分配", "AbstractBaseDataPreValidator_5", "bos-bd-formplugin", new Object[0]);
            }
            String msg = ResManager.loadKDString("使用组织“%1$s”不是管控单元，不能%2$s“控制策略”为%3$s的基础数据。", "AbstractBaseDataPreValidator_6", "bos-bd-formplugin", new Object[0]);
            String orgName = useOrg.getString("name");
            this.getView().showTipNotification(String.format(msg, orgName, this.getOpMsg(), ctrlStrategyName));
            return false;
        }
        return this.otherBusinessValidate(currentOrgId, collection, dataIds);
    }

    /**
     * Checks the rows in order and returns at the first failing one, naming its number where the
     * message has a slot. Rows are compared with the first row: all must share its strategy unless
     * the operation is assign_search, and under strategy "2" all must share its creating
     * organization.
     */
    private boolean eachValidateData(DynamicObjectCollection collection) {
        String number = null;
        DynamicObject data = collection.get(0);
        String ctrlStrategy = data.getString("ctrlstrategy");
        long orgId = data.getLong("createorg");
        // Strategies outside this set are not assignment types and are refused.
        Set<String> strategies = new HashSet<String>(Arrays.asList("1", "2", "3", "4"));
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(this.entity);
        for (DynamicObject baseData : collection) {
            number = baseData.getString(this.numberField);
            // Only audited rows (status C) pass, unless status is ignored for this entity.
            if (!this.isIgnoreStatus && !BillStatus.C.name().equalsIgnoreCase(baseData.getString(this.statusProName))) {
                String msg = ResManager.loadKDString("%1$s:未审核的数据不能%2$s。", "AbstractBaseDataPreValidator_7", "bos-bd-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg, number, this.getOpMsg()));
                return false;
            }
            if (!baseData.getBoolean("enable")) {
                String msg = ResManager.loadKDString("%1$s：数据未启用，请先启用再%2$s。", "AbstractBaseDataPreValidator_8", "bos-bd-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg, number, this.getOpMsg()));
                return false;
            }
            // Under strategy "2", a row whose id differs from its master id is a personalised
            // copy, and for base data entities such a row is refused.
            if ("2".equals(ctrlStrategy) && !baseData.getString("id").equals(baseData.getString(this.masterIdPropName)) && dataEntityType instanceof BasedataEntityType) {
                String msg = ResManager.loadKDString("%1$s：个性化的“自由分配”类型数据不能%2$s。", "AbstractBaseDataPreValidator_9", "bos-bd-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg, number, this.getOpMsg()));
                return false;
            }
            String strategy = baseData.getString("ctrlstrategy");
            if (!strategies.contains(strategy)) {
                String msg = ResManager.loadKDString("“控制策略”为“分配”类型的数据才能%1$s。", "AbstractBaseDataPreValidator_10", "bos-bd-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg, this.getOpMsg()));
                return false;
            }
            if (!"assign_search".equals(this.opType) && !ctrlStrategy.equals(strategy)) {
                String msg = ResManager.loadKDString("“控制策略”相同的数据才能批量%1$s。", "AbstractBaseDataPreValidator_11", "bos-bd-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg, this.getOpMsg()));
                return false;
            }
            if ("2".equals(ctrlStrategy) && orgId != baseData.getLong("createorg")) {
                String msg = ResManager.loadKDString("按管控单元自由分配%1$s相同的数据才能批量%2$s。", "AbstractBaseDataPreValidator_12", "bos-bd-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg, this.getCreateOrgCaptionName(), this.getOpMsg()));
                return false;
            }
        }
        this.assignQueryCtrlStrategy = ctrlStrategy;
        return true;
    }

    /**
     * Uses the entity's own display name for createorg when one exists, so messages match the
     * form; otherwise it falls back to a generic caption.
     */
    private String getCreateOrgCaptionName() {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(this.entity);
        IDataEntityProperty createOrgPro = dt.getProperties().get("createorg");
        if (null != createOrgPro) {
            return createOrgPro.getDisplayName().getLocaleValue();
        }
        return ResManager.loadKDString("创建组织", "AbstractBaseDataPreValidator_1", "bos-bd-formplugin", new Object[0]);
    }

    /**
     * Hook run last, after all built-in checks have passed; the default accepts.
     */
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        return true;
    }

    /**
     * Null means the query requests no ordering, so it does not fix which row comes first and
     * serves as the reference row.
     */
    String getOrderBys() {
        return null;
    }

    /**
     * Builds a fresh set on each call, so callers may add to it. The status field is included only
     * when status is checked.
     */
    Set<String> getSelectFields() {
        Set<String> selectFields = new HashSet<String>(Arrays.asList("id", "ctrlstrategy", "createorg", "enable"));
        selectFields.add(this.masterIdPropName);
        selectFields.add(this.numberField);
        if (!this.isIgnoreStatus) {
            selectFields.add(this.statusProName);
        }
        return selectFields;
    }

    abstract boolean permValidate(final String appId, final Long orgId);

    abstract String generateOpMsg();

    /**
     * Checks the current user's permission on the given org for this entity and permission item;
     * only a result of 1 counts as granted. On refusal it shows the form caption and the operation
     * caption.
     */
    boolean assignPermValidate(final String appId, final Long orgId) {
        final RequestContext context = RequestContext.get();
        final long userId = context.getCurrUserId();
        final boolean hasAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId.longValue(), appId, this.entity, "80513208000000ac");
        if (!hasAssignPerm) {
            final String caption = FormMetadataCache.getFormConfig(this.entity).getCaption().getLocaleValue();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限。", "AbstractBaseDataPreValidator_0", "bos-bd-formplugin", new Object[0]), caption, this.getOpMsg()));
        }
        return hasAssignPerm;
    }

    /**
     * Queries the rows with the given ids, selecting the base fields plus any extra ones; an empty
     * extra collection adds nothing.
     */
    DynamicObjectCollection getDataCollectionByDataIds(final List<Long> dataIds, final Collection<String> fields) {
        final Set<String> selectFieldList = this.getSelectFields();
        if (!CollectionUtils.isEmpty(fields)) {
            selectFieldList.addAll(fields);
        }
        final String selectFields = String.join(",", selectFieldList);
        final QFilter[] bdFilters = { new QFilter("id", "in", dataIds) };
        return QueryServiceHelper.query(this.entity, selectFields, bdFilters, this.getOrderBys());
    }

    /**
     * Any messages from the data rule check are shown in a separate form even when the rule
     * matches. The return value comes only from isMatch.
     */
    boolean matchDataRule(final String appId, final Long currentOrgId, final List<Long> dataIds) {
        final Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, this.entity, this.getPermItemId(), currentOrgId, this.getOpMsg(), dataIds);
        final List<String> messages = (List<String>)map.get("messages");
        if (messages.size() > 0) {
            final FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
            this.getView().showForm(parameter);
        }
        return (Boolean)map.get("isMatch");
    }

    protected abstract String getPermItemId();
}
