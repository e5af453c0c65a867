// Stand-in for the platform: opens a form from its metadata and raises its opening events.
package kd.bos.mvc;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.GroupEdit;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class FormRuntime {
    /**
     * Opens a page: reads the form's metadata, builds the view, its model, controls and plug-ins, then raises
     * initialize, registerListener, afterCreateNewData or afterLoadData, setFilter (lists), afterBindData.
     */
    public static BaseView open(FormShowParameter parameter) {
        SessionManager session = SessionManager.getCurrent();
        if (parameter.getPageId() == null) {
            parameter.setPageId(session.newPageId());
        }
        FormConfig config = new FormConfig(formMeta(parameter));
        String kind = config.getKind();
        BaseView view = "list".equals(kind) || "treelist".equals(kind) ? new ListView() : new BaseView();
        String entityId = config.getEntityTypeId();
        FormDataModel model = entityId == null || view instanceof AbstractListView ? null
                : new FormDataModel(view, EntityMetadataCache.getDataEntityType(entityId));
        if (parameter.getAppId() == null && entityId != null) {
            parameter.setAppId(EntityMetadataCache.getDataEntityType(entityId).getAppId());
        }
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp() && entityId != null
                && BaseDataCommonService.isNewModel(entityId)) {
            // a new-model lookup carries its use org's use range, which the base-data filter controller adds back
            long useOrgId = ((ListShowParameter) parameter).getUseOrgId();
            QFilter range = useOrgId == 0L ? null : BaseDataServiceHelper.getBaseDataFilter(entityId, useOrgId);
            if (range != null) {
                parameter.setCustomParam("bd_use_filter_default", range.toSerializedString());
            }
        }
        if (parameter.getCaption() == null) {
            // a page shows its form's caption; a list the caption of its entity's form
            String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
            FormConfig captioned = billFormId == null ? config : FormMetadataCache.getFormConfig(billFormId);
            parameter.setCaption(captioned == null ? null : captioned.getMeta().getString("caption"));
        }
        view.init(parameter, config, entityId, model);
        for (Map.Entry<String, Object> c : config.getControls().entrySet()) {
            view.addControl(newControl(c.getKey(), c.getValue(), config));
        }
        if ("treelist".equals(kind)) {
            ((AbstractListView) view).setTreeListView(newTreeListView((AbstractListView) view));
        }
        for (String plugin : config.getPlugins()) {
            view.addPlugin((AbstractFormPlugin) EntityOperate.newInstance(plugin));
        }
        session.register(view);

        EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (model != null && pk != null) {
            model.load(pk);
            view.fire(p -> p.afterLoadData(e));
        } else {
            if (model != null) {
                model.createNewData();
            }
            view.fire(p -> p.afterCreateNewData(e));
        }
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).bindTreeAndFilter();
            ((AbstractListView) view).refresh();
        } else {
            for (Control c : view.getControls().values()) {
                if (c instanceof BillList && view.isVisible(c.getKey())) {
                    ((BillList) c).refresh();
                }
            }
        }
        // This stub goes straight from creating or loading the data to afterBindData, unlike the
        // platform, which raises beforeBindData on the plug-ins first.
        view.fire(p -> p.afterBindData(e));
        return view;
    }

    /**
     * The form's metadata. A list (ListShowParameter) takes the list layout of its formId (bos_list) and adds
     * the "list" part of its billFormId's file (plug-ins, controls, operations, columns); its entity is that
     * form's entity, or the billFormId itself.
     */
    public static JSONObject formMeta(FormShowParameter parameter) {
        FormConfig base = FormMetadataCache.getFormConfig(parameter.getFormId());
        JSONObject meta = base == null ? new JSONObject() : JSON.parseObject(base.getMeta().toJSONString());
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        if (billFormId != null) {
            FormConfig bill = FormMetadataCache.getFormConfig(billFormId);
            String entity = bill == null || bill.getEntityTypeId() == null ? billFormId : bill.getEntityTypeId();
            meta.put("entity", entity);
            JSONObject list = bill == null ? null : bill.getMeta().getJSONObject("list");
            if (list != null) {
                for (Map.Entry<String, Object> part : list.entrySet()) {
                    Object mine = meta.get(part.getKey());
                    if (mine instanceof JSONArray) {
                        ((JSONArray) mine).addAll((JSONArray) part.getValue());
                    } else if (mine instanceof JSONObject) {
                        ((JSONObject) mine).putAll((JSONObject) part.getValue());
                    } else {
                        meta.put(part.getKey(), part.getValue());
                    }
                }
            }
        }
        return meta;
    }

    /** The tree of a tree list: its tree control, grouped by the list entity's group property. */
    private static TreeListView newTreeListView(AbstractListView view) {
        TreeView treeView = null;
        for (Control c : view.getControls().values()) {
            if (c instanceof TreeView) {
                treeView = (TreeView) c;
            }
        }
        GroupProp groupProp = null;
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperties()) {
            if (p.getClass() == GroupProp.class) {
                groupProp = (GroupProp) p;
            }
        }
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperties()) {
            if (groupProp == null && p instanceof ParentBasedataProp) {
                groupProp = (GroupProp) p;
            }
        }
        return new TreeListView(view, treeView, groupProp);
    }

    /**
     * A control from its metadata: a type name, or {"type", "items" (toolbar), "operation" (what a click runs)};
     * a billlist shows "columns"; orgedit, groupedit, parentedit and basedataedit are field editors with an F7.
     */
    private static Control newControl(String key, Object meta, FormConfig config) {
        JSONObject m = meta instanceof JSONObject ? (JSONObject) meta : new JSONObject();
        String type = meta instanceof String ? (String) meta : m.getString("type");
        Control control;
        switch (type == null ? "" : type) {
            case "label":
                control = new Label();
                break;
            case "toolbar":
                Toolbar toolbar = new Toolbar();
                JSONObject items = m.getJSONObject("items");
                if (items != null) {
                    items.forEach((item, op) -> toolbar.getItems().put(item, op == null ? "" : op.toString()));
                }
                control = toolbar;
                break;
            case "filtercontainer":
                FilterContainer filter = new FilterContainer();
                filter.setMeta(m);
                control = filter;
                break;
            case "billlist":
                BillList list = new BillList();
                list.setEntityId(config.getEntityTypeId());
                if (config.getMeta().getString("columns") != null) {
                    list.setColumns(config.getMeta().getString("columns"));
                }
                if (m.getString("columns") != null) {
                    list.setColumns(m.getString("columns"));
                }
                control = list;
                break;
            case "treeview":
                TreeView tree = new TreeView();
                tree.setCheckable(m.getBooleanValue("checkable"));
                control = tree;
                break;
            case "search":
                Search search = new Search();
                if (m.getJSONArray("fields") != null) {
                    search.setFields(m.getJSONArray("fields").toJavaList(String.class));
                }
                control = search;
                break;
            case "f7selectedlist":
                control = new F7SelectedList();
                break;
            case "button":
                control = new Button();
                break;
            case "orgedit":
                control = new OrgEdit();
                break;
            case "groupedit":
                control = new GroupEdit();
                break;
            case "parentedit":
                control = new ParentBasedataEdit();
                break;
            case "basedataedit":
                control = new BasedataEdit();
                break;
            default:
                control = new Control();
                break;
        }
        control.setKey(key);
        control.setOperationKey(m.getString("operation"));
        return control;
    }
}
