/*
 * Form plugin for editing and importing assistant data records (entity bos_assistantdata_detail)
 * that keeps the category, create org, superior record, full name and control view consistent. In
 * the interactive path, registerListener attaches F7 filters for create org, category and superior
 * and routes both save buttons to beforeClick. afterCreateNewData and afterBindData preset and
 * lock fields, propertyChanged keeps dependent fields in step, and save cancels the click when a
 * rule fails. In the import path, initImportData fills the shared maps and rootId that
 * afterImportData, newImport and updateImport later read per row. beforeImportData, through
 * validateSuperior, records superior ids that queryImportBasedata then uses to resolve the parent
 * field.
 */
package kd.bos.designer.dao;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.GroupEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 规则：在有创建组织配置的资料，如果包含上级辅助资料，那么创建组织必须和上级辅助资料的创建组织一致。<br>
 */
public class AssistantdataDetailPlugin extends AbstractBasePlugIn {

    /**
     * Field key of the category reference; the same key also serves as the query field holding the
     * category id in filters on the detail entity.
     */
    public static final String GROUP_NUMBER = "group";
    /**
     * Key of the superior record; filters on this key find child records, so a record with any
     * match has children.
     */
    public static final String PARENT_ID = "parent";
    /**
     * Mixed-case key used for the parent page cache entry and in several model reads and filters;
     * PROP_CREATEORG holds the lower-case key of the same field.
     */
    private static final String CREATEORG = "createOrg";
    private static final String PROP_CREATEORG = "createorg";
    private static final String PROP_GROUP = "group";
    /**
     * Entity number of the records this form edits; child, superior, reference and import lookups
     * all query it.
     */
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";
    /**
     * 辅助资料分类
     */
    private static final String ASSISTANTGROUP_ENTITY = "bos_assistantdatagroup";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SAVE_NEW = "btnsaveandnew";
    private static final String NUMBER = "number";
    /**
     * A parent number is derived as the part before the last "."; for example "01.02.03" yields
     * "01.02", which is then looked up within the category.
     */
    private static final String SPLIT = ".";
    private static final String CTRLVIEW = "ctrlview";
    /**
     * Fallback control-view id, and as text the view number, used whenever the category carries no
     * control view.
     */
    private static final long DEFAULT_FUNC = 16L;
    /**
     * Fallback create org when the category has none; afterCreateNewData also treats a create org
     * equal to it as a value that may be overwritten.
     */
    private static final long DEFAULT_ORG = 100000L;// 系统组织
    /**
     * Compared with the license mode type; in this mode the control-view field is hidden.
     */
    private static final int ORG_MANAGE_MODE_SINGLE = 1;
    private static final String FULLNAME = "fullname";
    private static final String NAME = "name";
    private static final String CTRL_VIEW = "ctrlview";
    private static final String CREATE_ORG_ID = "createorg.id";
    /**
     * Tree node ids with this prefix, with "app_", or equal to MY_ROOT are navigation nodes and
     * are never parsed as category ids.
     */
    private static final String CLOUD = "cloud_";
    private static final String MY_ROOT = "myroot";
    private static final String CTRL_VIEW_ID = "ctrlview.id";
    private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    /**
     * Strategy under which parentPropertyChanged copies the superior's create org and
     * validateSuperior requires both create orgs to match; validateSuperior also assumes it when
     * the category number is not found.
     */
    private static final String CTRLSTRATEGY_CU_SHARE = "6";
    private static final String ID = "id";

    /**
     * Existing records matched by number or name during initImportData, keyed by id; updateImport
     * compares each row against them. The map is replaced on every initImportData call.
     */
    private Map<Long, DynamicObject> idAssistantObjMap = new HashMap<>(16);
    /**
     * Category id mapped to the org list returned for its create org in its control view; filled
     * once per category by initImportData and read by newImport. Entries are never cleared, so
     * they persist across calls.
     */
    private Map<Long, List<Long>> groupIdSubOrgIdsMap = new HashMap<>(16);
    /**
     * Category id mapped to its isgroupcontrol flag; when true, newImport accepts only rootId as
     * create org.
     */
    private Map<Long, Boolean> groupIdIsGroupControlMap = new HashMap<>(16);
    /**
     * Root org id, loaded at the end of initImportData; it stays 0 until then.
     */
    private Long rootId = 0L;
    /**
     * Keyed by the superior record's number rather than a category number, valued by that record's
     * id; validateSuperior fills it and queryImportBasedata reads it.
     */
    private Map<String, Long> groupNumberParentIdMap = new HashMap<>(16);

