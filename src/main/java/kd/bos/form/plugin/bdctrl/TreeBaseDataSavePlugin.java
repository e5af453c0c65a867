/*
 * Before the save transaction runs, the plugin goes through each valid tree base-data entry that
 * has a parent and is covered by its use org's parent-support filter. For each such entry it may
 * swap the entered parent for the record with the same number that the use org can see. When that
 * parent is a leaf created by another org, it personalises the parent for the use org and links
 * the entry to it. For strategy "6" outside the new model, it also saves the parent as it was
 * before the change for each subordinate org. onAddValidators registers the matching validator for
 * the same entity.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class TreeBaseDataSavePlugin extends AbstractOperationServicePlugIn {
    private static final String USEORG = "useorg";

    private static final String PARENT = "parent";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only entries that passed earlier validation are handled; an empty list ends the hook
        // with nothing changed.
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        // 是否是非自定类型
        String entityNumber = billEntityType.getName();
        // Looked up once for the entity; it later decides whether a parent owned by another org
        // may be personalised at all.
        Boolean isNoneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(entityNumber);
        // The model flag comes from the first entry's type and is applied to every entry.
        boolean isNewModel = BaseDataCommonService.isNewModel(objs.get(0).getDataEntity().getDynamicObjectType().getName());
        for (ExtendedDataEntity entity : objs) {
            DynamicObject obj = entity.getDataEntity();
            Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, PARENT);
            // A zero parent id means a root node, which needs no parent handling.
            if (parentId == 0L) {
                continue;
            }
            Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, USEORG);
            // A null filter means no parent-support control applies for this entity and use org,
            // so the entered parent is left as is.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
            // 上级校验 【上级支持性】控制策略
            if (null == baseDataFilter) {
                continue;
            }
            // Full parent record as entered; it may be replaced below by one the use org can see.
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
            // 如果分录有上级资料
            if (null != obj.get(PARENT)) {
                // restoreParentData may also rewrite the entry's parent and ctrlstrategy fields; a
                // null result means no record with the parent's number matches the filter.
                DynamicObject newParent = restoreParentData(obj, entityNumber, baseDataFilter, parentId, parent);
                if (null == newParent) {
                    // The event is cancelled but the loop goes on, so the remaining entries are
                    // still processed.
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("创建组织无权使用录入的上级资料，禁止给该上级资料添加下级。", "TreeBaseDataSavePlugin_0", "bos-bd-formplugin", new Object[0]));
                    continue;
                }
                parent = newParent;
            }
            String ctrlStrategy = parent.getString("ctrlstrategy");
            // Only a parent that is still a leaf and whose strategy is not "5" goes on to
            // personalisation.
            if (!parent.getBoolean("isleaf") || "5".equals(ctrlStrategy)) {
                continue;
            }
            // The use org is written onto the parent before handleModify, so the modified parent
            // carries the entry's use org.
            parent.set(USEORG, useOrgId);
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(parent, "createorg");
            // Example: a parent created by org 100 with an entry used by org 100 needs nothing
            // more; a zero creator is skipped too.
            if (createOrgId == 0L || createOrgId.equals(useOrgId)) {
                continue;
            }
            // 非自定类型的资料不允许个性化
            if (isNoneCustomEntity) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("资料类型不允许个性化。", "TreeBaseDataSavePlugin_1", "bos-bd-formplugin", new Object[0]));
                continue;
            }
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // Snapshot taken before handleModify changes the parent; its id is set back to the
            // entered parent id so it still refers to the original record.
            DynamicObject oldParent = (DynamicObject) cloneUtils.clone(parent);
            oldParent.set("id", parentId);
            BaseDataServiceHelper.handleModify(parent);
            // The entry now points at the personalised parent instead of the original.
            obj.set(PARENT, parent);
            if ("6".equals(ctrlStrategy) && !isNewModel) {
                // 共享型需要向下复制上级数据
                List<Long> orgIds = new ArrayList<>();
                orgIds.add(useOrgId);
                String ctrlStgyView = BaseDataServiceHelper.getCtrlStgyViewSchema(obj.getDataEntityType().toString());
                // The view id is parsed from the strategy view schema string, so a non-numeric
                // schema throws NumberFormatException here.
                List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(Long.parseLong(ctrlStgyView)), orgIds, false);
                if (subOrgIds != null && !subOrgIds.isEmpty()) {
                    // The snapshot, keyed by the entered parent id and its creating org, is saved
                    // for the subordinate orgs; nothing is written when there are none.
                    BaseDataServiceHelper.saveBaseDataExc(oldParent, parentId, createOrgId, subOrgIds);
                }
            }
        }
    }

    /**
     * 校验上级支持性控制策略不符合校验:
     * 1. 上级支持性控制策略 被修改
     * 2. 上级数据Id 被修改
     * 如果上级支持性控制策略内容修改，则回退。
     * 如果上级数据Id,需要转换。
     *
     * @param obj              当前分录数据包
     * @param entityNumber     单据类型
     * @param baseDataFilter   上级支持性条件
     * @param parentId         录入上级数据主键
     * @param oldParent        录入上级数据包
     * @return DynamicObject   最终上级数据包，返回 null 代表校验不通过
     */
    private DynamicObject restoreParentData(DynamicObject obj, String entityNumber, QFilter baseDataFilter, Long parentId, DynamicObject oldParent) {
        // Matching is by number: the entered parent's number is looked up again under the use
        // org's parent-support filter, selecting only the id.
        String number = oldParent.getString("number");
        QFilter[] filters = {baseDataFilter, new QFilter("number", "=", number)};
        String selectProp = "id";
        DynamicObject newParent = BusinessDataServiceHelper.loadSingle(entityNumber, selectProp, filters);
        if (null == newParent) {
            return null;
        }
        Long newParentId = newParent.getLong("id");
        // 如果录入上级和转换后上级一致，则不需要修改上级
        if (parentId.equals(newParentId)) {
            return oldParent;
        }
        // 转换后的上级有可能与录入的上级支持性管控策略不同，需要校验是否修改支持性管控策略
        newParent = BusinessDataServiceHelper.loadSingle(newParentId, entityNumber);
        setCtrlstrategy(newParent, obj);
        // 如果上级是同一个实例则无需修改
        if (!oldParent.getPkValue().equals(newParent.getPkValue())) {
            // The entry's parent is replaced only when the primary keys differ.
            obj.set("parent", newParent);
        }
        return newParent;
    }

    /**
     * 提供给上级支持性控制策略的校验方法:
     * 如果上级支持性控制策略内容修改，则回退。
     */
    private void setCtrlstrategy(DynamicObject parent, DynamicObject obj) {
        // The entry's strategy is overwritten with the parent's whenever they differ, so the entry
        // follows the converted parent.
        String parentCtrlstrategy = parent.getString("ctrlstrategy");
        String objCtrlstrategy = obj.getString("ctrlstrategy");
        if (!parentCtrlstrategy.equals(objCtrlstrategy)) {
            obj.set("ctrlstrategy", parentCtrlstrategy);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Keyed with this operation's entity name so the validator queries the same entity.
        TreeBaseDataSaveValidator validator = new TreeBaseDataSaveValidator();
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
