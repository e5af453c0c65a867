/*
 * Lists assistant data and its groups limited to one organization and the organizations below it.
 * getGroupNodes resolves that organization from the page cache, a custom show parameter, the login
 * organization or the user's permitted organizations, and writes it to the page cache under
 * "createOrg". It also drops groups whose control view or creating organization falls outside that
 * scope. setFilter later reads the same cache entry, or an orgId from the parent page, and adds a
 * creating-organization filter chosen by the selected tree node. If no organization is resolved,
 * setFilter adds no organization filter.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 辅助资料查询插件, 加载所有公有+私有辅助资料（含下级组织私有）
 */
public class AssistantLowerDataQuery extends AssistantTreeListEdit {
    /**
     * Written to only in filterGroup, when it looks up the subordinates of a control view.
     */
    private static Log log = LogFactory.getLog(AssistantLowerDataQuery.class);
    private static final String MYROOT = "myroot";
    private static final String GROUP_FIELD_FID = "group";
    private static final String PREFIX_CLOUD = "cloud_";
    private static final String CREATEORG_FILEDNAME = "createorg.id";
    private static final String CREATEORG = "createOrg";
    private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    /**
     * View number used for subordinate lookups on the root and cloud nodes and when expanding a
     * search organization.
     */
    private static final String DEFAULT_FUNC = "16";
    private static final String PARENT = "parent";
    private static final String ID="id";
    private static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    private static final String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * Always sets the ordering, then adds a main-org filter whose form depends on the current tree
     * node: nothing, root, cloud or group.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 按分组编码、编码、序号排序
        e.setOrderBy("group.number,number,seq");

        // 过滤当前用户下级组织
        String parentViewPageId = getView().getFormShowParameter().getParentPageId();
        // A null view, for example when there is no parent page, leaves orgId null so the page
        // cache decides.
        IFormView iFormView = getView().getViewNoPlugin(parentViewPageId);

        // 初始化创建组织， 关联列表查询跳转时，传入组织id
        Object orgId = null;
        if (null != iFormView) {
            FormShowParameter formShowParameter =
                    getView().getViewNoPlugin(parentViewPageId).getFormShowParameter();
            // An orgId passed by the calling page takes priority over the cached organization.
            orgId = formShowParameter.getCustomParam("orgId");
        }
        // 列表查询，获取orgId
        IPageCache pageCache = getView().getService(IPageCache.class);
        // Filled by getGroupNodes, so the tree must have been built before this yields a value.
        String createOrg = pageCache.get(CREATEORG);
        if (orgId != null) {
            createOrg = orgId.toString();
        }
        // Without an organization the list keeps only the ordering and is not narrowed by
        // organization.
        if (StringUtils.isBlank(createOrg)) {
            return;
        }

        // A non-numeric value throws NumberFormatException here.
        long createOrgId = Long.parseLong(createOrg);

