/*
 * Searches a tree of platform tree nodes by id, and converts trees to and from fastjson objects.
 * One search collects the matching nodes in pre-order; the other maps each match to the ids of its
 * ancestors. Both stop descending below maxDepth, with the root at depth 0. A maxDepth of 0 checks
 * only the root, and a negative one finds nothing.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点工具
 */
public class TreeNodeUtil {

    /**
     * 树中 id 在 ids 里的节点，按树的先序；只找到 maxDepth 层（根为第 0 层）；根为 null 时为空
     */
    public static List<TreeNode> getTreeNodeListByIds(TreeNode root, List<String> ids, int maxDepth) {
        List<TreeNode> result = new ArrayList<>();
        collect(root, ids, maxDepth, 0, result);
        return result;
    }

    private static void collect(TreeNode node, List<String> ids, int maxDepth, int depth, List<TreeNode> result) {
        if (node == null || depth > maxDepth) {
            return;
        }
        // ids is a List searched linearly at each node, so the cost grows with tree size times id
        // count.
        if (ids.contains(node.getId())) {
            result.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, ids, maxDepth, depth + 1, result);
            }
        }
    }

    /**
     * ids 中每个找到的节点 -> 其祖先节点 id（从根往下），只找到 maxDepth 层
     */
    public static Map<String, List<String>> getTreeNodeParentMap(TreeNode root, List<String> ids, int maxDepth) {
        Map<String, List<String>> parentMap = new LinkedHashMap<>();
        walk(root, ids, maxDepth, new ArrayList<>(), parentMap);
        return parentMap;
    }

    private static void walk(TreeNode node, List<String> ids, int maxDepth, List<String> path, Map<String, List<String>> parentMap) {
        // path holds the ancestors of node, so its size is the node's depth.
        if (node == null || path.size() > maxDepth) {
            return;
        }
        if (ids.contains(node.getId())) {
            // A copy is stored because path keeps changing during the walk. A repeated id keeps
            // the ancestors of its last match.
            parentMap.put(node.getId(), new ArrayList<>(path));
        }
        if (node.getChildren() != null) {
            path.add(node.getId());
            for (TreeNode child : node.getChildren()) {
                walk(child, ids, maxDepth, path, parentMap);
            }
            // Removing this node after its children restores path for its siblings.
            path.remove(path.size() - 1);
        }
    }

    /**
     * 树转为 JSON 对象（含子节点）
     */
    public static JSONObject convertToJsonObject(TreeNode root) {
        return (JSONObject) JSON.toJSON(root);
    }

    /**
     * JSON 对象还原为树
     */
    public static TreeNode convertJsonObjectToTreeNode(JSONObject json) {
        return json.toJavaObject(TreeNode.class);
    }
}
