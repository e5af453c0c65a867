/*
 * Drives an assistant-data list page whose left tree has three kinds of node: a root with id
 * "myroot", one node per business cloud with id "cloud_<id>", and category (group) nodes whose ids
 * are numeric record ids. Trees are rebuilt from the business clouds and from those categories
 * that the selected create organization can see, and the right list is filtered by the focused
 * node. Toolbar actions are allowed or blocked by permission checks and by whether the selected
 * org created the records. The selected org id is shared through the page cache key "createOrg":
 * getGroupNodes and filterContainerSearchClick write it, and most handlers read it. A management
 * transfer runs through itemClick, transferOfManagement, an optional confirm handled in
 * confirmCallBack, showOrgPermChangeForm and finally closedCallBack, which refreshes the tree and
 * the list.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Tree-list plugin for assistant data; nodes are told apart by id alone, so any code that parses a
 * node id as a Long must first rule out the root id and ids containing "cloud_".
 */
public class AssistantTreeListEdit extends StandardTreeListPlugin {

    private static Log log = LogFactory.getLog(AssistantTreeListEdit.class);

    /** 应用节点编号前缀 **/
    private static final String PREFIX_APP = "app_";
    /** 分类字段FID **/
    private static final String GROUP_FIELD_FID = "group";
    /** 云节点编号前缀 **/
    private static final String PREFIX_CLOUD = "cloud_";
    /** 创建组织字段名称 **/
    private static final String CREATEORG_FILEDNAME = "createorg.id";

    /**
     * Field name of the create-organization filter column that filterContainerInit looks for in
     * the common filters.
     */
    private static final String CREATEORG_NAME_FILEDNAME = "createorg.name";

    /**
     * Used both as the page-cache key and as the custom-parameter key for the selected create
     * organization id, which is stored as a decimal string.
     */
    private static final String CREATEORG = "createOrg";

    /**
     * Control key of the left tree view, used by refreshNode and filterContainerSearchClick.
     */
    private static final String TREEVIEW = "treeview";

    /** 辅助资料明细实体标识 **/
    private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    /** 辅助资料分类实体标识 **/
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    /** 组织转让页面ID **/
    private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";

    /** 工具栏      标识 **/
    private static final String TOOLBAR = "tbmain";
    /** 禁用      标识 **/
    private static final String DISABLE = "tbldisable";
    /** 启用      标识 **/
    private static final String ENABLE = "tblenable";
    /** 删除      标识 **/
    private static final String DELETE = "tbldel";
    /** 新增      标识 **/
    private static final String NEW = "tblnew";
    /** 组织转让      标识 **/
    private static final String ORG_CHANGE = "tborgchange";   

    /** 下级数据查看       标识 **/
    private static final String LOWERDATAQUERY_OPKEY = "lowerdataquery";

    /** 查看功能      标识：编码 **/
    private static final String DEFAULT_FUNC = "16";

    /** 默认组织      100000 **/
    private static final long DEFAULT_ORG = 100000L;

    /** 未启用      组织管控方式 **/
    private static final int ORG_MANAGE_MODE_SINGLE = 1;

    /** 新增按钮 **/
    private static final String BTN_NEW = "btnnew";

    /** 基础资料表单插件 **/
    private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";

    /** 编辑按钮 **/
    private static final String BTN_EDI = "btnedit";
    /** 删除按钮 **/
    private static final String BTN_DEL = "btndel";
 
    /** json 字符串的 value **/
    private static final String VALUE = "value";

    /** 新增分类时，临时存储主表的父节点字段，用作自动填充 **/
    private static final String TREE_PARENT_ID = "tree_parent_id";

    /** 一级根节点，标识：编码 **/
    private static final String MYROOT = "myroot";

    /**
     * Resource key of the localized root caption; the same key is used wherever a root node is
     * built, so every root shows the same text.
     */
    private static final String ASSISTANTTREELISTEDIT_14 = "AssistantTreeListEdit_14";

    /**
     * Key in the tree view's focus-node map that holds the parent id; refreshNode reads and
     * rewrites it.
     */
    private static final String PARENTID = "parentid";

    /**
     * Name of the parent reference property; hasData also uses it to find child records.
     */
    private static final String PARENT = "parent";

    /** 控制策略：全局共享 **/
    private static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    /** 控制策略：集团共享 **/
    private static final String CTRLSTRATEGY_CU_SHARE = "6";
    /** 控制策略：私有 **/
    private static final String CTRLSTRATEGY_PRIVATE = "7";

    /**
     * Property holding the control strategy, compared against the CTRLSTRATEGY_* codes above.
     */
    private static final String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * Confirm-dialog callback id; confirmCallBack acts only on a Yes answer under this id.
     */
    private static final String CONFIRM_ORGCHANGE = "confirmOrgChange";

    private static final String ID = "id";

    /**
     * Close-callback id of the category edit form; closedCallBack has no case of its own for it,
     * so it falls into the default refresh path.
     */
    private static final String EDIT_GROUP = "editGroup";

    /**
     * Hierarchical number property; getAllNode splits it on the entity's long-number delimiter to
     * find root records.
     */
    private static final String LONGNUMBER = "longnumber";

    /**
     * Calls super first, then adds a click listener on the main toolbar so that its item clicks
     * reach beforeItemClick and itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TOOLBAR);
    }

    /**
     * 主树节点组织将设置一棵树，树上的节点有两种，一种是分类名称，一种是云节点（所属云名称）
     *
     */
    public void treeToolbarClick(EventObject e) {
        // Collects the state shared by all three branches: the current node id, the group
        // property's base entity and the current user.
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        GroupProp prop = this.getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        Long userId = RequestContext.get().getCurrUserId();
        // 新增，判断是否有权限添加分类，选择了某个有效的云节点，判断当前登录人员在云下是否有新增分类权限 或者是在某个有效的节点下，判断当前登录人员在该节点下是否有新增权限
        String createOrg = getPageCache().get(CREATEORG);
        // A blank cache value becomes DEFAULT_ORG here; the add branch still rejects a blank org
        // before it uses this value, while the edit and delete permission checks run with the
        // fallback.
        long createOrgId = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);
        // 解析应用ID，失败时取实体所属应用
        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
        //获取appNumber
        String appNumber = this.getView().getFormShowParameter().getAppId();

        // appid stays null when the form has no app number; when the app lookup throws, the app id
        // of the assistant-data detail entity is used instead.
        String appid = null;
        if(!StringUtils.isBlank(appNumber)) {
            try{
                appid=AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception ex){
                appid=met.getAppId();
            }
        }  