    /**
     * Each F7 listener delegates to a public method below so that the list shown by that field is
     * filtered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgEdit createOrg = getView().getControl(PROP_CREATEORG);
        createOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                beforeCreateOrgF7Select(beforeF7SelectEvent);
            }
        });

        GroupEdit group = getView().getControl(PROP_GROUP);
        group.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                beforeGroupF7Select(beforeF7SelectEvent);
            }
        });

        ParentBasedataEdit parent = getView().getControl(PARENT_ID);
        parent.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                beforeParentF7Select(beforeF7SelectEvent);
            }
        });

        // Subscribes the two save buttons so that their clicks reach beforeClick and the save
        // checks.
        addClickListeners(BTN_SAVE, BTN_SAVE_NEW);
    }

    /**
     * Presets the category, create org and control strategy of a new record. Create org comes from
     * the "_Assistant_Group_" category parameter, else from the parent page cache. When the form
     * is opened from a list, the selected tree node can replace the category.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        String asstTypeId = (String)this.getView().getFormShowParameter().getCustomParam("_Assistant_Group_");
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String createOrg = null;
        if (asstTypeId != null) {
            // 设置预入值
            getModel().setValue(PROP_GROUP, asstTypeId);

            DynamicObject group = (DynamicObject)this.getView().getModel().getValue(PROP_GROUP);
            // A category without a create org gives "100000"; otherwise the category's create org
            // id is used as text.
            long orgid = group.get(CREATE_ORG_ID) == null ? DEFAULT_ORG : group.getLong(CREATE_ORG_ID);
            createOrg = String.valueOf(orgid);
        }
        // The parent page cache is consulted only when the category parameter did not yield a
        // create org.
        if (parentView != null && StringUtils.isBlank(createOrg)) {
            // 获取父容器的pagecache
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // 获取父容器pagecache存储的打开本界面的createOrg的值
            createOrg = pageCache.get(CREATEORG);
        }
        DynamicObject currCreateOrg = (DynamicObject)getModel().getValue(PROP_CREATEORG);
        Long currOrg = RequestContext.get().getOrgId();

        // The preset is written only when the current create org is empty, equals the system org,
        // or equals the request's org. Any other value already set is kept. A cached value that is
        // not numeric makes Long.parseLong throw.
        if (StringUtils.isNotBlank(createOrg) && (currCreateOrg == null
            || ((Long)currCreateOrg.getPkValue()).longValue() == DEFAULT_ORG || currCreateOrg.getPkValue().equals(currOrg))) {
            // 设置创建组织预入值
            getModel().setValue(PROP_CREATEORG, Long.parseLong(createOrg));
        }

        // When opened from a list, a selected tree node that is not a cloud, app or "myroot" node
        // is taken as the category id. The control strategy is then read for that id.
        if (this.getView().getParentView() instanceof ListView) {
            ListView listView = (ListView)this.getView().getParentView();
            if (listView != null) {
                String currentNodeId = (String)listView.getTreeListView().getTreeModel().getCurrentNodeId();
                if (!StringUtils.isBlank(currentNodeId)) {
                    if (!currentNodeId.startsWith(CLOUD) && !currentNodeId.startsWith("app_")
                        && !MY_ROOT.equals(currentNodeId)) {
                        // 设置类别预入值
                        getModel().setValue(PROP_GROUP, currentNodeId);
                        // 根据辅助资料id获取控制策略
                        String ctrlStrategy =
                            AssistantDataServiceHelper.getAssistantDataCtrlstrategy(Long.parseLong(currentNodeId));
                        // parentPropertyChanged later reads this strategy to decide whether to
                        // copy the superior's create org.
                        getModel().setValue(CTRLSTRATEGY, ctrlStrategy);
                    }
                }
            }
        } else {
            // Outside a list, the strategy follows whatever category the model already holds.
            if (null != getModel().getValue(PROP_GROUP)) {
                DynamicObject group = (DynamicObject)getModel().getValue(PROP_GROUP);
                Long groupId = group.getLong(ID);
                String ctrlStrategy = AssistantDataServiceHelper.getAssistantDataCtrlstrategy(groupId);
                getModel().setValue(CTRLSTRATEGY, ctrlStrategy);
            }
        }
    }

    /**
     * Applies the "tree_parent_id" preset, locks create org and category when the record has
     * children or a superior, sets the control view from the category, hides it in single-org mode
     * and clears the dirty flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ILicenseService service = (ILicenseService)ServiceFactory.getService("ILicenseService");
        int modelType = service.getModeType();
        Map<String, Object> parentInfo =
            (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
        if (parentInfo != null) {
            String fieldKey = (String)parentInfo.get("key");
            String value = (String)parentInfo.get("value");
            // A value containing "cloud_" is a tree navigation node, not a record; the method
            // returns here and skips the locking, the control view and the dirty-flag reset.
            if (value.contains(CLOUD)) {
                return;
            }
            getModel().setValue(fieldKey, value);
        }
        boolean hasChild = false;
        // A primary key of 0 means the record has not been saved, so only saved records are
        // queried for children.
        long id = (Long)getModel().getDataEntity().getPkValue();
        if (StringUtils.isNotBlank(Long.valueOf(id)) && id != 0L) {
            ORM orm = ORM.create();
            QFilter childFilter = new QFilter(PARENT_ID, QCP.equals, id);
            DynamicObjectCollection cols = orm.query(ASSISTANT_ENTITY, "id,parent", new QFilter[] {childFilter});
            if (!cols.isEmpty()) {
                hasChild = true;
                getView().setEnable(false, new String[] {PROP_CREATEORG, PROP_GROUP});
            }
        }
        DynamicObject parent = (DynamicObject)getModel().getValue(PARENT_ID);
        // A superior also locks both fields; the !hasChild test only avoids repeating the call
        // made above.
        if (!hasChild && parent != null) {
            getView().setEnable(false, new String[] {PROP_CREATEORG, PROP_GROUP});
        }

        DynamicObject group = (DynamicObject)getView().getModel().getValue(PROP_GROUP);
        // Falls back to DEFAULT_FUNC when there is no category, or when the category has no
        // control view or view id.
        Object viewType = group == null || group.get(CTRL_VIEW) == null || group.get(CTRL_VIEW_ID) == null
            ? Long.valueOf(DEFAULT_FUNC) : group.get(CTRL_VIEW_ID);
        getModel().setValue(CTRL_VIEW, viewType);

        if (modelType == ORG_MANAGE_MODE_SINGLE) {
            getView().setVisible(false, new String[] {CTRL_VIEW});
        }
        // Clears the dirty flag so that the values set above are not treated as user changes.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        BaseView view = (BaseView)e.getSource();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // Takes the raw stored category id from the loaded entity and sets it back through the
        // model under the category key.
        Long fid = dataEntity.getLong("group_Id");
        getModel().setValue("group", fid);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // parentLongname starts empty and is passed by value, so each handler computes its own
        // superior full name.
        String changedPropertyName = e.getProperty().getName();
        String parentLongname = "";
        switch (changedPropertyName) {
            case NAME:
                namePropertyChanged(parentLongname);
                break;
            case PARENT_ID:
                parentPropertyChanged(parentLongname);
                break;
            case NUMBER:
                numberPropertyChanged();
                break;
            case PROP_GROUP:
                groupPropertyChanged();
                break;
            default:
                break;
        }
        // 创建组织均不允许编辑
        getView().setEnable(false, new String[] {PROP_CREATEORG});

    }

    /**
     * Copies the chosen category's create org, then re-derives the superior from a dotted number
     * within the new category. The control view is reset whether or not a category is set.
     */
    private void groupPropertyChanged() {
        DynamicObject group = (DynamicObject)getModel().getValue(PROP_GROUP);
        if (group != null && group.get(PROP_CREATEORG) != null) {
            Object createOrg = ((DynamicObject)group.get(PROP_CREATEORG)).getPkValue();
            getModel().setValue(PROP_CREATEORG, createOrg);

            String number = (String)this.getModel().getValue(NUMBER);
            // Example: number "A.B.C" in category 10 looks up number "A.B" in category 10; a match
            // becomes the superior, and no match leaves the superior unchanged.
            if (StringUtils.isNotBlank(number) && number.indexOf(SPLIT) != -1) {
                String parentNumber = number.substring(0, number.lastIndexOf(SPLIT));
                QFilter[] filters = null;
                filters = new QFilter[] {new QFilter(NUMBER, QCP.equals, parentNumber),
                    new QFilter(GROUP_NUMBER, QCP.equals, group.getPkValue())};
                DynamicObject parentObj =
                    BusinessDataServiceHelper.loadSingleFromCache(AssistantdataDetailPlugin.ASSISTANT_ENTITY,
                        "id,number", filters);
                if (parentObj != null) {
                    getModel().setValue(PARENT_ID, parentObj.getPkValue());
                }
            }
        }

        Object viewType = group == null || group.get(CTRL_VIEW) == null || group.get(CTRL_VIEW_ID) == null
            ? Long.valueOf(DEFAULT_FUNC) : group.get(CTRL_VIEW_ID);
        getModel().setValue(CTRL_VIEW, viewType);
    }