        String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
        if (null == currentNodeId) { // 不加载数据
            // The comparison is always false, so the list loads no rows while no node is selected.
            QFilter unLoadDataFilter = new QFilter("1", "!=", 1);
            e.setMainOrgQFilter(unLoadDataFilter);
        } else if (MYROOT.equals(currentNodeId)) {

            // 查询数据在指定查询条件组织拥有权限 范围内 【指定查询条件特殊含义，加载所有公有数据
            QFilter orgFilter = getSubOrgCtrlFilter(createOrgId);
            // Root node: rows created by createOrgId or its subordinates in the default view.
            e.setMainOrgQFilter(orgFilter);
        } else if (currentNodeId.startsWith(PREFIX_CLOUD)) {

            // 加载云节点
            QFilter orgFilter = getSubOrgCtrlFilter(createOrgId);

            // Rebuilds every visible group node, so the filter covers all permitted groups rather
            // than only those under this cloud, e.g. nodes "101" and "102" give group.id in [101,
            // 102].
            List<TreeNode> groupNodes = getGroupNodes();
            List<Long> groupIds = new ArrayList<>(groupNodes.size());
            groupNodes.forEach(groupNode -> {
                groupIds.add(Long.valueOf(groupNode.getId()));
            });
            // Group ids are numeric strings set in getGroupNodes, so Long.valueOf succeeds for
            // them.
            QFilter goupFilter = new QFilter(GROUP_FIELD_FID + "." + ID, "in", groupIds);
            orgFilter.and(goupFilter);
            e.setMainOrgQFilter(orgFilter);
        } else {
            // Any other node id is taken as a group id and must be numeric.
            QFilter qFilter = getSubDataFilter(Long.valueOf(currentNodeId), createOrgId);
            e.setMainOrgQFilter(qFilter);
        }
    }

    /**
     * Same scope as getSubOrgCtrlFilter, but the subordinates come from the control view
     * configured for the group instead of the default view.
     */
    private QFilter getSubDataFilter(Long currentNodeId, long createOrgId) {
        // 辅助资料配置
        String viewId = AssistantDataServiceHelper.getAssistantDataCtrlView(currentNodeId);
        // 选择组织及下级组织作为基准组织，查询指定控制视图（辅助资料配置的） 下属组织
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        List<Long> allSubordinateOrgs =
                OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgIds, true);

        // 查询数据在指定查询条件组织拥有权限 范围内
        return new QFilter(CREATEORG_FILEDNAME, "in", allSubordinateOrgs);
    }

    /**
     * Scope for the root and cloud nodes, built from the default view.
     */
    private QFilter getSubOrgCtrlFilter(long createOrgId) {
        // 选择组织及下级组织作为基准组织，查询默认控制视图 下属组织
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        List<Long> allSubordinateOrgs =
                OrgUnitServiceHelper.getAllSubordinateOrgs(DEFAULT_FUNC, orgIds, true);

        // 查询数据在指定查询条件组织拥有权限 范围内 【指定查询条件特殊含义，加载所有公有数据
        return new QFilter(CREATEORG_FILEDNAME, "in", allSubordinateOrgs);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Hides new, edit and delete so the list can only be queried.
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        //查询时增加选项，将下级选中
        List<Long> orgs = args.getSelectMainOrgIds();
        // Adds to the list returned by the event in place, so that list must accept additions.
        // Only the first selected organization is expanded. An organization returned by the lookup
        // that is already selected appears twice.
        if (!orgs.isEmpty()) {
            List<Long> mainOrgs = new ArrayList<>(1);
            mainOrgs.add(orgs.get(0));
            IOrgService orgService = ServiceFactory.getService(IOrgService.class);
            List<Long> orgIds = orgService.getAllSubordinateOrgs(DEFAULT_FUNC, mainOrgs, true);
            for (int i = 0; i < orgIds.size(); i++) {
                orgs.add(orgIds.get(i));
            }
            FilterContainer filtercontainer = getControl("filtercontainerap");
            filtercontainer.setSelectedMainOrgIds(orgs);
        }

    }

    /**
     * 过滤组织
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Parent filtering runs first; the filter set below replaces any list the parent set.
        super.filterContainerBeforeF7Select(args);

        // 过滤当前用户下级组织
        long userId = RequestContext.get().getCurrUserId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
        String appNumber = getView().getFormShowParameter().getAppId();

        // appid stays null when the form has no app number; the entity's own app id is used only
        // when the app lookup throws.
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        // Same permission query as getCreatorOrg, so the F7 offers the organizations that can be
        // chosen as default.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid,
                ASSISTANT_DATA_ENTITYID, "47150e89000000ac");

        // 无全局的数据权限
        if (!result.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            // Restricts the organization F7 by id to permitted organizations; users with
            // permission on all organizations get no restriction.
            QFilter filter = new QFilter(ID, "in", hasPermOrgs);

            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);
            args.setQfilters(filters);
        }

    }

    /**
     * 重写获取组织节点任务逻辑
     */
    @Override
    List<TreeNode> getGroupNodes() {

        // 查询所有组信息
        List<TreeNode> groupNodes = new ArrayList<>(10);

        // Columns needed by filterGroup (createorg, ctrlview) and for building nodes.
        String fields = "id, number, name, parent, fbizcloudid,createorg,ctrlview";
        QFilter[] filters = null;

        // 查询条件组织
        Long createOrgId = 0L;
        // Caching the organization here lets later calls and setFilter reuse it; createOrgId stays
        // 0 when none is found.
        String createOrg = getCreatorOrg();
        if (StringUtils.isNotBlank(createOrg)) {
            getPageCache().put(CREATEORG, createOrg);
            createOrgId = Long.parseLong(createOrg);
        }

        // Loads every group; scope is applied in memory by filterGroup.
        DynamicObject[] objects =
                BusinessDataServiceHelper.load(ASSISTANT_GROUP_ENTITYID, fields, null);

        // 视图有当前顶层组织
        HashMap<String, List<Long>> viewSubordinateMap = new HashMap<>();
        List<String> allViewFunclist = new ArrayList<>();
        List<String> allNotHaveView = new ArrayList<>();
        for (DynamicObject object : objects) {

            // 创建组织
            if(filterGroup(object, createOrgId, viewSubordinateMap, allViewFunclist, allNotHaveView)){
                continue;
            }
            TreeNode node = new TreeNode();
            node.setText(object.getLocaleString("name").toString());
            node.setId(object.getString("id"));
            node.setData(GROUP_FIELD_FID);

            String bizCloudId = "";
            // Groups without a business cloud are never shown; top-level groups hang under
            // "cloud_" plus the cloud id, e.g. cloud 7 gives "cloud_7".
            if (object.getDynamicObject("fbizcloudid") != null) {
                bizCloudId = object.getDynamicObject("fbizcloudid").getString("id");
                DynamicObject parent = object.getDynamicObject(PARENT);
                if (parent != null) {
                    node.setParentid(String.valueOf(parent.getLong("id")));
                } else {
                    node.setParentid(PREFIX_CLOUD + bizCloudId);
                }
                groupNodes.add(node);
            }
        }
        return groupNodes;
    }

    /**
     * Returns true to skip the group. It also records results in the caller's collections.
     */
    private boolean filterGroup(DynamicObject object, Long orgId, HashMap<String, List<Long>> viewSubordinateMap, List<String> allViewFunclist, List<String> allNotHaveView) {

        DynamicObject groupCreateOrg = object.getDynamicObject("createorg");
        // 判断创建组织数据合理性
        if(groupCreateOrg == null ){
            // Groups without a creating organization or control view are skipped.
            return true;
        }
        Long groupOrgId = groupCreateOrg.getLong("id");

        // 判断视图是否合理
        DynamicObject ctrlView = object.getDynamicObject("ctrlview");
        if(ctrlView ==null){
            return true;
        }

        String ctrlViewNumber = ctrlView.getString("number");

        // 不包含该视图数据
        if(!allViewFunclist.contains(ctrlViewNumber) && allNotHaveView.contains(ctrlViewNumber)){
            return true;
        }

        //判断当前组织是否有该视图的职能
        if(!allViewFunclist.contains(ctrlViewNumber) && !allNotHaveView.contains(ctrlViewNumber)){
            // First time this view is seen: the function check is remembered as having or lacking,
            // so it runs once per view.
            if(!OrgUnitServiceHelper.checkOrgFunction(orgId,ctrlViewNumber)){
                allNotHaveView.add(ctrlViewNumber);
                return true;
            }else {
                allViewFunclist.add(ctrlViewNumber);
            }
        }

        // 分组由当前组织创建， 正确返回
        if(groupOrgId != null && groupOrgId.equals(orgId)){
            return false;
        }

        // 判断当前组织在指定的视图所辖范围
        List<Long> allSubordinateIds = viewSubordinateMap.get(ctrlViewNumber);
        // An empty result is treated like a cache miss, so that view is queried again for the next
        // group.
        if(CollectionUtils.isEmpty(allSubordinateIds)){
            ArrayList<Long> orglist = new ArrayList<>(1);
            orglist.add(orgId);

            allSubordinateIds = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewNumber, orglist, true);
            log.info("查询视图","当前组织"+orgId+"控制视图"+ctrlViewNumber+"下级组织 【"+ SerializationUtils.toJsonString(allSubordinateIds)+"】");
            viewSubordinateMap.put(ctrlViewNumber,allSubordinateIds);
        }
        // 判断从属关系
        if(allSubordinateIds.contains(groupCreateOrg.getLong("id"))){
            return false;
        }
        // 其他情况， 过滤数据
        return true;
    }

    /**
     * 用户登录用户，按照权限过滤组织
     *
     * @return 用户登录组织
     */
    private String getCreatorOrg() {
        // 过滤当前用户下级组织
        long userId = RequestContext.get().getCurrUserId();
        // The permission result is computed before the cache checks below, although only the last
        // branch uses it.
        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);

        // 获取应用信息
        String appNumber = getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid,
                ASSISTANT_DATA_ENTITYID, "47150e89000000ac");

        // 获取默认组织
        String createOrg = getPageCache().get(CREATEORG);
        // Order of precedence: page cache, then the createOrg custom parameter, then the login
        // organization checked against permissions.
        if (createOrg != null) {
            return createOrg;
        }
        Object showOrg = getView().getFormShowParameter().getCustomParam(CREATEORG);
        if (showOrg != null) {
            return showOrg.toString();
        }

        // 得到登录组织
        String defaultOrg = String.valueOf(RequestContext.get().getOrgId());
        // With restricted permission, the login organization is kept if permitted; otherwise the
        // first permitted one is used. For example, login 5 and permitted [8, 9] give "8". An
        // empty permitted list keeps the login organization.
        if (!result.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = result.getHasPermOrgs();

            // 有组织重置为有权限的组织
            if (StringUtils.isBlank(createOrg)) {
                // 设置为最新操作的组织
                long longinOrg = RequestContext.get().getOrgId();
                if (hasPermOrgs.contains(longinOrg)) {
                    defaultOrg = String.valueOf(longinOrg);
                    return defaultOrg;
                }

                // 默认重置为有权限的组织
                if (!hasPermOrgs.isEmpty()) {
                    defaultOrg = hasPermOrgs.get(0).toString();
                }
            }
        }

        return defaultOrg;
    }

}