        // New categories may be added only while the root or a cloud node is selected. For
        // example, "cloud_7" passes this check and a category id such as "123" is rejected with
        // the hint.
        if (ctl.getKey().equals(BTN_NEW)) {
            if (!this.isTopNodeId(currentNodeId) && !currentNodeId.contains(PREFIX_CLOUD)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请在云节点下新增分类。", "AssistantTreeListEdit_18", BOS_FORM_BUSINESS));
                return;
            }

            if (StringUtils.isBlank(createOrg)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择有效的业务组织。", "AssistantTreeListEdit_17", BOS_FORM_BUSINESS));
                return;
            }

            // checkPermission returns an int, and only the value 1 counts as granted; any other
            // result stops the action with a tip.
            boolean hasRight = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", createOrgId, appid,
                    ASSISTANT_GROUP_ENTITYID, "47156aff000000ac") == 1;
            if (!hasRight) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有当前组织下的新增操作权限，禁止操作。", "AssistantTreeListEdit_7", BOS_FORM_BUSINESS));
                return;
            }
            // By this point the org is non-blank and permitted, so addGroupNode can pass the raw
            // cache string on as a custom parameter.
            this.addGroupNode(entityId, currentNodeId, createOrg);
        } 
        else if (ctl.getKey().equals(BTN_EDI)) {  
            // 修改，判断是否有权限修改，该分类属于当前的创建组织，需要判断选中节点所属组织是否为当前组织，才可以进行修改

            boolean hasRight = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", createOrgId, appid,
                    ASSISTANT_GROUP_ENTITYID, "4715a0df000000ac") == 1;
            if (!hasRight) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有当前组织下的修改操作权限，禁止操作。", "AssistantTreeListEdit_8", BOS_FORM_BUSINESS));
                return;
            }

            // Editing is refused on the root and on cloud nodes, so only numeric category ids can
            // reach editGroupNode.
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许编辑云节点。", "AssistantTreeListEdit_0", BOS_FORM_BUSINESS));
                return;
            }
            if (StringUtils.isBlank(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的分组节点。", "AssistantTreeListEdit_1", BOS_FORM_BUSINESS));
                return;
            }
            // When the group property is set not to refresh the tree, an edit could not be shown
            // in the tree afterwards, so editing is refused.
            if (!prop.isNeedRefreshTree()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("禁用刷新情况不允许修改节点。", "AssistantTreeListEdit_2", BOS_FORM_BUSINESS));
                return;
            }

            // 修改
            this.editGroupNode(entityId, currentNodeId, createOrg);

        } 
        else if (ctl.getKey().equals(BTN_DEL)) {
            // 删除，判断是否有权限删除，该分类属于当前的创建组织，需要判断选中节点所属组织是否为当前组织，才可以进行删除
            boolean hasRight = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", createOrgId, appid,
                    ASSISTANT_GROUP_ENTITYID, "4715e1f1000000ac") == 1;
            if (!hasRight) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有当前组织下的删除操作权限，禁止操作。", "AssistantTreeListEdit_9", BOS_FORM_BUSINESS));
                return;
            }

            // Deletion uses the same node rules as editing; this check also ensures that the
            // Long.parseLong below only ever sees a category id.
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许删除云节点。", "AssistantTreeListEdit_3", BOS_FORM_BUSINESS));
                return;
            }
            if (StringUtils.isBlank(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的分组节点。", "AssistantTreeListEdit_1", BOS_FORM_BUSINESS));
                return;
            }
            if (!prop.isNeedRefreshTree()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("禁用刷新情况不允许删除节点。", "AssistantTreeListEdit_4", BOS_FORM_BUSINESS));
                return;
            }

            // Type 0 checks the category entity and shows tips; deletion stops unless the selected
            // org created this category.
            List<Long> ids = new ArrayList<>();
            ids.add(Long.parseLong(currentNodeId));
            if (!this.isCreateOrg(0, ids, createOrgId, false, true)) {
                return;
            }
            // The node is looked up to at most depth 10 only to get its caption for the confirm
            // message.
            TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
            String text = currentNode.getText();
            // 回调事件标识
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
            // The %s placeholder in the localized text is filled with the node caption, e.g.
            // "Units" gives a confirm text naming that category.
            String message = ResManager.loadKDString("您确认删除辅助资料类别%s？", "AssistantTreeListEdit_5", BOS_FORM_BUSINESS);
            message = String.format(message, text);
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, confirmCallBacks);
        }

    }

    /**
     * Opens the category form with action id "group_bar_add", marked with operate=addnew and the
     * current org.
     */
    private void addGroupNode(String entityId, String currentNodeId, String createOrg) {
        BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_add");
        // 自定义参数为：操作状态/其他前端参数
        formShowParameter.setCustomParam("operate", "addnew");
        formShowParameter.setCustomParam(CREATEORG, createOrg);
        // 判断当前操作的节点非首节点，则表示用户已经选择中节点，新增分类时将主表字段自动填充选中节点。
        if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            BasedataEntityType basedataEntityType =
                    (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
            if (basedataEntityType != null) {
                Map<String, Object> parentInfo = new HashMap<>();
                for (IDataEntityProperty pro : basedataEntityType.getProperties()) {
                    if (pro instanceof ParentBasedataProp) {
                        parentInfo.put("key", pro.getName());
                        parentInfo.put(VALUE, currentNodeId);
                        formShowParameter.setCustomParam(TREE_PARENT_ID, parentInfo);
                        break;
                    }
                }
            }
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the selected category in EDIT status with action id "group_bar_edit", passing the org
     * and the node id under "tree_curr_id".
     */
    private void editGroupNode(String entityId, String currentNodeId, String createOrg) {
        BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
        // The primary key is set to the model's current node id, which the caller has checked is a
        // category id.
        formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("operate", "edit");
        formShowParameter.setCustomParam(CREATEORG, createOrg);

        Map<String, Object> parentInfo = new HashMap<>();
        parentInfo.put(VALUE, currentNodeId);
        formShowParameter.setCustomParam("tree_curr_id", parentInfo);

        // 编辑分类的时候 将当前需要判断的数据的id放入集合 根据判断结果 决定是否可编辑
        List<Long> ids = new ArrayList<>();
        ids.add(Long.parseLong(currentNodeId));

        // The org check runs without tips: a category that the selected org did not create opens
        // in VIEW status instead of being refused.
        long createOrgId = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);
        if (!this.isCreateOrg(0, ids, createOrgId, false, false)) {
            // 非创建组织只能查看
            formShowParameter.setStatus(OperationStatus.VIEW);
        }

        // Closing the form triggers closedCallBack under EDIT_GROUP, which refreshes the tree and
        // the list when the page cache reports changed data.
        CloseCallBack closeCallBack = new CloseCallBack(this, EDIT_GROUP);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置过滤，按数据填充和分组过滤
     * 
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The org that drives the filter is taken from the parent page's custom parameter "orgId"
        // when there is one, and otherwise from the page cache.
        super.setFilter(e);
        String parentViewPageId = getView().getFormShowParameter().getParentPageId();
        Object orgId = null;
        if (StringUtils.isNotBlank(parentViewPageId)) {
            FormShowParameter formShowParameter = getView().getViewNoPlugin(parentViewPageId).getFormShowParameter();
            orgId = formShowParameter.getCustomParam("orgId");
        }

        IPageCache pageCache = getView().getService(IPageCache.class);
        String createOrg = pageCache.get(CREATEORG);
        if (orgId != null) {
            createOrg = orgId.toString();
        }

        // Without an org, no main-org filter is set beyond whatever super.setFilter added.
        if (StringUtils.isBlank(createOrg)) {
            return;
        }
        long createOrgId = Long.parseLong(createOrg);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the first preset filter on the "group" field is turned into the
        // assistant-data filter for that category and the org; when no such filter exists, nothing
        // is set.
        if (listShowParameter.isLookUp()) {
            for (QFilter qFilter : listShowParameter.getListFilterParameter().getQFilters()) {
                if (GROUP_FIELD_FID.equals(qFilter.getProperty())) {
                    QFilter groupQfilter =
                            AssistantDataServiceHelper.getAssistantDataFilter(Long.parseLong(qFilter.getValue().toString()), createOrgId);
                    e.setMainOrgQFilter(groupQfilter);
                    return;
                }

            }
        } else {
            // A null current node gets the filter 1 != 1, so the list loads no rows until a node
            // is chosen.
            String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
            if (null == currentNodeId) {
                QFilter unLoadDataFilter = new QFilter("1", "!=", 1);
                e.setMainOrgQFilter(unLoadDataFilter);
                return;
            }
            // The root clears the main-org filter, so the list is not limited by category.
            if (MYROOT.equals(currentNodeId)) {
                e.setMainOrgQFilter(null);
                return;
            }
            // A cloud node filters by the ids of every category node that getGroupNodes returns
            // for the current org; that call also writes the org back into the page cache.
            if (currentNodeId.startsWith(PREFIX_CLOUD)) {
                List<TreeNode> groupNodes = this.getGroupNodes();
                List<Long> groupIds = new ArrayList<>(groupNodes.size());
                groupNodes.forEach(groupNode -> groupIds.add(Long.valueOf(groupNode.getId())));
                QFilter goupFilter = new QFilter("group.id", "in", groupIds);
                e.setMainOrgQFilter(goupFilter);
                return;
            }
            // Any other node id is a category id and is filtered together with the org by
            // AssistantDataServiceHelper.
            QFilter qFilter = AssistantDataServiceHelper.getAssistantDataFilter(Long.parseLong(currentNodeId), createOrgId);
            e.setMainOrgQFilter(qFilter);
        }
    }



    /**
     * 树节点点击，事件监听
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Clears the selection so rows from the previous node stay unselected, enables all three
        // tree buttons, then reloads the list for the new node.
        BillList billList = this.getView().getControl("billlistap");
        billList.setClearSelection(true);
        this.setBarItemEnable(true, true);
        billList.refresh();
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {

        // The client's focus node is read before the tree is rebuilt, so the focus can be restored
        // or moved afterwards.
        TreeView tv = this.getView().getControl(TREEVIEW);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        String parentid = "";
        String id = "";
        String text = "";
        // A complete new tree is built into a local root by querying the clouds and categories
        // again; the model's root is replaced by it only on a manual refresh.
        TreeNode root =
                new TreeNode("", MYROOT, ResManager.loadKDString("辅助资料", ASSISTANTTREELISTEDIT_14, BOS_FORM_BUSINESS));
        root.setIsOpened(true);
        this.buildTree(root);
        // The "isManualRefresh" flag is cleared when it is read, so a later refresh keeps the
        // model root unless the flag is set again.
        String isManualRefresh = this.getPageCache().get("isManualRefresh");
        if ("1".equals(isManualRefresh)) {
            this.getPageCache().put("isManualRefresh", null);
            this.getTreeModel().setRoot(root);
        }

        // When the focused node no longer exists in the model, for example after it was deleted,
        // the focus map is rewritten to point at its parent, found by the stored parent id.
        if (focusNode != null) {
            TreeNode node = getTreeModel().getRoot().getTreeNode((String) focusNode.get(ID), 10);
            if (node == null) {
                TreeNode parent = getTreeModel().getRoot().getTreeNode((String) focusNode.get(PARENTID), 10);
                focusNode.put(ID, parent.getId());
                focusNode.put(PARENTID, parent.getParentid());
                focusNode.put("text", parent.getText());
            }
        }
        // The string concatenation turns null map values into "null"; the caption comes from the
        // rebuilt tree, not from the client state.
        if (focusNode != null) {
            parentid += focusNode.get(PARENTID);
            id += focusNode.get(ID);
            text += this.getTreeNodeName(root, id);
        } else {
            parentid = "";
            id = MYROOT;
            text = ResManager.loadKDString("辅助资料", ASSISTANTTREELISTEDIT_14, BOS_FORM_BUSINESS);
        }
        TreeNode treeNode = new TreeNode(parentid, id, text);
        // When the root is refreshed, its children always come from the rebuilt tree. If the focus
        // is on the root as well, the whole view is repainted and a root click is simulated so
        // that the list reloads; otherwise only the focused node is updated, focused and expanded.
        if (MYROOT.equals(e.getNodeId().toString())) {
            List<TreeNode> childNodes = this.getChildren(root, e.getNodeId());
            e.setChildNodes(childNodes);
            if (id.equals(e.getNodeId().toString())) {
                tv.deleteAllNodes();
                tv.addNode(root);
                tv.treeNodeClick(parentid, root.getId());
                log.info("refreshNode 手从触发点击列表查询.");
                tv.focusNode(root);
                this.getTreeModel().setRoot(root);
            } else {
                tv.updateNode(treeNode);
                tv.focusNode(treeNode);
                tv.expand(id);
                this.getTreeModel().setCurrentNodeId(id);
            }
        } else {
            // For any other node, the rebuilt children are attached to the matching model node. A
            // null event id is treated as the root, and a null child list is replaced by an empty
            // one before it is handed to the event.
            List<TreeNode> childNodes = this.getChildren(root, e.getNodeId());
            String freshNodeId = e.getNodeId() == null ? MYROOT : (String) e.getNodeId();
            TreeNode freshNode = getTreeModel().getRoot().getTreeNode(freshNodeId, 10);
            if (childNodes != null && !childNodes.isEmpty()) {
                freshNode.addChildren(childNodes);
            }
            if (childNodes == null) {
                childNodes = new ArrayList<>();
            }
            e.setChildNodes(childNodes);
            tv.updateNode(freshNode);
            tv.focusNode(treeNode);
            tv.expand(freshNodeId);
            this.getTreeModel().setCurrentNodeId(id);
        }
    }

    /**
     * Depth-first search that returns the caption of the first node whose id equals nodeId, or
     * null when no node in the subtree matches.
     */
    private String getTreeNodeName(TreeNode curNode, Object nodeId) {
        if (curNode == null) {
            return null;
        }
        if (Objects.equals(nodeId, curNode.getId())) {
            return curNode.getText();
        }
        if (curNode.getChildren() != null) {
            for (TreeNode node : curNode.getChildren()) {
                String name = this.getTreeNodeName(node, nodeId);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    @Override
    public void initializeTree(EventObject e) {
        // initTree installs only the placeholder root; the clouds and categories arrive later
        // through refreshNode.
        super.initializeTree(e);
        this.initTree();
        // With a "treeRootNodeId" parameter, that node is detached (empty parent id) and becomes
        // the model root, so isTopNodeId then compares against it instead of "myroot".
        String treeRootNodeId = (String) this.getView().getFormShowParameter().getCustomParam("treeRootNodeId");
        if (StringUtils.isNotBlank(treeRootNodeId)) {
            TreeNode node = getTreeModel().getRoot().getTreeNode(treeRootNodeId, 10);
            node.setParentid("");
            node.setIsOpened(true);
            this.getTreeListView().getTreeModel().setRoot(node);
            this.getTreeModel().setCurrentNodeId(node.getId());
        }
    }

    /**
     * 打开前处理父节点信息，非创建组织只能查看
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent evt) {
        // The parent pre-fill entry is removed when its value is a cloud or app node id, because
        // those ids are not records that the parent field could reference.
        BillShowParameter billShowParameter = (BillShowParameter) evt.getParameter();
        @SuppressWarnings("unchecked")
        Map<String, Object> parentInfo = (Map<String, Object>) billShowParameter.getCustomParam(TREE_PARENT_ID);
        if (parentInfo != null && parentInfo.containsKey("key") && parentInfo.containsKey(VALUE)) {
            String groupId = (String) parentInfo.get(VALUE);
            if (StringUtils.isNotBlank(groupId)) {
                if (groupId.startsWith(PREFIX_CLOUD) || groupId.startsWith(PREFIX_APP)) {
                    billShowParameter.setCustomParam(TREE_PARENT_ID, null);
                }
            }
        }

        // For an existing record, the primary key is cast to Long and checked against the
        // assistant-data entity (type 1) without tips; records that the selected org did not
        // create open read-only.
        if (billShowParameter.getPkId() != null) {
            Long pkId = (Long) billShowParameter.getPkId();
            String createOrg = getPageCache().get(CREATEORG);
            long createOrgId = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);

            List<Long> ids = new ArrayList<>();
            ids.add(pkId);

            if (!this.isCreateOrg(1, ids, createOrgId, false, false)) {
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * Sets the tree filter on the list: a cloud node gets group in (that cloud's categories), a
     * category node gets group = id, and the root gets no group condition.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        // 改方法是用来控制列表是否加载当前树节点的数据的。
        log.info("buildTreeListFilter come");
        // String.valueOf is used so that the prefix tests run on text; for example
        // "cloud_42".split("_") gives ["cloud", "42"], and "42" is the cloud id passed to
        // queryGroupsByApp.
        String nodeId = String.valueOf(evt.getNodeId());
        QFilter qfilter = null;
        // cloud为云节点前缀，对应的是云所对应的的所有分类，故需要添加 group in 条件
        if (nodeId.contains(PREFIX_CLOUD)) {
            // 截取云的id即应用id
            String[] realNodeId = nodeId.split("_");
            List<String> groups = this.queryGroupsByApp(realNodeId[1]);
            List<Long> groupIds = groups.stream().map(o -> Long.parseLong(o)).collect(Collectors.toList());
            qfilter = new QFilter(GROUP_FIELD_FID, "in", groupIds.toArray());
            evt.addQFilter(qfilter);
        }
        // myroot 为虚拟的最上节点，不设置分类条件。明细表以分类为主，所以主树信息(多个分类)在明细表中无法显示
        // 所以 这里需要过滤掉 根节点 和 云节点
        if (!nodeId.contains(PREFIX_CLOUD) && !MYROOT.equals(nodeId)) {
            qfilter = new QFilter(GROUP_FIELD_FID, "=", Long.parseLong(evt.getNodeId().toString()));
            evt.addQFilter(qfilter);
        }
        // The event is cancelled for cloud, app and root nodes after any filter was added above;
        // for category nodes it goes through.
        if (nodeId.startsWith(PREFIX_CLOUD) || nodeId.startsWith(PREFIX_APP) || MYROOT.equals(nodeId)) {
            evt.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // A license mode type equal to ORG_MANAGE_MODE_SINGLE hides the management-transfer
        // button; any other mode leaves its visibility as it is.
        ILicenseService service = (ILicenseService) ServiceFactory.getService("ILicenseService");
        int modelType = service.getModeType();
        if (modelType == ORG_MANAGE_MODE_SINGLE) {
            // 未启用管组织控方式 隐藏组织转让按钮
            getView().setVisible(false, ORG_CHANGE);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // ORG_CHANGE falls through into default, so every close action id, EDIT_GROUP included,
        // runs the same refresh code.
        String key = e.getActionId();
        switch (key) {
            case ORG_CHANGE:
            default:
                // 业务数据已改变，刷新列表数据
                String dataChanged = getPageCache().get("listdatachanged");
                // The tree and list are refreshed from stored data only when the "listdatachanged"
                // flag is "1". Turning off keep-page-data makes the list fetch real rows, and the
                // flag is removed so that a later close does not refresh again.
                if ("1".equals(dataChanged)) {
                    // 转让后更新分类树 将保持数据开关设为false 让其刷新真实数据
                    BillList billList = this.getView().getControl("billlistap");
                    if (billList != null) {
                        billList.getEntryState().setKeepPageData(false);
                    }

                    getPageCache().remove("listdatachanged");
                    // 默认刷新根节点
                    String refreshNodeId = this.getTreeModel().getRoot().getId();
                    // A non-blank string returned by the closed form names the node to refresh;
                    // otherwise the model root is refreshed.
                    if (e.getReturnData() instanceof String && StringUtils.isNotBlank((String) e.getReturnData())) {
                        refreshNodeId = (String) e.getReturnData();
                    }
                    this.treeListView.getTreeModel().refreshNode(refreshNodeId);
                    // 模拟点击根节点 重新加载列表数据
                    TreeNodeEvent event = new TreeNodeEvent(this);
                    event.setNodeId(this.getTreeModel().getRoot().getId());
                    this.treeListView.focusRootNode();
                }
                // After a transfer with rows still selected, the list is refreshed once here in
                // addition to the refresh below.
                if (ORG_CHANGE.equals(key) && this.getView() instanceof ListView) {
                    ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
                    if (rows != null && !rows.isEmpty()) {
                        // 刷下主数据列表
                        ((ListView) this.getView()).refresh();
                    }
                }

                ((ListView) this.getView()).refresh();
                // After the list reload, the current node is expanded again so that the tree keeps
                // showing the user's place.
                Object currentNode = this.getTreeListView().getTreeModel().getCurrentNodeId();
                if (currentNode != null) {
                    this.getTreeListView().getTreeView().expand(currentNode.toString());
                }
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The current node, the org and the app id are resolved once before the switch; only the
        // NEW case uses them.
        String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
        // 新增，判断是否有权限添加辅助资料，选择了某个有效的分类节点，判断当前登录人员在选中节点云下是否有权限以当前组织为创建组织新增辅助资料，有则继续
        String createOrg = getPageCache().get(CREATEORG);
        Long userId = RequestContext.get().getCurrUserId();
        //获取appNumber
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
        if(!StringUtils.isBlank(appNumber)) {
            try{
                appid=AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception ex){
                appid=met.getAppId();
            }
        }


        // Enable, disable, delete and transfer are all validated by checkData, which shows its own
        // tips; a false result cancels the click.
        switch (key) {
            case ENABLE:
            case DISABLE:
            case DELETE:
            case ORG_CHANGE:
                // 走到这里的组织都是拥有新增下级辅助资料的组织，可以进行删除、停用、启用操作。
                if (!this.checkData(key)) {
                    evt.setCancel(true);
                }
                break;
            case NEW:
                // New records need a concrete category: a blank id, the root or a cloud node
                // cancels the click before any numeric parse.
                if (StringUtils.isBlank(currentNodeId) || this.isTopNodeId(currentNodeId)
                        || currentNodeId.contains(PREFIX_CLOUD)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("新增辅助资料需选中云节点下的具体类别。如需增加类别，请点击左树的按钮“+”。",
                                    "AssistantTreeListEdit_15", BOS_FORM_BUSINESS));
                    evt.setCancel(true);
                    return;
                }

                if (StringUtils.isBlank(createOrg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择有效的业务组织。",
                            "AssistantTreeListEdit_17", BOS_FORM_BUSINESS));
                    // 阻止事件
                    evt.setCancel(true);
                    return;
                }

                // The org string is parsed here, which is safe because the blank check above has
                // already returned.
                boolean hasPower = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG",
                        Long.parseLong(createOrg), appid, ASSISTANT_DATA_ENTITYID, "47156aff000000ac") == 1;

                if (!hasPower) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "操作失败，你没有“辅助资料明细”的“新增”操作的功能权限，请联系管理员。。",
                            "AssistantTreeListEdit_20", BOS_FORM_BUSINESS));
                    evt.setCancel(true);
                    return;
                }

                // Both ids are numeric at this point. A group-controlled category blocks adding
                // records unless the selected org is the root org.
                boolean isGroupControl = this.isGroupControlAndIsNotRoot(Long.parseLong(createOrg), Long.parseLong(currentNodeId));
                // 如果该类别属于“集团管控”则报错，提示只有集团层级能新增选中类别的辅助资料。
                if (isGroupControl) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "新增失败。该类别属于集团管控的资料，辅助资料只能由集团创建。",
                            "AssistantTreeListEdit_22", BOS_FORM_BUSINESS));
                    evt.setCancel(true);
                }

                break;
            default:
                break;
        }
    }

    /** 组织不是根组织 且分类是集团管控的 **/
    private boolean isGroupControlAndIsNotRoot(long orgId , long assistantGroupId) {
        // The root org is exempt, so for it no database query is made at all.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 根组织不需要判断
        if(rootOrgId == orgId) {
            return false;
        }
        return this.isGroupControl(assistantGroupId);
    }

    /** 判断某个分类是不是集团管控 **/
    private boolean isGroupControl(long assistantGroupId) {
        // Reads the flag of one category row; only the string "1" counts as group-controlled,
        // while no row, null or any other value yields false.
        StringBuilder isGroupControlSql = new StringBuilder();
        isGroupControlSql.append("select fisgroupcontrol from T_BAS_ASSISTANTDATA where fid  = ?");
        // try-with-resources closes the DataSet even when the loop returns early.
        try (DataSet ds = DB.queryDataSet(AssistantTreeListEdit.class.getName(), DBRoute.basedata, isGroupControlSql.toString(),
                new Object[] { assistantGroupId })){
            Iterator<Row> iter = ds.iterator();
            String isGroupControl = null;
            while (iter.hasNext()) {
                Row row = iter.next();
                isGroupControl = row.getString("fisgroupcontrol");
                if(StringUtils.isNotEmpty(isGroupControl) && "1".equals(isGroupControl)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Selected row keys are cast to Long; only the transfer key acts here, and the other keys
        // are handled by super or by the framework.
        super.itemClick(evt);
        String key = evt.getItemKey();
        String currentNodeId = (String) this.treeListView.getTreeModel().getCurrentNodeId();
        String createOrg = this.getPageCache().get(CREATEORG);
        Long sourceOrg = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);
        List<Long> ids = new ArrayList<>();
        if (this.getView() instanceof ListView) {
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
            if (rows != null && !rows.isEmpty()) {
                for (ListSelectedRow row : rows) {
                    ids.add((Long) row.getPrimaryKeyValue());
                }
            }
        }

        long userId = RequestContext.get().getCurrUserId();
        //获取appNumber
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
        if(!StringUtils.isBlank(appNumber)) {
            try{
                appid=AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception ex){
                appid=met.getAppId();
            }
        }

        switch (key) {
            case ORG_CHANGE:
                this.transferOfManagement(sourceOrg, currentNodeId,ids, userId, appid);
                break;
            default:
                break;
        }
    }

    /** 查询下级数据(打开新查询界面) **/
    private void lowerDataQuery(Long sourceOrg, String currentNodeId, String appid) {
        // Opens the lower-level query list in a new main tab, passing the category id string and
        // the source org.
        ListShowParameter showParameter = new ListShowParameter();
        // 在此指定FormID
        showParameter.setBillFormId("bos_assistantdata_query");
        // 指定显示类型
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置自定义参数
        showParameter.setCustomParam("groupId", currentNodeId);
        showParameter.setCustomParam(CREATEORG, sourceOrg);
        this.getView().showForm(showParameter);
    }

    /** 组织转让 **/
    private void transferOfManagement(Long sourceOrg, String currentNodeId, List<Long> ids,long userId, String appid) {
        // 权限控制:拥有辅助资料明细管理权转让权限的组织才可进行此操作
        boolean hasPower = PermissionServiceHelper.checkPermission(Long.valueOf(userId), sourceOrg, appid,
                ASSISTANT_DATA_ENTITYID, "4730fc9f000000ac") == 1;

        // The checks run in a fixed order: permission, a non-empty selection, a concrete category,
        // not group-controlled, then no private records. Each failure shows one tip and stops.
        if (!hasPower) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("操作失败，你没有“辅助资料明细”的“管理权转让”操作的功能权限，请联系管理员。",
                            "AssistantTreeListEdit_19", BOS_FORM_BUSINESS));
            return;
        }
        if (ids.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。",
                            "AssistantTreeListEdit_23", BOS_FORM_BUSINESS));
            return;
        }


        if (StringUtils.isBlank(currentNodeId) || this.isTopNodeId(currentNodeId)
                || currentNodeId.contains(PREFIX_CLOUD)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择云节点下的具体类别。",
                    "AssistantTreeListEdit_27", BOS_FORM_BUSINESS));
            return;
        }
        //集团管控数据不能进行组织转让
        if (isGroupControl(Long.parseLong(currentNodeId))) {
            this.getView().showTipNotification(ResManager.loadKDString("“集团管控”的数据需要去除集团管控的勾选，才支持管理权转让。",
                    "AssistantTreeListEdit_24", BOS_FORM_BUSINESS));
            return;
        }
        //私有型数据不进行组织转让（判断当前分类下，是否有私有型数据）
        boolean havePrivateCtrl = this.havePrivateCtrl(currentNodeId, ids);
        if(havePrivateCtrl){
            this.getView().showTipNotification(ResManager.loadKDString("“私有”型数据不支持管理权转让。",
                    "AssistantTreeListEdit_25", BOS_FORM_BUSINESS));
            return;
        }

        // 控制策略字段
        DynamicObject group = BusinessDataServiceHelper.loadSingle(currentNodeId, ASSISTANT_GROUP_ENTITYID, "id,ctrlstrategy");
        String ctrlStr = group.getString(CTRLSTRATEGY);
        if (CTRLSTRATEGY_CU_SHARE.equals(ctrlStr)) {
            //辅助资料分类中，该节点为集团共享数据，进行组织转让时需要将所有子节点一起转让
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ORGCHANGE, this);
            this.getView().showConfirm(ResManager.loadKDString("管理权转让将转让选中资料的所有层级。确定执行？",
                    "AssistantTreeListEdit_26", BOS_FORM_BUSINESS), MessageBoxOptions.YesNo, confirmCallBacks);
            return;
        }
        // An empty list makes showOrgPermChangeForm leave out the "allIds" parameter, so only the
        // selected ids travel.
        List<Long> allIds = new ArrayList<Long>(1);
        this.showOrgPermChangeForm(currentNodeId, sourceOrg, ids,allIds);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The confirm event does not carry the earlier arguments, so the node, org and selection
        // are read again from the model, cache and view.
        super.confirmCallBack(event);
        String key = event.getCallBackId();

        // 用户确认转让所有层级
        if (CONFIRM_ORGCHANGE.equals(key) && event.getResult() == MessageBoxResult.Yes) {
            String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
            String createOrg = this.getPageCache().get(CREATEORG);
            Long sourceOrg = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);
            List<Long> ids = new ArrayList<>();
            if (this.getView() instanceof ListView) {
                ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
                if (rows != null && !rows.isEmpty()) {
                    for (ListSelectedRow row : rows) {
                        ids.add((Long) row.getPrimaryKeyValue());
                    }
                }
            }
            // getAllNode widens the selection to the whole hierarchy under each selected record's
            // top-level record within this category.
            List<Long> allIds = this.getAllNode(currentNodeId,ids);
            this.showOrgPermChangeForm(currentNodeId, sourceOrg, ids,allIds);
        }
    }

    /** 触发组织变更窗体显示 **/
    private void showOrgPermChangeForm(String currentNodeId, Long sourceOrg, List<Long> ids,List<Long> allIds) {
        // Opens the transfer page as a modal with the category, the source org, the selected ids
        // and, when present, the widened ids; closing it calls closedCallBack under ORG_CHANGE.
        FormShowParameter showParameter = new FormShowParameter();
        // 在此指定FormID
        showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
        // 指定显示类型
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置自定义参数
        showParameter.setCustomParam("groupId", currentNodeId);
        showParameter.setCustomParam(CREATEORG, sourceOrg);
        showParameter.setCustomParam("ids", ids);
        if(!CollectionUtils.isEmpty(allIds)){
            showParameter.setCustomParam("allIds", allIds);
        }
        //实体id，始终传辅助资料明细
        showParameter.setCustomParam("entityId", ASSISTANT_DATA_ENTITYID);
        // 设置关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, ORG_CHANGE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 返回当前分类下与选中资料同一顶级资料的所有资料id
     * 
     */
    private List<Long> getAllNode(String currentNodeId, List<Long> ids) {
    	// 寻找当前勾选资料中的最大父类
		Set<String> rootLongNumbers = new HashSet<>(ids.size());
	
		// Selected records are loaded with their long numbers to find each one's top-level
		// ancestor.
		String selectProperties = "id,number,ctrlstrategy,longnumber";
		QFilter idFilter = new QFilter(ID, "in", ids);
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ASSISTANT_DATA_ENTITYID,
				selectProperties, new QFilter[] {idFilter});
		// The delimiter is read from the entity's settings and is used both to split numbers and
		// to build the LIKE patterns below.
		String longNumberDLM = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
		Iterator<DynamicObject> iterator = objs.values().iterator();
		while (iterator.hasNext()) {
			DynamicObject obj = iterator.next();
			String longNumber = obj.getString(LONGNUMBER);
			// The delimiter is quoted, so split takes it literally. A long number without the
			// delimiter yields one part, and the whole number becomes its own root.
			String[] longNumberArr = longNumber.split(Pattern.quote(longNumberDLM));
			// With a delimiter "." for example, "A.B.C" adds root "A" and a plain "A" adds itself,
			// so the set holds one entry per distinct top-level number.
			if (longNumberArr.length > 1) {
				rootLongNumbers.add(longNumberArr[0]);
			} else if (longNumberArr.length == 1) {
				rootLongNumbers.add(longNumber);
			} else {
				break;
			}
		}

        // 寻找当前分类中所有有效和无效数据，根据最大父类层级找到
        QFilter filter = new QFilter(GROUP_FIELD_FID, "=", Long.parseLong(currentNodeId));
        QFilter rootNumberFilter = new QFilter(LONGNUMBER, "in", rootLongNumbers);
        for (String rootLongNumber : rootLongNumbers) {
            rootNumberFilter.or(LONGNUMBER, "like", rootLongNumber + longNumberDLM + "%");
        }
        filter.and(rootNumberFilter);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] allAssistantData = BusinessDataServiceHelper.load(ASSISTANT_DATA_ENTITYID,
                selectProperties,filters);

        // The set removes duplicate keys; the returned list has no defined order.
        Set<Long> allIds = new HashSet<>(allAssistantData.length);
        for (DynamicObject assistantData : allAssistantData) {
            allIds.add((Long)assistantData.getPkValue());;
        }

        return new ArrayList<Long>(allIds);

    }

    /**当前分类下，是否有私有数据**/
    private boolean havePrivateCtrl(String currentNodeId, List<Long> ids) {
        // All three filters apply together: the selected ids, in this category, with strategy "7";
        // any match returns true.
        QFilter groupFilter = new QFilter(GROUP_FIELD_FID, "=", Long.parseLong(currentNodeId));
        QFilter idFilter = new QFilter(ID, "in", ids);
        QFilter ctrlFilter =  new QFilter(CTRLSTRATEGY, "=", CTRLSTRATEGY_PRIVATE);
        String selectProperties = "id,ctrlstrategy";
        Map<Object, DynamicObject> privateCtrlObjs = BusinessDataServiceHelper.loadFromCache(ASSISTANT_DATA_ENTITYID,
                selectProperties, new QFilter[] {groupFilter,idFilter,ctrlFilter});
        if(privateCtrlObjs.size()>0){
            //如果当前分类下，有私有性数据，则返回true
            return true;
        }
        return false;
    }

    /**
     * Validation for enable, disable, delete and transfer. Outside a ListView it always allows the
     * action; inside one, it needs a cached org and ownership of every selected record.
     */
    private boolean checkData(String operate) {
        if (this.getView() instanceof ListView) {
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
            List<Long> ids = new ArrayList<>();
            if (rows != null && !rows.isEmpty()) {
                for (ListSelectedRow row : rows) {
                    ids.add((Long) row.getPrimaryKeyValue());
                }
            }

            // 删除，判断是否有权限删除辅助资料，选中的所有数据创建组织都是当前组织，并且都是叶子节点。
            String createOrg = this.getPageCache().get(CREATEORG);

            if (StringUtils.isBlank(createOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择有效的业务组织。",
                        "AssistantTreeListEdit_17", BOS_FORM_BUSINESS));
                // 阻止事件
                return false;
            }

            long createOrgId = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);

            boolean checkIsLeaf = false;

            // Enable and disable additionally require leaf records; delete is refused when some
            // selected record has a child that is not also selected.
            if(StringUtils.isNotBlank(operate) && (ENABLE.equals(operate) || DISABLE.equals(operate))){
                checkIsLeaf = true;
            }else if(DELETE.equals(operate) && this.hasData()){
                // 已存在下级辅助资料 不能删除
                this.getView().showTipNotification(ResManager.loadKDString("已存在下级辅助资料，禁止操作。",
                        "AssistantTreeListEdit_11", BOS_FORM_BUSINESS));
                return false;
            }

            // Type 1 checks the assistant-data entity with tips; transfer reaches this check with
            // neither the leaf rule nor the child rule applied.
            if (!this.isCreateOrg(1, ids, createOrgId, checkIsLeaf, true)) {
                return false;
            }
        }
        return true;
    }

    private List<String> queryGroupsByApp(String bizAppId) {
        // Category ids are returned as strings and parsed by the caller; an unknown cloud id
        // yields an empty list.
        String sql = "select fid from t_bas_assistantdata where fbizcloudid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fbizcloudid", java.sql.Types.VARCHAR, bizAppId);
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> list = new ArrayList<>(10);
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    /**
     * 创建一级根节点，作为模拟根节点使用
     */
    private void initTree() {
        // Placeholder root used until refreshNode builds the real tree; all tree buttons are
        // disabled because no usable node is selected yet.
        TreeNode root = new TreeNode();
        root.setId(MYROOT);
        root.setText(
                ResManager.loadKDString("辅助资料", ASSISTANTTREELISTEDIT_14, BOS_FORM_BUSINESS));
        root.setParentid("");
        root.setIsOpened(true);
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        setBarItemEnable(false, true);
    }

    private void buildTree(TreeNode root) {
        // Clouds are attached to the root first; categories are then linked through an id map in
        // which top-level categories point to "cloud_<id>" and child categories to their parent's
        // id.
        List<TreeNode> cloudNodes = this.getCloudNodes();
        List<TreeNode> groupNodes = this.getGroupNodes();
        // 将所有云添加至树
        root.addChildren(cloudNodes);

        // 将组添加至各个树节点中
        List<TreeNode> allNodes = new ArrayList<TreeNode>();
        allNodes.addAll(cloudNodes);
        allNodes.addAll(groupNodes);
        Map<String, TreeNode> idMap = new HashMap<String, TreeNode>();
        // 以 id 和 TreeNode 对象组织成键值对
        allNodes.forEach(node -> idMap.put(node.getId(), node));
        // 以 parentid 和当前 id 匹配，添加至父节点
        allNodes.forEach(node -> {
            if (idMap.containsKey(node.getParentid())) {
                TreeNode treeNode = idMap.get(node.getParentid());
                treeNode.addChild(node);
            }
        });
    }

    /**
     * Depth-first search that returns the child list of the first node whose id equals nodeId, or
     * null when nothing matches or the match has no children.
     */
    private List<TreeNode> getChildren(TreeNode curNode, Object nodeId) {
        if (curNode == null) {
            return null;
        }
        if (Objects.equals(nodeId, curNode.getId())) {
            return curNode.getChildren();
        }
        if (curNode.getChildren() != null) {
            for (TreeNode node : curNode.getChildren()) {
                List<TreeNode> children = this.getChildren(node, nodeId);
                if (children != null) {
                    return children;
                }
            }
        }
        return null;
    }

    /**
     * 设置按钮可用性
     * 
     * @param enable true--按钮可用，false--按钮不可用（isSetAll为false时编辑、删除按钮取反）
     * @param isSetAll 设置范围：true--全部设置 false--分别设置新增与编辑、删除
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        // With isSetAll false, add and edit/delete are set to opposite states, e.g. enable=true
        // turns on add and turns off edit and delete.
        if (isSetAll) {
            this.getView().setEnable(enable, BTN_NEW, BTN_EDI, BTN_DEL);
        } else {
            this.getView().setEnable(enable, BTN_NEW);
            this.getView().setEnable(!enable, BTN_EDI, BTN_DEL);
        }
    }

    /**
     * 当前节点是不是 根节点(0级)
     * 
     * @return true--是根节点 false--不是
     */
    private boolean isTopNodeId(String currNodeId) {
        // Compares with the model's current root, which may be a re-rooted category after
        // initializeTree.
        return currNodeId.equals(this.getTreeModel().getRoot().getId());
    }

    /**
     * 根据黑名单属性添加过滤条件
     */
    static private QFilter[] appendCloudIdQFilter(QFilter[] oldCloudIdFilter, String fieldName) {
        // Prepends a "not in" filter for the clouds on the product blacklist; with an empty
        // blacklist, the given array comes back unchanged.
        ProductSettingService productService = getProductSettingService();
        List<String> appids = productService.getCloudIdBlackList();
        if (!appids.isEmpty()) {
            List<QFilter> list = new ArrayList<>();
            list.add(new QFilter(fieldName, "not in", appids.toArray()));
            if (oldCloudIdFilter != null)
                list.addAll(Arrays.asList(oldCloudIdFilter));
            return list.toArray(new QFilter[list.size()]);
        }
        return oldCloudIdFilter;
    }

    private static ProductSettingService getProductSettingService() {
        return ServiceFactory.getService(ProductSettingService.class);
    }

    private List<TreeNode> getCloudNodes() {
        // One node per business cloud in sequence order, minus blacklisted clouds, with id
        // "cloud_" + cloud id and parent id "0".
        List<TreeNode> cloudNode = new ArrayList<>(10);
        String fields = "id, number, name";
        String orderby = "sequence asc";
        QFilter[] filters = new QFilter[] {};
        filters = appendCloudIdQFilter(filters, "id");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_devportal_bizcloud", fields, filters, orderby);
        for (DynamicObject object : objects) {
            TreeNode node = new TreeNode();
            node.setText(object.getLocaleString("name").toString());
            node.setParentid("0");
            node.setId(PREFIX_CLOUD + object.getString(ID));
            node.setData("cloud");
            cloudNode.add(node);
        }
        return cloudNode;
    }

    /**
     * Also stores the resolved org in the page cache; with no org, createOrgId stays 0 and
     * filterGroup checks against org 0.
     */
    List<TreeNode> getGroupNodes() {
        List<TreeNode> groupNodes = new ArrayList<>(10);
        String fields = "id, number, name, parent, fbizcloudid,createorg,ctrlview";
        Long createOrgId = 0L;
        String createOrg = this.getCreatorOrg();
        if (StringUtils.isNotBlank(createOrg)) {
            this.getPageCache().put(CREATEORG, createOrg);
            createOrgId = Long.parseLong(createOrg);
        }
        // 基础资料按照业务组织进行控制 查询出所有的分类信息
        DynamicObject[] objects = BusinessDataServiceHelper.load(ASSISTANT_GROUP_ENTITYID, fields, null);
        HashMap<String, List<Long>> viewSuperiorMap = new HashMap<>();
        List<String> allViewFunclist = new ArrayList<>();
        List<String> allNotHaveView = new ArrayList<>();

        for (DynamicObject object : objects) {
            boolean hidden = this.filterGroup(object, createOrgId, viewSuperiorMap, allViewFunclist, allNotHaveView);
            // 不符合要求的过虑（不可查看的分类）
            if (hidden) {
                continue;
            }
            TreeNode node = new TreeNode();
            node.setText(object.getLocaleString("name").toString());
            node.setId(object.getString(ID));
            node.setData("group");
            // Categories with no cloud are skipped even when visible, because the tree has no
            // place to hang them.
            String bizCloudId = "";
            if (object.getDynamicObject("fbizcloudid") != null) {
                bizCloudId = object.getDynamicObject("fbizcloudid").getString(ID);
            }else {
                // 无所属云的分类不挂到树上
                continue;
            }
            DynamicObject parent = object.getDynamicObject(PARENT);
            if (parent != null) {
                node.setParentid(String.valueOf(parent.getLong(ID)));
            } else {
                node.setParentid(PREFIX_CLOUD + bizCloudId);
            }
            groupNodes.add(node);
        }
        return groupNodes;
    }

    /**
     * Returns true to hide a category. Categories without a create org or a control view are
     * hidden; view membership of the org is checked once per view number and recorded in the two
     * lists.
     */
    private boolean filterGroup(DynamicObject object, Long orgId, HashMap<String, List<Long>> viewSuperiorMap,
            List<String> allViewFunclist, List<String> allNotHaveView) {
        // 获取分类的创建组织
        DynamicObject groupCreateOrg = object.getDynamicObject("createorg");
        if (groupCreateOrg == null) {
            return true;
        }
        // 组织的id 如果是创建组织 那么也应该显示
        Long groupOrgId = groupCreateOrg.getLong(ID);

        // 分类中控制视图
        DynamicObject ctrlView = object.getDynamicObject("ctrlview");
        if (ctrlView == null) {
            return true;
        }
        String ctrlViewNumber = ctrlView.getString("number");

        // 已确认当前组织不在该视图中的，直接排除
        if (!allViewFunclist.contains(ctrlViewNumber) && allNotHaveView.contains(ctrlViewNumber)) {
            return true;
        }

        if (!allViewFunclist.contains(ctrlViewNumber) && !allNotHaveView.contains(ctrlViewNumber)) {
            // 校验视图是否存在
            boolean funcResult = OrgUnitServiceHelper.checkOrgFunction(orgId, ctrlViewNumber);
            // 如果不存在 那么和后续无需解析层级分类
            if (!funcResult) {
                allNotHaveView.add(ctrlViewNumber);
                return true;
            } else {
                allViewFunclist.add(ctrlViewNumber);
            }

        }

        // A category created by the org itself is shown without looking at the hierarchy.
        if (groupOrgId != null && groupOrgId.equals(orgId)) {
            return false;
        }


        // 递归查询当前组织的上级组织
        List<Long> allSuperorIds = viewSuperiorMap.get(ctrlViewNumber);
        if (CollectionUtils.isEmpty(allSuperorIds)) {
            allSuperorIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlViewNumber, orgId);
            // 所有的上级组织应该包括自身
            allSuperorIds.add(orgId);
            log.info("查询视图", "当前组织" + orgId + "控制视图" + ctrlViewNumber + "上级组织 【" + SerializationUtils.toJsonString(allSuperorIds)
                    + "】");
            viewSuperiorMap.put(ctrlViewNumber, allSuperorIds);
        }

        // 分类的创建组织是当前组织或其上级组织
        if (allSuperorIds.contains(groupCreateOrg.getLong(ID))) {
            return false;
        }

        return true;
    }

    /**
     * 把父组织找出来放入主表需要用到的组织过滤条件中。
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Adds every superior of the first selected org in the DEFAULT_FUNC view to the selection,
        // so that records created higher up also pass the org filter.
        super.filterContainerAfterSearchClick(args);
        List<Long> orgs = args.getSelectMainOrgIds();
        if (!orgs.isEmpty()) {
            Long mainOrgId = orgs.get(0);
            IOrgService orgService = ServiceFactory.getService(IOrgService.class);
            List<Long> orgIds = orgService.getAllSuperiorOrgs(DEFAULT_FUNC, mainOrgId);
            for (int i = 0; i < orgIds.size(); i++) {
                orgs.add(orgIds.get(i));
            }
            FilterContainer filtercontainer = this.getControl("filtercontainerap");
            filtercontainer.setSelectedMainOrgIds(orgs);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Only the create-org name column is customized; once it is handled the method returns
        // without calling super.filterContainerInit, which runs only when no such column exists.
        log.info("filterContainerInit come.");
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            if (CREATEORG_NAME_FILEDNAME.equals(filterColumn.getFieldName())) {
                // A column without default values ends the method at once, again without super.
                if (filterColumn.getDefaultValues().size() <= 0) {
                    return;
                }

                long userId = RequestContext.get().getCurrUserId();

                        //获取appNumber
                        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
                        String appNumber = this.getView().getFormShowParameter().getAppId();
                        String appid = null;
                        if(!StringUtils.isBlank(appNumber)) {
                            try{
                                appid=AppMetadataCache.getAppInfo(appNumber).getId();
                            }catch (Exception ex){
                                appid=met.getAppId();
                            }
                        }
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, ASSISTANT_DATA_ENTITYID,
                        "47150e89000000ac");
                String createOrg = this.getPageCache().get(CREATEORG);

                String defaultOrg = filterColumn.getDefaultValues().get(0).toString();

                // A cached org always wins as the default; otherwise the column's first default
                // value is used, unless the rule below replaces it.
                if (createOrg != null) {
                    defaultOrg = createOrg;
                }

                // Without rights over all orgs, the combo lists only the permitted orgs, ordered
                // by id. On a first visit the default becomes the login org if it is permitted,
                // else the first permitted org.
                if (!result.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = result.getHasPermOrgs();
                    // 创建组织，如果第一次进来，则显示当前登录组织，离开页面时，默认为上一次选中的组织
                    if (StringUtils.isBlank(createOrg)) {
                        long longinOrg = RequestContext.get().getOrgId();
                        if (hasPermOrgs.contains(longinOrg)) {
                            defaultOrg = String.valueOf(longinOrg);
                        } else {
                            if (hasPermOrgs.size() > 0) {
                                defaultOrg = hasPermOrgs.get(0).toString();
                            }
                        }
                    }
                    List<ComboItem> combos = new ArrayList<>();
                    if (hasPermOrgs != null && !hasPermOrgs.isEmpty()) {
                        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "id,name",
                                new QFilter[] {new QFilter("id", "in", hasPermOrgs)}, "id");
                        for (DynamicObject org : col) {
                            if (org == null) {
                                continue;
                            }
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(org.getString("name")));
                            item.setValue(org.get("id")+"");
                            combos.add(item);
                        }
                    }
                    ((CommonFilterColumn) filterColumn).setComboItems(combos);
                    filterColumn.setDefaultValue(defaultOrg);
                } else {
                    // With rights over all orgs, the default is simply the cached org, which is
                    // null on a first visit.
                    filterColumn.setDefaultValue(createOrg);
                }
                return;
            }
        }
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Reads the first value of the "createorg.id" custom filter; without custom filters the
        // method returns before super is called.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        List<Map<String, List<Object>>> fastfilter = filterValues.get("fastfilter");

        if (customFiterList == null) {
            return;
        }

        String orgId = null;
        // 获取当前选择的创建组织filter对应的map
        for (Map<String, List<Object>> customFiter : customFiterList) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.isEmpty()) {
                continue;
            }
            if (CREATEORG_FILEDNAME.equals(fieldNames.get(0))) {
                List<Object> orgIds = customFiter.get("Value");
                if (orgIds == null || orgIds.isEmpty()) {
                    continue;
                }
                orgId = String.valueOf(orgIds.get(0));
                // The four tree-search cache keys are scoped by page id and removed, because their
                // matches refer to the tree of the previous org.
                String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
                String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
                String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
                String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
                this.getPageCache().remove(searchNodesCacheKey);
                this.getPageCache().remove(matchNodesCacheKey);
                this.getPageCache().remove(oldSearchTextCacheKey);
                this.getPageCache().remove(searchIndexCacheKey);
                this.getPageCache().remove(CREATEORG);
                this.getPageCache().put(CREATEORG, String.valueOf(orgId));
                log.info("filterContainerSearchClick 组织缓存为:" ,this.getPageCache().get(CREATEORG));
                // Without fast filters, the tree is reset to a fresh root and refreshed, which
                // makes refreshNode rebuild it for the new cached org.
                if (fastfilter.isEmpty()) {
                    TreeView tv = this.getView().getControl(TREEVIEW);
                    TreeNode root = new TreeNode("", "myroot", ResManager.loadKDString("辅助资料",
                            ASSISTANTTREELISTEDIT_14, BOS_FORM_BUSINESS));
                    tv.focusNode(root);
                    this.treeListView.getTreeModel().setRoot(root);
                    this.treeListView.getTreeModel().refreshNode(this.getTreeModel().getRoot().getId());
                }
                break;
            }
        }
        super.filterContainerSearchClick(args);
    }

    /**
     * 
     * @param type : 0 判断分类 1：判断资料
     * @param ids：待处理分类或资料（多个，循环处理）
     * @param createOrg：创建组织
     * @return true--全部为当前组织创建且满足叶子校验
     */
    private boolean isCreateOrg(int type, List<Long> ids, Long createOrg, boolean checkIsLeaf, boolean showTips) {
        // An empty or null id list passes. Ids with no loaded record are absent from the map and
        // are not checked.
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        String entityId = ASSISTANT_GROUP_ENTITYID;
        if (type == 1) {
            entityId = ASSISTANT_DATA_ENTITYID;
        }
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityId);
        for (Map.Entry<Object, DynamicObject> entry : objs.entrySet()) {
            DynamicObject obj = entry.getValue();
            // A record without a create org is compared as DEFAULT_ORG; the comparison unboxes
            // both sides, so equal ids held in different Long objects still match.
            Long createOrgId = obj != null && obj.get(CREATEORG_FILEDNAME) != null ? obj.getLong(CREATEORG_FILEDNAME) : DEFAULT_ORG;
            if (createOrg == createOrgId.longValue()) {
                if (type == 1) {
                    // 判断是否叶子
                    boolean isLeaf = obj != null && obj.get("isleaf") != null ? obj.getBoolean("isleaf") : true;
                    if (checkIsLeaf && !isLeaf) {
                        if (showTips) {
                            this.getView().showTipNotification(ResManager.loadKDString("非叶子节点不能启用禁用。",
                                    "AssistantTreeListEdit_13", BOS_FORM_BUSINESS));
                        }
                        return false;
                    }
                }
            } else {
                // The first record that fails ends the check with false, showing the tip for the
                // category or the record type when showTips is set.
                if (showTips) {
                    if (type == 1) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("当前组织不是辅助资料的创建组织，禁止操作。",
                                        "AssistantTreeListEdit_12", BOS_FORM_BUSINESS));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前组织不是分类的创建组织，禁止操作。",
                                "AssistantTreeListEdit_10", BOS_FORM_BUSINESS));
                    }
                }

                return false;
            }
        }
        return true;
    }

    /**
     * 选中的资料是否存在未被选中的下级资料
     */
    private boolean hasData() {
        if (this.getView() instanceof ListView) {
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
            List<Long> ids = new ArrayList<>();
            if (rows != null && !rows.isEmpty()) {
                for (ListSelectedRow row : rows) {
                    ids.add((Long) row.getPrimaryKeyValue());
                }
            }
            if (ids.isEmpty()) {
                return false;
            }
            QFilter[] filters = new QFilter[1];
            // Loads every record whose parent is one of the selected ids.
            filters[0] = new QFilter(PARENT, "in", ids);
            Map<Object, DynamicObject> objs =
                    BusinessDataServiceHelper.loadFromCache(ASSISTANT_DATA_ENTITYID, filters);
            if (CollectionUtils.isEmpty(objs)) {
                return false;
            } else {
                Set<Object> childIds = objs.keySet();
                // Returns true when some child is not itself selected, e.g. selected {1, 2} with
                // children {2, 3} gives true because of 3.
                return !ids.containsAll(childIds);
            }
        }
        return false;
    }

    /**
     * In normal (non-lookup) mode, clicking a row moves the tree focus to that row's category and
     * expands its parent and the category itself.
     */
    public void listRowClick(ListRowClickEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if (row == null) {
            return;
        }
        Object assistantDataId = row.getPrimaryKeyValue();
        assistantDataId = Long.parseLong(assistantDataId.toString());
        DynamicObject assistantData =
                BusinessDataServiceHelper.loadSingleFromCache(assistantDataId, ASSISTANT_DATA_ENTITYID);
        Long assistantTypeId = 0L;
        if (assistantData == null) {
            return;
        }
        // The group value may be held as a bare id or as a referenced object; any other form
        // leaves the id at 0, which matches no node.
        if (assistantData.get(GROUP_FIELD_FID) instanceof Long) {
            assistantTypeId = (Long) assistantData.get(GROUP_FIELD_FID);
        } else if (assistantData.get(GROUP_FIELD_FID) instanceof DynamicObject) {
            assistantTypeId = (Long) ((DynamicObject) assistantData.get(GROUP_FIELD_FID)).getPkValue();
        }
        TreeNode node = this.getTreeModel().getRoot().getTreeNode(assistantTypeId.toString(), 10);
        if (node == null) {
            return;
        }
        this.getTreeListView().getTreeView().expand(node.getParentid());
        this.getTreeListView().getTreeView().expand(node.getId());
        this.getTreeListView().getTreeView().focusNode(node);
        this.getTreeListView().getTreeModel().setCurrentNodeId(node.getId());
    }

    /**
     * 获取创建组织
     */
    private String getCreatorOrg() {
        // Order of choice: a cached org returns first. Without full rights, the login org is used
        // if it is permitted, otherwise the first permitted org; in every other case the login org
        // is used.
        long userId = RequestContext.get().getCurrUserId();
        //获取appNumber
        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        if(!StringUtils.isBlank(appNumber)) {
            try{
                appid=AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception ex){
                appid=met.getAppId();
            }
        }

        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, ASSISTANT_DATA_ENTITYID,"47150e89000000ac");

        String createOrg = this.getPageCache().get(CREATEORG);
        if (createOrg != null) {
            return createOrg;
        }

        String defaultOrg = String.valueOf(RequestContext.get().getOrgId());


        if (!result.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            // 创建组织，如果第一次进来，则显示当前登录组织，离开页面时，默认为上一次选中的组织
            if (StringUtils.isBlank(createOrg)) {
                long longinOrg = RequestContext.get().getOrgId();
                if (hasPermOrgs.contains(longinOrg)) {
                    defaultOrg = String.valueOf(longinOrg);
                    return defaultOrg;
                } else {
                    if (hasPermOrgs.size() > 0) {
                        return hasPermOrgs.get(0).toString();
                    }
                }

            }
        }
        // 默认组织不在查看视图中时，取视图中的第一个组织
        List<Long> allOrgId = OrgUnitServiceHelper.getAllOrg(DEFAULT_FUNC);
        // The fallback must belong to the DEFAULT_FUNC org view; if it does not, the first org of
        // that view is used instead, e.g. login org 5 outside the view [1, 9] gives "1".
        if(!allOrgId.contains(Long.parseLong(defaultOrg))) {
            return allOrgId.get(0).toString();
        }

        return defaultOrg;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // Only a successful lower-data query operation opens the query page, using the current
        // node and the cached org, or DEFAULT_ORG when the cache is blank.
        if (LOWERDATAQUERY_OPKEY.equals(opKey) && operationResult.isSuccess()) {
            String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
            String createOrg = this.getPageCache().get(CREATEORG);
            Long sourceOrg = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);
            // 解析应用ID，失败时取实体所属应用
            String appNumber = this.getView().getFormShowParameter().getAppId();
            String appid = null;
            MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
            if (!StringUtils.isBlank(appNumber)) {
                try {
                    appid = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    appid = met.getAppId();
                }
            }
            this.lowerDataQuery(sourceOrg, currentNodeId, appid);
        }
    }
}
