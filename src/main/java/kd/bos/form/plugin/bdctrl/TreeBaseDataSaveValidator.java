/*
 * Validates saves of tree base data in two stages. During the loop it groups entries by non-zero
 * parent id. If the option is on, it also checks each new entry's parent at once through
 * checkAddDatas, which throws, so the first failure stops the whole validation. After the loop,
 * the grouped parents that are still leaves go in one call to the entity's base-data control
 * plugin. Each message it returns is added to every entry under that parent.
 * checkCreateOrgIsCurrentOrg backs the rule in checkAddDatas for strategies "5" and "6".
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * Runs parent-support control on entries whose parent is still a leaf. When the "base_date_save"
 * option is on, it also checks the parent of each new entry.
 */
public class TreeBaseDataSaveValidator extends AbstractValidator {

    private static final String PROP_PARENT = "parent";
    private static final String PROP_IS_LEAF = "isleaf";
    public static final String USEORGID = "useorgId";
    private static final String USEORG = "useorg";
    private static final String BASEDATASAVE = "base_date_save";

    @Override
    public void validate() {
        Long parentId = 0L;
        Long id = 0L;
        Long useOrgId = 0L;
        // The option is read as text and parsed; a missing option defaults to "false", and any
        // text other than "true" in any letter case also counts as off.
        Boolean isBaseDataSaveOption = Boolean.valueOf(getOption().getVariableValue(BASEDATASAVE, String.valueOf(false)));
        // Keyed by parent id; every entry under a parent receives that parent's error.
        Map<Long, List<ExtendedDataEntity>> parentDataMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject baseData = dataEntity.getDataEntity();
            parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(baseData, PROP_PARENT);
            if(parentId != 0L){
                parentDataMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dataEntity);
            }
            // id, useOrgId and parentId are overwritten on each pass; a new entry's parent is
            // checked at the end of its pass.
            if(isBaseDataSaveOption){
                // The entry's own id; zero marks an entry not yet saved, which is the case checked
                // below.
                id = (Long) dataEntity.getDataEntity().get("id");
                // useorg may be held as a referenced record or as a raw Long id; if neither,
                // useOrgId keeps the value left by an earlier entry, or 0 for the first.
                if(dataEntity.getDataEntity().get(USEORG) instanceof DynamicObject){
                    DynamicObject useorg = baseData.getDynamicObject(USEORG);
                    useOrgId = (Long) useorg.getPkValue();
                }else {
                    if(baseData.get(USEORG) instanceof Long){
                        useOrgId = (Long) baseData.get(USEORG);
                    }
                }
                // 分录上级资料校验
                if(id == 0L){
                    // A failure here throws KDBizException, so a bad new entry aborts validation
                    // instead of adding an error message.
                    checkAddDatas(parentId,useOrgId);
                }
            }
        }
        // Nothing further to check when every entry is a root.
        if(parentDataMap.size() == 0){
            return;
        }
        // 保存时，上级校验控制策略。
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityKey);
        // Entities without a control plugin skip the parent-support check.
        if (baseDataCtrlPlugin == null) {
            return;
        }
        // 查询出是子节点的上级id
        List<Long> dataIds = new ArrayList<>(1);
        // Only parents whose isleaf flag is true are passed on; parents with isleaf false skip the
        // control check.
        QFilter[] filters = {new QFilter("id", "in", parentDataMap.keySet().toArray())
                , new QFilter(PROP_IS_LEAF, "=", Boolean.TRUE)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entityKey, "id", filters);
        if (CollectionUtils.isEmpty(collection))
            return;
        collection.forEach(p -> dataIds.add(p.getLong("id")));
        // 上级支持性控制策略校验
        Map<Long, String> checkResult = baseDataCtrlPlugin.checkBeforeAddSubData(entityKey, dataIds);
        if (checkResult != null && checkResult.size() > 0) {
            for (Map.Entry<Long, String> entry : checkResult.entrySet()) {
                Long pid = entry.getKey();
                String result = entry.getValue();
                String errorMsg = String.format(ResManager.loadKDString("保存失败，原因：上级校验失败。%s",
                        "TreeBaseDataSaveValidator_0", "bos-bd-formplugin"), result);
                // Example: entries A and B both under parent 7; one failure for 7 adds the same
                // message to both.
                for (ExtendedDataEntity dataEntity : parentDataMap.get(pid)) {
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 下级数据校验
     *
     * @param parentId 父id
     * @param useOrgId 使用组织id
     */
    private void checkAddDatas(Long parentId, Long useOrgId) {
        // A zero parent id returns before anything is loaded; otherwise the parent comes from
        // cache.
        String entity = getEntityKey();
        if (parentId == 0L) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(parentId, entity);
        BaseDataCustomService service = new BaseDataCustomService(entity);
        // 下级资料存在
        Map<Long, String> customOrgInfo = service.getCustomOrgInfo(obj, useOrgId);
        if (!CollectionUtils.isEmpty(customOrgInfo)) {
            String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
            String number = obj.getString("number");
            String errorMsg = String.format(
                    ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料.",
                    "BaseDataTreeListPlugin_2", "bos-bd-formplugin"), number, orgName);
            throw new KDBizException(errorMsg);
        }
        // 控制策略不允许创建多组织下级,如：共享型
        String ctrlstrategy = obj.getString("ctrlstrategy");
        // A parent without a strategy passes.
        if (StringUtils.isBlank(ctrlstrategy)) {
            return;
        }
        // For strategies "5" and "6", which the message calls shared, the parent's creating org
        // must equal the use org.
        if ("5".equals(ctrlstrategy) || "6".equals(ctrlstrategy)) {
            boolean isCurrentOrg = checkCreateOrgIsCurrentOrg(parentId,useOrgId);
            if (!isCurrentOrg) {
                throw new KDBizException(ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。",
                        "BaseDataTreeListPlugin_1", "bos-bd-formplugin"));
            }
        }
    }

    /**
     * 校验上级数据的创建组织是否为当前使用组织，不是则返回false，阻断提交
     *
     * @param parentId 父id
     * @param useOrgId 使用组织id
     * @return 创建组织是否与使用组织一致
     */
    private boolean checkCreateOrgIsCurrentOrg(Long parentId, Long useOrgId) {
        String entity = getEntityKey();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        // The master-id property name is taken from the entity, so the select list follows its
        // model.
        String selectFields = "id, createOrg," + masteridPropName + ",number";
        DynamicObject[] dyCol = BusinessDataServiceHelper.load(entity,selectFields,new QFilter[] {
                new QFilter("id", "=", parentId)
        });
        // If no record is found the loop does not run and the check passes; example: creator 100
        // against use org 200 returns false.
        for(DynamicObject dynamicObject : dyCol){
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dynamicObject, "createorg");
            if(!createOrgId.equals(useOrgId)){
                return false;
            }
        }
        return true;
    }
}
