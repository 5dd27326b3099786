/*
 * A list of archived bill files that, when opened with the custom parameter menu set to
 * "FileListMode" and an archiveBoxId, shows only the files in that box and lets the user take
 * selected files out of it. afterCreateNewData copies the mode and box id into the page cache, and
 * setFilter reads them back to add filters for box, business type, permitted organisations and
 * status. Clicking eafc_apart_file runs the checks in confirmDelete, which caches the box's file
 * count. confirmCallBack compares that count with the selection. When every file is selected it
 * clears the files, cancels the box number and deletes the box in one transaction; otherwise it
 * clears the selected files and recounts the box.
 */
package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 会计档案文件列表
 *
 */
public class BillFRSearchFileStoreListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(BillFRSearchFileStoreListPlugin.class);
    private static final String EXPORT = "eafc_baritemap";// 导出

    /**
     * Ties the confirm dialog opened in confirmDelete to the branch handled in confirmCallBack.
     */
    private static final String DELETE_FILE_CALLBACK_ID = "DELETE_FILE_CALLBACK_ID";

    /**
     *  控制按钮显示
     * @param evt
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs evt) {
        super.filterContainerInit(evt);
        //我的盒子传递过来的参数
        Object menu = this.getView().getFormShowParameter().getCustomParam("menu");
        // The parameter is compared through toString, so a non-String value whose text is
        // "FileListMode" also hides the filter panel, export and appraise buttons.
        if (StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu.toString())) {
            this.getView().setVisible(false, "filtercontainerap", EXPORT, "eafc_appraise_but");
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The mode is read from the page cache filled in afterCreateNewData rather than from the
        // show parameter.
        IPageCache page = this.getView().getPageCache();
        //查看有权限的组织
        HasEafcPermOrgResult permOrgResult =
                PageUtils.hasPermOrgIds("estore", "eafc_base_bill", "47150e89000000ac");
        // Organisations where the user holds the given permission; the list feeds the "in" filter
        // on eafc_arcorg below.
        List<Long> permOrgs = permOrgResult.getHasPermOrgs();
        //判断是否为 盒子列表文件数量查询文件数据
        if (StringUtil.isNotEmpty(page.get("menu")) && "FileListMode".equals(page.get("menu"))) {
            Object archiveBoxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
            // The box is loaded only to copy its business type number, so the list shows files
            // whose business type matches the box.
            DynamicObject boxObj =
                    BusinessDataServiceHelper.loadSingle(archiveBoxId, "eafc_voucher_soft_box");
            // 盒子内的文件
            e.addCustomQFilter(new QFilter("eafc_box", "=",
                    Long.parseLong(archiveBoxId.toString())));
            // 业务类型与盒子一致
            e.addCustomQFilter(
                    new QFilter("eafc_business.number", "=", boxObj.getString("eafc_business.number")));
            e.addCustomQFilter(new QFilter("eafc_arcorg.id", "in", permOrgs));
            // Only files whose entity status equals EntityStatus.VAR_2 are listed.
            e.addCustomQFilter(new QFilter("eafc_entity_status", "=",
                    EafcBaseBillConstant.EntityStatus.VAR_2.getValue()));

            //默认按盒内流水号降序排列
            e.setOrderBy("fpy_box_serial desc");

        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //我的盒子传递过来的参数
        Object menu = this.getView().getFormShowParameter().getCustomParam("menu");
        Object archiveBoxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
        // Box id and mode go into the page cache so that setFilter and confirmCallBack can read
        // them in later events.
        this.getPageCache().put("boxId", archiveBoxId.toString());
        this.getView().getPageCache().put("menu", (String) menu);
        if (StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu)) {
            this.getView().setVisible(false, EXPORT, "eafc_appraise_but");
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the eafc_apart_file item is handled; any other key falls through with no action.
        switch (key) {
            case "eafc_apart_file":
                confirmDelete();
                break;
        }
    }

    /**
     * Validation runs in order and the first failure shows a tip and stops: no selection, any
     * selected file with storage status "2" (checked out), the box with storage status "2", or the
     * box with box status "1" (shelved). Nothing is changed here; the removal happens in
     * confirmCallBack after the user confirms.
     */
    private void confirmDelete() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // 未勾选数据不做操作
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据!", "BillFRSearchFileStoreListPlugin_0", "eafc-fr", new Object[0]));
            return;
        }

        // The selected keys are reloaded as eafc_base_bill so each file's own storage status can
        // be checked.
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Object archiveBoxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
        // 文件在已出库状态不允许拆件
        DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeyValues,
                EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        for (DynamicObject bill : bills) {
            if ("2".equals(bill.getString("fpy_storage_status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("存在文件已出库，不允许拆件", "BillFRSearchFileStoreListPlugin_1", "eafc-fr", new Object[0]));
                return;
            }
        }

        //盒子已出库时不允许拆件
        if (ORM.create().exists("eafc_voucher_soft_box",
                new QFilter("id", "=", Long.parseLong(archiveBoxId.toString())).and("fpy_storage_status", "=", "2").toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("该盒子已出库，不允许拆件", "BillFRSearchFileStoreListPlugin_2", "eafc-fr", new Object[0]));
            return;
        }
        // 盒子已上架时不允许拆件
        if (ORM.create()
                .exists("eafc_voucher_soft_box",
                        new QFilter("id", "=", Long.parseLong(archiveBoxId.toString()))
                                .and("eafc_box_status", "=", "1")
                                .toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("该盒子已上架，不允许拆件", "BillFRSearchFileStoreListPlugin_3", "eafc-fr", new Object[0]));
            return;
        }

        // Counts every base bill currently linked to the box, not only the rows visible in the
        // list.
        DynamicObject[] boxFiles = BusinessDataServiceHelper.load("eafc_base_bill", "id",
                new QFilter[]{new QFilter("eafc_box", "=",
                        Long.parseLong(archiveBoxId.toString()))});
        // confirmCallBack reads this count back to decide whether the box will be emptied. For
        // example, with 3 files in the box, selecting all 3 leads to the unbind-and-delete path,
        // while selecting 2 leads to the partial path.
        this.getView().getPageCache().put("boxFileSize", String.valueOf(boxFiles.length));

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DELETE_FILE_CALLBACK_ID, this);
        //勾选的分录数量和盒子内全部文件数量一致时，需要提示确认解绑盒号
        if (selectedRows.size() == boxFiles.length) {
            this.getView().showConfirm(ResManager.loadKDString("此操作会将文件移出盒子,并自动解绑盒号，确定要执行吗？", "BillFRSearchFileStoreListPlugin_4", "eafc-fr", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
        } else {
            this.getView().showConfirm(ResManager.loadKDString("此操作会将文件移出盒子,确定要执行吗？", "BillFRSearchFileStoreListPlugin_5", "eafc-fr", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, confirmCallBackListener);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        ListSelectedRowCollection selectedRows = getSelectedRows();
        // This relies on confirmDelete having cached boxFileSize before the dialog was shown.
        long boxFileSize = Long.parseLong(this.getView().getPageCache().get("boxFileSize"));
        String boxId = this.getView().getPageCache().get("boxId");

        // Only the removal dialog's callback id with a Yes answer does any work; Cancel leaves
        // everything unchanged.
        if (DELETE_FILE_CALLBACK_ID.equals(callBackId)
                && result.getValue() == MessageBoxResult.Yes.getValue()) {
            //勾选的分录数量和盒子内全部文件数量一致时，移除文件并删除盒子
            if (boxFileSize == selectedRows.size()) {
                // File clearing and box deletion share one transaction; on any exception
                // markRollback undoes both, so files are never left unboxed while the box still
                // exists.
                try (TXHandle txHandle = TX.required("deleteBox")) {
                    try {
                        //文件拆件 更新文件盒子信息
                        removeFile(selectedRows.getPrimaryKeyValues());
                        //同时清除盒号并删除盒子
                        removeBox(Long.parseLong(boxId));
                        // The box shown by the parent view is gone, so true is returned to the
                        // parent's caller and the parent is closed. sendFormAction pushes those
                        // parent-view changes to the client.
                        this.getView().getParentView().returnDataToParent(true);
                        this.getView().getParentView().close();
                        this.getView().sendFormAction(this.getView().getParentView());
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        logger.error("解绑盒号失败，解绑对象的id为{}，报错信息{}", boxId, ex);
                        this.getView().showErrorNotification(ResManager.loadKDString("解绑盒号失败,", "BillFRSearchFileStoreListPlugin_6", "eafc-fr", new Object[0]) + ex.getMessage());
                    }
                }
                // The return keeps the partial-removal path below from also running after the box
                // was deleted.
                return;
            }

            // Partial removal: files are cleared first, so the recount below sees only the files
            // that still point at the box.
            try {
                //拆件
                removeFile(selectedRows.getPrimaryKeyValues());
                // 重新计算盒子内的票数，更新盒子票数
                UpdateBoxVolumeBillCount(Long.valueOf(boxId));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "BillFRSearchFileStoreListPlugin_7", "eafc-fr", new Object[0]));
                // 更新档案盒子对象信息
                DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
                updateBoxInfo(this.getView().getParentView(), boxObj);
                this.getView().sendFormAction(this.getView().getParentView());
                // The list filters on eafc_box, so refreshing it drops the files just removed.
                PageUtils.refreshList((IListView) this.getView());
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败:", "BillFRSearchFileStoreListPlugin_8", "eafc-fr", new Object[0]) + e.getMessage());
            }

        }


    }

    /**
     * Copies the box's eafc_book and eafc_billcount values onto the parent form's model.
     */
    private void updateBoxInfo(IFormView parentView, DynamicObject boxObj) {
        parentView.getModel().setValue("eafc_book", boxObj.getLong("eafc_book"));
        parentView.getModel().setValue("eafc_billcount", boxObj.getLong("eafc_billcount"));
    }


    /**
     * The keys are first loaded as eafc_invoice. If any of them exist there, all keys are loaded
     * and updated as invoices; otherwise they are treated as base bills.
     */
    private void removeFile(Object[] pkValues) {
        // 存在发票时按发票实体处理
        String entityType = "eafc_base_bill";

        DynamicObject[] invoiceLinkedBills = BusinessDataServiceHelper.load(pkValues,
                EntityMetadataCache.getDataEntityType("eafc_invoice"));
        if (invoiceLinkedBills.length != 0) {
            entityType = "eafc_invoice";
        }

        DynamicObject[] baseBills = BusinessDataServiceHelper.load(pkValues,
                EntityMetadataCache.getDataEntityType(entityType));

        // Each file is reset to the unboxed state: box id 0, empty box number, box status "1", no
        // operator or date, and serial 0. These changes stay in memory until they are passed to
        // VolumeUtil.syncBaseBillData below.
        Arrays.stream(baseBills).forEach(billObj -> {
            //清除文件的盒子信息
            // 盒子ID 默认为0
            billObj.set("eafc_box", 0L);
            // 盒号
            billObj.set("eafc_box_no", "");
            // 盒子状态
            billObj.set("eafc_box_status", "1");
            // 盒子操作人
            billObj.set("fpy_box_user", null);
            // 盒子操作时间
            billObj.set("fpy_box_date", null);
            // 盒子流水号
            billObj.set("fpy_box_serial", 0);
        });

        //同步单据数据
        VolumeUtil.syncBaseBillData(baseBills);


    }


    /**
     * The box number is cancelled through ICustomArcMetaGen before the box record is deleted, as
     * the step comment requires. The list holds a single id.
     */
    private void removeBox(Long boxId) {
        //待删除的盒子
        List<Long> boxIds = new ArrayList<>();
        boxIds.add(boxId);
        //删除档案盒子前先取消盒号
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        metaGen.removeArchiveBoxNums(boxIds.stream().map((item) -> Long.parseLong(item.toString())).collect(Collectors.toList()));
        DeleteServiceHelper.delete("eafc_voucher_soft_box",
                new QFilter[]{new QFilter("id", "in", boxIds.toArray())});
    }

    /**
     * The count is recomputed from the base bills still linked to the box and saved on it. For
     * example, a box holding 5 files with 2 removed stores 3.
     */
    private void UpdateBoxVolumeBillCount(Long boxId) {
        //1.查找票数并同步盒子对象-基础凭证
        DynamicObject[] boxBill =
                BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[]{
                        new QFilter("eafc_box", "=", boxId)
                });

        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        boxObj.set("eafc_billcount", boxBill.length);
        SaveServiceHelper.update(boxObj);

    }

    /**
     * The current user id from the request context is parsed as a long. The method returns the
     * organisations PermissionServiceHelper reports as permitted for that user.
     */
    private List<Long> getPermittedOrgs() {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // 获得当前用户有权限的组织
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
        return userHasPermOrgs.getHasPermOrgs();
    }

}
