// Stand-in for the platform: a tree control: the nodes it shows, the focused, expanded and checked nodes, node clicks, checks and child queries.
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
    private final TreeState state = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    /** Every node the tree shows (with the children nodes carry) or checked below those, by id. */
    private final Map<String, TreeNode> known = new LinkedHashMap<>();
    private boolean checkable;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public TreeState getTreeState() {
        return state;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        known.clear();
        state.checked.clear();
    }

    /** Shows the node with the children it carries. */
    public void addNode(TreeNode node) {
        nodes.add(node);
        show(node);
    }

    public void addNodes(List<TreeNode> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (TreeNode node : list) {
            addNode(node);
            ids.add(node.getId());
        }
        record("tree " + key + ": nodes " + ids);
    }

    public void updateNode(TreeNode node) {
        nodes.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
        nodes.add(node);
        show(node);
    }

    private void show(TreeNode node) {
        known.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::show);
        }
    }

    public void focusNode(TreeNode node) {
        known.putIfAbsent(node.getId(), node);
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        state.focusNode = focus;
        record("tree focus " + node.getId());
    }

    public void expand(String nodeId) {
        state.expandedNodes.add(nodeId);
        record("tree expand " + nodeId);
    }

    public void showNode(String nodeId) {
        record("tree " + key + ": show " + nodeId);
    }

    /** The tree asks the page for the node's children (as when it is expanded). */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(e));
    }

    /** Checks the nodes the tree shows or that lie below them (as a client tree can); others are left out. */
    public void checkNodes(List<TreeNode> list) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : list) {
            if (!known.containsKey(node.getId()) && !known.containsKey(node.getParentid())) {
                continue;
            }
            known.putIfAbsent(node.getId(), node);
            state.checked.add(node.getId());
            ids.add(node.getId());
        }
        record("tree " + key + ": checked " + ids);
    }

    public void uncheckNodes(List<String> ids) {
        state.checked.removeAll(ids);
        record("tree " + key + ": unchecked " + ids);
    }

    /** The page (un)checks a node on the client, which raises the check event as a user's check does. */
    public void treeNodeCheck(String parentId, String nodeId, Boolean check) {
        check(nodeId, Boolean.TRUE.equals(check));
    }

    /** A click on the node (by the user or the code): the click listeners get it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    // ---- the user's actions on a tree of a form page ----

    /** The user clicks a node: it gets the focus, then the click. */
    public void click(String nodeId) {
        TreeNode node = known.get(nodeId);
        focusNode(node == null ? new TreeNode("", nodeId, "") : node);
        treeNodeClick(parentOf(nodeId), nodeId);
    }

    /** The user (un)checks a node's box. */
    public void check(String nodeId, boolean check) {
        if (check) {
            state.checked.add(nodeId);
        } else {
            state.checked.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, parentOf(nodeId), nodeId, check);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(e));
    }

    /** The user expands a node: the tree asks for its children. */
    public void expandNode(String nodeId) {
        state.expandedNodes.add(nodeId);
        queryTreeNodeChildren(parentOf(nodeId), nodeId);
    }

    public Set<String> getShownNodeIds() {
        return known.keySet();
    }

    private String parentOf(String nodeId) {
        TreeNode node = known.get(nodeId);
        return node == null ? "" : node.getParentid();
    }

    private Map<String, Object> map(String id) {
        TreeNode node = known.get(id);
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("parentid", node == null ? "" : node.getParentid());
        map.put("text", node == null ? "" : node.getText());
        return map;
    }

    private void record(String text) {
        ((BaseView) view).record(text);
    }

    /**
     * What the client knows of the tree: the focused node ({id, parentid, text}, null before any),
     * the expanded and the checked ones, and the selection.
     */
    public class TreeState {
        private Map<String, Object> focusNode;
        private final Set<String> expandedNodes = new LinkedHashSet<>();
        private final Set<String> checked = new LinkedHashSet<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public Set<String> getExpandedNodes() {
            return expandedNodes;
        }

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
            } else if (getFocusNodeId() != null) {
                ids.add(getFocusNodeId());
            }
            return ids;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            getSelectedNodeId().forEach(id -> list.add(map(id)));
            return list;
        }
    }
}
