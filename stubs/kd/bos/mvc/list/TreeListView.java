// Stand-in for the platform: the tree of a tree list page (its model and tree control).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.base.BaseView;

public class TreeListView implements ITreeListView {
    private final BaseView view;
    private final TreeListModel model;
    private final TreeView treeView;

    public TreeListView(BaseView view, TreeListModel model, TreeView treeView) {
        this.view = view;
        this.model = model;
        this.treeView = treeView;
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
    public void refreshTreeNode(String nodeId, boolean expand) {
        view.record("tree " + treeView.getKey() + " refreshed " + nodeId);
    }
}
