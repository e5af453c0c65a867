/*
 * Adds organization-based filters to base data lists and tree lists raised through the
 * custom-controller event. It resolves the entity number from the tree plugin's group property or
 * from the list's form id, gathers the business and use organization ids, and asks the permission
 * service for a data-rule filter when the entity has an app id. New-model entities get a use-range
 * filter from custom parameters written straight into the event's filter list. Other entities get
 * the data-permission filter plus a use-range filter from BaseDataServiceHelper, unless a list
 * filter contains "_U".
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料公共过滤条件控制
 */
public class BasedataFilterController extends AbstractBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();

        String entityNumber = null;
        List<QFilter> billListFilters = null; // 为了参照数据过滤，过滤TreeList的默认过滤条件

        // From a tree-list plugin the entity comes from the tree's group property and the tree
        // filters are used; otherwise the list's form id and list filters are used.
        if (event.getSource() instanceof TemplateTreePlugin) {
            TemplateTreePlugin templateTreePlugin = (TemplateTreePlugin) event.getSource();
            TreeListModel treeListModel = (TreeListModel) templateTreePlugin.getTreeListView().getTreeModel();
            BasedataEntityType entityType = treeListModel.getGroupProp().getEntityType();
            entityNumber = entityType.getName();
            billListFilters = listShowParameter.getTreeFilterParameter().getQFilters();
        } else {
            entityNumber = listShowParameter.getBillFormId();
            billListFilters = listShowParameter.getListFilterParameter().getQFilters();
        }

        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }

        // 基础资料号的元数据内部号码
        final String entityType = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        
        List<Long> orgIdList = listShowParameter.getUseOrgIds(); // 业务组织
        if (orgIdList == null) {
            orgIdList = new ArrayList<Long>(1);
        } else {
			// Each id is re-parsed through its string form, so every element ends up a Long
			// whatever numeric type it held, e.g. an Integer 100 becomes Long 100.
			List<Long> tempOrgList = new ArrayList<Long>(orgIdList.size());
			for (Object orgId : orgIdList) {
				tempOrgList.add(Long.valueOf(String.valueOf(orgId)));
			}
			orgIdList = tempOrgList;
        }
        
        // A use org of 0 means none was chosen, so it is not added; with no business orgs either,
        // the list stays empty and the method returns without any filter.
        final long useOrgId = listShowParameter.getUseOrgId(); // 使用组织
        if (0 != useOrgId) {
            orgIdList.add(Long.valueOf(useOrgId));
        }
        
        if (CollectionUtils.isEmpty(orgIdList)) { // 使用组织为空无需过滤了
            return;
        }
        QFilter dataPermissionFilter = null;
        // 读取基础资料授权
        long userId = RequestContext.get().getCurrUserId();
        
        // The data-permission filter is only built when the entity's metadata has an app id;
        // otherwise it stays null and is skipped below.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
        if(null!=met && null!=met.getAppId()){
            // 应用ID
            final String appId = met.getAppId();
            PermissionService service = ServiceFactory.getService(PermissionService.class);
            // The fixed identifier string is passed as the permission item, together with every
            // collected org id, to get a rule filter without dimension.
            dataPermissionFilter = service.getDataRuleWithoutDim(userId, appId, entityType, "47150e89000000ac",
                    orgIdList);
        }
        // The new-model path edits the event's filter list in place and returns, so
        // billListFilters and the use-range helper below are never used for such entities.
        if (BaseDataCommonService.isNewModel(entityType)) {// 新模型数据范围过滤读取过滤条件
            
            List<QFilter> filters = event.getQfilters();
            Iterator<QFilter> iterator = filters.iterator();
            while (iterator.hasNext()) {
                QFilter filter = iterator.next();
                if (null == filter) {
                    continue;
                }
                String property = filter.getProperty();
                if (null != property) {
                    // Only the first filter whose property contains "bitindex" is removed, because
                    // the loop breaks right after the removal.
                    if (property.contains("bitindex")) {
                        iterator.remove();
                        break;
                    }
                }
            }
            Object searchMark = listShowParameter.getCustomParam("bd_list_common_search");// 是否是点击查询按钮刷新
            boolean isCommonSearch = (null != searchMark) && (boolean) searchMark;
            // After a search-button refresh the search filter parameter is read, otherwise the
            // default use-range one; a String value is deserialized, anything else is cast to
            // QFilter.
            String filterKey = isCommonSearch ? "bd_list_common_search_filter" : "bd_use_filter_default";
            Object useRangParam = listShowParameter.getCustomParam(filterKey);
            if (null != useRangParam) {
                if (useRangParam instanceof String) {// 序列化后的过滤条件
                    filters.add(QFilter.fromSerializedString(useRangParam.toString()));
                } else {
                    filters.add((QFilter) useRangParam);
                }
            }
            if (dataPermissionFilter != null) {
                filters.add(dataPermissionFilter);
            }
            return;
        }

        if (null != dataPermissionFilter) {
            event.addQFilter(dataPermissionFilter);
        }
        
        // The data-permission filter is already added, so returning here drops only the use-range
        // filter.
        if (!CollectionUtils.isEmpty(billListFilters)) { // 参照数据进行调用的时候直接使用TreeList默认过滤条件
            for (QFilter qfilter : billListFilters) {
                // Any filter whose text contains "_U" after its first character stops processing.
                if (qfilter.toString().indexOf("_U") > 0) { // 手动LIST界面加的过滤条件不处理
                    return;
                }
            }
        }

        // 使用范围过滤
        QFilter baseDataUseRangefilter = null;
        // One org gets the single-org filter; several orgs use the multi-org variant, which
        // removes duplicates unless "isRemoveDuplicate" is "0" and always keeps them for tree-type
        // entities.
        if (orgIdList.size() == 1) { // 单个组织
            baseDataUseRangefilter = BaseDataServiceHelper
                    .getBaseDataFilter(entityType, orgIdList.get(0));
        } else {// 多个组织
            String isRemoveDupParam = (String) listShowParameter.getCustomParam("isRemoveDuplicate");
            boolean isRemoveDup = !"0".equals(isRemoveDupParam) && !BaseDataCommonService.isTreeType(entityType);//基础资料树形不去重
            baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType,
                    orgIdList, isRemoveDup);
        }
        if (baseDataUseRangefilter != null) {
            event.addQFilter(baseDataUseRangefilter);
        }
    }
}
