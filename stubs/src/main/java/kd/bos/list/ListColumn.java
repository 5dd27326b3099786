// Stand-in for the host platform (kd.bos): a list column from the layout ("key", "header", "type", "caption").
package kd.bos.list;

import kd.bos.entity.list.column.ColumnDesc;

public class ListColumn extends ColumnDesc implements IListColumn {
    private final boolean headerField;
    private final String type;
    private int visible = 63;

    public ListColumn(String key, boolean headerField, String type) {
        super(key);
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

    public String getType() {
        return type;
    }
}
