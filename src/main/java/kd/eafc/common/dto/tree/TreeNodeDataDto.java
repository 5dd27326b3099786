/*
 * Holds the files to write into one export-tree folder, in the order they are added.
 */
package kd.eafc.common.dto.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出树节点数据：写入该节点文件夹的文件
 */
public class TreeNodeDataDto {

    private final List<NodeFileInfo> fileInfoList = new ArrayList<>();

    public List<NodeFileInfo> getFileInfoList() {
        return fileInfoList;
    }
}
