// Stand-in for the platform: the list page of an entity; a tree list (form kind "treelist") also has a tree.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.filter.PinnedConditionCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListView extends AbstractListView {
    private PinnedConditionCollection pinnedCondition;
    private TreeListView treeListView;

    public PinnedConditionCollection getPinnedCondition() {
        return pinnedCondition;
    }

    public void setPinnedCondition(PinnedConditionCollection pinnedCondition) {
        this.pinnedCondition = pinnedCondition;
        record("pinned condition " + pinnedCondition);
    }

    /**
     * The tree of a tree list (null for a plain list): its model groups the entity's records by the property
     * that the form's "treeGroupProp" names (default "parent"), shown in the "treeview" control.
     */
    public ITreeListView getTreeListView() {
        if (treeListView == null && "treelist".equals(config.getKind())) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
            String group = config.getMeta().getString("treeGroupProp");
            GroupProp prop = (GroupProp) type.getProperty(group == null ? "parent" : group);
            TreeView tree = getControl("treeview");
            if (tree == null) {
                tree = new TreeView();
                tree.setKey("treeview");
                addControl(tree);
            }
            treeListView = new TreeListView(this, new TreeListModel(prop,
                    FormMetadataCache.getFormConfig(getBillFormId()).getCaption().getLocaleValue()), tree);
        }
        return treeListView;
    }

    /** The user clicks a tree node: it becomes the current node and the list shows its children (the root: all). */
    public void clickTreeNode(String nodeId) {
        TreeListModel model = (TreeListModel) getTreeListView().getTreeModel();
        model.setCurrentNodeId(nodeId);
        FilterParameter filter = new FilterParameter();
        if (!TreeListModel.ROOT_ID.equals(nodeId)) {
            filter.getQFilters().add(new QFilter(model.getGroupProp().getName(), "=", Long.valueOf(nodeId)));
        }
        new ListCache(getPageCache()).setTreeListFilterParameter(filter);
        record("tree node " + nodeId + " clicked");
        refresh();
    }
}
