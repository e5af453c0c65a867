/*
 * Drives a list form that assigns base-data records to organizations, using a tree of
 * organizations under a control view. The form's custom parameters supply the entity number, the
 * record ids and the using org. Setup filters the record lists to those ids and, for tree-type
 * entities, widens them through an auto-assign check. It also caches the control-unit org tree in
 * the page cache as JSON, which later tree expansion and check handling read back. The control
 * strategy stored at setup selects either level-by-level assignment ("1") or free assignment
 * (otherwise), and a successful run caches the assigned data and org ids for the assignment query
 * form.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.form.plugin.bdctrl.service.BaseDataAssignService;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料分配插件
 */
public class AssignPlugin extends AbstractListPlugin implements TreeNodeQueryListener, SearchEnterListener, TreeNodeCheckListener, F7SelectedListRemoveListener {
    private static Log logger = LogFactory.getLog(AssignPlugin.class);
    public static final String TREEVIEW = "treeviewap";
    private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
    /**
     * Using org id, filled from the USEORGID custom parameter in afterCreateNewData only when that
     * parameter is an Integer or Long; otherwise it stays null.
     */
    private Long useOrgId = null;
    private static final String ASIGNEDDATAS = "asignedDatas";
    private static final String ASIGNEDORGS = "asignedOrgs";
    /**
     * Compared against the cached control strategy, not against the control-unit flag column;
     * strategy "1" makes a checked node pull in its ancestors.
     */
    private static final String ISCTRlUNIT = "1";

    public static final String BILLLIST_AP = "billListap";
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String USEORGID = "useOrgId";
    public static final String _CTRLSTRATEGY = "_ctrlstrategy";
    public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    public static final String ORGID = "org.id";
    public static final String FVIEWID = ":fviewid";
    public static final String FISCTRLUNIT = ":fisctrlunit";

    private static final String BILLLISTAP2 = "billlistap2";
    private static final String BILLLISTAP = "billlistap";
    private static final String CREATEORG = "createorg";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    /**
     * Page-cache big-object key holding the JSON list of control-unit tree nodes built by
     * getAllOrg; expansion and check handling return early when it is absent.
     */
    private static final String ALLORGLIST_KEY = "allOrgListKey";
    /**
     * Record ids taken from the "ids" custom parameter in initialize, possibly replaced by
     * assignAutoDatas; afterCreateNewData reads the first element and search rebuilds its id
     * filter from this list.
     */
    private List<Long> ids = null;

    private static final String F7_SELECT_LIST = "f7selectedlistap";
    @Override
    public void initialize() {
        super.initialize();
        // Only these two buttons get click events, so beforeClick and click see no other keys from
        // this plugin.
        this.addClickListeners(new String[]{"btn_assign", "btn_assign_query"});
        TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
        tvLeft.addTreeNodeQueryListener(this);
        tvLeft.addTreeNodeCheckListener(this);

        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);

        F7SelectedList f7SelectedList = this.getControl(F7_SELECT_LIST);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        // 全部清空处理
        f7SelectedList.addF7SelectedListRemoveAllListener(this);

        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
        BillList billList = (BillList)this.getControl(BILLLIST_AP);
        billList.setBillFormId(entityNumber);
        // For tree-type entities the id list is replaced before the filter is built, so both lists
        // show the auto-assign result rather than the raw ids.
        ids = (List)this.getView().getFormShowParameter().getCustomParam("ids");
        if (isTreeType) {// 树型基础资料的自动分配处理
            ids = this.assignAutoDatas(ids);
        }

        // One filter instance is added to both lists, so either list shows exactly the ids chosen
        // above whichever one is made visible.
        QFilter filter = new QFilter("id", "in", ids);

        // 分配列表
        billList.getFilterParameter().getQFilters().add(filter);
        // 树型基础资料的分配列表
        BillList billList2 = (BillList)this.getControl(BILLLISTAP2);
        billList2.setBillFormId(entityNumber);
        billList2.getFilterParameter().getQFilters().add(filter);

