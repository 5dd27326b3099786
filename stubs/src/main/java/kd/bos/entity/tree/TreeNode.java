// Stand-in for the host platform (kd.bos): a node of a tree control, with its children and a payload; it round-trips through JSON.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private String type;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children == null ? new ArrayList<>() : children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        children.addAll(nodes);
    }

    /** Removes the node with this id from among the descendants (a direct child first, else deeper down). */
    public void deleteChildNode(String childId) {
        if (!children.removeIf(c -> childId != null && childId.equals(c.getId()))) {
            for (TreeNode c : children) {
                c.deleteChildNode(childId);
            }
        }
    }

    /** This node or a descendant with the id, searched depth first at most maxDepth levels down; null if none. */
    public TreeNode getTreeNode(String nodeId, int maxDepth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (maxDepth <= 0) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, maxDepth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** This node or a descendant with the text, searched the same way; null if none. */
    public TreeNode getTreeNodeByText(String nodeText, int maxDepth) {
        if (nodeText != null && nodeText.equals(text)) {
            return this;
        }
        if (maxDepth <= 0) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNodeByText(nodeText, maxDepth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
