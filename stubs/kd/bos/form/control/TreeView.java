// Stand-in for the platform: a tree control: the nodes it shows, the checked, focused and expanded nodes, and its events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.base.BaseView;

/**
 * A tree with check boxes (metadata "checkable") reports its checked nodes as its selection;
 * a plain tree reports the focused node.
 */
public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> shown = new LinkedHashSet<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private String focused;
    private boolean checkable;
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    // ---- what the page tells the tree ----

    public void deleteAllNodes() {
        nodes.clear();
        shown.clear();
        checked.clear();
        expanded.clear();
        focused = null;
    }

    /** Shows the node with the children it carries. */
    public void addNode(TreeNode node) {
        List<TreeNode> list = new ArrayList<>();
        list.add(node);
        addNodes(list);
    }

    public void addNodes(List<TreeNode> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (TreeNode node : list) {
            show(node);
            ids.add(node.getId());
        }
        record("tree " + key + ": nodes " + ids);
    }

    private void show(TreeNode node) {
        nodes.put(node.getId(), node);
        shown.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::show);
        }
    }

    /** The tree asks the page for the node's children (as when it is expanded). */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(e));
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void showNode(String nodeId) {
        record("tree " + key + ": show " + nodeId);
    }

    public void focusNode(TreeNode node) {
        nodes.putIfAbsent(node.getId(), node);
        focused = node.getId();
        record("tree " + key + ": focus " + focused + " " + node.getText());
    }

    public void checkNodes(List<TreeNode> list) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : list) {
            nodes.putIfAbsent(node.getId(), node);
            checked.add(node.getId());
            ids.add(node.getId());
        }
        record("tree " + key + ": checked " + ids);
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
        record("tree " + key + ": unchecked " + ids);
    }

    /** The page (un)checks a node on the client, which raises the check event as a user's check does. */
    public void treeNodeCheck(String parentId, String nodeId, Boolean check) {
        check(nodeId, Boolean.TRUE.equals(check));
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    // ---- the user's actions ----

    /** The user clicks a node: it gets the focus and the click listeners hear of it. */
    public void click(String nodeId) {
        focused = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this, parentOf(nodeId), nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(e));
    }

    /** The user (un)checks a node's box. */
    public void check(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, parentOf(nodeId), nodeId, check);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(e));
    }

    /** The user expands a node: the tree asks for its children. */
    public void expandNode(String nodeId) {
        expand(nodeId);
        queryTreeNodeChildren(parentOf(nodeId), nodeId);
    }

    public Set<String> getShownNodeIds() {
        return shown;
    }

    private String parentOf(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        return node == null ? "" : node.getParentid();
    }

    private Map<String, Object> map(String id) {
        TreeNode node = nodes.get(id);
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("parentid", node == null ? "" : node.getParentid());
        map.put("text", node == null ? "" : node.getText());
        return map;
    }

    private void record(String text) {
        ((BaseView) view).record(text);
    }

    /** The tree's state as the client reports it. */
    public class TreeState {
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            checked.forEach(id -> list.add(map(id)));
            return list;
        }

        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            if (checkable) {
                ids.addAll(checked);
            } else if (focused != null) {
                ids.add(focused);
            }
            return ids;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            getSelectedNodeId().forEach(id -> list.add(map(id)));
            return list;
        }

        public List<String> getExpandedNodeIds() {
            return new ArrayList<>(expanded);
        }

        public String getFocusNodeId() {
            return focused;
        }
    }
}
