// Stand-in for the platform: the tree of a tree list page: its model, its tree control, node clicks and node filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListCache;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class TreeListView implements ITreeListView, TreeNodeClickListener {
    /** The root node of a parent-based tree (it stands for no record). */
    public static final String ROOT_ID = "root";
    private final AbstractListView listView;
    private final TreeListModel model;
    private final TreeView treeView;

    public TreeListView(AbstractListView listView, TreeView treeView, GroupProp groupProp) {
        this.listView = listView;
        this.treeView = treeView;
        this.model = new TreeListModel(listView, groupProp);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public ITreeModel getTreeModel() {
        return model;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public void focusRootNode() {
        TreeNode root = model.getRoot();
        treeView.focusNode(root);
        treeView.treeNodeClick(root.getParentid(), root.getId());
    }

    /** A clicked node becomes the current one (before the plug-ins hear of the click). */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        listView.getPageCache().remove(ListCache.TREE_FILTER);
        model.setCurrentNodeId(e.getNodeId());
    }

    /** On opening: initializeTree, then the root's nodes are built (refreshNode). */
    public void initialize() {
        EventObject e = new EventObject(listView);
        listView.fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).initializeTree(e);
            }
        });
        if (model.getRoot() == null && model.getGroupProp() instanceof ParentBasedataProp) {
            String caption = FormMetadataCache.getFormConfig(listView.getBillFormId()).getCaption().getLocaleValue();
            model.setRoot(new TreeNode("", ROOT_ID, caption));
            model.setCurrentNodeId(ROOT_ID);
        }
        if (model.getRoot() != null) {
            model.refreshNode(model.getRoot().getId());
        }
    }

    @Override
    public void refreshTreeNode(String nodeId, boolean expand) {
        listView.record("tree refresh " + nodeId);
    }

    /** The user clicks a node of the tree: it gets the focus, then the click. */
    public void clickNode(String nodeId) {
        TreeNode node = model.getRoot() == null ? null : model.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node == null) {
            throw new IllegalArgumentException("no tree node " + nodeId);
        }
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), nodeId);
    }

    /**
     * The list filters of the current node (none without one): buildTreeListFilter on the plug-ins gives their
     * filters; without any and unless cancelled, a node below the root filters on the group property.
     */
    public List<QFilter> nodeFilters() {
        if (listView.getPageCache().get(ListCache.TREE_FILTER) != null) {
            return new ListCache(listView.getPageCache()).getTreeListFilterParameter().getQFilters();
        }
        Object nodeId = model.getCurrentNodeId();
        if (nodeId == null) {
            return new ArrayList<>();
        }
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        listView.fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).buildTreeListFilter(e);
            }
        });
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        boolean atRoot = model.getRoot() != null && String.valueOf(nodeId).equals(model.getRoot().getId());
        if (filters.isEmpty() && !e.isCancel() && !atRoot && model.getGroupProp() != null) {
            filters.add(new QFilter(model.getGroupProp().getName(), "=", nodeId));
        }
        return filters;
    }
}