        if (isTreeType) {// 按树型的方式展示分配列表
            this.getView().setVisible(true, new String[]{BILLLISTAP2});
            this.getView().setVisible(false, new String[]{BILLLISTAP});
        } else {
            this.getView().setVisible(false, new String[]{BILLLISTAP2});
            this.getView().setVisible(true, new String[]{BILLLISTAP});
            // Column hiding runs when the flat list creates its columns: entities that record
            // masterId without being tree-typed hide their own name and number, all others hide
            // the masterid sub-fields.
            billList.addCreateListColumnsListener(beforeCreateListColumnsArgs -> {
                if (BaseDataCommonService.isOtherMasterIdType(entityNumber)) {// 记录了masterId但不是树型的基础资料
                    beforeCreateListColumnsArgs.getListColumn("name").setVisible(false);
                    beforeCreateListColumnsArgs.getListColumn("number").setVisible(false);
                } else {// 按照masterId子字段隐藏基础资料列表列
                    beforeCreateListColumnsArgs.getListColumn("masterid.name").setVisible(false);
                    beforeCreateListColumnsArgs.getListColumn("masterid.number").setVisible(false);
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // Picks the same list that initialize made visible, so the select-all below acts on the
        // list the user sees.
        BillList billList = BaseDataCommonService.isTreeType(entityNumber) ? (BillList)this.getControl(BILLLISTAP2) : (BillList)this.getControl(BILLLISTAP);
        Map<String, Object> treeParams = new HashMap(1);
        treeParams.put("cpn", Boolean.FALSE);
        this.getView().updateControlMetadata(TREEVIEW, treeParams);
        // All rows start selected, so pressing assign without touching the list assigns every
        // filtered record.
        billList.selectAllRows();
        billList.refreshData();
        billList.getView().sendFormAction(billList.getView());
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // 分配视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
        if (null == ctrlView) {
            return;
        }

        // 获取全部的组织树形数据
        List<TreeNode> orgList = this.getAllOrg(ctrlView);
        if (!CollectionUtils.isEmpty(orgList)) {
            // 缓存全部的树形组织数据
            this.getView().getPageCache().putBigObject(ALLORGLIST_KEY, SerializationUtils.toJsonString(orgList));
        }

        // Only an Integer or Long parameter is accepted; a value of any other type leaves useOrgId
        // null, which initCUAssignTree then receives.
        if (null == useOrgId) {
            if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer) {
                useOrgId = Long.valueOf((long)(Integer)this.getView().getFormShowParameter().getCustomParam(USEORGID));
            } else if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long) {
                useOrgId = (Long)this.getView().getFormShowParameter().getCustomParam(USEORGID);
            }
        }

        // 获取待分配数据
        DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy", new QFilter[]{new QFilter("id", "=", ids.get(0))});
        String ctrlType = data.getString(CTRLSTRATEGY);
        // The key is prefixed with the page id; executeAssign and treeNodeCheck read it back under
        // the same key.
        this.getPageCache().put(this.getView().getPageId() + _CTRLSTRATEGY, data.getString(CTRLSTRATEGY));
        Long viewId = (Long)ctrlView.getPkValue();
        // 根据控制策略的不同，初始化不同的组织树
        if ("2".equals(ctrlType)) {
            this.initCUFreeAssignTree(viewId);
        } else {
            // Any failure building the level-by-level tree, including a missing root for the using
            // org, is logged and swallowed so the form still opens with an empty tree.
            try {
                this.initCUAssignTree(useOrgId, viewId);
            } catch (Exception e) {
                // 逐级分配在初始化组织树的时候不能因为异常导致打开界面时报错
                logger.error("逐级分配初始化组织树异常", e);
            }
        }
    }

    private List<TreeNode> getAllOrg(DynamicObject ctrlView) {
        // 获取全部的树形组织数据
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(ctrlView.getLong("id"));
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);

        // 获取树的根节点
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (null == rootNode) {
            return Collections.emptyList();
        }

        // 获取子树节点
        param.setId(Long.parseLong(rootNode.getId()));
        List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);

        // 查询业务单元的ID
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;", new Object[]{ctrlView.getPkValue()});
        // Collects the ids of all orgs flagged as control units in this view as strings, matching
        // TreeNode ids so contains checks work directly.
        Set<String> allCtrlUintOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
            Set<String> result = new HashSet(16);
            while (rs.next()) {
                result.add(rs.getString("forgid"));
            }

