/*
 * Writes an export tree to a local folder. Under baseDirPath, each tree node becomes a folder
 * named after its text, nested the same way as the tree. Files listed in a node's TreeNodeDataDto
 * are downloaded into that node's folder. createFileByTree starts at the root, and createNode
 * handles one node and then recurses into its children depth first.
 */
package kd.eafc.common.helper;

import java.io.File;
import java.io.IOException;

import kd.bos.entity.tree.TreeNode;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;

/**
 * 按导出树在本地目录生成文件夹和文件
 */
public class FileHelper {

    private final String baseDirPath;

    public FileHelper(String baseDirPath) {
        this.baseDirPath = baseDirPath;
    }

    /**
     * 每个节点一个以节点文本命名的文件夹，节点数据（TreeNodeDataDto）中的文件写入该文件夹
     *
     * @return 根节点的文件夹（baseDirPath + 根节点文本）
     */
    public File createFileByTree(TreeNode root) throws IOException {
        File rootDir = new File(baseDirPath, root.getText());
        createNode(rootDir, root);
        return rootDir;
    }

    private void createNode(File dir, TreeNode node) throws IOException {
        // Creates the folder, and any missing parents, before any file is written into it. Files
        // and child folders are only placed inside dir after this call.
        dir.mkdirs();
        if (node.getData() instanceof TreeNodeDataDto) {
            for (NodeFileInfo fileInfo : ((TreeNodeDataDto) node.getData()).getFileInfoList()) {
                fileInfo.downloadFile(new File(dir, fileInfo.getFileName()), false);
            }
        }
        // Leaf nodes may report null instead of an empty child list, so the recursion stops here.
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                createNode(new File(dir, child.getText()), child);
            }
        }
    }
}
