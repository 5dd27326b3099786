// Stand-in for the host platform (kd.bos): a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    boolean isHeaderField();

    /** A visibility bit mask; 0 hides the column. */
    void setVisible(int visible);
}
