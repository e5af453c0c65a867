/*
 * Fills the creating organization, use organization, form organization and control strategy of a
 * base data record when it is created, copied or bound, and prepares and checks bulk imports of
 * such records. During an import, initImportData runs once before any row: it loads the
 * organizations allowed to create, resolves each row's creating organization against bos_org,
 * loads stored records that match the unique keys, and for non-"new" import types finds the ids of
 * the records to update for each organization. beforeImportData and afterImportData then run per
 * row and read the instance fields that initImportData filled, so they depend on it having run
 * first. The page cache key newFlag links afterCreateNewData with the new and saveandnew
 * operations.
 */
package kd.bos.form.plugin.bdctrl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料公共的插件
 */
public class BaseDataCreateOrgPlugin extends AbstractFormPlugin {

    /**
     * Logs the app number of API imports and column parse failures during import.
     */
    private static Log logger = LogFactory.getLog(BaseDataCreateOrgPlugin.class);

    /**
     * 多语言资源所属的系统类型
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * 创建组织
     */
    private static final String PRO_CREATEORG = "createOrg";
    /**
     * 使用组织
     */
    private static final String PRO_USEORG = "useOrg";
    /**
     * 表单使用组织
     */
    private static final String PRO_ORG = "org";

    /**
     * Organization entity that creation-org names and numbers are resolved against.
     */
    private static final String ENTITY_BOS_ORG = "bos_org";

    /**
     * Page cache key set to "true" once afterCreateNewData has written createOrg; clearing it on
     * new, saveandnew or a supplied newOrgValue lets the next new record get its createOrg written
     * again.
     */
    private static final String NEW_FLAG = "newFlag";

    /**
     * 导入数据创建组织缓存<br>
     * key值 组织编码<br>
     * value 组织id
     */
    private Map<Object, Long> numberOrgMap = null;

    /**
     * 导入时：创建组织可新增权限的组织
     */
    private Set<Long> createOrgs = null;

    /**
     * 导入时：当前实体数据缓存<br>
     * key值 id<br>
     * value 数据结果
     */
    private Map<Object, DynamicObject> baseDataObjs = null;

    /**
     * 导入时：组织-控制策略的Map
     */
    private Map<String, String> ctrlStrgyMap = null;

