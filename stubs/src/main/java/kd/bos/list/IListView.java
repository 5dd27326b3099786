// Stand-in for the host platform (kd.bos): an open list form as its plugins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    BillList getListModel();

    ListSelectedRowCollection getSelectedRows();
}
