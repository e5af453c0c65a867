/*
 * Edit-form plugin for the assistant data group entity. It pre-fills a new group from the tree
 * node passed in as custom parameters, and it locks the control view and control strategy once the
 * group has entries. Before a save it cancels when the creating org is outside the control view's
 * org list, and it checks permission before opening the modal org-change form, applying the target
 * org that form returns. On import, initImportData caches the existing groups and whether they
 * have entries, and updateImport reads that cache to reject updates. The "isbatchinput" page-cache
 * flag, set by the import button, stops beforeClosed from handing a node id back to the parent.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AssistantGroupEdit extends AbstractBasePlugIn {

    private static final String PREFIX_CLOUD = "cloud_";
    private static final String CREATEORG = "createOrg";
    private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    /**
     * Source org used by showOrgChange and by the org-change permission check when no creating org
     * is known.
     */
    private static final long DEFAULT_ORG = 100000L;
    /**
     * View id passed to getAllOrgByViewId on save when the group has no control view selected.
     */
    private static final long DEFAULT_FUNC = 16;
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SAVE_NEW = "btnsaveandnew";
    private static final String CTRLVIEW = "ctrlview";
    private static final String IMPORT = "btnimport";
    private static final String ORGCHANGE = "btnorgchange";
    private static final String TOOL_BAR = "toolbarap";
    private static final String FBIZCLOUDID = "fbizcloudid";
    private static final String PARENT = "parent";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String OP_SAVE = "save";
    /**
     * Compared with the license service's mode type in afterBindData; when equal, the org-change
     * button and the control view field are hidden.
     */
    private static final int ORG_MANAGE_MODE_SINGLE = 1;

    /**
     * Existing groups keyed by primary key, rebuilt by each initImportData call and read by
     * updateImport to compare imported values with stored ones.
     */
    private Map<Long, DynamicObject> idGroupObjMap = new HashMap(16);
    /**
     * Group primary key to whether at least one assistant data entry belongs to it, filled by
     * initImportData; updateImport blocks strategy and view changes for TRUE entries.
     */
    private Map<Long, Boolean> isGroupHasDataMap = new HashMap(16);

    private static final String CREATE_ORG_ID = "createorg.id";
    private static final String ID = "id";
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    private static final String NAME = "name";


    @Override
    public void initialize() {
        // Toolbar item clicks and the listed button clicks are routed to this plugin; click() acts
        // only on import and org change.
        addItemClickListeners(TOOL_BAR);
        this.addClickListeners(BTN_SAVE, BTN_SAVE_NEW, IMPORT, ORGCHANGE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The node id is "myroot", "cloud_<cloudId>" for a cloud node, or a group primary key;
        // operate tells whether a new node is being added.
        String currentId = (String) this.getView().getFormShowParameter().getCustomParam(ID);// 带入的当前节点
        String operate = (String) this.getView().getFormShowParameter().getCustomParam("operate");
        String createOrg = (String) this.getView().getFormShowParameter().getCustomParam(CREATEORG);// 分类所属组织
        // Without a node id nothing is pre-filled, not even the creating org.
        if (currentId == null) {
            return;
        }
        if(StringUtils.isNotBlank(createOrg)){
            this.getModel().setValue("createorg", Long.valueOf(Long.parseLong(createOrg)));
        }
        // 如果是新增的子节点，自动把云和辅助资料分类带出来
        if ("addnew".equals(operate) && !"myroot".equals(currentId)) {
            // A cloud node id is split on "_" and its second piece becomes the cloud, e.g.
            // "cloud_123" sets the cloud to "123"; no parent group is set in this case.
            if (currentId.contains(PREFIX_CLOUD)) {
                Object[] currNodeArry = currentId.split("_");// 获取当前节点的云id
                this.getModel().setValue(FBIZCLOUDID, currNodeArry[1]);
            } else {
                String entityId = this.getView().getEntityId();// 获取当前模式的实体标识
                // The cloud goes first: its change clears the parent (propertyChanged).
                // 默认带出云和辅助资料分类
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentId, entityId);
                if (dynamicObject != null) {
                    DynamicObject idObject = (DynamicObject) dynamicObject.get(FBIZCLOUDID);
                    this.getModel().setValue(FBIZCLOUDID, idObject.getPkValue());
                }
                // Every basedata property that references this same entity gets the selected node
                // id, which makes the selected group the new record's parent.
                DataEntityPropertyCollection proCollection = this.getModel().getDataEntityType().getProperties();
                Iterator<IDataEntityProperty> iterator = proCollection.iterator();
                while (iterator.hasNext()) {
                    IDataEntityProperty iDataEntityProperty = iterator.next();
                    if (iDataEntityProperty instanceof BasedataProp) {
                        if (((BasedataProp) iDataEntityProperty).getDynamicComplexPropertyType().getName().equals(entityId)) {
                            this.getModel().setValue(iDataEntityProperty.getName(), currentId);// 自动表体带出来的id
                        }
                    }
                }
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        // 获取事件源
        Control c = (Control) evt.getSource();
        // 通过 Control 的 key 属性判断业务含义
        switch (c.getKey().toLowerCase()) {
            // Marks the page as batch input so beforeClosed returns no node id to the parent view.
            case IMPORT:
                getPageCache().put("isbatchinput", "true");
                break;
            case ORGCHANGE:
                // The permission check for this button runs earlier, in beforeClick, which cancels
                // the event when permission is missing.
                showOrgChange();
                break;
            default:
                break;
        }
        super.click(evt);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Outside batch input, the parent view gets back the node the tree should point to: the
        // parent group's key, or "cloud_" plus the cloud key when there is no parent. For example,
        // no parent and cloud 7 return "cloud_7"; with neither set, nothing is returned.
        Object isbatchinput = this.getPageCache().get("isbatchinput");// 批量录入
        if (ObjectUtils.isEmpty(isbatchinput)) {
            String nodeID = "";
            Object parentObj = this.getModel().getDataEntity().get(PARENT);
            if (ObjectUtils.isEmpty(parentObj)) {
                parentObj = this.getModel().getDataEntity().get(FBIZCLOUDID);
                if (parentObj != null) {
                    nodeID = PREFIX_CLOUD + ((DynamicObject) parentObj).getPkValue();
                }
            } else {
                nodeID = ((DynamicObject) parentObj).getPkValue().toString();
            }
            if (StringUtils.isNotBlank(nodeID)) {
                this.getView().returnDataToParent(nodeID);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (FBIZCLOUDID.equals(e.getProperty().getName())) {
            // Any cloud change, including the one set in afterCreateNewData, empties the parent
            // field, so a parent must be set after the cloud.
            this.getModel().setValue(PARENT, null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Mode type read from the license service; compared later with ORG_MANAGE_MODE_SINGLE.
        ILicenseService service = (ILicenseService) ServiceFactory.getService(ILicenseService.class.getSimpleName());
        int modelType = service.getModeType();
        Object parent = this.getModel().getValue(PARENT);
        boolean parentCtrlView = false;
        // When the parent group carries a control view, the new or edited group inherits it and
        // the field is locked; parentCtrlView keeps it locked in the no-data branch below.
        if (parent instanceof DynamicObject) {
            DynamicObject parentGroup = (DynamicObject) parent;
            if (parentGroup.getDataEntityType().getProperties().contains(CTRLVIEW)) {
                if (parentGroup.get(CTRLVIEW) != null && parentGroup.get(CTRLVIEW) instanceof DynamicObject) {
                    Object ctrlview = parentGroup.getDynamicObject(CTRLVIEW).getPkValue();
                    this.getModel().setValue(CTRLVIEW, ctrlview);
                    this.getView().setEnable(false, CTRLVIEW);
                    parentCtrlView = true;
                }
            }
        }
        String operate = (String) this.getView().getFormShowParameter().getCustomParam("operate");
        // Adding hides org change, and editing hides save-and-new.
        if ("addnew".equals(operate)) {
            this.getView().setVisible(false, new String[]{ORGCHANGE});
        }
        if ("edit".equals(operate)) {
            this.getView().setVisible(false, new String[]{BTN_SAVE_NEW});
        }

        // Once any assistant data entry belongs to this group, control view and strategy are
        // locked. Without entries they are open again, except a control view taken from the parent.
        if(hasData()){
            this.getView().setEnable(false, CTRLVIEW);
            this.getView().setEnable(false, CTRLSTRATEGY);
        }else{
            this.getView().setEnable(!parentCtrlView, CTRLVIEW);
            this.getView().setEnable(true, CTRLSTRATEGY);
        }

        // In view status, org change, both save buttons and import are all disabled, whatever was
        // enabled above.
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {

            OperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getStatus();
            if (status != null && status == OperationStatus.VIEW) {
                this.getView().setEnable(false, ORGCHANGE, BTN_SAVE, BTN_SAVE_NEW, IMPORT);
            }
        }
        if (modelType == ORG_MANAGE_MODE_SINGLE) {
            //单组织隐藏视图
            this.getView().setVisible(false, ORGCHANGE);
            this.getView().setVisible(false, CTRLVIEW);
        }

        //仅根组织创建的分类显示"集团管控"
        String createOrg = (String) getView().getFormShowParameter().getCustomParam(CREATEORG);
        // The "isgroupcontrol" field is visible only when the createOrg custom parameter equals
        // the root org id as text; a missing parameter hides it.
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if(!rootOrgId.toString().equals(createOrg)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"isgroupcontrol"});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"isgroupcontrol"});
        }
    }

    /**
     * Asks the entry table whether any row has this group as its group id. An unsaved group has no
     * primary key and counts as empty.
     */
    private boolean hasData(){
        List<String> detailIds = null;
        String sql = "select fentryid from t_bas_assistantdataentry where fgroupid = ? ";
        Object pkId = getModel().getDataEntity().getPkValue();
        if(pkId == null){
            return false;
        }
        long fid = (long)pkId;
        SqlParameter [] params = new SqlParameter[1];
        // The single BIGINT parameter binds to the one "?" placeholder in the query.
        params[0] = new SqlParameter(":fgroupid", java.sql.Types.BIGINT,fid);
        detailIds = DB.query(DBRoute.basedata, sql,params, new ResultSetHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<String>(10);
                while (rs.next()) {
                    list.add(rs.getString("fentryid"));
                }
                return list;
            }
        });


            // All matching entry ids are read, but only whether at least one came back decides the
            // result.
            if(detailIds!=null&&!detailIds.isEmpty()){
                return true;
            }

        return false;
    }

    /**
     * Opens the modal org-change form for this single group, after refusing groups flagged as
     * group-controlled.
     */
    private void showOrgChange() {// 打开组织变更表单
        String groupId = String.valueOf(this.getView().getModel().getDataEntity().getPkValue());
        if (StringUtils.isBlank(groupId)) {
            return;
        }
        // Group-controlled groups get a tip and the form is not opened.
        if(isGroupControl(Long.parseLong(groupId))){
            this.getView().showTipNotification(ResManager.loadKDString("“集团管控”的数据需要去除集团管控的勾选，才支持管理权转让。", "AssistantTreeListEdit_24", BOS_BD_FORMPLUGIN, new Object[0]));
            return;
        }
        String createOrg = (String) getView().getFormShowParameter().getCustomParam(CREATEORG);
        // With no createOrg parameter the source org falls back to DEFAULT_ORG, e.g. a blank
        // parameter gives 100000.
        Long sourceOrg = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);// 辅助资料分类的创建组织

        List<Long> ids = new ArrayList<>();
        ids.add(Long.parseLong(groupId));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("groupId", groupId);
        showParameter.setCustomParam(CREATEORG, sourceOrg);
        // The group is also sent as a one-element id list, next to the entity id and a flag
        // marking the assistant group as caller.
        showParameter.setCustomParam("ids", ids);
        showParameter.setCustomParam("entityId", ASSISTANT_GROUP_ENTITYID);
        showParameter.setCustomParam("fromAssistantGroup", "true");
        // The callback key ORGCHANGE routes the modal's result to closedCallBack, where the
        // returned target org is applied.
        CloseCallBack closeCallBack = new CloseCallBack(this, ORGCHANGE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);//打开组织变更页面
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the return data of closed modals; in this class only showOrgChange registers a
        // callback. Nothing changes when no target org, or a blank one, comes back.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        Object targetOrg = returnData == null ? null : returnData.get("targetOrg");
        if (targetOrg == null || StringUtils.isBlank(targetOrg)) {
            return;
        }
        // The new creating org is stored and the view refreshed so the changed org shows at once.
        this.getModel().setValue("createorg", Long.valueOf(Long.parseLong(targetOrg.toString())));
        this.getView().updateView();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 获取事件源
        Control c = (Control) evt.getSource();
        // 通过 Control 的 key 属性判断业务含义
        String key= c.getKey().toLowerCase();
        // The creating org is read once here; the save branch needs it for the view check and the
        // org-change branch for the permission check.
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);

        switch (key) {
            // The save is cancelled with an error when the creating org is not among the orgs of
            // the chosen control view. For example, with no view chosen, view 16 is used, and org
            // 100000 missing from its list stops the save. Without a creating org no check runs.
            case BTN_SAVE:
            case BTN_SAVE_NEW:
                if (createOrg != null) {
                    DynamicObject ctrlView = (DynamicObject) this.getModel().getValue(CTRLVIEW);
                    long viewType = ctrlView == null ? DEFAULT_FUNC : (long) ctrlView.getPkValue();
                    Long orgid = (Long) createOrg.getPkValue();
                    List<Long> ids = OrgUnitServiceHelper.getAllOrgByViewId(viewType, true);
                    if (!ids.contains(orgid)) {//创建组织不在视图内
                        evt.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("创建组织不在控制视图内，保存失败。", "AssistantGroupEdit_0", BOS_BD_FORMPLUGIN, new Object[0]));
                    }
                }
                break;
            case ORGCHANGE:
                // Org-change permission is checked for the current user against the creating org,
                // or DEFAULT_ORG when there is none.
                String userId = RequestContext.get().getUserId();// 当前用户id
                String appNumber = getView().getFormShowParameter().getAppId();
                String appid = null;
                MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_GROUP_ENTITYID);
                // The app number is resolved to an app id through the app metadata cache. If that
                // throws, the entity's own app id is used, and a blank app number leaves the id
                // null.
                if (!StringUtils.isBlank(appNumber)) {
                    try {
                        appid = AppMetadataCache.getAppInfo(appNumber).getId();
                    } catch (Exception ex) {
                        appid = met.getAppId();
                    }
                }
                Long sourceOrg = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg.getPkValue().toString());
                // checkPermission returning 1 means granted; any other value cancels the click and
                // shows a tip.
                boolean hasPower = PermissionServiceHelper.checkPermission(Long.parseLong(userId), sourceOrg, appid, ASSISTANT_GROUP_ENTITYID, "4730fc9f000000ac") == 1;
                if (!hasPower) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，你没有“辅助资料分类”的“管理权转让”操作的功能权限，请联系管理员。", "AssistantGroupEdit_1", BOS_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否集团管控数据
     */
    private  boolean isGroupControl(long assistantGroupId) {
        StringBuilder isGroupControlSql = new StringBuilder();
        // Reads the group-control flag of the row whose fid is the given group id.
        isGroupControlSql.append("select fisgroupcontrol from T_BAS_ASSISTANTDATA where fid  = ?");

        DataSet ds = null;
        try {
            ds = DB.queryDataSet(AssistantTreeListEdit.class.getName(), DBRoute.basedata, isGroupControlSql.toString(), new Object[]{assistantGroupId});
            String isGroupControl = null;
            // Any row whose flag reads "1" makes the group group-controlled; no rows or other
            // values give false.
            for (Iterator iter = ds.iterator(); iter.hasNext(); ) {
                Row row = (Row) iter.next();
                isGroupControl = row.getString("fisgroupcontrol");
                if (StringUtils.isNotEmpty(isGroupControl) && "1".equals(isGroupControl)) {
                    return true;
                }
            }
        } finally {
            // The data set is closed in finally, so the early return inside the loop also releases
            // it.
            if (ds != null) {
                ds.close();
            }
        }
        return false;
    }

    /**
     * 引入前缓存已存在的分类及分类下是否有辅助资料，供引入更新时校验.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        //所有引入数据的编码
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Collects the number of every source row; all later lookups for the batch are keyed by
        // these numbers.
        List<Object> numbers = new LinkedList<>();
        for (int i = 0; i < sourceDataList.size(); i++) {
            JSONObject fieldMap = (JSONObject)sourceDataList.get(i);
            String number =  (String)fieldMap.get("number");
            numbers.add(number);
        }
        //查询当前数据中已存在的编码
        QFilter numberFilter = new QFilter("number", "in", numbers);
        String selectFields = "id,number,name,createorg,ctrlstrategy,ctrlview,isgroupcontrol,fbizcloudid";
        // Only groups already stored with one of these numbers are loaded, with just the fields
        // updateImport compares.
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(ASSISTANT_GROUP_ENTITYID, selectFields, new QFilter[]{numberFilter});
        //ID->数据源
        idGroupObjMap = new HashMap(dataArr.length);
        //查询分类下辅助资料
        isGroupHasDataMap = getGroupHasDataMap(numbers);

        // Groups with no entries are absent from the query result and are stored as FALSE. For
        // example, numbers A and B where only A exists, as id 10 with 3 entries, give {10: group
        // A} and {10: TRUE}.
        for (DynamicObject data : dataArr) {
            idGroupObjMap.put((Long) data.getPkValue(), data);
            //初始化分类下有无辅助资料
            if (null == isGroupHasDataMap.get((Long) data.getPkValue())){
                isGroupHasDataMap.put((Long) data.getPkValue(),Boolean.FALSE);
            }
        }
    }

    /**
     * 获取分类下是否有辅助资料
     */
    private Map<Long, Boolean> getGroupHasDataMap(List<Object> numbers) {
        Map<Long, Boolean> isGroupHasData = new HashMap(numbers.size());
        SqlBuilder isGroupHasDataSql = new SqlBuilder();
        // Counts entries per group, joining the group table to filter by the imported numbers.
        isGroupHasDataSql.append("select e.fgroupid,count(e.fentryid) as num from t_bas_assistantdataentry e",new Object[0]);
        isGroupHasDataSql.append(" inner join t_bas_assistantdata t on e.fgroupid = t.fid where ",new Object[0]);
        isGroupHasDataSql.appendIn("t.fnumber", numbers);
        // The HAVING clause already drops groups without entries, so every returned group is
        // marked TRUE.
        isGroupHasDataSql.append("group by e.fgroupid having count(e.fentryid) >0;",new Object[0]);

        DataSet ds = null;
        try {
            ds = DB.queryDataSet(AssistantTreeListEdit.class.getName(), DBRoute.basedata, isGroupHasDataSql);
            for (Iterator iter = ds.iterator(); iter.hasNext(); ) {
                Row row = (Row) iter.next();
                Long groupId = row.getLong("fgroupid");
                Long num = row.getLong("num");
                if (num > 0){
                    isGroupHasData.put(groupId, Boolean.TRUE);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return isGroupHasData;
    }

    /**
     * 引入更新数据前，判断创建组织、控制策略和控制视图是否变化（修改），若变化取消引入.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        JSONObject dataJson = (JSONObject) e.getSourceData();
        // The source row's id is used as the key into the caches built by initImportData.
        Long id = (Long)dataJson.get(ID);
        // Only rows the model loaded from the database count as updates; new records skip all
        // checks.
        boolean isUpdate = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if(isUpdate){
            updateImport(e, dataJson, id);
        }
    }

    /**
     * 更新数据时的引入校验
     */
    private void updateImport(BeforeImportDataEventArgs e,JSONObject dataJson,Long id) {
        //引入不能修改创建组织
        DynamicObject oldObj =  idGroupObjMap.get(id);
        // A changed creating org always cancels, whether or not the group has entries, because
        // creating org changes go through org transfer instead.
        Object createOrg = dataJson.get("createorg");
        if(createOrg != null){
            Long createOrgId = (Long)((Map) createOrg).get(ID);
            Long oldCreateOrgId = oldObj.getLong(CREATE_ORG_ID);
            if(!oldCreateOrgId.equals(createOrgId)){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("不能通过引入修改辅助资料分类的创建组织，请在列表界面通过“管理权转让”变更。","AssistantGroupEdit_2",BOS_BD_FORMPLUGIN,new Object[0]));
                return;
            }
        }

        //控制策略若已存在辅助资料时，不能引入更新控制策略
        Object ctrlstrategy = dataJson.get(CTRLSTRATEGY);
        // Control strategy may change by import only when the cached flag shows the group has no
        // entries.
        if (null != ctrlstrategy) {
            Object oldCtrlstrategy = oldObj.get(CTRLSTRATEGY);
            if (!oldCtrlstrategy.equals(ctrlstrategy)
                    && isGroupHasDataMap.get(id)) {
                Object groupName = oldObj.get(NAME);
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("“%s”分类下有辅助资料明细，不允许变更控制策略。","AssistantGroupEdit_3",BOS_BD_FORMPLUGIN,new Object[0]),groupName));
                return;
            }
        }
        //控制视图若已存在辅助资料时，不能引入更新控制视图
        Object ctrlview = dataJson.get(CTRLVIEW);
        // The control view is compared by number, and only when the source supplies it as a map.
        if (null != ctrlview && ctrlview instanceof Map) {
            String ctrlviewNumber = ((Map) ctrlview).get("number").toString();
            DynamicObject oldCtrlview = oldObj.getDynamicObject(CTRLVIEW);
            // A group missing from the entry cache is treated as having no entries.
            boolean isGroupHasData = null == isGroupHasDataMap.get(id) ? false : isGroupHasDataMap.get(id) ;
            // The first failing check cancels the row and returns, so each rejected row carries a
            // single message.
            if (!oldCtrlview.getString("number").equals(ctrlviewNumber)
                    && isGroupHasData) {
                Object groupName = oldObj.get(NAME);
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("“%s”分类下有辅助资料明细，不允许变更控制视图。","AssistantGroupEdit_4",BOS_BD_FORMPLUGIN,new Object[0]),groupName));
                return;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            // The original operation key, when set as a variable, takes precedence over the
            // operate key, so an operation carrying "save" as its original key also counts as a
            // save.
            final String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());

            if (StringUtils.equalsIgnoreCase(opKey, OP_SAVE)) {
                // A successful save closes the form; beforeClosed is where the node id is returned
                // to the parent view.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().close();
                }
            }
        }
    }
}
