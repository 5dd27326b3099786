/*
 * List plugin for archived bills, driven by custom parameters from the form that opens it. In
 * FileListMode, where the menu parameter is copied to the page cache in afterCreateNewData for
 * setFilter to read, the list is locked to one archive box's business type and archive org, and
 * the filter area and toolbar are hidden. Otherwise it shows rows with eafc_data_stauts equal to
 * DataStauts.VAR_5 outside business types DY, HD and FP, narrowed by orgId, CUS_USE_ORGS and
 * isStorageOut. filterContainerInit presets and narrows the org filter columns. With parentViewId
 * set it acts as a picker that returns selected primary keys to the parent; otherwise the appraise
 * button opens an appraisal bill for the selection.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.OpenCommonFormService;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 单据-查询档案查看
 **/
public class BillFRSearchBYFileListPlugin extends AbstractCommonListPlugin {


    /**客户化档案增加导出按钮标识*/
    private static final String EXPORT = "eafc_baritemap";

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
    }

    /**
     * 增加业务组织默认值
     *
     * @param evt
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs evt) {
        super.filterContainerInit(evt);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("orgId");

        Object menu  = getView().getFormShowParameter().getCustomParam("menu");
        // In FileListMode the filter container and toolbar are hidden, and no org defaults are
        // applied.
        if(StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu.toString())){
            getView().setVisible(false,"filtercontainerap","toolbarap");
        }else {
            // Org defaults are applied only when both selectdata and orgId are passed in.
            if (null != selectdata && null != orgId) {
                List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
                Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
                while (iterator.hasNext()) {
                    FilterColumn filterColumn = iterator.next();
                    if (filterColumn.getFieldName().contains("org") || filterColumn.getFieldName().contains("eafc_org")) {
                        filterColumn.setDefaultValue(String.valueOf(orgId));

                        if (filterColumn instanceof CommonFilterColumn) {
                            CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                            List<ComboItem> comboItemList = common.getComboItems();
                            // An empty combo list is left unchanged and the loop moves on to the
                            // next column.
                            if (comboItemList.isEmpty()) {
                                continue;
                            }
                            // Narrows the combo to the item whose numeric value equals orgId. For
                            // example, items 100 and 200 with orgId 200 leave only 200. Both sides
                            // go through Long.parseLong, so a non-numeric value throws
                            // NumberFormatException.
                            List<ComboItem> filterItems = comboItemList.stream().filter(e -> Long.parseLong(e.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                            common.setComboItems(filterItems);
                        }
                    }
                }
            }
            // arcOrgId applies only when no orgId was passed: the orgId pass above has already set
            // the same "org" columns, and setFilter keeps the rows of orgId.
            if (null == orgId) {
                this.filterArcOrg(evt);
            }
        }

    }

    /**
     * 增加所属档案组织默认值
     *
     * @param contInitEvent
     */
    public void filterArcOrg(FilterContainerInitArgs contInitEvent) {
        // Same defaulting and combo narrowing as the orgId branch, but driven by arcOrgId and
        // matching only field names that contain org.
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            FilterColumn cFilterColumn;
            Iterator iterator = commonFilterColumns.iterator();
            while (iterator.hasNext()) {
                cFilterColumn = (FilterColumn) iterator.next();
                if (cFilterColumn.getFieldName().contains("org")) {
                    cFilterColumn.setDefaultValue(String.valueOf(orgId));

                    if (cFilterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) cFilterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        List<ComboItem> filterItems = comboItemList.stream().filter(e -> Long.parseLong(e.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    /**
     * 设置默认过滤条件
     *
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        // /> 锁定过滤条件
        IPageCache page = getView().getPageCache();
        // The mode is read from the page cache, filled in afterCreateNewData, rather than from the
        // show parameter.
        if(StringUtil.isNotEmpty(page.get("menu")) && "FileListMode".equals(page.get("menu"))){
            Object archiveBoxId = getView().getFormShowParameter().getCustomParam("archiveBoxId");
            // The box record supplies the business number and archive org number that tie the list
            // to that box's bills.
            DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(archiveBoxId,"eafc_voucher_soft_box");
            //档案盒ID
            e.addCustomQFilter(new QFilter("eafc_box", "=", archiveBoxId));
            //业务类型
            e.addCustomQFilter(new QFilter("eafc_business.number", "=", boxObj.getString("eafc_business.number")));
            //档案组织
            e.addCustomQFilter(new QFilter("eafc_arcorg.number", "=", boxObj.getString("eafc_arcorg.number")));
            //查看已归档的单据
            e.addCustomQFilter(new QFilter("eafc_entity_status","=", EafcBaseBillConstant.EntityStatus.VAR_2.getValue()));

        }else {
            //不是反审核的单据
            e.addCustomQFilter(new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()));
            //排除DY、HD、FP业务类型
            e.addCustomQFilter(new QFilter("eafc_business.number", "not in", new String[]{"DY", "HD", "FP"}));
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            Object orgId = getView().getFormShowParameter().getCustomParam("orgId");

            // Restricts eafc_arcorg to the same orgId that filterContainerInit used as the org
            // column default.
            if (null != selectdata && null != orgId) {
                e.addCustomQFilter(new QFilter("eafc_arcorg", "=", orgId));
            }

            //核算组织过滤
            JSONArray useOrgs = getView().getFormShowParameter().getCustomParam("CUS_USE_ORGS");
            // CUS_USE_ORGS holds org ids as a JSON array; when it is non-empty, it adds a second
            // eafc_arcorg condition listing those ids.
            if (useOrgs != null && !useOrgs.isEmpty()) {
                e.addCustomQFilter(new QFilter("eafc_arcorg", "in", useOrgs.toJavaList(Long.class)));
            }

            Object isStorageOut = getView().getFormShowParameter().getCustomParam("isStorageOut");
            // Any non-null isStorageOut is compared as text with fpy_storage_status, and it also
            // limits rows to entity status VAR_2.
            if(null != isStorageOut){
                e.addCustomQFilter(new QFilter("fpy_storage_status","=",isStorageOut.toString()));
                //查看已归档的单据
                e.addCustomQFilter(new QFilter("eafc_entity_status","=", EafcBaseBillConstant.EntityStatus.VAR_2.getValue()));
            }
        }
            // /> 设置默认排序
        e.setOrderBy("eafc_archivenum desc");
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");//父视图
        Object menu  = getView().getFormShowParameter().getCustomParam("menu");

        // Caching menu lets setFilter, which reads the page cache, see the same mode; a missing
        // menu is stored as null.
        getView().getPageCache().put("menu", (String)menu);

        // With a parent view the list works as a picker and export is hidden. selectdata decides
        // which confirm button shows: appraise without it, select_ok with it.
        if (null != parentViewId){
            getView().setVisible(false, EXPORT);
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null == selectdata) {
                getView().setVisible(true, "eafc_appraise_but");
                getView().setVisible(false,"eafc_select_ok");
            }else {
                getView().setVisible(false, "eafc_appraise_but");
                getView().setVisible(true,"eafc_select_ok");
            }


        }
        // FileListMode hides export and appraise regardless of parentViewId, overriding the
        // visibility set above.
        if(StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu)){
            getView().setVisible(false, EXPORT);
            getView().setVisible(false, "eafc_appraise_but");
        }
    }



    //处理跳转到查看
    public void billListHyperLinkClick(HyperLinkClickArgs arg) {
        // Cancelling the default handling means every hyperlink click is either handled below or
        // dropped.
        arg.setCancel(true);
        String name = arg.getFieldName();

        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");//父视图

        // In picker mode, links open only when billstatus is "3"; any other value, including null,
        // returns here.
        if (null != parentViewId){
            String billstatus = getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        if (StringUtils.equals(name,"eafc_file_code")){
            BillList billList = (BillList)arg.getHyperLinkClickEvent().getSource();
            String rowsbill = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue().toString();
            long billId = Long.parseLong(rowsbill);
            // Bills whose business number is PZ open as a voucher by their id; all others open as
            // a single archive file view.
            if(QueryServiceHelper.exists("eafc_base_bill",
                    new QFilter[]{new QFilter("id", "in", billId),new QFilter("eafc_business.number", "=", "PZ")}) ){
                FormShowUtil.showVoucherOfId(rowsbill,this.getView());
            }else {
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "BillFRSearchBYFileListPlugin_0", "eafc-fr", new Object[0]), billId, getView());
            }
        }else if (StringUtils.equals(name, "eafc_shelf_location_obj_name")) {
            // 鼠标光标获取主键值
            Object focusPkValue = this.getFocusRowPkId();
            // The bill comes from the focused row rather than the selection, and nothing opens
            // when that bill has no shelf location.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(focusPkValue, "eafc_base_bill");
            DynamicObject eafcShelfLocationObj = baseBill.getDynamicObject("eafc_shelf_location_obj");
            if (eafcShelfLocationObj == null) return;
            OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
            openCommonFormService.openShelfLocationForm(this, baseBill);
        }else {
            // Any other hyperlink field shows a failure message.
            this.getView().showMessage(ResManager.loadKDString("数据原因,跳转失败!", "BillFRSearchBYFileListPlugin_1", "eafc-fr", new Object[0]));
        }
    }


    /**
     * 鉴定 按钮点击事件
     *
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // With parentViewId set, both buttons return the selected primary keys to the parent and
        // close the view. Without it, only the appraise button acts, through addAppraisal. An
        // empty selection does nothing.
        if (StringUtils.equals("eafc_appraise_but", evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }

            Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");//父视图
            if (null != parentViewId) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            }else {

                addAppraisal(evt);
            }
        }else if(StringUtils.equals("eafc_select_ok", evt.getItemKey())){
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }

            Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");//父视图
            if (null != parentViewId) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            }
        }
    }

    /**
     * Repeats the selection and parent checks, so it behaves the same if reached another way.
     * Without a parent, it opens eafc_appraise_info in a new window with the selected keys as
     * additems and eafc_dimension set to "2".
     */
    private void addAppraisal(ItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }

        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");//父视图
        if (null != parentViewId) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            this.getView().returnDataToParent(primaryKeyValues);
            this.getView().close();
        }else {

            //弹出鉴定单页面
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId("eafc_appraise_info");
            bsp.getOpenStyle().setShowType(ShowType.NewWindow);
            bsp.setCustomParam("additems", selectedRows.getPrimaryKeyValues());
            bsp.setShowTitle(true);
            bsp.setCustomParam("eafc_dimension", "2");
            this.getView().showForm(bsp);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();

        // After the store_location operation, opens the file location view for the focused row's
        // primary key.
        if("store_location".equals(operateKey)){
            FormShowUtil.showFileLocation(this, this.getFocusRowPkId().toString());
        }
    }
}