    /**
     * Picks the organization from the first source that applies: a child form uses its own cached
     * newOrgValue, or else the parent page's cached createOrg; a top-level form uses the model's
     * createorg, or else the current request's organization. The use organization always follows
     * the chosen value, and the private overload then sets the creating and form organizations and
     * the control strategy.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        String createOrg;
        String useorg;
        if (StringUtils.isNotBlank(parentPageId)) {
            String newOrgValue = this.getPageCache().get("newOrgValue");
            if (StringUtils.isEmpty(newOrgValue)) {
                IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                // If the parent page cache has no createOrg, both values stay null, so neither the
                // use organization nor the overload below is set.
                useorg = createOrg = pageCache.get(PRO_CREATEORG);
            } else {
                createOrg = newOrgValue;
                useorg = newOrgValue;
                // Clearing the flag makes the overload write createOrg again, so a value supplied
                // through newOrgValue replaces what an earlier pass wrote.
                this.getPageCache().put(NEW_FLAG, null);
            }
        } else if ((this.getModel().getValue("createorg") != null) && (this.getModel().getValue("createorg") instanceof DynamicObject)) {
            createOrg = ((DynamicObject) this.getModel().getValue("createorg")).getPkValue().toString();
            useorg = createOrg;
        } else {
            useorg = createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
        }
        if (useorg != null) {
            this.getModel().setValue(PRO_USEORG, useorg);
        }
        // The blank check matters because the overload runs Long.parseLong, which throws on an
        // empty string.
        if ((createOrg != null) && (createOrg.length() > 0)) {
            this.afterCreateNewData(createOrg);
        }
    }

    /**
     * Writes createOrg only on the first pass while newFlag is unset, but always writes the form
     * organization and locks it. It then applies the control strategy configured for this entity
     * and organization; a non-numeric id makes Long.parseLong throw before any value is set.
     */
    private void afterCreateNewData(String createOrg) {
        String entityName = this.getModel().getDataEntity().getDataEntityType().toString();
        long createOrgId = Long.parseLong(createOrg);
        if (getPageCache().get(NEW_FLAG) == null) {
            getPageCache().put(NEW_FLAG, "true");
            this.getModel().setValue(PRO_CREATEORG, createOrgId);
        }
        this.getModel().setValue(PRO_ORG, createOrgId);
        this.getView().setEnable(false, new String[]{PRO_ORG});
        // The strategy can be a comma-separated list; setCtrlStrategy chooses which entry to use.
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrgId));
        if (StringUtils.isNotBlank(ctrlStrategy)) {
            setCtrlStrategy(ctrlStrategy);
        }
    }

    // --------------------------------------------基础资料引入---------------------------------------------------------

    /**
     * 导入开始前执行数据校验
     *
     * @param e 初始化引入事件参数
     */
    public void initImportData(InitImportDataEventArgs e) {
        // Entity whose create-org list, stored records and control strategies are read for this
        // import.
        String entity = getView().getEntityId();
        String appId = null;
        String appNumber = null;
        // API imports carry the app number in the option "appid"; form imports take it from the
        // show parameter.
        if ("api".equalsIgnoreCase(RequestContext.get().getClient())) {
            appNumber = (null == e.getOption().get("appid")) ? null : e.getOption().get("appid").toString();
            logger.info("initImportData from api ,appNumber:" + appNumber);
        } else {
            appNumber = getView().getFormShowParameter().getAppId();
        }
        if (!StringUtils.isBlank(appNumber)) {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
            // If the app lookup throws, the app id comes from the entity metadata; with a blank
            // app number appId stays null for getCreateOrgList.
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }
        // Computed only once per plugin instance and reused by later initImportData calls.
        if (null == createOrgs) {
            createOrgs = new HashSet<>(BaseDataServiceHelper.getCreateOrgList(entity, appId));
        }
        // Rebuilt on every import; both resolution steps fill it, keyed by organization number.
        numberOrgMap = new HashMap<>(16);
        // Must run before initOriginalData, because it writes the resolved "id" into each row's
        // createorg map, and initOriginalData reads that id.
        initImportCreateOrgInfo(e);
        initOriginalData(e, entity);
        // One batch query covers every resolved organization; afterImportData looks strategies up
        // by the organization id as a string.
        ctrlStrgyMap = BaseDataServiceHelper.getBdCtrlStrgyBatch(entity, new ArrayList<>(numberOrgMap.values()));
    }

    /**
     * 导入数据前
     *
     * @param e 引入事件参数
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Runs per row after initImportData and cancels the row when its creating organization is
        // unresolved, when it updates a record its organization cannot use, or when it adds a new
        // record under an organization without create rights.
        Map<String, Object> dataMap = e.getSourceData();
        Object createOrg = dataMap.get("createorg");
        if (createOrg == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请填写创建组织信息。", "BaseDataCreateOrgPlugin_0", "bos-bd-formplugin", new Object[0]));
            return;
        }
        // The import framework passes a base data cell as a map holding keys such as number, name
        // and id.
        Map<String, Object> orgMap = (Map<String, Object>) createOrg;
        // 组织编码
        String orgNumber = (String) orgMap.get("number");
        // Rows resolved by name had their number written back during init, so this number lookup
        // finds them as well.
        Long createOrgId = numberOrgMap.get(orgNumber);
        // No message is set here; initImportData already adds the reason for organizations it
        // could not resolve.
        if (StringUtils.isBlank(orgNumber) || (null == createOrgId)) {
            e.setCancel(true);
            return;
        }
        // 导入的类型
        Object importType = e.getOption().get("importtype");
        String entity = getView().getEntityId();
        boolean isNewData = true;
        // 数据id
        Object dataId = dataMap.get("id");
        if (null != dataId) {
            // With "override" or "overridenew", an existing id means the row updates that record.
            boolean containModifyOp = "overridenew".equals(importType) || "override".equals(importType);
            dataId = Long.valueOf(dataId.toString());
            boolean exists = QueryServiceHelper.exists(entity, new QFilter[]{
                    new QFilter("id", "=", dataId)});
            if (exists && containModifyOp) {
                isNewData = false;
            } else if (exists && StringUtils.isBlank(importType)) {
                // 更新的数据,用组织查询是否存在
                isNewData = false;
                // With no import type, an existing id is an update, and queryBaseData for the
                // row's organization must return the record, or the row is cancelled with a
                // use-right message.
                QFilter filter = new QFilter("id", "=", dataId);
                DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(entity, createOrgId, filter, "id");
                if (CollectionUtils.isEmpty(collection)) {
                    e.setCancel(true);
                    String number = Objects.toString(dataMap.get("number"), "");
                    e.setCancelMessage(String.format(ResManager.loadKDString("当前组织无%1$s数据的使用权，不能更新内码为'%2$s'的数据。", "BaseDataCreateOrgPlugin_5", "bos-bd-formplugin", new Object[0]), number, dataId));
                    return;
                }
            }
        }
        // A row is treated as new when it has no id, its id is not stored, or the import type is
        // something else (for example "new" with a stored id 100). It then needs create rights and
        // passes through BaseDataImportValidator.
        if (isNewData) {
            if (!createOrgs.contains(createOrgId)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。", "BaseDataCreateOrgPlugin_1", "bos-bd-formplugin", new Object[0]));
                return;
            }
            new BaseDataImportValidator(e).importNewDataValidate(entity, createOrgId);
        }
    }

    /**
     * 导入时，对原始数据赋值
     *
     * @param e 导入事件参数
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Writes the row's organization into useOrg. For a row whose id matches a record loaded
        // during init, the stored record's createorg is used instead, so updates keep their
        // original creating organization. It then sets and locks the form organization and fills
        // the control strategy for new data that does not supply one.
        super.afterImportData(e);
        // 导入的数据
        Map<String, Object> dataMap = e.getSourceData();
        // 创建组织
        Map<String, Object> orgMap = (Map<String, Object>) dataMap.get("createorg");
        if (null == orgMap) {
            return;
        }
        // 创建组织id
        String orgNumber = (String) orgMap.get("number");
        Long createOrg = numberOrgMap.get(orgNumber);
        // useOrg stays the organization from the row even if createOrg is replaced by the stored
        // value below.
        Long useOrg = createOrg;
        if (null != useOrg) {
            this.getModel().setValue("useOrg", useOrg);
        }
        // 数据id
        Object dataId = dataMap.get("id");
        if (dataId != null) {
            // baseDataObjs is keyed by the primary key values from the query, so the HashMap
            // lookup only hits when the row id equals one of those values.
            DynamicObject dataInfo = baseDataObjs.get(dataId);
            if (null != dataInfo) {
                Object value = dataInfo.get("createorg");
                // The stored createorg can arrive either as a loaded object or as a raw Long id.
                if (value instanceof DynamicObject) {
                    createOrg = (Long) ((DynamicObject) value).getPkValue();
                } else if (value instanceof Long) {
                    createOrg = (Long) value;
                }
            }
        }

        if (createOrg != null) {
            getModel().setValue("createOrg", createOrg);
            getModel().setValue("org", createOrg);
            getView().setEnable(false, new String[]{"org"});
            Object strategy = dataMap.get("ctrlstrategy");
            // Stored records and rows that carry their own ctrlstrategy keep what they have.
            if (getModel().getDataEntity().getDataEntityState().getFromDatabase() ||
                    StringUtils.isNotBlank(strategy)) {
                return;
            }

            // The strategy is looked up by the row's use organization, not by a createOrg taken
            // from the stored record.
            String useOrgCtrlStrategy = ctrlStrgyMap.get(String.valueOf(useOrg));
            if (StringUtils.isNotBlank(useOrgCtrlStrategy)) {
                setCtrlStrategy(useOrgCtrlStrategy);
            }
        }
    }

    /**
     * Unlike afterCreateNewData, a child form reads only the parent's cached createOrg, and the
     * copy always overwrites the use, creating and form organizations without checking newFlag.
     */
    @Override
    public void afterCopyData(EventObject e) {
        Object value = this.getModel().getValue("createorg");
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        String useOrg;
        if (StringUtils.isNotBlank(parentPageId)) {
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
            useOrg = pageCache.get(PRO_CREATEORG);
        } else if (value instanceof DynamicObject) {
            useOrg = ((DynamicObject) value).getPkValue().toString();
        } else {
            useOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
        }
        String entityName = this.getModel().getDataEntity().getDataEntityType().toString();
        if (useOrg != null) {
            this.getModel().setValue("useOrg", useOrg);
            this.getModel().setValue(PRO_CREATEORG, useOrg);
            this.getModel().setValue("org", useOrg);
        }
        // The strategy is looked up for the organization chosen above, even when it is null
        // because the parent cache had none.
        String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, useOrg);
        if ((ctrlStrgy != null) && (ctrlStrgy.length() > 0)) {
            setCtrlStrategy(ctrlStrgy);
        }
    }

    /**
     * A value that splits into at most one piece is written unchanged; otherwise the first
     * non-empty piece is used. For example ",2,1" splits into "", "2", "1" and "2" is written,
     * while ",," splits into nothing and is written as is.
     */
    private void setCtrlStrategy(String ctrlStrategy) {
        String[] ctrlStrategyArr = ctrlStrategy.split(",");
        if (ctrlStrategyArr.length <= 1) {
            getModel().setValue("ctrlstrategy", ctrlStrategy);
        } else {
            for (String ctr : ctrlStrategyArr) {
                if (StringUtils.isNotEmpty(ctr)) {
                    getModel().setValue("ctrlstrategy", ctr);
                    return;
                }
            }
        }
    }

    /**
     * Only forms opened from a parent page take the parent's cached createOrg as use organization.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if (StringUtils.isBlank(parentPageId)) {
            return;
        }
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
        String useOrg = pageCache.get(PRO_CREATEORG);
        if (StringUtils.isNotEmpty(useOrg)) {
            this.getModel().setValue("useOrg", Long.valueOf(useOrg));
        }
        // Marks the model unchanged, so the use organization set here is not treated as a user
        // edit.
        getModel().setDataChanged(false);
    }


    /**
     * Resolves the operation type from the original operation key when one was passed. It then
     * sends the use organization to unaudit, enable and disable through the option variable
     * "createOrg", and clears newFlag before a new operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        if (beforeDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
            // oriOperationKey is an option variable; when it is absent the operation's own key is
            // used.
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            Map opMap = EntityMetadataCache.getDataEntityOperate(this.getModel().getDataEntityType().getName(), opKey);
            String opType = (String) opMap.get("type");
            // A custom parameter useorgId takes precedence over the model's use organization.
            String useOrgID = (String) getView().getFormShowParameter().getCustomParam("useorgId");
            if (null == useOrgID && (null != this.getModel().getValue("useOrg"))) {
                useOrgID = ((DynamicObject) this.getModel().getValue("useOrg")).getPkValue().toString();
                if (null == useOrgID) {
                    DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
                    useOrgID = null != createorg ? createorg.getPkValue().toString() : null;
                }
            }
            if (StringUtils.equalsIgnoreCase(opType, "new")) {
                // Clearing the flag makes the next afterCreateNewData write createOrg again.
                getPageCache().put("newFlag", null);
            } else if (StringUtils.equalsIgnoreCase(opType, "unaudit")) {
                // Unaudit, enable and disable all receive the same value; it is null when neither
                // the parameter nor the model supplies one.
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if (StringUtils.equalsIgnoreCase(opType, "enable")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if (StringUtils.equalsIgnoreCase(opType, "disable")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            }
        }
    }

    /**
     * After save-and-new, newFlag is cleared so the fresh record gets its createOrg written.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (afterDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            Map opMap = EntityMetadataCache.getDataEntityOperate(this.getModel().getDataEntityType().getName(), opKey);
            String opType = (String) opMap.get("type");
            // The match ignores case, as it does for the types checked in beforeDoOperation.
            if (StringUtils.equalsIgnoreCase(opType, "saveandnew")) {
                getPageCache().put("newFlag", null);
            }
        }
    }

    /**
     * 引入数据中的创建组织信息
     */
    private static class ImportCreateOrg {
        /**
         * Position of the row in the source data list, used for cancel messages.
         */
        private int index;
        /**
         * Which key identifies the organization in this row: "number", "name" or another value
         * taken from the row.
         */
        private String importProp;
        private String name;
        private String number;
        /**
         * The row's own createorg map, kept by reference so resolved values are written back into
         * the import data.
         */
        private Map<String, Object> orgMap;

        /**
         * A non-blank number always wins, so {name:"A", number:"01", importprop:"name"} is
         * resolved by number. With no number and no importprop, the name is used; otherwise the
         * given importprop is kept.
         */
        ImportCreateOrg(int index, Map<String, Object> orgMap) {
            this.index = index;
            this.name = (String) orgMap.get("name");
            this.number = (String) orgMap.get("number");
            this.importProp = (String) orgMap.get("importprop");
            this.orgMap = orgMap;
            if (StringUtils.isNotBlank(this.number) && !"number".equals(this.importProp)) {
                this.importProp = "number";
            } else if (StringUtils.isBlank(this.importProp)) {
                this.importProp = "name";
            }
        }

        /**
         * Writes into the source row map, so beforeImportData and initOriginalData later see the
         * resolved id, number or name.
         */
        void setOrgProperty(String property, Object value) {
            this.orgMap.put(property, value);
        }
    }

    /**
     * 引入数据的<br>
     * 组织， 数据体定义的需控制的字段
     */
    private static class ImportDataInfo {
        /**
         * 导入数据的下标
         */
        private int index;
        /**
         * 数据id
         */
        private Long id;
        /**
         * 组织
         */
        private Long orgId;
        /**
         * 引入数据
         */
        private Map<String, Object> data;
        /**
         * 唯一性校验字段是否包含id
         */
        private boolean uniqueKeysContainsId;
        /**
         * 是否需要验证使用组织<br>
         * true: 需要<br>
         * false: 无需校验使用组织<br>
         */
        private boolean needValidateUseRight;
        /**
         * uniqueKeys对应的值<br>
         * key = 字段key<br>
         * value =  字段值
         */
        private Map<String, Object> fieldValueMap;
        /**
         * 导入数据校验之后， uniqueKeys的实际数据
         */
        private List<String> uniqueKeys;
        /**
         * 是否通过了使用组织验证
         */
        private boolean wasValidate;

        /**
         * Starts with empty key and value collections; getUseRightFilter and initImportField fill
         * them later.
         */
        ImportDataInfo(int index, Long orgId, Map<String, Object> data, boolean needValidateUseRight) {
            this.fieldValueMap = new HashMap<>(16);
            this.uniqueKeys = new ArrayList<>(10);
            this.index = index;
            this.orgId = orgId;
            this.data = data;
            this.needValidateUseRight = needValidateUseRight;
        }

        /**
         * 设置id
         *
         * @param dataId 数据id
         */
        void setId(Long dataId) {
            // Keeps the field and the row map in step, so the import itself sees the id of the
            // record to update.
            this.id = dataId;
            this.data.put("id", dataId);
        }

        /**
         * 删除id
         */
        void removeId() {
            // Drops the id from the row too, so an ambiguous match is not passed to the import as
            // an update.
            this.id = null;
            this.data.remove("id");
        }
    }

    /**
     * 引入导入的创建组织
     *
     * @param e e
     */
    private void initImportCreateOrgInfo(InitImportDataEventArgs e) {
        // 原始数据
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // 组织的名称和导入的数据下标映射关系
        Map<String, List<ImportCreateOrg>> orgNameMap = new HashMap<>(16);
        // 组织的编码和导入的数据下标映射关系
        Map<String, List<ImportCreateOrg>> orgNumberMap = new HashMap<>(16);
        // Groups rows by organization name or number, so each group is resolved with one query
        // instead of one per row.
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> fieldMap = sourceDataList.get(i);
            Object createOrg = fieldMap.get("createorg");
            // Rows without a creating organization get a message and take no part in resolution.
            if (null == createOrg) {
                e.addCancelMessage(i, 0, 0, ResManager.loadKDString("请填写创建组织信息。", "BaseDataCreateOrgPlugin_0", "bos-bd-formplugin", new Object[0]));
                continue;
            }
            ImportCreateOrg importOrg = new ImportCreateOrg(i, (Map<String, Object>) createOrg);

            // Any importProp other than "number", including one kept from the row, is grouped by
            // name.
            if ("number".equals(importOrg.importProp)) {
                orgNumberMap.computeIfAbsent(importOrg.number, k -> new ArrayList<>(16)).add(importOrg);
            } else {
                orgNameMap.computeIfAbsent(importOrg.name, k -> new ArrayList<>(16)).add(importOrg);
            }
        }
        // Both resolution queries load only these fields, which is enough to fill in id, name and
        // number.
        String selectFields = "id, name, number";
        // 根据组织名称批量查询
        initImportCreateOrgByName(e, orgNameMap, selectFields);
        // 根据组织编码批量查询
        initImportCreateOrgByNumber(e, orgNumberMap, selectFields);
    }

    /**
     * 按组织名称批量查询创建组织，并回填导入数据的组织id和编码
     *
     * @param e             初始化引入事件
     * @param orgNameMap    组织名称与导入创建组织的映射
     * @param selectFields selectFields
     */
    private void initImportCreateOrgByName(InitImportDataEventArgs e, Map<String, List<ImportCreateOrg>> orgNameMap, String selectFields) {
        // Resolves all grouped names with one query. A name that matches exactly one organization
        // gets its id and number written into every row using it; otherwise each such row gets a
        // not-found or duplicate message.
        if (CollectionUtils.isEmpty(orgNameMap)) {
            return;
        }
        // One query with an "in" condition covers all distinct names.
        QFilter[] filters = new QFilter[]{new QFilter("name", "in", orgNameMap.keySet())};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(ENTITY_BOS_ORG, selectFields, filters);
        // With no matches at all, every name is reported as missing.
        if (dataArr == null || dataArr.length == 0) {
            for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNameMap.entrySet()) {
                String msg = String.format(ResManager.loadKDString("名称为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_2", "bos-bd-formplugin", new Object[0]), entry.getKey());
                List<ImportCreateOrg> value = entry.getValue();
                for (ImportCreateOrg data : value) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
            }
            return;
        }
        Map<String, Set<String>> nameNumMap = new HashMap<>(16);
        // Every returned organization goes into numberOrgMap, which beforeImportData and
        // afterImportData later read by number.
        for (DynamicObject org : dataArr) {
            String name = org.getString("name");
            String number = org.getString("number");
            nameNumMap.computeIfAbsent(name, k -> new HashSet<>(16)).add(number);
            numberOrgMap.put(number, org.getLong("id"));
        }
        for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNameMap.entrySet()) {
            String name = entry.getKey();
            List<ImportCreateOrg> value = entry.getValue();
            // numbers is null when no organization has this name.
            Set<String> numbers = nameNumMap.get(name);
            // For example, two organizations named Sales with numbers 01 and 02 give a set of size
            // 2, and every row naming Sales is told to use the number.
            if (numbers != null && numbers.size() == 1) {
                String number = numbers.iterator().next();
                Long orgId = this.numberOrgMap.get(number);
                for (ImportCreateOrg org : value) {
                    org.setOrgProperty("id", orgId);
                    org.setOrgProperty("number", number);
                }
            } else {
                String msg;
                if (CollectionUtils.isEmpty(numbers)) {
                    msg = String.format(ResManager.loadKDString("名称为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_2", "bos-bd-formplugin", new Object[0]), name);
                } else {
                    msg = String.format(ResManager.loadKDString("名称为“%1$s”的组织存在重复数据，请使用组织编码执行引入操作。", "BaseDataCreateOrgPlugin_3", "bos-bd-formplugin", new Object[0]), name);
                }
                for (ImportCreateOrg data : value) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
            }
        }
    }

    /**
     * 按组织编码批量查询创建组织，并回填导入数据的组织id和名称
     *
     * @param e             初始化引入事件
     * @param orgNumberMap 组织编码与导入创建组织的映射
     * @param selectFields selectFields
     */
    private void initImportCreateOrgByNumber(InitImportDataEventArgs e, Map<String, List<ImportCreateOrg>> orgNumberMap, String selectFields) {
        // Resolves all grouped numbers with one query and writes the id and name into the matching
        // rows; numbers the query did not return are reported per row.
        if (CollectionUtils.isEmpty(orgNumberMap)) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", orgNumberMap.keySet())};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(ENTITY_BOS_ORG, selectFields, filters);
        // With no matches at all, every number is reported as missing.
        if (dataArr == null || dataArr.length == 0) {
            for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNumberMap.entrySet()) {
                String msg = String.format(ResManager.loadKDString("编码为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_4", "bos-bd-formplugin", new Object[0]), entry.getKey());
                List<ImportCreateOrg> value = entry.getValue();
                for (ImportCreateOrg data : value) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
            }
            return;
        }
        // Holds the names to write back into rows that were resolved by number.
        Map<String, String> numberNameMap = new HashMap<>(dataArr.length);
        for (DynamicObject org : dataArr) {
            String number = org.getString("number");
            // May overwrite entries added by the name step; both steps store the id of the same
            // organization for its number.
            numberOrgMap.put(number, org.getLong("id"));
            numberNameMap.put(number, org.getString("name"));
        }
        for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNumberMap.entrySet()) {
            String number = entry.getKey();
            Long orgId = numberOrgMap.get(number);
            // numberOrgMap can also hold numbers from the name step, but this check only misses
            // when the number is absent from both.
            if (null == orgId) {
                String msg = String.format(ResManager.loadKDString("编码为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_4", "bos-bd-formplugin", new Object[0]), number);
                for (ImportCreateOrg data : entry.getValue()) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
            } else {
                // Writes the name back, so rows resolved by number also carry a complete
                // organization map.
                String name = numberNameMap.get(number);
                for (ImportCreateOrg org : entry.getValue()) {
                    org.setOrgProperty("id", orgId);
                    org.setOrgProperty("name", name);
                }
            }
        }
    }

    /**
     * 基础数据的初始化
     *
     * @param e      初始化事件
     * @param entity 实体属性
     */
    private void initOriginalData(InitImportDataEventArgs e, String entity) {
        // Builds one ImportDataInfo per row, loads the stored records that match any key value
        // into baseDataObjs, and then resolves the ids to update for import types other than
        // "new".
        Map<String, Object> option = e.getOption();
        Object importType = option.get("importtype");
        // 唯一性校验字段
        String defaultKey = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid" : "number";
        Set<String> keys = new HashSet<>(Collections.singletonList(defaultKey));
        Set<String> uniqueKeys = getUniqueKeys(option, importType);
        keys.addAll(uniqueKeys);
        // 导入数据
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        List<ImportDataInfo> dataInfoList = new ArrayList<>(sourceDataList.size());
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> dataMap = sourceDataList.get(i);
            Map<String, Object> org = (Map<String, Object>) dataMap.get("createorg");
            ImportDataInfo importDataInfo;
            // Rows whose organization was not resolved get no organization and are never checked
            // for use rights.
            if (null == org || null == org.get("id")) {
                importDataInfo = new ImportDataInfo(i, null, dataMap, false);
            } else {
                Long orgId = Long.valueOf(org.get("id").toString());
                // Rows with a resolved organization are checked for use rights unless the import
                // type is "new".
                importDataInfo = new ImportDataInfo(i, orgId, dataMap, !"new".equals(importType));
            }
            dataInfoList.add(importDataInfo);
        }
        initOriginalData(entity, keys, dataInfoList, e);
        // Update ids are only looked up when an explicit import type other than "new" is given.
        if (StringUtils.isNotBlank(importType) && !"new".equals(importType) && !dataInfoList.isEmpty()) {
            fillUpdateDataIds(dataInfoList, entity, uniqueKeys, e);
        }
    }

    /**
     * 获取唯一性校验的字段
     */
    private Set<String> getUniqueKeys(Map<String, Object> option, Object importType) {
        // Reads the comma-separated KeyFields option. API imports default to "id" when it is
        // blank, and "new" imports always get an empty set. For example "number,,name" gives
        // {number, name} once blank entries are removed.
        Object keyFields = option.get("KeyFields");
        if (StringUtils.isBlank(keyFields) && "api".equalsIgnoreCase(RequestContext.get().getClient())) {
            keyFields = "id";
        }
        Set<String> uniqueKeys = new HashSet<>(16);
        if (null != keyFields) {
            String[] keyArr = StringUtils.split(keyFields.toString(), String.valueOf(','));
            Set<String> keyFieldSet = Arrays.stream(keyArr).collect(Collectors.toSet());
            keyFieldSet.removeIf(StringUtils::isBlank);
            if (!"new".equals(importType)) {
                uniqueKeys.addAll(keyFieldSet);
            }
        }
        return uniqueKeys;
    }

    /**
     * The per-field "in" conditions are joined with or, so any stored record that shares a value
     * on any key field is loaded; afterImportData only needs them by id.
     */
    private void initOriginalData(String entity, Set<String> keys, List<ImportDataInfo> dataInfoList, InitImportDataEventArgs event) {
        BillEntityType dt = (BillEntityType) getView().getModel().getDataEntityType();
        Map<String, Set<Object>> filterValueMap = initImportField(keys, dataInfoList, dt, event);
        QFilter filter = null;
        for (Map.Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            Set<Object> value = entry.getValue();
            // Fields without values add no condition.
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            if (null == filter) {
                filter = new QFilter(entry.getKey(), "in", value);
            } else {
                // or returns the combined filter, which is why it is reassigned here.
                filter = filter.or(new QFilter(entry.getKey(), "in", value));
            }
        }
        // 基础数据
        String selectFields = "id,number,createorg";
        DynamicObjectCollection collection = ORM.create().query(entity, selectFields, new QFilter[]{filter});

        // Keyed by primary key, so afterImportData can find a stored record from a row's id.
        baseDataObjs = new HashMap<>(collection.size());
        for (DynamicObject data : collection) {
            baseDataObjs.put(data.getPkValue(), data);
        }
    }

    /**
     * 按组织校验使用权，并填充待更新数据的id
     *
     * @param dataInfoList 导入数据
     * @param entity       实体对象
     * @param uniqueKeys   唯一性校验字段名
     * @param e            事件
     */
    private void fillUpdateDataIds(List<ImportDataInfo> dataInfoList, String entity, Set<String> uniqueKeys, InitImportDataEventArgs e) {
        // Groups the rows that need a use-right check by organization and queries each group once,
        // with that organization, for records matching the group's key values. It then matches
        // each row against the results to set its update id or report an error.
        BillEntityType dt = (BillEntityType) getView().getModel().getDataEntityType();
        Map<Long, List<ImportDataInfo>> updateDataMap = new HashMap<>(16);
        for (ImportDataInfo dataInfo : dataInfoList) {
            if (dataInfo.needValidateUseRight) {
                updateDataMap.computeIfAbsent(dataInfo.orgId, k -> new ArrayList<>(16)).add(dataInfo);
            }
        }
        // Time and date-time keys are noted so error messages show the raw imported text rather
        // than the converted value.
        Set<String> timeTypeFields = new HashSet<>(uniqueKeys.size());
        for (String uniqueKey : uniqueKeys) {
            DynamicProperty field = dt.getProperty(uniqueKey);
            if ((field instanceof TimeProp) || (field instanceof DateTimeProp)) {
                timeTypeFields.add(uniqueKey);
            }
        }

        for (Map.Entry<Long, List<ImportDataInfo>> entry : updateDataMap.entrySet()) {
            Long orgId = entry.getKey();
            List<ImportDataInfo> value = entry.getValue();
            // "id" is always selected, because a matching row takes its update id from it.
            Set<String> fields = new HashSet<>(Collections.singleton("id"));
            // Besides the filter, this call fills each row's uniqueKeys and uniqueKeysContainsId
            // and adds the key fields to the selection.
            QFilter filter = getUseRightFilter(uniqueKeys, dt, value, fields);

            String selectFields = String.join(String.valueOf(','), fields);
            // Results are limited to what queryBaseData returns for this organization;
            // beforeImportData relies on the same call for its use-right check.
            DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(entity, orgId, filter, selectFields);
            Object importType = e.getOption().get("importtype");
            for (ImportDataInfo dataInfo : value) {
                eachFillDataId(importType, dataInfo, e, collection, timeTypeFields);
            }
        }
    }

    /**
     * Compares the row's key values, in uniqueKeys order, with the same fields of each record the
     * organization query returned. When "id" is a key, the first match is taken; otherwise exactly
     * one match sets the update id, and a second match clears it and cancels the row.
     */
    private void eachFillDataId(Object importType, ImportDataInfo dataInfo, InitImportDataEventArgs e, DynamicObjectCollection collection, Set<String> timeTypeFields) {
        Object[] importValueArr = new Object[dataInfo.uniqueKeys.size()];
        for (int i = 0; i < dataInfo.uniqueKeys.size(); i++) {
            importValueArr[i] = dataInfo.fieldValueMap.get(dataInfo.uniqueKeys.get(i));
        }
        // The query filter only limits each field to the set of values across the whole group, so
        // records are matched here against this row's exact value combination.
        for (DynamicObject data : collection) {
            Object[] dbValueArr = new Object[importValueArr.length];
            for (int i = 0; i < dataInfo.uniqueKeys.size(); i++) {
                dbValueArr[i] = data.get(dataInfo.uniqueKeys.get(i));
            }
            if (!equals(importValueArr, dbValueArr)) {
                continue;
            }
            Long dataId = data.getLong("id");
            dataInfo.wasValidate = true;
            // With "id" among the keys, the first matching record decides and the search stops.
            if (dataInfo.uniqueKeysContainsId) {
                dataInfo.id = dataId;
                return;
            }
            if (null == dataInfo.id) {
                dataInfo.setId(dataId);
                continue;
            }
            // For example, with key "name" and two visible records of the same name, the id is
            // removed and the row is cancelled as ambiguous.
            dataInfo.removeId();
            String msg = String.format(ResManager.loadKDString("组织%1$s存在多条数据%2$s的记录信息。", "BaseDataCreateOrgPlugin_7", "bos-bd-formplugin", new Object[0]),
                    getImportOrgTips(dataInfo), packErrorMsg(dataInfo, timeTypeFields));
            e.addCancelMessage(dataInfo.index, 0, 0, msg);
            return;
        }
        // Invalid means no record matched, or "id" was a key but no visible record matched it.
        boolean invalidData = dataInfo.id == null || (dataInfo.uniqueKeysContainsId && !dataInfo.wasValidate);
        // Only "override" cancels such rows; other import types keep them without an update id.
        if ("override".equals(importType) && invalidData) {
            String msg = String.format(ResManager.loadKDString("组织%1$s无数据%2$s的使用权，或者数据不存在。", "BaseDataCreateOrgPlugin_8", "bos-bd-formplugin", new Object[0]),
                    getImportOrgTips(dataInfo), packErrorMsg(dataInfo, timeTypeFields));
            e.addCancelMessage(dataInfo.index, 0, 0, msg);
        }
    }

    /**
     * Shows the organization by the value under the row's own importprop key, for example its
     * name.
     */
    private String getImportOrgTips(ImportDataInfo dataInfo) {
        Object createOrg = dataInfo.data.get("createorg");
        if (null == createOrg) {
            return "";
        }
        Map<String, Object> orgMap = (Map<String, Object>) createOrg;
        String importProp = (String) orgMap.get("importprop");
        return (String) orgMap.get(importProp);
    }

    /**
     * Builds "key=value" pairs joined by a full-width comma, for example "number=A01，name=Foo";
     * time keys show the raw imported text.
     */
    private String packErrorMsg(ImportDataInfo dataInfo, Set<String> timeTypeFields) {
        StringJoiner joiner = new StringJoiner("，");
        for (String uniqueKey : dataInfo.uniqueKeys) {
            if (timeTypeFields.contains(uniqueKey)) {
                joiner.add(uniqueKey + "=" + dataInfo.data.get(uniqueKey));
            } else {
                joiner.add(uniqueKey + "=" + dataInfo.fieldValueMap.get(uniqueKey));
            }
        }
        return joiner.toString();
    }

    /**
     * Registers, for each row and each key, the field actually compared (createorg, key.importProp
     * for base data fields, or the key itself) in the row's uniqueKeys and in the selection. It
     * then builds one "in" condition per field from all rows' values and joins them with and.
     */
    private QFilter getUseRightFilter(Set<String> uniqueKeys, BillEntityType dt, Collection<ImportDataInfo> collection, Set<String> selectFields) {
        // 按字段汇总查询条件的值
        Map<String, Set<Object>> filterValueMap = new HashMap<>(16);
        for (ImportDataInfo dataInfo : collection) {
            for (String key : uniqueKeys) {
                if ("id".equals(key)) {
                    // Marks the row so eachFillDataId takes the first record that matches.
                    dataInfo.uniqueKeysContainsId = true;
                }
                if ("createorg".equals(key)) {
                    selectFields.add("createorg");
                    Object orgId = dataInfo.fieldValueMap.get("createorg");
                    // The organization id is added even when it is null.
                    filterValueMap.computeIfAbsent("createorg", k -> new HashSet<>(16)).add(orgId);
                    dataInfo.uniqueKeys.add("createorg");
                } else {
                    // 基础资料的内容
                    DynamicProperty fieldProperty = dt.getProperty(key);
                    if ((fieldProperty instanceof BasedataProp)) {
                        Map<String, Object> data = (Map<String, Object>) dataInfo.data.get(key);
                        if (null != data) {
                            String importProp = (String) data.get("importprop");
                            if (StringUtils.isBlank(importProp)) {
                                // Without an importprop, a cell that has a number is matched by
                                // number, otherwise by name.
                                importProp = data.containsKey("number") ? "number" : "name";
                            }
                            String field = key + "." + importProp;
                            selectFields.add(field);
                            // The field gets a condition even if no row has a value for it, so a
                            // field with no values gives an empty "in" set.
                            filterValueMap.computeIfAbsent(field, k -> new HashSet<>(16));
                            dataInfo.uniqueKeys.add(field);
                            Object value = dataInfo.fieldValueMap.get(field);
                            if (null != value) {
                                filterValueMap.get(field).add(value);
                            }
                        }
                    } else {
                        dataInfo.uniqueKeys.add(key);
                        selectFields.add(key);
                        Object value = dataInfo.fieldValueMap.get(key);
                        filterValueMap.computeIfAbsent(key, k -> new HashSet<>(16));
                        if (null != value) {
                            filterValueMap.get(key).add(value);
                        }
                    }
                }
            }
        }

        QFilter filter = null;
        // For example, rows (A,1) and (B,2) give name in {A,B} and code in {1,2}, which can return
        // (A,2); eachFillDataId then rejects it.
        for (Map.Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            if (null == filter) {
                filter = new QFilter(entry.getKey(), "in", entry.getValue());
            } else {
                filter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
            }
        }
        return filter;
    }

    /**
     * 初始化引入字段
     *
     * @param keys           唯一性校验字段名
     * @param collection     导入数据
     * @param dt             数据体
     * @param event          初始化引入事件
     * @return 字段与查询值的映射关系
     */
    private Map<String, Set<Object>> initImportField(Set<String> keys, List<ImportDataInfo> collection, BillEntityType dt, InitImportDataEventArgs event) {
        // Collects, for each key field, the set of imported values used in the query, and stores
        // each row's converted values in its own fieldValueMap. A row whose value cannot be parsed
        // is cancelled and removed from the list.
        Map<String, Set<Object>> fieldValueMap = new HashMap<>(16);
        for (Iterator<ImportDataInfo> iterator = collection.iterator(); iterator.hasNext(); ) {
            ImportDataInfo dataInfo = iterator.next();
            for (String key : keys) {
                if ("createorg".equals(key)) {
                    Map<String, Object> org = (Map<String, Object>) dataInfo.data.get("createorg");
                    fieldValueMap.computeIfAbsent("createorg", k -> new HashSet<>(16));
                    // The id here was written by the organization resolution; unresolved rows add
                    // nothing.
                    if ((null != org) && (null != org.get("id"))) {
                        Long orgId = Long.valueOf(org.get("id").toString());
                        fieldValueMap.get("createorg").add(orgId);
                        dataInfo.fieldValueMap.put("createorg", orgId);
                    }
                    continue;
                }
                // 获取字段属性
                DynamicProperty fieldProperty = dt.getProperty(key);
                // 如果是基础资料，按导入的编码/名称取值
                if (fieldProperty instanceof BasedataProp) {
                    // 基础资料的导入值
                    Map<String, Object> json = (Map<String, Object>) dataInfo.data.get(key);
                    if (null == json) {
                        continue;
                    }
                    // 基础数据的 动态key
                    String importProp = (String) json.get("importprop");
                    if (StringUtils.isBlank(importProp)) {
                        importProp = json.containsKey("number") ? "number" : "name";
                    }
                    // 基础资料的编码/名称字段
                    String field = key + "." + importProp;
                    // The value may be null; it is still added to the query set.
                    Object value = json.get(importProp);
                    fieldValueMap.computeIfAbsent(field, k -> new HashSet<>(16)).add(value);
                    dataInfo.fieldValueMap.put(field, value);
                    // Stored under both names: getUseRightFilter reads key.importProp, and other
                    // lookups use the plain key.
                    dataInfo.fieldValueMap.put(key, value);
                } else {
                    Object v = dataInfo.data.get(key);
                    try {
                        Object value = getImportFieldValue(v, key, fieldProperty);
                        fieldValueMap.computeIfAbsent(key, k -> new HashSet<>(16)).add(value);
                        dataInfo.fieldValueMap.put(key, value);
                    } catch (Exception exception) {
                        String msg = String.format(ResManager.loadKDString("导入数据列解析异常， 列为【%1$s】，值为【%2$s】。", "BaseDataCreateOrgPlugin_6", "bos-bd-formplugin", new Object[0]), key, v);
                        logger.error(msg, exception);
                        // Clearing the flag and removing the row keep a failed row out of
                        // fillUpdateDataIds.
                        dataInfo.needValidateUseRight = false;
                        event.addCancelMessage(dataInfo.index, 0, 0, msg);
                        // The iterator's remove drops the row from the list that later steps use.
                        iterator.remove();
                        // 该行已移除，不再解析其余字段
                        break;
                    }
                }
            }
        }
        return fieldValueMap;
    }

    /**
     * Converts an imported cell to the type stored in the database so eachFillDataId can compare
     * them. Null gives the property default, multi-language maps become their string form, and
     * time text becomes seconds. Decimal strings are normalised, date-time text is parsed with the
     * property's format, and numeric text becomes a Long.
     */
    private Object getImportFieldValue(Object value, String field, DynamicProperty fieldProperty) throws ParseException {
        if (value == null) {
            return fieldProperty.getDefaultValue();
        }
        if ((fieldProperty instanceof MuliLangTextProp)) {
            return LocaleString.fromMap((Map) value).toString();
        }
        if ((fieldProperty instanceof TimeProp)) {
            return TimeProp.timeToSecond(value.toString(), field);
        }
        if (((fieldProperty instanceof DecimalProp)) && ((value instanceof String))) {
            // stripTrailingZeros plus toPlainString normalise the scale: "10.00" becomes 1E+1,
            // then "10", then the BigDecimal 10.
            return new BigDecimal(new BigDecimal((String) value).stripTrailingZeros().toPlainString());
        }
        if (((fieldProperty instanceof DateTimeProp)) && (!(value instanceof Date))) {
            // Parsing can throw ParseException, which initImportField reports as a column parse
            // error.
            return ((DateTimeProp) fieldProperty).getDateFormat().parse(value.toString());
        }
        if (((fieldProperty instanceof LongProp)) && (!(value instanceof Long))) {
            return Long.valueOf(value.toString());
        }
        return value;
    }

    /**
     * Compares position by position, and numbers of different types count as equal when their
     * values are equal: Long 12 against Integer 12 fails Objects.equals but BigDecimal("12")
     * compares as 0, so the check continues. Arrays of different lengths never match.
     */
    private boolean equals(Object[] in, Object[] db) {
        if (in == db) {
            return true;
        }
        if ((in == null) || (db == null)) {
            return false;
        }
        int length = in.length;
        if (db.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            Object a = in[i], b = db[i];
            if (!Objects.equals(a, b)) {
                // Only two Number values get the numeric comparison; a number against a string of
                // digits stays unequal.
                if ((a instanceof Number) && (b instanceof Number)) {
                    BigDecimal va = new BigDecimal(a.toString());
                    if (0 == va.compareTo(new BigDecimal(b.toString()))) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }
}
