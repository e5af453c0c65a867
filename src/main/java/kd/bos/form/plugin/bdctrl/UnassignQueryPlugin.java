/*
 * Lists the records of one base data entity that an organization chosen in the left tree has not
 * yet received, measured against the organization picked in the assign-org field, and assigns the
 * selected records on a button click. Setup picks one of three list controls by entity kind and
 * builds a tree holding only control-unit organizations. After that, tree clicks, tree searches,
 * assign-org changes and assignments all call queryData. queryData builds an id filter for the new
 * or the old data model, adds any search-box conditions, and stores the filter serialized in the
 * page cache. setFilter reads it back whenever the active list reloads, so queryData must run
 * before a list refresh.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.service.BaseDataAssignService;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 未分配页面插件
 * 设置过滤条件
 */
public class UnassignQueryPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener,SetFilterListener {

    private static final Log LOGGER = LogFactory.getLog(UnassignQueryPlugin.class);

    /** 树 */
    public static final String TREEVIEW = "treeviewap";
    /** 后缀名 */
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    public static final String BASEDATAEXCSUFFIX = "Exc";

    /**
     * Custom parameter holding the base data entity's form id; nearly every handler reads it again
     * from the show parameter instead of keeping it in a field.
     */
    public static final String ENTITYNUMBER = "entityNumber";

    public static final String BILLLISTAP = "billlistap";
    /**
     * Page-cache keys for the JSON lists of search field names and search values saved by search()
     * and read by packSearchFilter.
     */
    public static final String FILEDLIST = "filedList";
    public static final String SEARCHFILED = "searchfiled";
    public static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";
    public static final String STATUS = "status";
    
    /**
     * 树查询缓存
     */
    private static final String SEARCH_TEXT_KEY = "searchTextKey";

    /**
     * Page-cache key for the id of the tree node that the last tree search focused; together with
     * SEARCH_TEXT_KEY it lets a repeated search step through matches.
     */
    private static final String SELECTED_NODE_KEY = "selectedNodeKey";
    /** 按钮 */
    private static final String BTN_ASSIGN = "btn_assign";
    
    /**
     * List control shown for tree-type entities.
     */
    private static final String TREE_BILL_LIST = "billlistap2";

    /**
     * List control shown for entities whose type BaseDataCommonService.isOtherMasterIdType
     * accepts.
     */
    private static final String BDMATERIALINFO_BILL_LIST = "billlistap3";
    /** 列表查询 */
    private static final String KEY_BILL_LIST_SEARCH = "searchap";
    /** 树查询 */
    private static final String KEY_TREE_SEARCH = "searchap_tree";
    /** 组织信息缓存Key */
    private static final String CACHE_ALL_ORG = "cache_all_org";
    /** 指定使用组织 */
    private static final String KEY_ASSIGN_ORG = "assignorg";
    /** 未分配页面列表缓存过滤条件key */
    private static final String CACHE_BILL_LIST_FILTER = "idFilter";

    /**
     * Wires the active list to ListDataProviderImpl and makes exactly one of the three list
     * controls visible; tree type is checked first, so an entity that is both tree type and
     * other-master-id type gets the tree list.
     */
    @Override
    public void initialize() {
        super.initialize();
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
        boolean isMaterialInfo = BaseDataCommonService.isOtherMasterIdType(entityNumber);
        BillList billList = getBillList(entityNumber, isTreeType,isMaterialInfo);
        //加载数据方式
        billList.addCreateListDataProviderListener(args -> {
            // The listener only installs this provider when the event carries none; on the tree
            // list it is built with needLoad false, while the listener from getBillList(String,
            // boolean, boolean) passes needLoad true.
            IListDataProvider provider = args.getListDataProvider();
            if (null == provider) {
                args.setListDataProvider(new ListDataProviderImpl(!isTreeType));
            }
        });

        if (isTreeType) {
            this.getView().setVisible(true, TREE_BILL_LIST);
            this.getView().setVisible(false, BILLLISTAP);
            this.getView().setVisible(false, BDMATERIALINFO_BILL_LIST);
        } else {
        	if (isMaterialInfo) {
        		this.getView().setVisible(true, BDMATERIALINFO_BILL_LIST);
                this.getView().setVisible(false, TREE_BILL_LIST);
                this.getView().setVisible(false, BILLLISTAP);
        	} else {
        		this.getView().setVisible(true, BILLLISTAP);
                this.getView().setVisible(false, BDMATERIALINFO_BILL_LIST);
                this.getView().setVisible(false, TREE_BILL_LIST);
        	}

        }
    }