    private void numberPropertyChanged() {
        // Without a category, an error is shown and the superior is not derived; the typed number
        // itself is kept.
        if (StringUtils.isBlank(this.getModel().getValue(GROUP_NUMBER))) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择类别。",
                "AssistantdataDetailPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        String number = (String)this.getModel().getValue(NUMBER);
        if (StringUtils.isNotBlank(number) && number.indexOf(SPLIT) != -1) {
            String parentNumber = number.substring(0, number.lastIndexOf(SPLIT));
            DynamicObject groupObj = (DynamicObject)getModel().getValue(PROP_GROUP);
            QFilter[] filters = null;
            if (groupObj != null) {
                filters = new QFilter[] {new QFilter(NUMBER, QCP.equals, parentNumber),
                    new QFilter(GROUP_NUMBER, QCP.equals, groupObj.getPkValue())};
            } else {
                filters = new QFilter[] {new QFilter(NUMBER, QCP.equals, parentNumber)};
            }
            DynamicObject parentObj =
                BusinessDataServiceHelper.loadSingleFromCache(AssistantdataDetailPlugin.ASSISTANT_ENTITY, "id,number",
                    filters);
            // The superior is set only on a match; a prefix with no record leaves any earlier
            // superior in place.
            if (parentObj != null) {
                getModel().setValue(PARENT_ID, parentObj.getPkValue());
            }
        }
    }

