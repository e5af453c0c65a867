/*
 * Stops cancelling the assignment of tree-shaped base data when a selected non-leaf record has a
 * direct child that was not selected but is still available to the current org.
 * otherBusinessValidate runs the parent checks first. It then loads the direct children of the
 * selection and finds which of them are selectable for the org. It records the number of every
 * parent left with such a child, and validateAndTip reports those numbers and returns false. The
 * recorded numbers live in an instance field shared between these two methods.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeBaseDataCancelAssignPreValidator extends BaseDataCancelAssignPreValidator {

    private static final String FIELD_LONG_NUMBER = "longnumber";
    private static final String FIELD_IS_LEAF = "isleaf";
    private static final String FIELD_PARENT_ID = "parent.id";
    /**
     * Filled only by otherBusinessValidate and never emptied in this class, so numbers stay for
     * the life of the instance.
     */
    private Set<String> unableCancelDataNumSet = new HashSet<>(16);
    private Long currentOrgId;

    public TreeBaseDataCancelAssignPreValidator(IFormView view, String entity, Long currentOrgId, String type) {
        super(view, entity, type);
        this.currentOrgId = currentOrgId;
    }

    @Override
    Set<String> getSelectFields() {
        Set<String> selectFields = super.getSelectFields();
        // isleaf lets single leaves and leaf rows skip the child check, and longnumber is needed
        // for the ordering below.
        selectFields.addAll(Arrays.asList(FIELD_LONG_NUMBER, FIELD_IS_LEAF));
        return selectFields;
    }

    @Override
    String getOrderBys() {
        return FIELD_LONG_NUMBER;
    }

    @Override
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        if (!super.otherBusinessValidate(currentOrgId, collection, dataIds)) {
            return false;
        }
        // 没有数据，或只选择一条数据且数据为叶子节点，不需要校验
        if (CollectionUtils.isEmpty(collection) || (1 == collection.size() && collection.get(0).getBoolean(FIELD_IS_LEAF))) {
            return true;
        }
        // 校验所选非叶子数据是否存在未勾选的下级数据
        Set<Long> unableCancelDataIds = getUnableCancelDataIds(dataIds);
        for (DynamicObject data : collection) {
            if (data.getBoolean(FIELD_IS_LEAF)) {
                continue;
            }
            Long dataId = data.getLong("id");
            // 存在未勾选的可选下级数据，不可取消分配
            if (unableCancelDataIds.contains(dataId)) {
                // The business number from the parent's numberField, not the id, is what the tip
                // shows.
                unableCancelDataNumSet.add(data.getString(numberField));
            }
        }
        return validateAndTip();
    }

    /**
     * 根据所选数据找出存在未勾选且可选下级数据的数据id
     *
     * @param dataIds      所选的数据
     * @return 上级数据id集合
     */
    private Set<Long> getUnableCancelDataIds(List<Long> dataIds) {
        // A copy of the selection as a set, for quick membership checks on each child.
        Set<Long> idSet = new HashSet<>(dataIds);
        String selectFields = "id," + FIELD_PARENT_ID;
        QFilter[] filters = {new QFilter(FIELD_PARENT_ID, "in", dataIds)};
        // Only direct children, whose parent is in the selection, are loaded; the map is keyed by
        // child id.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
        if (dynamicObjectMap.isEmpty()) {
            return Collections.emptySet();
        }
        // 可选择的数据
        Set<Long> ableSelectDataIds = getAbleSelectDataIds(dataIds, dynamicObjectMap);
        Set<Long> unableCancelDataIds = new HashSet<>(16);
        for (DynamicObject data : dynamicObjectMap.values()) {
            Long pid = data.getLong(FIELD_PARENT_ID);
            Long dataId = data.getLong("id");
            // 如果没有选，且下级有可选择数据，则不能取消分配
            if (!idSet.contains(dataId) && ableSelectDataIds.contains(dataId)) {
                unableCancelDataIds.add(pid);
            }
        }
        return unableCancelDataIds;
    }

    /**
     * 获取所有可选数据
     *
     * @param dataIds      所选数据
     * @param dataMap      所选数据下一层数据
     * @return 可选树形数据
     */
    private Set<Long> getAbleSelectDataIds(List<Long> dataIds, Map<Object, DynamicObject> dataMap) {
        // Candidates are the selected ids plus every loaded child id, later narrowed to those the
        // current org can use.
        Set<Long> ableSelectDataIds = new HashSet<>(dataIds);
        dataMap.keySet().forEach((dataId) -> ableSelectDataIds.add(Long.valueOf(dataId.toString())));
        // New-model entities keep only the candidates found in the assign-type data list for the
        // current org.
        if (BaseDataCommonService.isNewModel(this.entity)) {
            Set<Long> allDataList = new HashSet<>(new AssignQueryService(this.entity).getAssignTypeDataList(this.entity, this.currentOrgId));
            ableSelectDataIds.retainAll(allDataList);
            return ableSelectDataIds;
        }
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        // Other entities read the entity's _u table for rows whose fuseorgid is the current org,
        // limited to the candidate ids by appendIn.
        builder.append(String.format("select fdataid from %s_u where fuseorgid = %s and ", dt.getAlias(), currentOrgId));
        builder.appendIn("fdataid", ableSelectDataIds.toArray());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, (ResultSet rs) -> {
            Set<Long> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getLong("fdataid"));
            }
            return result;
        });
    }

    private String getTip(String number) {
        // The %1$s placeholder receives the data number.
        String msg = ResManager.loadKDString("%1$s：存在下级数据，取消分配时必须勾选所有下级数据才能取消分配。", "TreeBaseDataCancelAssignPreValidator_0", "bos-bd-formplugin", new Object[0]);
        return String.format(msg, number);
    }

    private boolean validateAndTip() {
        if (unableCancelDataNumSet.isEmpty()) {
            return true;
        }
        // One blocked record gives a short tip notification; several give one message with each
        // tip on its own CRLF-separated line.
        if (1 == unableCancelDataNumSet.size()) {
            for (String value : unableCancelDataNumSet) {
                getView().showTipNotification(getTip(value));
            }
        } else {
            String title = ResManager.loadKDString("禁止取消分配。", "TreeBaseDataCancelAssignPreValidator_1", "bos-bd-formplugin", new Object[0]);
            StringJoiner joiner = new StringJoiner("\r\n");
            for (String value : unableCancelDataNumSet) {
                joiner.add(getTip(value));
            }
            getView().showMessage(title, joiner.toString(), MessageTypes.Default);
        }
        // Returning false makes otherBusinessValidate fail, so the cancel does not proceed.
        return false;
    }
}
