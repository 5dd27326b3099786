// Stand-in for the host platform (kd.bos): a list column from the layout ("key", "dataIndex" = the field shown when it differs from
// the key, "header", "type", "caption").
package kd.bos.list;

import kd.bos.entity.list.column.ColumnDesc;

public class ListColumn extends ColumnDesc implements IListColumn {
    private final String dataIndex;
    private final boolean headerField;
    private final String type;
    private int visible = 63;

    public ListColumn(String key, String dataIndex, boolean headerField, String type) {
        super(key);
        this.dataIndex = dataIndex == null ? key : dataIndex;
        this.headerField = headerField;
        this.type = type;
    }

    public String getListFieldKey() {
        return getFieldKey();
    }

    public boolean isHeaderField() {
        return headerField;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }

    public String getDataIndex() {
        return dataIndex;
    }

    public String getType() {
        return type;
    }
}