    /**
     * Rebuilds the full name from the superior, copies the superior's create org under the
     * company-share strategy, and toggles the locks on create org and category.
     */
    private void parentPropertyChanged(String parentLongname) {
        DynamicObject parentObj = (DynamicObject)getModel().getValue(PARENT_ID);
        // The id text is passed to setCreateOrgByParent; the "" case never reaches it, because
        // that call is made only when a superior exists.
        String parent = parentObj == null ? "" : String.valueOf(parentObj.getPkValue());
        if (parentObj != null) {
            // 全名根据父节点的全名+本节点名称
            parentLongname = parentObj.getString(FULLNAME);
            // 当辅助资料按公司共享时，需要获取上级辅助资料的创建组织
            String ctrlstrategy = (String)getModel().getValue(CTRLSTRATEGY);
            if (CTRLSTRATEGY_CU_SHARE.equals(ctrlstrategy)) {
                // 设置创建组织为上级辅助资料的创建组织
                setCreateOrgByParent(parent);
            }
            // 有上级后不能修改创建组织
            getView().setEnable(false, new String[] {PROP_CREATEORG, PROP_GROUP});
        } else {
            // Fields are re-enabled here, but propertyChanged disables create org again right
            // afterwards.
            getView().setEnable(true, new String[] {PROP_CREATEORG, PROP_GROUP});
        }
        // 获取名称值，与父节点全名相加，得到本节点全名
        Object name = getModel().getValue(NAME);
        if (StringUtils.isNotBlank(name)) {
            if (StringUtils.isNotBlank(parentLongname)) {
                // The full name joins the superior's full name and this name with "!": for example
                // superior "Color" and name "Red" give "Color!Red". A blank name leaves the full
                // name untouched.
                getModel().setValue(FULLNAME, parentLongname + "!" + name);

            } else {
                getModel().setValue(FULLNAME, name);
            }
        }
    }

    /**
     * Uses the same full-name rule as parentPropertyChanged, so renaming a record with a superior
     * keeps the "!" prefix.
     */
    private void namePropertyChanged(String parentLongname) {
        DynamicObject parentObj = (DynamicObject)getModel().getValue(PARENT_ID);
        Object name = getModel().getValue(NAME);
        if (parentObj != null) {
            // 全名根据父节点的全名+本节点名称
            parentLongname = parentObj.getString(FULLNAME);
        }
        // 获取名称值，与父节点全名相加，得到本节点全名
        if (StringUtils.isNotBlank(name)) {
            if (StringUtils.isNotBlank(parentLongname)) {
                getModel().setValue(FULLNAME, parentLongname + "!" + name);
            } else {
                getModel().setValue(FULLNAME, name);
            }
        }
    }

