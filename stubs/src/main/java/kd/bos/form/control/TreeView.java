// Stand-in for the host platform (kd.bos): a tree control: its nodes, the checked and focused nodes, its click and check listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState state = new TreeState();
    private boolean multi;

    public List<TreeNode> roots() {
        return roots;
    }

    /** The node with this id anywhere in the tree, or null. */
    public TreeNode find(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id, Integer.MAX_VALUE);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /** Adds a node with its descendants; the client places every node under the node its parentid names. */
    public void addNode(TreeNode node) {
        roots.add(node);
        host.Host.say("tree " + key + ":");
        List<TreeNode> all = new ArrayList<>();
        flatten(node, all);
        Set<String> ids = new LinkedHashSet<>();
        all.forEach(n -> ids.add(n.getId()));
        for (TreeNode n : all) {
            if (!ids.contains(n.getParentid())) {
                print(n, all, "  ");
            }
        }
    }

    private static void flatten(TreeNode node, List<TreeNode> all) {
        all.add(node);
        for (TreeNode c : node.getChildren()) {
            flatten(c, all);
        }
    }

    private static void print(TreeNode node, List<TreeNode> all, String indent) {
        host.Host.say(indent + node.getId() + " " + node.getText() + (node.getType() == null ? "" : " [" + node.getType() + "]"));
        for (TreeNode c : all) {
            if (node.getId().equals(c.getParentid())) {
                print(c, all, indent + "  ");
            }
        }
    }

    public void deleteAllNodes() {
        if (!roots.isEmpty()) {
            host.Host.say("tree " + key + ": cleared");
        }
        roots.clear();
        expanded.clear();
        state.checked.clear();
        state.focusId = null;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    /** Clicks a node: it gets the focus and the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focusId = nodeId;
        for (TreeNodeClickListener l : listeners(TreeNodeClickListener.class)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void focusNode(TreeNode node) {
        state.focusId = node == null ? null : node.getId();
    }

    /** Brings a node into view: its ancestors are expanded; the focus stays where it is. */
    public void showNode(String nodeId) {
        TreeNode node = find(nodeId);
        while (node != null && (node = find(node.getParentid())) != null) {
            expanded.add(node.getId());
        }
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void collapse(String nodeId) {
        expanded.remove(nodeId);
    }

    /** Checks the nodes and all their descendants. */
    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            state.checked.add(n.getId());
            checkNodes(n.getChildren());
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            state.checked.add(n.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        state.checked.removeAll(nodeIds);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean visible) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public TreeState getTreeState() {
        return state;
    }

    /** What a person sees of the tree besides its nodes: focus, ticks, expanded nodes, single or multi select (by node text). */
    public void state(Map<String, String> view) {
        view.put("tree " + key + " focus", text(state.focusId));
        List<String> checked = new ArrayList<>();
        state.checked.forEach(id -> checked.add(text(id)));
        view.put("tree " + key + " checked", checked.toString());
        List<String> open = new ArrayList<>();
        expanded.forEach(id -> open.add(text(id)));
        view.put("tree " + key + " expanded", open.toString());
        view.put("tree " + key + " multi", String.valueOf(multi));
    }

    private String text(String id) {
        TreeNode n = id == null ? null : find(id);
        return n == null ? String.valueOf(id) : n.getText();
    }

    /** What the client holds of the tree: checked nodes and the focused node. */
    public class TreeState {
        private final Set<String> checked = new LinkedHashSet<>();
        private String focusId;

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                nodes.add(nodeMap(id));
            }
            return nodes;
        }

        public Map<String, Object> getFocusNode() {
            return focusId == null ? null : nodeMap(focusId);
        }

        public String getFocusNodeId() {
            return focusId;
        }

        public String getSelectedNodeId() {
            return focusId;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            if (focusId != null) {
                nodes.add(nodeMap(focusId));
            }
            return nodes;
        }

        /** Sets a node checked or not, as a person ticking it. */
        public void setChecked(String nodeId, boolean isChecked) {
            if (isChecked) {
                checked.add(nodeId);
            } else {
                checked.remove(nodeId);
            }
        }

        private Map<String, Object> nodeMap(String id) {
            Map<String, Object> m = new HashMap<>();
            TreeNode n = find(id);
            m.put("id", id);
            m.put("parentid", n == null ? null : n.getParentid());
            m.put("text", n == null ? null : n.getText());
            return m;
        }
    }
}