    /**
     * Binds all three list controls to the entity even though only one is shown, adds a provider
     * listener to the tree list, and returns the control matching the entity kind, with the same
     * tree-first precedence as initialize.
     */
    private BillList getBillList(String entityNumber, boolean isTreeType, boolean isMaterialInfo) {
        BillList billList = this.getControl(BILLLISTAP);
        billList.setBillFormId(entityNumber);
        BillList treeBillList = this.getControl(TREE_BILL_LIST);
        treeBillList.setBillFormId(entityNumber);
        treeBillList.addCreateListDataProviderListener(args -> {
            IListDataProvider provider = args.getListDataProvider();
            if (null == provider) {
                args.setListDataProvider(new ListDataProviderImpl(isTreeType));
            }
        });

        BillList bdBillList = this.getControl(BDMATERIALINFO_BILL_LIST);
        bdBillList.setBillFormId(entityNumber);

        if (isTreeType) { return treeBillList; }
        if (isMaterialInfo) {
        	return bdBillList;
        } else {
        	return billList;
        }
        
    }

    /**
     * Works out the active list control from the entity parameter on each call, because no field
     * stores it; event handlers that run after initialize use this.
     */
    private BillList getBillList() {
    	String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);

        boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
        boolean isMaterialInfo = BaseDataCommonService.isOtherMasterIdType(entityNumber);
        if (isTreeType) { 
        	return this.getControl(TREE_BILL_LIST);
         }
        if (isMaterialInfo) {
        	return this.getControl(BDMATERIALINFO_BILL_LIST);
        } else {
        	return this.getControl(BILLLISTAP);
        }
    }

    /**
     * Registers the assign button, the filter hook on the active list, tree node clicks, tree
     * search and the F7 filter for the assign-org field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮事件
        this.addClickListeners(BTN_ASSIGN);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);

        // Only the active list gets this plugin as its filter listener, so setFilter runs only for
        // the visible list.
        BillList billList = getBillList();
        billList.addSetFilterListener(this);

        TreeView tvLeft = this.getControl(TREEVIEW);
        tvLeft.addTreeNodeClickListener(this);

        Search treeSearch = this.getControl(KEY_TREE_SEARCH);
        treeSearch.addEnterListener(this);

        OrgEdit orgEdit = this.getControl(KEY_ASSIGN_ORG);
        // Shapes the organization picker for the assign-org field: with no control view nothing
        // can be picked; otherwise it passes the view scheme and tree type, an optional caller
        // filter, and permission filters.
        orgEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
            if (null == ctrlView) {
                // An id "in" an empty list matches no rows, which leaves the picker empty.
                event.addCustomQFilter(new QFilter("id", "in", Collections.emptyList()));
            } else {
                parameter.setCustomParam("orgViewSchemeNumber", ctrlView.getString("number"));
                parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if (null == listFilterParameter) {
                    listFilterParameter = new ListFilterParameter();
                    parameter.setListFilterParameter(listFilterParameter);
                }

                // A serialized filter passed by the caller through the "viewOrgFilter" custom
                // parameter becomes the base list filter.
                Object param = getView().getFormShowParameter().getCustomParam("viewOrgFilter");
                if (null != param) {
                    listFilterParameter.setFilter(QFilter.fromSerializedString(param.toString()));
                }

                // 权限过滤
                long userId = RequestContext.get().getCurrUserId();
                MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
                String appNumber = this.getView().getFormShowParameter().getAppId();
                String appId = null;
                // With a blank app number appId stays null; when the app lookup throws, the entity
                // metadata's app id is used instead.
                if (!StringUtils.isBlank(appNumber)) {
					try {
						appId = AppMetadataCache.getAppInfo(appNumber).getId();
					} catch(Exception ex) {
						appId = met.getAppId();
					}
				}
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,appId, entityNumber, "80513208000000ac");
                // With no permission result the filter org = -1 is set, so the picker shows no
                // usable rows.
                if (result == null) {
                    listFilterParameter.setFilter(new QFilter("org", "=", Integer.valueOf(-1)));
                } else {
                    List<QFilter> filters = new ArrayList<QFilter>();
                    // The org id restriction is only added when the user lacks permission on all
                    // organizations; the control-unit condition always applies.
                    if (!result.hasAllOrgPerm()) {
                        filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
                    }
                    filters.add(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
                    listFilterParameter.setQFilters(filters);
                }
            }
        });
    }

    /**
     * Fills the assign org from the "useOrgId" custom parameter, builds the organization tree for
     * the entity's control view and loads the first list filter; with no control view it stops
     * before building the tree.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
        if (null == ctrlView) {
            return;
        }

        // A missing useOrgId parameter becomes 0 through the "0" default.
        Long useOrgId = Long.valueOf(Objects.toString(parameter.getCustomParam("useOrgId"), "0"));

        this.getModel().setValue(KEY_ASSIGN_ORG, useOrgId);
        this.initOrgTree((Long) ctrlView.getPkValue());

        // false means queryData writes the filter into the list's filter parameter directly
        // instead of calling refresh during form creation.
        refresh(false);
    }

    /**
     * Handles both search boxes: the list search saves its conditions in the page cache and
     * reloads, and the tree search moves focus through matching organization nodes.
     */
    public void search(final SearchEnterEvent searchEnterEvent) {
    	Search search = (Search) searchEnterEvent.getSource();
    	if(KEY_BILL_LIST_SEARCH.equals(search.getKey())) {

    		List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
    		if(searchFields != null) {
    			// Only the first entry of the search-field list is read; its fieldName and value
    			// lists are stored as JSON strings.
    			List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
    			List<String> text = (List<String>) searchFields.get(0).get("value");
    			String fileStr = SerializationUtils.toJsonString(filedList);
    			String value = SerializationUtils.toJsonString(text);

    			this.getPageCache().put(FILEDLIST, fileStr);
    			this.getPageCache().put(SEARCHFILED, value);
    		}else {
    			// With no search fields both cache entries are cleared, so packSearchFilter adds
    			// no condition.
    			this.getPageCache().put(FILEDLIST, null);
    			this.getPageCache().put(SEARCHFILED, null);
    		}

    		refresh(true);

        }else if(KEY_TREE_SEARCH.equals(search.getKey())){
        	 // A blank tree search also clears the remembered text and node, so the next non-blank
        	 // search starts from its first match.
        	 String searchText = searchEnterEvent.getText();
             if (StringUtils.isBlank(searchText)) {
                 this.getPageCache().remove(SEARCH_TEXT_KEY);
                 this.getPageCache().remove(SELECTED_NODE_KEY);
                 this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "UnassignTreeQueryPlugin_0", "bos-form-business"));
             } else {
                 this.refreshBySearchOrg(searchText);
             }
        }
    }

    /**
     * Node ids arrive as objects and are turned into strings, because queryData compares them with
     * the assign-org id as strings.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        this.queryData(String.valueOf(nodeId), true);
    }

    /**
     * Replaces all custom filters of the list with the id filter that queryData last cached; any
     * other custom filter added before this point is dropped.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String idFilterStr = this.getPageCache().get(CACHE_BILL_LIST_FILTER);
        QFilter idFilter = QFilter.fromSerializedString(idFilterStr);
        e.getCustomQFilters().clear();
        e.getCustomQFilters().add(idFilter);
        super.setFilter(e);
    }

    /**
     * Any change of the assign org recomputes the unassigned data for the selected tree node and
     * reloads the list.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (KEY_ASSIGN_ORG.equals(property.getName())) {
            this.refresh(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (BTN_ASSIGN.equals(control.getKey())) {
            this.executeAssign();
        }
    }

    /**
     * 执行分配操作
     */
    private void executeAssign() {
        // Validates the selection, widens tree selections to their parent nodes, computes the
        // organizations that receive the data, runs the assignment on the new or old model,
        // reports success or per-record errors, and reloads the list.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entity = (String)parameter.getCustomParam(ENTITYNUMBER);

        boolean isTreeType = BaseDataCommonService.isTreeType(entity);
        BillList billList = getBillList();
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要分配的数据。", "UnassignQueryPlugin_1", BOS_FORM_BUSINESS));
            return;
        }

        // Maps each selected id to its number so that error notices can name the records; repeated
        // ids collapse into one entry.
        Map<Long, String> idNumMap = new HashMap<>(selectRows.size());
        for (ListSelectedRow row : selectRows) {
            idNumMap.put(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())), row.getNumber());
        }

        List<Long> dataIds = new ArrayList<>(idNumMap.keySet());
        Object value = this.getModel().getValue(KEY_ASSIGN_ORG);
        // With no assign org the method returns without any message.
        if (Objects.isNull(value)) {
            // 当前组织为空
            return;
        }

        // The field value is either a DynamicObject, whose primary key is used, or a plain id that
        // is parsed from its string form.
        Long useOrgId = value instanceof DynamicObject ? (Long)((DynamicObject)value).getPkValue()
                : Long.valueOf(value.toString());

        // Tree-type entities get the tree validator, which also receives the assign org; the
        // others use the base validator with the "assign" operation.
        BaseDataAssignPreValidator validator;
        if (isTreeType) {
            validator = new TreeBaseDataAssignPreValidator(this.getView(), entity, "assign", useOrgId);
        } else {
            validator = new BaseDataAssignPreValidator(this.getView(), entity, "assign");
        }

        String appId = (String)parameter.getCustomParam("appId");
        if (!validator.validateDataWithSpecificOpType(appId, useOrgId, dataIds)) {
            return;
        }

        // This runs only after validation passes, so the validator sees just the ids the user
        // selected.
        if (isTreeType) {
            dataIds = this.fillAllSupDataNode(entity, dataIds, useOrgId);
        }

        // The strategy from the validator is "1" for handing data down level by level or "2" for
        // direct assignment; later methods branch on these two values.
        String strategy = validator.getAssignQueryCtrlStrategy();
        Map<Long, Map<Long, String>> checkAssignRes;
        if (BaseDataCommonService.isNewModel(entity)) {
            checkAssignRes = this.executeAssignOnNewModel(entity, useOrgId, dataIds, strategy);
        } else {
            checkAssignRes = this.executeAssignOnOriginalModel(entity, dataIds, useOrgId, strategy);
        }

        // An empty result map means that no record reported an error.
        if (checkAssignRes.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "UnassignQueryPlugin_2", BOS_FORM_BUSINESS));
        } else {
            BaseDataAssignServiceHelper.noticeAfterAssignError(checkAssignRes, idNumMap, this.getView());
        }

        this.refresh(true);
    }

    /**
     * Old-model assignment: collects the receiving organizations and, for strategy "1", the
     * parent-to-child hand-over map, then lets the form-side BaseDataAssignService assign the ids.
     */
    private Map<Long, Map<Long, String>> executeAssignOnOriginalModel(String entity, List<Long> dataIds, Long useOrgId, String strategy) {
        // 实际获取业务单元数据的使用组织
        List<Long> orgIds = getReceiveDataOrgIds(entity, strategy, useOrgId);
        Map<Long, Set<Long>> assignMap = Collections.emptyMap();
        if ("1".equals(strategy)) {
            assignMap = this.getAssignOrgOnLevelType(useOrgId, orgIds);
        }
        BaseDataAssignService service = new BaseDataAssignService(entity, useOrgId, strategy, new HashSet<>(orgIds), assignMap);
        return service.executeAssign(dataIds);
    }

    /**
     * 填充选中数据的父节点Id
     *
     * @param entity 基础资料编码
     * @param dataIds 选中数据的Id
     * @param useOrgId 使用组织Id
     * @return 选中数据和其所有父节点数据的Id
     */
    private List<Long> fillAllSupDataNode(String entity, List<Long> dataIds, Long useOrgId) {
        // Loads the selected rows and keeps only leaf nodes; the service then returns the tree
        // nodes for those leaves.
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, number, longnumber, isleaf", filters);
        List<DynamicObject> leafNodes = new ArrayList<>(collection.size());
        for (DynamicObject data : collection) {
            if (data.getBoolean("isleaf")) {
                leafNodes.add(data);
            }
        }

        kd.bos.bd.service.BaseDataAssignService service = new kd.bos.bd.service.BaseDataAssignService(entity);
        Map<Long, String> treeIdsMap = service.getAllTreeNode(leafNodes, useOrgId);
        // If the service returns no nodes, the selection is used unchanged; otherwise the result
        // holds exactly the returned ids, so a selected non-leaf id stays only if the service
        // includes it.
        if (treeIdsMap.isEmpty()) {
            return dataIds;
        }

        return new ArrayList<>(treeIdsMap.keySet());
    }

    /**
     * New-model assignment through kd.bos.bd.service.BaseDataAssignService: strategy "1" runs
     * batchCuAssign with the level map, strategy "2" runs batchAssign from the assign org, and any
     * other value runs neither and returns the empty map.
     */
    private Map<Long, Map<Long, String>> executeAssignOnNewModel(String entity, Long useOrgId, List<Long> dataIds, String strategy) {
        List<Long> orgIds = this.getReceiveDataOrgIds(entity, strategy, useOrgId);
        Map<Long, Map<Long, String>> checkAssignRes = Collections.emptyMap();
        try {
            kd.bos.bd.service.BaseDataAssignService service = new kd.bos.bd.service.BaseDataAssignService(entity);
            if ("1".equals(strategy)) {
                Map<Long, Set<Long>> assignMap = this.getAssignOrgOnLevelType(useOrgId, orgIds);
                service.setAssignOrgMap(assignMap);
                checkAssignRes = service.batchCuAssign(new HashSet<>(dataIds), new HashSet<>(orgIds), useOrgId);
            } else if ("2".equals(strategy)) {
                service.setAssignOrgId(useOrgId);
                checkAssignRes = service.batchAssign(dataIds, new ArrayList<>(orgIds));
            }
        } catch (Exception e) {
            LOGGER.error("新模型分配数据发生异常。", e);
            checkAssignRes = new HashMap<>(16);
            String msg = String.format(ResManager.loadKDString("分配数据失败，%1$s。", "UnassignQueryPlugin_3", BOS_FORM_BUSINESS), e.getMessage());
            for (Long dataId : dataIds) {
                Map<Long, String> map = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> map.put(orgId, msg));
                checkAssignRes.put(dataId, map);
            }
        }

        return checkAssignRes;
    }


    /**
     * Chains the organizations so that each hands the data to the next. Example: useOrgId 1 and
     * orgIds [2, 3, 4] give {1:{2}, 2:{3}, 3:{4}}. orgIds must not be empty, because element 0 is
     * always read.
     */
    private Map<Long, Set<Long>> getAssignOrgOnLevelType(Long useOrgId, List<Long> orgIds) {
        Map<Long, Set<Long>> assignMap = new HashMap<>(1);
        assignMap.put(useOrgId, new HashSet<>(Collections.singleton(orgIds.get(0))));
        if (orgIds.size() > 1) {
            for (int i=0; i<orgIds.size()-1; i++) {
                assignMap.put(orgIds.get(i), new HashSet<>(Collections.singleton(orgIds.get(i+1))));
            }
        }

        return assignMap;
    }

    /**
     * Works out which organizations receive the data: the first selected tree node alone for
     * strategy "2", otherwise that node's superiors listed after the assign org, followed by the
     * node itself. The tree must have a selected node, or get(0) throws.
     */
    private List<Long> getReceiveDataOrgIds(String entity, String strategy, Long assignOrgId) {
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        List<String> selectOrgIds = treeView.getTreeState().getSelectedNodeId();
        Long selectOrgId = Long.valueOf(selectOrgIds.get(0));
        if ("2".equals(strategy)) {
            return new ArrayList<>(Collections.singletonList(selectOrgId));
        }

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        List<Long> supperOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), selectOrgId.longValue());
        if (CollectionUtils.isEmpty(supperOrgIds)) {
            return new ArrayList<>(Collections.singletonList(selectOrgId));
        }

        // If the assign org is not among the superiors, indexOf gives -1 and index becomes 0, so
        // every superior is kept. Example: superiors [10, 20, 30] in the order the service returns
        // them, with assign org 20, give [30, selected].
        int index = supperOrgIds.indexOf(assignOrgId) + 1;

        List<Long> orgIds = new ArrayList<>(supperOrgIds.subList(index, supperOrgIds.size()));
        orgIds.add(selectOrgId);

        return orgIds;
    }

    /**
     * Loads the root's children for the control view, prunes every organization that is not a
     * control unit in this view, and caches the whole tree as JSON for tree searches.
     */
    private void initOrgNode(OrgTreeParam param, TreeNode rootNode, Long viewId) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;", new Object[] {viewId});
        // Ids are collected as strings so they can be compared directly with TreeNode ids in
        // removeUnCuOrgNode.
        Set<String> cuOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
            Set<String> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getString("forgid"));
            }
            return result;
        });

        param.setId(Long.parseLong(rootNode.getId()));

        List<TreeNode> children = OrgUnitServiceHelper.getTreeChildren(param);
        this.removeUnCuOrgNode(children, cuOrgIds);
        if (CollectionUtils.isEmpty(children)) {
            rootNode.setChildren(null);
        } else {
            rootNode.addChildren(children);
        }

        this.getView().getPageCache().putBigObject(CACHE_ALL_ORG, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Walks the tree in place: a node that is not a control unit is removed together with its
     * whole subtree, even when control units sit below it, and emptied child lists become null.
     */
    private void removeUnCuOrgNode(List<TreeNode> nodes, Set<String> cuOrgIds) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }

        TreeNode node;
        Iterator<TreeNode> iterator = nodes.iterator();
        while (iterator.hasNext()) {
            node = iterator.next();
            if (!cuOrgIds.contains(node.getId())) {
                iterator.remove();
            } else {
                this.removeUnCuOrgNode(node.getChildren(), cuOrgIds);
                if (CollectionUtils.isEmpty(node.getChildren())) {
                    node.setChildren(null);
                }
            }
        }
    }

    /**
     * Searches the cached organization tree, matching at most BaseDataCommon.BATCH_MAX nodes. New
     * text focuses the first match; the same text again moves to the match after the last focused
     * one and wraps to the start. Example: three matches with the third last focused gives index
     * 0.
     */
    private void refreshBySearchOrg(String searchText) {
        String orgString = this.getPageCache().getBigObject(CACHE_ALL_ORG);
        if (StringUtils.isBlank(orgString)) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不存在。", "UnassignTreeQueryPlugin_1", BOS_FORM_BUSINESS));
            return;
        }

        TreeNode rootNode = SerializationUtils.fromJsonString(orgString, TreeNode.class);
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, BaseDataCommon.BATCH_MAX);
        if (CollectionUtils.isEmpty(treeNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不存在。", "UnassignTreeQueryPlugin_1", BOS_FORM_BUSINESS));
            return;
        }

        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        String oldSearchText = this.getPageCache().get(SEARCH_TEXT_KEY);
        if (!searchText.equals(oldSearchText)) {
            TreeNode focusNode = treeNodes.get(0);
            treeView.expand(focusNode.getParentid());
            String nodeId = focusNode.getId();
            treeView.showNode(nodeId);
            treeView.focusNode(focusNode);

            this.getPageCache().put(SEARCH_TEXT_KEY, searchText);
            this.getPageCache().put(SELECTED_NODE_KEY, nodeId);

            this.queryData(nodeId, true);
            return;
        }

        // If the remembered node is not among the current matches, the loop ends without changing
        // focus or the list.
        String lastSelectedNodeId = this.getPageCache().get(SELECTED_NODE_KEY);
        int i = 0;
        while (i < treeNodes.size()) {
            TreeNode node = treeNodes.get(i);
            String nodeId = node.getId();
            if (nodeId.equals(lastSelectedNodeId)) {
                int index = i + 1 >= treeNodes.size()? 0 : i+1;
                TreeNode focusNode = treeNodes.get(index);
                String focusNodeId = focusNode.getId();
                treeView.expand(focusNode.getParentid());
                treeView.showNode(focusNodeId);
                treeView.focusNode(focusNode);

                this.getPageCache().put(SELECTED_NODE_KEY, focusNodeId);

                this.queryData(focusNodeId, true);
                return;
            }
            i++;
        }
    }

    /**
     * With no selected tree node the list is emptied rather than queried.
     */
    private void refresh(boolean needRefresh) {
        TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
        List<String> orgIds = treeView.getTreeState().getSelectedNodeId();
        if (!orgIds.isEmpty()) {
            this.queryData(orgIds.get(0), needRefresh);
        } else {
            BillList billList = getBillList();
            billList.clearSelection();
            billList.clearEntryState();
            billList.clearData();
        }
    }

    /**
     * Computes the unassigned-data filter for the selected organization against the assign org,
     * adds search conditions, caches it for setFilter, and either reloads the list or writes the
     * filter straight into its filter parameter.
     */
    private void queryData(String selectedOrg, boolean needRefresh) {
        BillList billList = getBillList();

        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        Object value = this.getModel().getValue(KEY_ASSIGN_ORG);
        // Without an assign org an empty id filter is cached, so later reloads through setFilter
        // also show nothing.
        if (Objects.isNull(value)) {
            billList.clearSelection();
            billList.clearEntryState();
            billList.clearData();
            this.getPageCache().put(CACHE_BILL_LIST_FILTER, new QFilter("id", "in", Collections.emptyList()).toSerializedString());
            if (needRefresh) {
                billList.refresh();
            }
            return;
        }

        String useOrgId = value instanceof DynamicObject ? ((DynamicObject)value).getPkValue().toString() : value.toString();
        // The assign button is hidden when the selected organization is the assign org itself.
        this.getView().setVisible(!selectedOrg.equals(useOrgId), BTN_ASSIGN);
        QFilter filter;
        if (BaseDataCommonService.isNewModel(entityNumber)) {
            AssignQueryService service = new AssignQueryService(entityNumber);
            filter = service.queryUnAssignDataFilter(Long.valueOf(selectedOrg), Long.valueOf(useOrgId));
        } else {
            filter = this.getBillListFilterOnOldModel(selectedOrg, entityNumber, useOrgId);
        }
        // 封装搜索框条件
        filter = packSearchFilter(filter, entityNumber);
        // setFilter reads this cached string when billList.refresh() reloads the list, so it must
        // be stored before the refresh.
        this.getPageCache().put(CACHE_BILL_LIST_FILTER, filter.toSerializedString());

        billList.clearSelection();
        if (needRefresh) {
            billList.refresh();
        } else {
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * Old-model filter: no rows when both organizations are equal, only audited rows (status C)
     * when the entity stores a bill status, then either the level-by-level filter when the assign
     * org is a superior of the selected org, or the reverse-control conditions otherwise.
     */
    private QFilter getBillListFilterOnOldModel(String selectedOrg, String entityNumber, String useOrgId) {
        if (selectedOrg.equals(useOrgId)) {
            // 选中的组织和使用组织相同时业务单元不需要建立关联关系,不存在未分配的数据
            return new QFilter("id", "in", Collections.emptyList());
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        Long assignOrgId = Long.valueOf(useOrgId);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
        List<Long> superOrgList = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), Long.parseLong(selectedOrg));

        List<QFilter> filters = new ArrayList<>(5);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        if (!isIgnoreStatus){
            filters.add(new QFilter(billStatusKey,"=",BillStatus.C.name()));
        }

        if (superOrgList.contains(assignOrgId)) {
            filters.add(getGraduallyFilter(entityNumber, dt, superOrgList, assignOrgId, Long.valueOf(selectedOrg)));
        } else {
            // 反管控
            String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityNumber);
            // Reverse-control conditions: strategy "2" master records (id equal to the master id
            // field) created by the assign org that have no usage row for the selected org in the
            // entity's "_u" table.
            filters.add(new QFilter("ctrlstrategy", "=", "2"));
            filters.add(new QFilter("createorg", "=", assignOrgId));
            filters.add(QFilter.sqlExpress("id", "=", masterIdFieldName));
            filters.add(QFilter.sqlExpress("id", "not in", "(select fdataid from " + dt.getAlias() + "_u where fuseorgid = " + selectedOrg + ")"));
        }

        // Both branches add at least one filter, so element 0 always exists; every condition is
        // combined with AND.
        QFilter filter = filters.get(0);
        for (int i=1; i<filters.size(); i++) {
            filter = filter.and(filters.get(i));
        }

        return filter;
    }

    /**
     * Returns the ids the assign org uses but the selected org does not, in three steps: read the
     * usage rows of both organizations, drop strategy "2" master records created by other
     * organizations, then drop records whose copies in the superior organizations or the selected
     * org are already used by the selected org.
     */
    private QFilter getGraduallyFilter(String entity, BillEntityType dt, List<Long> supperOrgIds,
                                       Long assignOrgId, Long selectOrgId) {
        Set<Long> assignOrgDataIs = new HashSet<>(16);
        Set<Long> selectOrgDataIds = new HashSet<>(16);
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias() + "_U";
        SqlBuilder builder = new SqlBuilder();
        // 查询使用关系表中的数据和基础资料中的对应的控制策略
        builder.append("select u.fdataid id, u.fuseorgid orgId from").append(tableName).append(" u join ")
                .append(dt.getAlias()).append("t on t.fid = u.fdataid where t.fctrlstrategy in ('1', '2') and")
                .appendIn("u.fuseorgid", Arrays.asList(new Object[] {assignOrgId, selectOrgId}))
                .append("and not exists (select tx.fid from").append(dt.getAlias()).append(" tx where tx.fid != tx.")
                .append(masterIdFieldName).append(" and tx.fctrlstrategy = '2' and t.fid = tx.fid")
                .append("and tx.fcreateorgid = ?)", new Object[] {assignOrgId});
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet(getClass().getName(), route, builder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                if (assignOrgId.equals(row.getLong("orgId"))) {
                    assignOrgDataIs.add(row.getLong("id"));
                } else {
                    selectOrgDataIds.add(row.getLong("id"));
                }
            }
        }

        // 先移除设置了使用组织的重复数据
        assignOrgDataIs.removeIf(selectOrgDataIds::contains);
        // When nothing is left, the empty id set is returned as a filter that matches no rows.
        if (assignOrgDataIs.isEmpty()) {
            return new QFilter("id", "in", assignOrgDataIs);
        }

        // 移除单组织数据
        builder = new SqlBuilder();
        builder.append("select fid from").append(dt.getAlias())
                .append("where fctrlstrategy = '2' and fid = ")
                .append(masterIdFieldName).append("and fcreateorgid != ?;", new Object[] {assignOrgId});
        List<Long> freeList = DB.query(route, builder, rs -> {
            List<Long> dataIs = new ArrayList<>(10);
            while (rs.next()) {
                dataIs.add(rs.getLong("fid"));
            }
            return dataIs;
        });

        assignOrgDataIs.removeAll(freeList);
        // With no usage rows for the selected org no copy can conflict, so the third query is
        // skipped.
        if (assignOrgDataIs.isEmpty() || selectOrgDataIds.isEmpty()) {
            return new QFilter("id", "in", assignOrgDataIs);
        }

        // 移除在 上级组织 和 下级组织中都存在使用关系主数据id
        Set<Long> orgIds = new HashSet<>(supperOrgIds);
        orgIds.add(selectOrgId);
        builder = new SqlBuilder();
        builder.append("select fid, ").append(masterIdFieldName)
                .append("from").append(dt.getAlias()).append("where ");
        builder.appendIn("fcreateorgid", orgIds.toArray()).append("and");
        builder.appendIn("fctrlstrategy", new Object[] {"1", "2"});
        builder.append("and fid !=").append(masterIdFieldName);
        // Groups the non-master records created by the superior organizations or the selected org
        // by their master id; if any copy in a group is used by the selected org, the whole group
        // and its master id leave the result.
        Map<Long, Set<Long>> mid2IdMap = DB.query(route, builder, rs -> {
            Map<Long, Set<Long>> result = new HashMap<>(16);
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong(masterIdFieldName), k -> new HashSet<>(16)).add(rs.getLong("fid"));
            }
            return result;
        });

        Set<Long> dataIds;
        for (Map.Entry<Long, Set<Long>> entry : mid2IdMap.entrySet()) {
            dataIds = entry.getValue();
            for (Long dataId : dataIds) {
                if (selectOrgDataIds.contains(dataId)) {
                    assignOrgDataIs.removeAll(dataIds);
                    assignOrgDataIs.remove(entry.getKey());
                    break;
                }
            }
        }

        return new QFilter("id", "in", assignOrgDataIs);
    }

    /**
     * Adds the cached search terms: every field is tested against every value with LIKE %value%,
     * all joined with OR and then ANDed to the id filter. Example: fields [number, name] and
     * values [a] give idFilter AND (number like %a% OR name like %a%).
     */
    private QFilter packSearchFilter(QFilter idFilter, String entity) {
        String filedListStr = this.getPageCache().get(FILEDLIST);
        String filedValue =this.getPageCache().get(SEARCHFILED);
        if(StringUtils.isNotBlank(filedListStr) && StringUtils.isNotBlank(filedValue)) {
            List<String> filedList = (List<String>) SerializationUtils.fromJsonString(filedListStr, List.class);
            List<String> values = (List<String>) SerializationUtils.fromJsonString(filedValue, List.class);

            if (CollectionUtils.isEmpty(filedList) || CollectionUtils.isEmpty(values)) {
                return idFilter;
            }

            boolean isMaterialInfo = BaseDataCommonServiceHelper.isMaterialInfo(entity);

            QFilter orFilter = null;
            // For material-info entities the fields are read through the masterid reference.
            String field = isMaterialInfo ? String.format("masterid.%s", filedList.get(0)) : filedList.get(0);
            for (String value : values) {
                if (orFilter == null) {
                    orFilter = new QFilter(field, "like", "%" + value + "%");
                } else {
                    orFilter = orFilter.or(new QFilter(field, "like", "%" + value + "%"));
                }
            }

            for (int i = 1; i < filedList.size(); i++) {
                field = isMaterialInfo ? String.format("masterid.%s", filedList.get(i)) : filedList.get(i);
                for (String value : values) {
                    if (orFilter == null) {
                        orFilter = new QFilter(field, "like", "%" + value + "%");
                    } else {
                        orFilter = orFilter.or(new QFilter(field, "like", "%" + value + "%"));
                    }
                }
            }

            idFilter = idFilter.and(orFilter);
        }

        return idFilter;
    }

    /**
     * Builds the organization tree for the control view with hidden parents filled in, prunes it
     * to control units, then adds and focuses the root; a missing root stops the form with a
     * KDBizException.
     */
    private void initOrgTree(Long orgViewId) {
        TreeView treeView = this.getControl(TREEVIEW);
        OrgTreeParam param = new OrgTreeParam();
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setOrgViewId(orgViewId);

        TreeNode rootNode =   OrgUnitServiceHelper.getTreeRootNodeById(param);
        if(rootNode == null) {
            throw  new KDBizException(ResManager.loadKDString("查询业务单元根组织失败", "UnassignQueryPlugin_0", BOS_FORM_BUSINESS));
        }
        this.initOrgNode(param, rootNode, orgViewId);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
    }

    /**
     * List data provider that either loads nothing or loads normally and records the size of the
     * fetched page.
     */
    private static final class ListDataProviderImpl extends ListDataProvider {

        private boolean needLoad;

        private ListDataProviderImpl(boolean needLoad) {
            this.needLoad = needLoad;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            if (!this.needLoad) {
                // When loading is off, an empty collection of the query's return type is returned
                // without querying.
                return new DynamicObjectCollection(getQueryBuilder().getReturnEntityType(), null);
            }

            DynamicObjectCollection collection = super.getData(start, limit);
            QueryResult queryResult = this.getQueryResult();
            // The data count is set to the number of rows on this page; the total row count comes
            // from getRealCount.
            queryResult.setDataCount(collection.size());
            queryResult.setCollection(collection);
            return collection;
        }

        /**
         * Runs a separate count query only when loading is on, and otherwise reports 0.
         */
        public int getRealCount() {
            return this.needLoad ? CountQuery.getCount(this.getQueryBuilder()) : 0;
        }
    }
}