    /**
     * 当辅助资料按公司共享时，设置创建组织为上级辅助资料的创建组织
     */
    private void setCreateOrgByParent(Object parentId) {
        if (parentId == null) {
            return;
        }

        String id = String.valueOf(parentId);
        // An empty id text makes the method return without a query and leaves create org as it
        // was.
        if (StringUtils.isBlank(id)) {
            return;
        }

        // select 创建组织 from 辅助资料 where id=parent
        String sql = "SELECT fentryid,fcreateorgid FROM t_bas_assistantdataentry WHERE fentryid=?";
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":fentryid", Types.BIGINT, id)};
        Long orgId = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Long>() {

            @Override
            public Long handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getLong("fcreateorgid");
                }
                // When no row matches, 0 is returned, and that value is then written as the create
                // org id.
                return 0L;
            }
        });

        getView().getModel().setValue(PROP_CREATEORG, orgId);
    }

    /**
     * 创建组织过滤(根据功能可控策略-根据选中的类别设置)
     */
    public void beforeCreateOrgF7Select(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        DynamicObject group = (DynamicObject)getView().getModel().getValue(PROP_GROUP);
        if (group == null) {
            return;
        }
        // 获取基础资料设置的创建组织
        long orgid = group.get(CREATE_ORG_ID) == null ? DEFAULT_ORG : group.getLong(CREATE_ORG_ID);
        // 多组织视图 默认为功能视图
        long viewType = group.get(CTRL_VIEW_ID) == null ? DEFAULT_FUNC : group.getLong(CTRL_VIEW_ID);
        // Example: a category with neither create org nor view sends view number "16" and queries
        // with view id 16 and org 100000.
        String viewNumber =
            group.get("ctrlview.number") == null ? String.valueOf(DEFAULT_FUNC) : group.getString("ctrlview.number");
        // 给创建组织F7控件传入自定义参数 "orgViewSchemeNumber"(多组织视图编码)
        param.setCustomParam("orgViewSchemeNumber", viewNumber);
        // 在指定的多组织视图下，获取该行政组织的所有下级组织
        List<Long> orgIds = new ArrayList<Long>();
        orgIds.add(Long.valueOf(orgid));
        List<Long> ids = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(viewType), orgIds, true);
        QFilter filter = new QFilter(ID, "in", ids);
        param.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 所属类别过滤
     */
    public void beforeGroupF7Select(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        ListView listView = null;
        if (getView().getParentView() instanceof ListView) {
            listView = (ListView)getView().getParentView();
        }

        if (listView != null) {
            String currentNodeId = (String)listView.getTreeListView().getTreeModel().getCurrentNodeId();
            // 根据列表树当前节点所属的云或应用过滤类别
            QFilter filter = buildGroupFilter(listView, currentNodeId);
            IOrgService orgService = ServiceFactory.getService(IOrgService.class);
            long createOrg = ((Long)((DynamicObject)this.getModel().getValue(CREATEORG)).getPkValue()).longValue();
            List<Long> orgIds = orgService.getAllSuperiorOrgs("16", createOrg);
            orgIds.add(createOrg);
            if (filter != null) {
                param.getListFilterParameter().getQFilters()
                    .add(filter.and(new QFilter(CREATEORG, QCP.in, orgIds)));
            }
        }
    }

    /**
     * Shows candidate superiors from the helper's filter for the category and create org, narrowed
     * to the same category; without a category the id used is 0.
     */
    public void beforeParentF7Select(BeforeF7SelectEvent event) {

        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        param.setShowTitle(false);
        param.setCaption(
            ResManager.loadKDString("上级辅助资料", "AssistantdataDetailPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]));
        Long groupId = 0L;
        DynamicObject groupObj = (DynamicObject)getModel().getValue(PROP_GROUP);
        if (groupObj != null) {
            groupId = (Long)groupObj.getPkValue();
        }
        long createOrgId = ((Long)((DynamicObject)getModel().getValue(CREATEORG)).getPkValue()).longValue();
        QFilter filter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, createOrgId);
        filter.and(new QFilter(GROUP_NUMBER, QCP.equals, groupId));
        param.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 保存按钮校验
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased before matching, so both save buttons reach the same checks
        // whatever the case of the control key.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case BTN_SAVE_NEW:
            case BTN_SAVE:
                this.save(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 1.编码不能包含长编码分隔符 2.创建组织需要有操作权限 3.上级辅助资料已经被引用，不允许设置上级辅助资料 4.创建组织需要在控制视图内
     */
    private void save(BeforeClickEvent evt) {

        String number = (String)this.getModel().getValue(NUMBER);
        // An empty delimiter, returned when the entity has no superior property, disables the
        // delimiter check.
        String longNumberDLM = getLongNumberDLM();
        if (StringUtils.isNotBlank(longNumberDLM) && StringUtils.isNotBlank(number)) {
            if (number.indexOf(longNumberDLM) != -1) {
                evt.setCancel(true);
                this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("编码不能包含“%s”。", "AssistantdataDetailPlugin_0",
                        BOS_DESIGNER_PLUGIN, new Object[0]), longNumberDLM));
                return;
            }
        }

        // 判断创建组织是否有操作权限
        // 默认使用基础辅助资料的操作认证，认证编号：47156aff000000ac
        DynamicObject billCreateOrg = (DynamicObject)this.getModel().getValue(PROP_CREATEORG);
        long billcreateorgid = ((Long)billCreateOrg.getPkValue()).longValue();
        long userId = RequestContext.get().getCurrUserId();
        String appNumber = this.getView().getFormShowParameter().getAppId();

        String appid = null;
        MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_ENTITY);

        // The app id comes from the app number in the show parameter, falling back to the entity's
        // app when the lookup throws; without an app number it stays null.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        // 查看是否有操作权限
        boolean hasPower = PermissionServiceHelper.checkPermission(Long.valueOf(userId), Long.valueOf(billcreateorgid),
            appid, ASSISTANT_ENTITY, "47156aff000000ac") == 1;
        if (!hasPower) {
            evt.setCancel(true);
            this.getView().showTipNotification(String
                .format(ResManager.loadKDString("保存失败。您没有“%s”的操作权限，请联系管理员。",
                    "AssistantdataDetailPlugin_9", BOS_DESIGNER_PLUGIN, new Object[0]), billCreateOrg.getString("name")));
            return;
        }

        DynamicObject parentObj = (DynamicObject)this.getModel().getValue(PARENT_ID);
        if (parentObj != null) {
            // A missing isleaf value is treated as a leaf, so the reference check still runs;
            // superiors that are not leaves skip it.
            boolean isLeaf = parentObj.get("isleaf") == null ? true
                : parentObj.getBoolean("isleaf");// 上级辅助资料是否为叶子,
                                                 // 1代表isleaf，0代表非leaf.
            // 上级辅助资料是叶子时，需要校验其是否被引用
            if (isLeaf) {
                BasedataEntityType dt =
                    (BasedataEntityType)EntityMetadataCache.getDataEntityType(ASSISTANT_ENTITY);
                boolean isRefenced = BaseDataRefrenceHelper.isRefrenced(dt, parentObj.getPkValue());
                if (isRefenced) {
                    evt.setCancel(true);
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("上级辅助资料已被引用。", "AssistantdataDetailPlugin_6",
                            BOS_DESIGNER_PLUGIN, new Object[0]));
                }
            }
        }

        // 根据 基础资料 查看当前辅助资料的 创建组织是否在 控制 组织范围内
        DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createOrg");

        if (createOrg != null) {
            DynamicObject ctrlView = (DynamicObject)this.getModel().getValue(CTRLVIEW);
            long viewType = ctrlView == null ? DEFAULT_FUNC : ((Long)ctrlView.getPkValue()).longValue();

            Long orgid = (Long)createOrg.getPkValue();
            List<Long> ids = OrgUnitServiceHelper.getAllOrgByViewId(viewType, true);
            if (!ids.contains(orgid)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("创建组织不在控制视图内，保存失败。",
                    "AssistantdataDetailPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Per-row import checks: a number containing the delimiter throws a KDException for the row,
     * then update or new-record rules apply, and finally the control strategy is refreshed from
     * the category.
     */
    public void afterImportData(ImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        String number = data != null && data.get(NUMBER) != null ? (String)data.get(NUMBER) : "";
        if (StringUtils.isNotBlank(number)) {
            String longNumberDLM = getLongNumberDLM();
            if (StringUtils.isNotBlank(longNumberDLM) && number.indexOf(longNumberDLM) != -1) {
                throw new KDException(String.format(
                    ResManager.loadKDString("单据%1$s编码不能包含“%2$s”。", "AssistantdataDetailPlugin_3", BOS_DESIGNER_PLUGIN,
                            new Object[0]),
                    number,longNumberDLM));
            }
        }

        Long id = (Long)getModel().getValue(ID);
        // A data entity loaded from the database means the row matched an existing record, so the
        // update rules apply instead of the new-record rules.
        boolean isUpdate = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isUpdate) {
            updateImport(e,id);
        } else {
            newImport(e);
        }

        if (null != getModel().getValue(GROUP_NUMBER)) {
            Long groupId = (Long)((DynamicObject)getModel().getValue(GROUP_NUMBER)).getPkValue();
            String ctrlstrategy = AssistantDataServiceHelper.getAssistantDataCtrlstrategy(groupId);
            getModel().setValue(CTRLSTRATEGY, ctrlstrategy);
        }
    }

    /**
     * 当前数据新增导入<br>
     * 导入时候需要校验下级的创建组织。
     */
    private void newImport(ImportDataEventArgs e) {
        if (null != getModel().getValue(CREATEORG) && null != getModel().getValue(GROUP_NUMBER)) {
            Long groupId = (Long)((DynamicObject)getModel().getValue(GROUP_NUMBER)).getPkValue();
            Long createOrgId = (Long)((DynamicObject)getModel().getValue(CREATEORG)).getPkValue();
            List<Long> subOrgIds = groupIdSubOrgIdsMap.get(groupId);
            if (!subOrgIds.contains(createOrgId)) {

                e.setCancel(true);

                List<String> errorList = new ArrayList<>();
                errorList.add(ResManager.loadKDString("辅助资料的创建组织需要是分类的创建组织或者下级。",
                    "AssistantdataDetailPlugin_12", BOS_DESIGNER_PLUGIN, new Object[0]));
                e.setCancelMessages(0, 0, errorList);

            }
            // 类别属于集团管控时，只能由根组织创建
            if (Boolean.TRUE.equals(groupIdIsGroupControlMap.get(groupId)) && !rootId.equals(createOrgId)) {
                e.setCancel(true);
                List<String> errorList = new ArrayList<>();
                errorList.add(ResManager.loadKDString("该类别属于集团管控的资料，辅助资料只能由集团创建。",
                    "AssistantdataDetailPlugin_14", BOS_DESIGNER_PLUGIN, new Object[0]));
                e.setCancelMessages(0, 0, errorList);
            }
        } else {
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(ResManager.loadKDString("辅助资料的编码和创建组织编码不能为空。", "AssistantdataDetailPlugin_13",
                BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
        }
    }

    /**
     * Climbs the list tree from the selected node until a cloud or app node is reached. A cloud
     * node "cloud_X" filters fbizcloudid to X and its apps, and an app node "app_Y" filters it to
     * Y. A blank id or "myroot" yields null.
     */
    private QFilter buildGroupFilter(ListView listView, String currentNodeId) {
        if (!StringUtils.isBlank(currentNodeId) && !MY_ROOT.equals(currentNodeId)) {
            // 按云或应用过滤
            if (currentNodeId.startsWith(CLOUD)) {
                String cloudId = currentNodeId.substring(CLOUD.length());
                List<String> appIds = BizAppServiceHelp.getAppsIdByCloudId(cloudId);
                appIds.add(cloudId);
                return new QFilter("fbizcloudid", QCP.in, appIds);
            }
            if (currentNodeId.startsWith("app_")) {
                String appId = currentNodeId.substring("app_".length());
                return new QFilter("fbizcloudid", QCP.equals, appId);
            }
            // Example: a category node whose parent is "app_abc" recurses once and returns the
            // filter fbizcloudid = "abc".
            TreeNode node = listView
                .getTreeListView().getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
            String parentId = node.getParentid();
            return buildGroupFilter(listView, parentId);
        }
        return null;
    }

    /**
     * Returns the delimiter of the first superior-type property of the entity, or "" when it has
     * none.
     */
    private String getLongNumberDLM() {
        BasedataEntityType dt =
            (BasedataEntityType)EntityMetadataCache.getDataEntityType(ASSISTANT_ENTITY);
        for (IDataEntityProperty dymProperty : dt.getProperties()) {
            if (dymProperty instanceof ParentBasedataProp) {
                return ((ParentBasedataProp)dymProperty).getLongNumberDLM();
            }
        }
        return "";
    }

    /**
     * Collects numbers, names and category numbers from all rows, then loads existing records and
     * categories in bulk so that per-row checks read from maps instead of querying.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        List<String> numbers = new LinkedList<>();
        List<String> names = new LinkedList<>();
        List<String> groupNumbers = new LinkedList<>();
        if (CollectionUtils.isEmpty(sourceDataList)) {
            return;
        }
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> fieldMap = sourceDataList.get(i);
            String number = (String)fieldMap.get(NUMBER);
            numbers.add(number);
            // 名称可能是多语言Map，也可能是字符串
            if (null != fieldMap.get(NAME)) {
                // A multi-language name uses the entry for the current language; a name that is
                // neither a map nor a string is added as "".
                String name = "";
                if (fieldMap.get(NAME) instanceof Map) {
                    name = (String)((Map<Object, Object>)fieldMap.get(NAME))
                        .get(RequestContext.get().getLang().toString());
                }
                if (fieldMap.get(NAME) instanceof String) {
                    name = (String)fieldMap.get(NAME);
                }
                names.add(name);
            }
            if (null != fieldMap.get(GROUP_NUMBER)) {
                String groupNumber = (String)((Map<String, Object>)fieldMap.get(GROUP_NUMBER)).get(NUMBER);
                groupNumbers.add(groupNumber);
            }
        }

        QFilter numberFilter = new QFilter(NUMBER, QCP.in, numbers);
        QFilter nameFilter = new QFilter(NAME, QCP.in, names);
        // The name match is OR-ed in only when at least one row supplied a name.
        if (!names.isEmpty()) {
            numberFilter.or(nameFilter);
        }
        String selectFields = "id,number,name,createorg,ctrlstrategy,group";
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(ASSISTANT_ENTITY, selectFields,
            new QFilter[] {numberFilter});
        idAssistantObjMap = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            idAssistantObjMap.put((Long)data.getPkValue(), data);
        }

        QFilter groupFilter = new QFilter(NUMBER, QCP.in, groupNumbers);
        selectFields = "id,number,name,createorg,ctrlview,isgroupcontrol,ctrlstrategy";
        DynamicObject[] groupArr = BusinessDataServiceHelper.load(ASSISTANTGROUP_ENTITY, selectFields,
            new QFilter[] {groupFilter});
        for (DynamicObject group : groupArr) {
            String viewNumber = group.getString("ctrlview.number");
            Long createOrgId = group.getLong(CREATE_ORG_ID);
            Long groupId = group.getLong(ID);
            Boolean isGroupControl = group.getBoolean("isgroupcontrol");
            // 同一个分类只查询一次下级组织
            if (null == groupIdSubOrgIdsMap.get(groupId)) {
                List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber,
                    Collections.singletonList(createOrgId), true);
                groupIdSubOrgIdsMap.put(groupId, subOrgs);
            }
            groupIdIsGroupControlMap.put(groupId, isGroupControl);
        }

        rootId = OrgUnitServiceHelper.getRootOrgId();
    }

    /**
     * Rows that supply a superior, together with create org and category as JSON objects, are
     * passed to validateSuperior. Rows without a superior, or with other value shapes, pass
     * unchecked. A non-blank result cancels the row.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceMap = e.getSourceData();
        if (CollectionUtils.isEmpty(sourceMap)) {
            return;
        }
        Object createOrg = sourceMap.get(PROP_CREATEORG);
        Object group = sourceMap.get(PROP_GROUP);
        Object parent = sourceMap.get(PARENT_ID);
        if (parent == null) {
            return;
        }
        if (createOrg instanceof JSONObject && group instanceof JSONObject && parent instanceof JSONObject) {
            String createOrgNumber = ((JSONObject)createOrg).getString(NUMBER);
            Long orgId = ((JSONObject)createOrg).getLong(ID);
            String groupNumber = ((JSONObject)group).getString(NUMBER);
            String parentNumber = ((JSONObject)parent).getString(NUMBER);
            String err = validateSuperior(createOrgNumber, orgId, groupNumber, parentNumber);
            if (StringUtils.isNotBlank(err)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, err);
            }
        }
    }

    /**
     * Returns an error text or "". A blank create org, category or superior number skips
     * validation. The strategy is read from the category, and the superior is searched by number
     * within the category among enabled records.
     */
    private String validateSuperior(String createOrgNumber, Long orgId, String groupNumber, String superior) {
        if (StringUtils.isBlank(createOrgNumber) || StringUtils.isBlank(groupNumber)
            || StringUtils.isBlank(superior)) {
            return "";
        }
        // 辅助资料分类
        QFilter groupNumberQfilter = new QFilter(NUMBER, QCP.equals, groupNumber);
        // load from cache
        Map<Object, DynamicObject> groups =
            BusinessDataServiceHelper.loadFromCache(ASSISTANTGROUP_ENTITY, new QFilter[] {groupNumberQfilter});
        // When the category number is not found, the company-share strategy and category id 0 are
        // used.
        String ctrlStrategy = CTRLSTRATEGY_CU_SHARE;
        Long groupId = 0L;
        if (!CollectionUtils.isEmpty(groups)) {
            DynamicObject group = groups.values().iterator().next();
            ctrlStrategy = group.getString(CTRLSTRATEGY);
            groupId = (Long)group.getPkValue();
        }

        // 上级辅助资料 过滤条件
        QFilter creatorOrgQFilter = null;
        // Under strategy "7", the superior search is additionally restricted to records created by
        // orgId.
        if ("7".equals(ctrlStrategy)) {
            // 只能在资料的创建组织使用
            creatorOrgQFilter = new QFilter(PROP_CREATEORG, QCP.equals, orgId);
        }
        QFilter parentQfiter = new QFilter(NUMBER, QCP.equals, superior);
        QFilter groupQfiter = new QFilter(GROUP_NUMBER, QCP.equals, groupId);
        QFilter enableQfilter = new QFilter("enable", QCP.equals, "1");
        QFilter[] qFilters = {parentQfiter, groupQfiter, enableQfilter, creatorOrgQFilter};
        // 上级辅助资料创建组织
        String parentCreatorNumber = null;
        Map<Object, DynamicObject> parents =
            BusinessDataServiceHelper.loadFromCache(ASSISTANT_ENTITY, qFilters);
        if (!CollectionUtils.isEmpty(parents)) {
            DynamicObject object = parents.values().iterator().next();
            DynamicObject org = object.getDynamicObject("createorg");
            parentCreatorNumber = org != null ? org.getString(NUMBER) : "";
            String number = object.getString(NUMBER);
            // 记录上级编码对应的id，引入查询上级辅助资料时直接使用
            groupNumberParentIdMap.put(number, (Long)object.getPkValue());
        }
        // 同一组织
        boolean isSameOrg = createOrgNumber.equals(parentCreatorNumber);
        String msg = "";
        // 不是上级辅助资料的创建组织
        String notCreatorErr = String.format(ResManager.loadKDString(
                "组织%1$s不是上级辅助资料%2$s的创建组织。资料创建组织范围内共享的策略下，有层级关系的资料的创建组织必须相同，请修改创建组织和上级辅助资料保持一致。",
                "AssistantdataDetailPlugin_16", BOS_DESIGNER_PLUGIN, new Object[0]),
            createOrgNumber, superior);
        // 没有使用权限
        String noAccessErr = String.format(ResManager.loadKDString("组织%1$s没有上级辅助资料%2$s的使用权或者数据不存在。",
            "AssistantdataDetailPlugin_17", BOS_DESIGNER_PLUGIN, new Object[0]),
            createOrgNumber, superior);
        // Example under strategy "6": superior created by org "A" and row org "A" gives ""; row
        // org "B" gives notCreatorErr; no superior found gives noAccessErr.
        switch (ctrlStrategy) {
            // 按创建组织共享
            case CTRLSTRATEGY_CU_SHARE:
                msg = isSameOrg ? "" : notCreatorErr;
                // When no parent is found, noAccessErr replaces notCreatorErr. Here parentCreatorNumber stays null
                // and isSameOrg is false, so notCreatorErr would otherwise be reported by mistake.
                msg = CollectionUtils.isEmpty(parents) ? noAccessErr : msg;
                break;
            case "7":
                // The search here is already filtered by create org, so a missing superior leaves
                // parentCreatorNumber null and yields noAccessErr.
                msg = isSameOrg ? "" : noAccessErr;
                break;
            default:
                // Other strategies only require that the superior exists.
                msg = CollectionUtils.isEmpty(parents) ? noAccessErr : "";
                break;
        }
        return msg;
    }

    /**
     * 更新导入<br>
     * 不能修改创建组织,不能修改辅助资料的类型
     */
    private void updateImport(ImportDataEventArgs e, Long id) {

        Object createOrg = getModel().getValue(PROP_CREATEORG);
        DynamicObject oldObj = idAssistantObjMap.get(id);
        if (null != createOrg && null != oldObj) {
            Long createOrgId = (Long)((DynamicObject)createOrg).get(ID);
            Long oldCreateOrgId = oldObj.getLong(CREATE_ORG_ID);
            if (!oldCreateOrgId.equals(createOrgId)) {
                e.setCancel(true);
                List<String> errorList = new ArrayList<>();
                errorList.add(ResManager.loadKDString("不能通过引入修改辅助资料的创建组织，请在列表界面通过“管理权转让”变更。",
                    "AssistantdataDetailPlugin_11", BOS_DESIGNER_PLUGIN, new Object[0]));
                e.setCancelMessages(0, 0, errorList);
                return;
            }
        }
        Object group = getModel().getValue(GROUP_NUMBER);
        if (null != group && null != oldObj) {
            Long oldGroupId = ((DynamicObject)oldObj.get(PROP_GROUP)).getLong(ID);
            Long newGroupId = ((DynamicObject)group).getLong(ID);
            if (!oldGroupId.equals(newGroupId)) {
                e.setCancel(true);
                List<String> errorList = new ArrayList<>();
                errorList.add(ResManager.loadKDString("辅助资料分类不允许修改。", "AssistantdataDetailPlugin_15",
                    BOS_DESIGNER_PLUGIN, new Object[0]));
                e.setCancelMessages(0, 0, errorList);

            }
        }
    }

    /**
     * For the parent field, replaces whatever the import search found with the id recorded by
     * validateSuperior. When none was recorded, the list is emptied and the superior stays
     * unresolved. Other fields and empty results are left as they are.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> basedata = entry.getValue();
            if (basedata.isEmpty()) {
                continue;
            }
            BasedataItem key = entry.getKey();
            if (!PARENT_ID.equals(key.getFieldKey())) {
                continue;
            }
            String searchNumber = key.getSearchValue();
            Long basedataId = groupNumberParentIdMap.get(searchNumber);
            basedata.clear();
            if (basedataId != null) {
                basedata.add(basedataId);
            }

        }
    }
}