            return result;
        });

        // 最终业务单元的列表
        List<TreeNode> nodeList = new ArrayList(allChildOrgNodeList.size());
        // Shared list object: it becomes the root's child list below and is filled later by the
        // loop, so root children appear without another setChildren call.
        List<TreeNode> rootNodeChildList = new ArrayList(allChildOrgNodeList.size());
        // 业务单元包含根组织，就添加根组织节点
        if (allCtrlUintOrgIds.contains(rootNode.getId())) {
            rootNode.setChildren(rootNodeChildList);
            nodeList.add(rootNode);
        }

        // With no children the result holds at most the root.
        if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
            return nodeList;
        }

        List<TreeNode> cuOrgChildNodeList = new ArrayList(allChildOrgNodeList.size());
        for (TreeNode node : allChildOrgNodeList) {
            // 非业务单元
            if (!allCtrlUintOrgIds.contains(node.getId())) {
                continue;
            }

            // 处理子业务单元的子业务单元
            List<TreeNode> children = node.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                List<TreeNode> tempChildOrgList = new ArrayList(children.size());
                for (TreeNode childrenNode : children) {
                    if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
                        tempChildOrgList.add(childrenNode);
                    }
                }

                // An empty filtered list is replaced by null so the node is treated as a leaf
                // rather than as having an empty child list.
                if (tempChildOrgList.size() > 0) {
                    node.setChildren(tempChildOrgList);
                } else {
                    node.setChildren(null);
                }
            }

            // 根组织的直接下级业务单元作为根节点的子节点
            if (node.getParentid().equals(rootNode.getId())) {
                rootNodeChildList.add(node);
            }

            nodeList.add(node);
            cuOrgChildNodeList.add(node);
        }

        // 逐级递归查找所有的业务单元的孙子组织
        this.getChildNode(cuOrgChildNodeList, nodeList, allCtrlUintOrgIds);
        return nodeList;
    }

    // 逐级递归查找所有的业务单元的下级组织
    private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs, Set<String> allCtrlUintOrgIds) {
        for (TreeNode node : orgChildrenTreeData) {
            List<TreeNode> childNode = node.getChildren();

            // 处理子业务单元的子业务单元
            if (null != childNode && !childNode.isEmpty()) {
                List<TreeNode> tempChildOrgs = new ArrayList(node.getChildren().size());
                for(TreeNode childrenNode : node.getChildren()) {
                    if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
                        // 添加到孙子业务单元的列表
                        allOrgs.add(childrenNode);
                        tempChildOrgs.add(childrenNode);
                    }
                }

                // 存在孙子业务单元，添加它们为它们是业务单元的父组织的子结点
                if (tempChildOrgs.size() > 0) {
                    node.setChildren(tempChildOrgs);
                } else {
                    node.setChildren(null);
                }

                this.getChildNode(childNode, allOrgs, allCtrlUintOrgIds);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        // The key is lowercased for this check but click compares it without lowercasing.
        if (control.getKey().toLowerCase().equals("btn_assign")) {
            Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityNumber = (String)paramsMap.get(ENTITY_NUMBER);
            List<Long> ids = (List)paramsMap.get("ids");
            // The using org is parsed from its string form, so a missing USEORGID parameter fails
            // here before any check.
            long createOrg = Long.parseLong(paramsMap.get(USEORGID).toString());
            String opName = ResManager.loadKDString("分配", "AssignPlugin_12", BOS_BD_FORMPLUGIN, new Object[0]);
            // A failed function permission check cancels the click, so click never runs
            // executeAssign.
            boolean hasFuncPerm = PermissionValidatorHelper.checkFuncPerm("DIM_ORG", createOrg, appId, entityNumber, "80513208000000ac", opName, this.getView());
            if (!hasFuncPerm) {
                evt.setCancel(true);
                return;
            }

            // Data-rule violations are shown in a separate form listing the messages and also
            // cancel the click; the result map is expected to hold a "messages" list even when
            // empty.
            Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityNumber, "80513208000000ac", createOrg, opName, ids);
            List<String> messages = (List)map.get("messages");
            if (messages.size() > 0) {
                FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
                this.getView().showForm(parameter);
                evt.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String entity = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        if (control.getKey().equals("btn_assign")) {
            this.executeAssign(entity);
        } else if (control.getKey().equals("btn_assign_query")) {
            // Passes the ids cached by the last successful assignment; before any success both
            // cached values are null.
            Map<String, Object> params = new HashMap(4);
            params.put(ASIGNEDDATAS, this.getPageCache().get(this.getView().getPageId() + ASIGNEDDATAS));
            params.put(ASIGNEDORGS, this.getPageCache().get(this.getView().getPageId() + ASIGNEDORGS));
            params.put(USEORGID, this.getView().getFormShowParameter().getCustomParam(USEORGID));
            params.put(ENTITY_NUMBER, entity);
            CloseCallBack assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
            params.put("assign_query", Boolean.TRUE.toString());
            this.showForm("bd_assign_query_by_data", params, assignQueryCallBack, ShowType.Modal);
        }

    }

    private void executeAssign(String entity) {
        // Checks that records and orgs are selected, then routes to CUAssign or assign by the
        // cached strategy. For tree-type entities the selection is first validated and then
        // widened through assignAutoDatas, so the ids sent on can exceed the user's selection
        // while idNumMap still holds only the selected rows' numbers.
        boolean isTreeType = BaseDataCommonService.isTreeType(entity);
        BillList billList = isTreeType ? (BillList)this.getControl(BILLLISTAP2) : (BillList)this.getControl(BILLLISTAP);
        ListSelectedRowCollection col = billList.getSelectedRows();
        if (col.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的数据。", "AssignPlugin_0", BOS_BD_FORMPLUGIN, new Object[0]));
        } else {
            TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
            List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
            if (checkedNodes.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "AssignPlugin_1", BOS_BD_FORMPLUGIN, new Object[0]));
            } else {
                // Maps each selected record id to its number so error notices can name records;
                // duplicate primary keys collapse to one entry.
                Map<Long, String> idNumMap = new HashMap(col.size());

                for (ListSelectedRow row : col){
                    Long dataId = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
                    idNumMap.put(dataId, row.getNumber());
                }

                // Ids come from the map's key set, so their order follows the HashMap, not the
                // list; CUAssign re-sorts tree-type ids by level.
                List<Long> dataIds = new ArrayList(idNumMap.keySet());
                if (isTreeType) {// 支持树型的自动分配校验
                    TreeBaseDataAssignPreValidator validator = new TreeBaseDataAssignPreValidator(this.getView(), entity, "assign", useOrgId);
                    // A failed integrity check returns without further notice here.
                    if (!validator.integrityValidate(dataIds, Collections.emptyList())) {
                        return;
                    }

                    // 自动分配
                    dataIds = this.assignAutoDatas(dataIds);
                }
                String ctrlStrategy = this.getPageCache().get(this.getView().getPageId() + _CTRLSTRATEGY);
                // Any strategy other than "1", including a missing cached value, goes to free
                // assignment.
                if ("1".equals(ctrlStrategy)) {
                    this.CUAssign(entity, dataIds, idNumMap, checkedNodes);
                } else {
                    this.assign(entity, dataIds, idNumMap, checkedNodes);
                }
            }
        }
    }

    private void CUAssign(String entity, List<Long> dataIds, Map<Long, String> idNumMap, List<Map<String, Object>> checkedNodes) {
        // Reads the using org from the custom parameter, not from the field; the local shadows the
        // field of the same name.
        Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString());
        // A single checked node equal to the using org means nothing below it was chosen, so the
        // run stops with a tip.
        if (1 == checkedNodes.size()) {
            Map<String, Object> node = checkedNodes.get(0);
            if (useOrgId.equals(Long.valueOf(node.get("id").toString()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择下级组织进行分配。", "AssignPlugin_15", BOS_BD_FORMPLUGIN, new Object[0]));
                return;
            }
        }

        // Maps each parent org id to the checked orgs directly under it. Example: checked U (the
        // using org), A under U and B under A gives orgIds {U, A, B} and assignMap {U: {A}, A:
        // {B}}; U is kept in orgIds but never as a child.
        Map<Long, Set<Long>> assignMap = new HashMap(checkedNodes.size());
        Set<Long> orgIds = new HashSet(checkedNodes.size());

        for(Map<String, Object> node : checkedNodes){
            // The id is cast to String, so a non-string id in the tree state fails here, unlike
            // assign which uses toString.
            Long orgId = Long.valueOf((String)node.get("id"));
            orgIds.add(orgId);// 所有要分配的组织
            // A missing or empty parent id is stored under parent 0.
            Long parentOrgId = Long.valueOf(StringUtils.isEmpty((String)node.get("parentid")) ? "0" : (String)node.get("parentid"));
            // 排除创建组织
            if (useOrgId.equals(orgId)) {
                continue;
            }
            if (assignMap.containsKey(parentOrgId)) {
                Set<Long> orgs = assignMap.get(parentOrgId);
                orgs.add(orgId);
                assignMap.put(parentOrgId, orgs);
            } else {
                Set<Long> orgs = new HashSet(1);
                orgs.add(orgId);
                assignMap.put(parentOrgId, orgs);
            }
        }

        // Sorting rewrites dataIds in place, so both service paths receive the records ordered
        // from the top level down.
        if (BaseDataCommonService.isTreeType(entity)) {// 逐级分配, 按层级由小到大分配
            this.sortTreeIds(dataIds, entity);
        }

        Map<Long, Map<Long, String>> checkAssignRes = new HashMap(16);
        if (BaseDataCommonService.isNewModel(entity)) {// 新开发模式
            // The new-model path removes the using org from orgIds, so on success the cached
            // ASIGNEDORGS excludes it, while the old-model path keeps it in the set it caches.
            checkAssignRes.putAll(this.cuAssignOnNewModel(entity, dataIds, useOrgId, assignMap, orgIds));
        } else {// 老开发模式
            BaseDataAssignService service = new BaseDataAssignService(entity, useOrgId, "1", orgIds, assignMap);
            checkAssignRes = service.executeAssign(dataIds);
        }

        // Any entry in the result is treated as failure and nothing is cached; only an empty
        // result caches the ids and shows success.
        if (checkAssignRes.size() > 0) {
            BaseDataAssignServiceHelper.noticeAfterAssignError(checkAssignRes, idNumMap, this.getView());
        } else {
            this.getPageCache().put(this.getView().getPageId() + ASIGNEDDATAS, SerializationUtils.toJsonString(dataIds));
            this.getPageCache().put(this.getView().getPageId() + ASIGNEDORGS, SerializationUtils.toJsonString(orgIds));
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignPlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
        }
    }

    // 新开发模式逐级分配核心逻辑
    private Map<Long, Map<Long, String>> cuAssignOnNewModel(String entity, List<Long> dataIds, Long useOrgId, Map<Long, Set<Long>> assignMap, Set<Long> orgIds) {

        Map<Long, Map<Long, String>>  checkAssignRes = new HashMap(16);
        try {
            kd.bos.bd.service.BaseDataAssignService service = new kd.bos.bd.service.BaseDataAssignService(entity);
            // 排除创建组织
            orgIds.remove(useOrgId);
            // 设置对左侧树的分配关系
            service.setAssignOrgMap(assignMap);
            Map<Long, Map<Long, String>> cuAssignRes = service.batchCuAssign(new HashSet<>(dataIds), orgIds, useOrgId);
            checkAssignRes.putAll(cuAssignRes);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("分配数据生成位图信息失败。", "AssignPlugin_17", BOS_BD_FORMPLUGIN, new Object[0]);
            for (Long dataId : dataIds) {
                Map<Long, String> map = new HashMap(orgIds.size());
                for (Long orgId : orgIds) {
                    map.put(orgId, msg);
                }
                checkAssignRes.put(dataId, map);
            }

            logger.error("新模型执行分配异常", e);
        }

        return checkAssignRes;
    }

    // 根据树层级排序，顶层节点优先分配
    private void sortTreeIds(List<Long> dataIDs, String entity) {
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(), entity);
        List<Integer> levels = new ArrayList();
        Integer level = 0;
        Map<Integer, List<Long>> levelIdMap = new HashMap(8);
        for (DynamicObject obj : objectDynamicObjectMap.values()) {
            level = obj.getInt("level");
            if (!levels.contains(level)) {
                levels.add(level);
            }

            List<Long> ids;
            if (levelIdMap.containsKey(level)) {
                ids = levelIdMap.get(level);
            } else {
                ids = new ArrayList();
            }

            ids.add((Long)obj.getPkValue());
            levelIdMap.put(level, ids);
        }

        Collections.sort(levels);
        dataIDs.clear();
        for(Integer i : levels){
            // Levels were sorted ascending above, so the list is rebuilt from top-level records
            // down.
            dataIDs.addAll(levelIdMap.get(i));
        }

    }

    private void assign(String entity, List<Long> dataIds, Map<Long, String> idNumMap, List<Map<String, Object>> checkedOrgNodes) {
        // A set, so duplicate checked org ids collapse; a node without an id contributes 0.
        Set<Long> orgIds = new HashSet(checkedOrgNodes.size());
        for(Map<String, Object> orgNode : checkedOrgNodes){
            Object id = orgNode.getOrDefault("id", 0L);
            orgIds.add(Long.valueOf(id.toString()));
        }
        Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString());
        // The using org cannot receive its own data, so it is removed; if it was the only checked
        // org the run stops with a tip.
        orgIds.remove(useOrgId);// 移除创建组织记录
        if (orgIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("不能将自己创建的数据分配给自己。", "AssignPlugin_3", BOS_BD_FORMPLUGIN, new Object[0]));
            return;
        }

        // Copy made before the service call; on success this copy, not dataIds, is cached for the
        // assignment query.
        List<Long> dataIdsTemp = new ArrayList(dataIds.size());
        dataIdsTemp.addAll(dataIds);
        Map<Long, Map<Long, String>> checkAssignRes;
        if (BaseDataCommonService.isNewModel(entity)) {// 新开发模式
            checkAssignRes = this.freeDataAssignOnNewModel(entity, dataIds, orgIds, useOrgId);
        } else {// 老开发模式
            // Strategy "2" is passed with an empty parent map, since free assignment has no level
            // chain.
            BaseDataAssignService service = new BaseDataAssignService(entity, useOrgId, "2", orgIds, Collections.emptyMap());
            checkAssignRes = service.executeAssign(dataIds);
        }

        // A null result is accepted as success here as well as an empty one.
        if (checkAssignRes == null || checkAssignRes.size() <= 0) {
            this.getPageCache().put(this.getView().getPageId() + ASIGNEDDATAS, SerializationUtils.toJsonString(dataIdsTemp));
            this.getPageCache().put(this.getView().getPageId() + ASIGNEDORGS, SerializationUtils.toJsonString(orgIds));
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignPlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
        } else {
            BaseDataAssignServiceHelper.noticeAfterAssignError(checkAssignRes, idNumMap, this.getView());
        }
    }

    // 新开发模式自由分配核心逻辑
    private Map<Long, Map<Long, String>> freeDataAssignOnNewModel(String entity, List<Long> dataIds, Set<Long> orgIds, Long useOrgId) {
        // Returns the service's per-record error map. On any exception it builds its own map
        // giving every record and every org the same failure message, so the caller always
        // receives a result to report.
        try {
            kd.bos.bd.service.BaseDataAssignService service = new kd.bos.bd.service.BaseDataAssignService(entity);
            service.setAssignOrgId(useOrgId);
            return service.batchAssign(dataIds, new ArrayList(orgIds));
        } catch (Exception e) {
            logger.error("自由分配生成位图失败。", e);
            String msg = ResManager.loadKDString("分配数据生成位图信息失败。", "AssignPlugin_17", BOS_BD_FORMPLUGIN, new Object[0]);
            Map<Long, Map<Long, String>> result = new HashMap(16);
            dataIds.forEach( dataId -> {
                Map<Long, String> errorMap =  new HashMap(orgIds.size());
                orgIds.forEach( orgId ->
                        errorMap.put(orgId, msg)
                );
                result.put(dataId, errorMap);
            });

            return result;
        }
    }

    /**
     * Opens a form of the given id and show type; a null parameter map or callback is simply not
     * set on the parameter.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    // 逐级分配组织树
    private void initCUAssignTree(Long srcOrgId, Long orgViewId) {
        TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
        treeView.deleteAllNodes();
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        param.setId(srcOrgId);
        TreeNode node = OrgUnitServiceHelper.getTreeRootNodeById(param);
        node.setData(1);
        node.setParentid("");
        treeView.addNode(node);
        treeView.queryTreeNodeChildren("", String.valueOf(srcOrgId));
        treeView.expand(String.valueOf(srcOrgId));
    }

    // 自由分配组织树
    private void initCUFreeAssignTree(Long orgViewId) {
        TreeView tvLeft = (TreeView)this.getControl(TREEVIEW);
        tvLeft.deleteAllNodes();
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (rootNode == null) {
            throw new KDBizException(ResManager.loadKDString("查询业务单元根组织失败。", "AssignPlugin_10", "bos-org-formplugin", new Object[0]));
        }
        tvLeft.addNode(rootNode);
        tvLeft.queryTreeNodeChildren("", rootNode.getId());
    }

    // 节点查询
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Children come only from the cached org list; with no cache entry, expanding a node adds
        // nothing.
        String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
        if (null == allOrgStr) {
            return;
        }

        // 传入节点ID
        String currentNodeId = treeNodeEvent.getNodeId().toString();
        TreeView tvLeft = (TreeView)this.getControl(TREEVIEW);
        List<TreeNode> allNodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
        // The whole cached list is deserialized on each expansion and scanned until the first node
        // with the requested id, whose trimmed child list is added.
        for(TreeNode node : allNodeList){
            // 传入的节点ID和遍历树形组织获取到的节点ID相同
            String nodeId = node.getId();
            if (currentNodeId.equals(nodeId)) {
                // 把当前节点的子节点都加到界面
                tvLeft.addNodes(node.getChildren());
                break;
            }
        }

    }

    /**
     * Rebuilds the visible list's filter from the id field and the first search entry. A null
     * field list resets to the id filter alone. Otherwise each field name gets a like filter on
     * the first value, OR-ed together and AND-ed with the id filter. Example: fields [number,
     * name] and value "ab" give id in ids and (number like %ab% or name like %ab%).
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        QFilter idFilter = new QFilter("id", "in", ids);
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        boolean isTreeType = BaseDataCommonService.isTreeType(entity);
        BillList billList = isTreeType ? (BillList)this.getControl(BILLLISTAP2) : (BillList)this.getControl(BILLLISTAP);
        if (searchFields == null) {
            billList.setFilter(idFilter);
        } else {
            // Only the first search entry is read, and only the first value within it, even when
            // several values are given.
            List<String> filedList = (List)searchFields.get(0).get("fieldName");
            List<String> text = (List)searchFields.get(0).get("value");
            String filelistStr = SerializationUtils.toJsonString(filedList);
            // The chosen fields and value are also saved in the page cache under fixed keys.
            this.getPageCache().put("filedList", filelistStr);
            this.getPageCache().put("searchfiled", text.get(0));
            QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + text.get(0) + "%");

            for(int i = 1; i < filedList.size(); ++i) {
                QFilter filter = new QFilter(filedList.get(i), "like", "%" + text.get(0) + "%");
                orFilter = QFilter.or(orFilter, new QFilter[]{filter});
            }

            billList.setFilter(idFilter.and(orFilter));
        }

        billList.refresh();
    }

    // 树节点勾选
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Checking a node delegates to nodeCheck. Unchecking removes the node and, for every
        // strategy but "2" or whenever include-child is ticked, its cached descendants as well.
        // Either way the selected-org list is then rebuilt from the tree state.
        String ctrlStrategy = this.getPageCache().get(this.getView().getPageId() + _CTRLSTRATEGY);
        // Cast to Boolean, so the include-child field must hold a non-null boolean when a node is
        // checked or unchecked.
        boolean isIncludeChild = (Boolean)getModel().getValue("chkincludechild");
        String checkedNodeId = event.getNodeId().toString();
        String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
        if (StringUtils.isEmpty(allOrgStr)) {
            return;
        }

        List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
        // 勾选
        if (event.getChecked()) {
            this.nodeCheck(ctrlStrategy, isIncludeChild, checkedNodeId, nodeList);
        } else {
            TreeNode checkedNode = BaseDataAssignServiceHelper.getTreeNode(checkedNodeId, nodeList);
            if (null == checkedNode) {
                return;
            }

            List<TreeNode> unCheckNodes = new ArrayList<>();
            unCheckNodes.add(checkedNode);
            if (!"2".equals(ctrlStrategy) || isIncludeChild) {
                BaseDataAssignServiceHelper.getChildrenNodeList(checkedNode, unCheckNodes);
            }

            List<String> uncheckNodeIds = new ArrayList(unCheckNodes.size());
            unCheckNodes.forEach(node -> {
                uncheckNodeIds.add(node.getId());
            });
            TreeView tvLeft = (TreeView)this.getControl(TREEVIEW);
            tvLeft.uncheckNodes(uncheckNodeIds);
            // The using org's node is looked up in the cached list by String.valueOf(useOrgId), so
            // a null useOrgId searches for the text "null".
            this.updateF7SelectedList(tvLeft.getTreeState().getSelectedNodes(), BaseDataAssignServiceHelper.getTreeNode(String.valueOf(useOrgId), nodeList), ctrlStrategy);
        }

    }

    /**
     * Builds the set of nodes to check from the cached list: the node itself, its descendants when
     * include-child is on, and for strategy "1" its whole ancestor chain. Example: checking B
     * under A under U with strategy "1" checks B, A and U, which keeps the level chain CUAssign
     * needs complete. The F7 list is then rebuilt from the tree's selected nodes.
     */
    private void nodeCheck(String ctrlStrategy, boolean isIncludeChild, String checkedNodeId, List<TreeNode> nodeList) {
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }

        TreeNode checkedNode = BaseDataAssignServiceHelper.getTreeNode(checkedNodeId, nodeList);
        if (null == checkedNode) {
            return;
        }

        List<TreeNode> needCheckNodes = new ArrayList(10);
        needCheckNodes.add(checkedNode);
        if (isIncludeChild) {
            BaseDataAssignServiceHelper.getChildrenNodeList(checkedNode, needCheckNodes);
        }

        if (ISCTRlUNIT.equals(ctrlStrategy)) {
            this.queryParentNodesByOrgIds(needCheckNodes, nodeList, checkedNode.getParentid());
        }

        TreeView tvLeft = (TreeView)this.getControl(TREEVIEW);
        tvLeft.checkNodes(needCheckNodes);
        List<Map<String, Object>> selectedNodes = tvLeft.getTreeState().getSelectedNodes();
        this.updateF7SelectedList(selectedNodes, BaseDataAssignServiceHelper.getTreeNode(String.valueOf(useOrgId), nodeList), ctrlStrategy);
    }

    /**
     * Walks up the parent chain through the cached list, appending each ancestor found. It stops
     * at a blank parent id or when a parent id is not in the list; recursion depth equals the
     * number of ancestors.
     */
    private void queryParentNodesByOrgIds(List<TreeNode> allNodes, List<TreeNode> nodeList, String parentId) {
        if (StringUtils.isBlank(parentId) || CollectionUtils.isEmpty(nodeList)){
            return;
        }

        for(TreeNode node : nodeList){
            if (parentId.equals(node.getId())) {
                allNodes.add(node);
                String currentNodePid = node.getParentid();
                this.queryParentNodesByOrgIds(allNodes, nodeList, currentNodePid);
                break;
            }
        }
    }

    /**
     * Asks the service which tree records go with the given ids for the using org; an empty answer
     * keeps the input list, otherwise the returned map's keys replace it entirely.
     */
    private List<Long> assignAutoDatas(List<Long> ids) {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString());
        kd.bos.bd.service.BaseDataAssignService service = new kd.bos.bd.service.BaseDataAssignService(entityNumber);
        Map<Long, String> nodeIdsMap = service.checkTreeDataAssign(ids, orgId, true);
        if (CollectionUtils.isEmpty(nodeIdsMap)) {
            return ids;
        }

        List<Long> nodeIds = new ArrayList(nodeIdsMap.size());
        nodeIdsMap.forEach( (k, v) -> {
            nodeIds.add(k);
        });
        return nodeIds;
    }

    /**
     * A null parameter comes from clearing the whole selected list and unchecks every checked
     * node; otherwise the removed id is unchecked through treeNodeCheck, so the same uncheck path
     * runs as when the user clears the box.
     */
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        Object id = f7SelectedListRemoveEvent.getParam();
        TreeView tvLeft = (TreeView)this.getControl(TREEVIEW);
        if (Objects.isNull(id)) {
            List<String> checkedNodeIds = tvLeft.getTreeState().getCheckedNodeIds();
            tvLeft.uncheckNodes(checkedNodeIds);
        } else {
            tvLeft.treeNodeCheck("", (String)id, Boolean.FALSE);
        }

    }

    /**
     * Rebuilds the selected-org list from the tree's selected nodes. Strategy "2" lists every
     * selected node except the using org. Other strategies list only selected nodes that are
     * descendants of the using org's node, so ancestors pulled in by nodeCheck do not appear.
     */
    private void updateF7SelectedList(List<Map<String, Object>> selectedNodes, TreeNode rootNode, String ctrlStrategy) {
        F7SelectedList f7SelectedList = this.getControl(F7_SELECT_LIST);
        List<ValueTextItem> items = new ArrayList(selectedNodes.size());
        String userOrgId = this.getView().getFormShowParameter().getCustomParam(USEORGID).toString();
        if ("2".equals(ctrlStrategy)) {
            for(Map<String, Object> selectedNode : selectedNodes){
                String id = String.valueOf(selectedNode.get("id"));
                if (userOrgId.equals(id)) {
                    continue;
                }

                ValueTextItem valueTextItem = new ValueTextItem(id, String.valueOf(selectedNode.get("text")));
                items.add(valueTextItem);
            }
        } else {
            // rootNode is the using org's node from the cached list, so it must not be null here;
            // the lookup by id then searches within it.
            TreeNode userOrgNode = rootNode.getTreeNode(userOrgId);
            List<TreeNode> childNodes = new ArrayList();
            BaseDataAssignServiceHelper.getChildrenNodeList(userOrgNode, childNodes);
            List<String> childIdList = childNodes.stream().map(TreeNode::getId).collect(Collectors.toList());

            for (Map<String, Object> selectedNode : selectedNodes) {
                String id = String.valueOf(selectedNode.get("id"));
                if (!childIdList.contains(id)) {
                    continue;
                }

                ValueTextItem valueTextItem = new ValueTextItem(id, String.valueOf(selectedNode.get("text")));
                items.add(valueTextItem);
            }
        }

        f7SelectedList.addItems(items);
    }
}
