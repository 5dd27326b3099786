/*
 * Drives an archive detail form that shows one or more archived records as a file tree beside a
 * file preview and a side panel of business fields. beforeBindData loads the records named by the
 * voucherId custom parameter. It builds one root whose children take their shape from the business
 * type of the first record, then previews that record's first file. Clicking a node whose id ends
 * in a file or invoice key previews that file through showImage and refills the side panel through
 * showDefaultBusiness. The built tree is kept as JSON under two page-cache keys: ROOT_NODE_KEY
 * follows what is shown, while ROOT_NODE_KEY_BACK keeps the first build, so each filter search
 * prunes a fresh copy. Toolbar and button handlers switch multi-select, print checked nodes, open
 * detail, relation and export forms, and restart a one-second countdown whose end reloads the
 * preview of the focused node.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.FilePrintServiceImpl;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 卷视图-归档详情表单插件
 */
public class FormVoucherDetailsOldFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);


    /**
     * Key of the "all" checkbox. beforePropertyChanged keeps it in step with the eight per-type
     * checkbox keys returned by getStaticSelectList.
     */
    private final static String SELECT_ALL = "eafc_select_0";

    /**
     * 归档树
     */
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    /**
     * 显示明细按钮
     */
    private static final String KEY_SHOW_DETAIL_BTN = "eafc_show_detail_btn";
    /**
     * 隐藏明细按钮
     */
    private static final String KEY_HIDE_DETAIL_BTN = "eafc_hide_detail_btn";
    /**
     * 查询栏按钮
     */
    private static final String KEY_SH_FILTER_BTN = "eafc_sh_filter_btn";
    /**
     * 倒计时控件
     */
    private static final String EAFC_COUNTDOWNAP_AP = "eafc_countdownap";

    /**
     * These three codes are compared with several fields. eafc_scan_type picks the label in
     * getImageFileTreeNode. An eafc_filetype of "2" selects attachment and image entries, and "1"
     * picks the file behind a bill node. An eafc_file_source of "1" or "2" marks image-sourced
     * files.
     */
    private static final String IMAGE_COVER = "0"; // 封面id
    private static final String IMAGE_INVOICE = "1"; // 发票id
    private static final String IMAGE_ATTACH = "2"; // 附件id

    private static final String KEY_TOOLBARAP = "eafc_toolbarap";
    /**
     * Page-cache key holding "true" or "false" for the tree's multi-select state. An absent value
     * is treated like "false", so the first switch turns multi-select on.
     */
    private static final String CACHE_TREEVIEW_MULTI = "CACHE_TREEVIEW_MULTI";
    /**
     * Holds "true" after a click hid the filter panel and "false" after a click showed it. A blank
     * value counts like "false".
     */
    private static final String IS_CACHE_SH_FILTER_AP_SHOW = "IS_CACHE_SH_FILTER_AP_SHOW";
    /**
     * Full id of the file node last clicked in treeNodeClick. onCountDownEnd reads it to rerun
     * that click.
     */
    private static final String TREE_FOCUS_ID_CACHE = "TREE_FOCUS_ID_CACHE";

    /**
     * 电子档案根节点key
     */
    private static final String ROOT_NODE_KEY = "eafc_voucher_view_root_node_key";
    /**
     * Same tree JSON as ROOT_NODE_KEY at bind time, but it is never rewritten afterwards. The
     * search handler and treeNodeCheck always start from this full tree.
     */
    private static final String ROOT_NODE_KEY_BACK = "eafc_voucher_view_root_node_key_back";
    /**
     * Source codes that mark a file as image-sourced. Attachment and voucher-invoice lookups
     * exclude them, and image lookups keep only them.
     */
    private static final List<String> imageSysList = Arrays.asList(IMAGE_INVOICE, IMAGE_ATTACH);//影像： 发票、附件

    private static final String FILTERCONTAINERAP = "fpy_filtercontainerap";

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the tree, toolbar and three buttons are fetched without a null check, so those
        // controls must exist on the form. The filter container and the entry grid below are
        // optional.
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        Toolbar toolbar = this.getView().getControl(KEY_TOOLBARAP);
        Button showDetailBtn = this.getView().getControl(KEY_SHOW_DETAIL_BTN);
        Button hideDetailBtn = this.getView().getControl(KEY_HIDE_DETAIL_BTN);
        Button shFilterBtn = this.getView().getControl(KEY_SH_FILTER_BTN);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
        toolbar.addItemClickListener(this);
        showDetailBtn.addClickListener(this);
        hideDetailBtn.addClickListener(this);
        shFilterBtn.addClickListener(this);
        FilterContainer filterContainerap = getControl(FILTERCONTAINERAP);
        if (filterContainerap != null) {
            filterContainerap.addAfterSearchClickListener(this);
        }
        // This is the same card entry that showInvoiceInfo and showBankReceiptInfo fill. Its tax
        // file link fields are handled in hyperLinkClick.
        EntryGrid entryGrid = this.getControl("eafc_eafc_entryentity");
        if (null != entryGrid) {
            entryGrid.addHyperClickListener(this);
        }
    }

    public List<String> getStaticSelectList() {
        // Returns a new fixed list of the eight per-type checkbox keys on each call. SELECT_ALL is
        // not in it, and beforePropertyChanged loops over it to decide the state of SELECT_ALL.
        return Arrays.asList("eafc_select_1", "eafc_select_2", "eafc_select_3", "eafc_select_4",
                "eafc_select_5", "eafc_select_6", "eafc_select_7", "eafc_select_8");
    }


    /**
     * 按钮事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Both detail buttons share one branch. It collapses or opens the eafc_splitpanelap4 side,
        // swaps which button is visible, then starts the countdown.
        if (KEY_SHOW_DETAIL_BTN.equals(key) || KEY_HIDE_DETAIL_BTN.equals(key)) {
            // 切换明细
            SplitContainer splitConr = this.getView().getControl("eafc_splitcontainerap1");
            CountDown countDown = getControl(EAFC_COUNTDOWNAP_AP);
            if (KEY_SHOW_DETAIL_BTN.equals(key)) {
                splitConr.setCollapse("eafc_splitpanelap4", false);
                this.getView().setVisible(false, KEY_SHOW_DETAIL_BTN);
                this.getView().setVisible(true, KEY_HIDE_DETAIL_BTN);
            } else {
                splitConr.setCollapse("eafc_splitpanelap4", true);
                this.getView().setVisible(true, KEY_SHOW_DETAIL_BTN);
                this.getView().setVisible(false, KEY_HIDE_DETAIL_BTN);
            }
            // A one-second countdown. When it ends, onCountDownEnd reruns the click on the cached
            // focus node, which loads its preview again.
            countDown.setDuration(1);
        } else if (KEY_SH_FILTER_BTN.equals(key)) {
            CountDown countDown = getControl(EAFC_COUNTDOWNAP_AP);
            // 切换查询栏查询
            String isShow = getView().getPageCache().get(IS_CACHE_SH_FILTER_AP_SHOW);
            String ret = null;
            // Any stored value other than blank or "false" shows the panel and stores "false".
            // Otherwise the panel is hidden and "true" is stored. The first click, with nothing
            // cached yet, therefore hides the panel.
            if (!StringUtil.isBlank(isShow) && !Boolean.FALSE.toString().equals(isShow)) {
                ret = Boolean.FALSE.toString();
                this.getView().setVisible(true, "eafc_flexpanelap8");
            } else {
                ret = Boolean.TRUE.toString();
                this.getView().setVisible(false, "eafc_flexpanelap8");
            }
            this.getView().getPageCache().put(IS_CACHE_SH_FILTER_AP_SHOW, ret);
            countDown.setDuration(1);
        }
    }

    /*
     * 操作后事件：查看凭证明细、查看上下游、导出
     * @Param [evt]
     * @return void
     **/
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "viewvoucherdetail":
                // 查看凭证明细
                TreeView treeView = this.getView().getControl(KEY_TREECONTROL);// 电子文件树型
                // The focus id is looked up in ROOT_NODE_KEY, the tree as last built or filtered.
                // A null node, from no focus or an id not in that tree, stops with the tip.
                String focusNodeId = treeView.getTreeState().getFocusNodeId(); // 获取当前节点id

                String rootNodeJson = getPageCache().get(ROOT_NODE_KEY);
                TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
                TreeNode treeNode = rootNode.getTreeNode(focusNodeId, 5);
                if (treeNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂时仅支持在单选模式下选中具体的凭证封面查看明细", "FormVoucherDetailsOldFormPlugin_0",
                            "eafc-fr", new Object[0]));
                    return;
                }
                String type = treeNode.getType();
                VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
                String formId = "";
                // Only voucher-cover and ledger node types have an items list to open. Any other
                // type, such as a group or file node, ends with the error notice.
                if (FileViewTreeEnum.VOUCHER_COVER.getType().equals(type)) {
                    formId = "eafc_voucher_items_view";
                } else if (FileViewTreeEnum.LEDGE.getType().equals(type)) {
                    formId = "eafc_ledger_items";
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("未选择数据查看，请联系管理员", "FormVoucherDetailsOldFormPlugin_1",
                            "eafc-fr", new Object[0]));
                    return;
                }
                if (data == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请在左侧树中选择具体凭证封面，再查看明细", "FormVoucherDetailsOldFormPlugin_2",
                            "eafc-fr", new Object[0]));
                    return;
                }
                // Opens the items list modally, filtered to the single record whose id is the
                // node's pkId. The pkId goes through String.valueOf and Long.valueOf, so it must
                // be numeric text.
                ListShowParameter bsp = new ListShowParameter();
                bsp.setFormId("bos_list");
                bsp.setBillFormId(formId);
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", "=", Long.valueOf(String.valueOf(data.getPkId()))));
                ListFilterParameter filterParameter = new ListFilterParameter(filters, "id");
                bsp.setListFilterParameter(filterParameter);
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                bsp.getOpenStyle().setInlineStyleCss(styleCss);
                getView().showForm(bsp);
                break;
            case "viewupper":
                // eafc_upper_fid and eafc_down_fid are set by showRelation when the related record
                // exists. The chosen id is passed to viewRelation.
                Object eafcUpperFid = this.getModel().getValue("eafc_upper_fid");
                viewRelation(eafcUpperFid);
                break;
            case "viewdown":
                Object eafcDownFid = this.getModel().getValue("eafc_down_fid");
                viewRelation(eafcDownFid);
                break;
            case "exportfilezip":
                FormShowParameter exportParam = new FormShowParameter();
                exportParam.setFormId("eafc_view_export");
                exportParam.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "showExportMessage" must match the one that closedCallBack
                // compares, case-insensitively.
                exportParam.setCloseCallBack(new CloseCallBack(this, "showExportMessage"));
                getView().showForm(exportParam);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("showExportMessage".equalsIgnoreCase(e.getActionId())) {
            // Only a return value of exactly "success" from the export dialog shows the notice.
            // Any other close shows nothing.
            if ("success".equals(e.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "FormVoucherDetailsOldFormPlugin_3",
                        "eafc-fr", new Object[0]));
            }
        }
    }

    private void viewRelation(Object fid) {
        // Opens eafc_voucher_details in a new main tab and passes the related id as a one-element
        // voucherId list, the parameter shape that beforeBindData reads. No sourceType is set, so
        // that path loads from eafc_base_bill.
        FormShowParameter relationParam = new FormShowParameter();
        relationParam.setFormId("eafc_voucher_details");
        relationParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        relationParam.setCustomParam("voucherId", Collections.singletonList(fid));
        this.getView().showForm(relationParam);
    }


    /*
     * 点击卷树节点加载文件
     * @Param [evt]
     * @return void
     **/
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //通过节点id获取树节点
        String primaKeyStr = String.valueOf(evt.getNodeId());
        // Node ids from createNodeId look like "<hex>_<key>", so cutting after the first
        // underscore gives the key. For example "9f3c..._12345" gives "12345", and "9f3c..._root"
        // gives "root". An id without an underscore is kept whole, since indexOf gives -1 and the
        // cut starts at 0.
        primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
        if (StringUtils.isBlank(primaKeyStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有找到对应预览的文件！", "FormVoucherDetailsOldFormPlugin_4",
                    "eafc-fr", new Object[0]));
            return;
        }

        Object nodeId = evt.getNodeId();

        if (nodeId == null) {
            return;
        }
        String rootNodeJson = getPageCache().get(ROOT_NODE_KEY);
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
        // The clicked id is resolved in ROOT_NODE_KEY. Its type picks the side-panel layout, and
        // its VoucherTreeNodeDto gives the business id.
        TreeNode treeNode = rootNode.getTreeNode(String.valueOf(evt.getNodeId()), 5);
        String type = treeNode.getType();
        FileViewTreeEnum enumByType = FileViewTreeEnum.getEnumByType(type);
        // checkClickItem rejects root and group keys by their suffix, so only keys that end in a
        // record or file id get past here. Cover ids end in their first file entry id, so clicking
        // a cover previews that file.
        if (checkClickItem(primaKeyStr)) {
            // The full id is cached so that onCountDownEnd can rerun this click after a layout
            // change.
            this.getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(evt.getNodeId()));
            VoucherTreeNodeDto nodeDto = VoucherTreeNodeDto.parse(treeNode.getData());
            // Two different ids are used here. businessId, from the node's dto, drives the side
            // panel. primaKey, from the id suffix, drives the file lookup. Both must be numeric
            // text.
            Long businessId = Long.valueOf(String.valueOf(nodeDto.getPkId()));
            Long primaKey = Long.valueOf(primaKeyStr);
            String fileUrl = "";
            // Invoice nodes carry an eafc_invoice id. Their preview URL is download_url, or
            // snapshot_url when download_url is empty.
            if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType()) ||
                    treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) ||
                    treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
                DynamicObject fileObject = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
                fileUrl = StringUtil.defaultIfEmpty(fileObject.getString("download_url"), fileObject.getString("snapshot_url"));
            } else {
                // Every other node carries a file entry id. The owning eafc_base_bill is found
                // through eafc_entryfile.id, then the matching entry gives eafc_fileurl. orElseGet
                // supplies an empty DynamicObject when no entry id matches.
                QFilter qFilter = new QFilter("eafc_entryfile.id", "=", primaKey);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id,eafc_entryfile.eafc_fileurl", qFilter.toArray());
                if (null == dynamicObject) {
                    this.getView().showErrorNotification(ResManager.loadKDString("预览文件在base表中不存在！", "FormVoucherDetailsOldFormPlugin_5",
                            "eafc-fr", new Object[0]));
                    return;
                } else {
                    DynamicObjectCollection eafcEntryfile = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    if (CollectionUtils.isEmpty(eafcEntryfile)) {
                        fileUrl = "";
                    } else {
                        DynamicObject fileObject = eafcEntryfile.stream().filter(file -> primaKey.equals(file.getLong("id"))).findFirst().orElseGet(DynamicObject::new);
                        fileUrl = fileObject.getString("eafc_fileurl");
                    }
                }
            }
            // An empty or null URL stops here, before the file service is called.
            if (StringUtils.isEmpty(fileUrl)) {
                this.getView().showErrorNotification(ResManager.loadKDString("预览文件不存在！", "FormVoucherDetailsOldFormPlugin_6",
                        "eafc-fr", new Object[0]));
                return;
            }
            // getRealPath maps the stored URL to the path used for preview. The text after the
            // last dot becomes the file type that showImage tests for image extensions.
            String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
            logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
            showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
            // The side panel takes the clicked node's type enum, so invoices, receipts and
            // attachments each get their own layout instead of the cover layout.
            showDefaultBusiness(businessId, enumByType);
        }
    }

    /**
     * 点击勾选事件
     *
     * @param evt
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Reads ROOT_NODE_KEY_BACK, the full tree, so ancestors of a checked node are found even
        // after a search pruned the tree on screen.
        String rootNodeJson = getPageCache().get(ROOT_NODE_KEY_BACK);
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);// 电子文件树型
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        List<TreeNode> parentNodes = new ArrayList<>();
        for (Map<String, Object> checkedNode : checkedNodes) {
            String parentNodeId = String.valueOf(checkedNode.get("parentid"));
            // Climbs the parentid links from each checked node and collects every ancestor. The
            // climb ends at the root, whose parent id beforeBindData set to "".
            while (StringUtils.isNotBlank(parentNodeId)) {
                //通过节点id获取树节点
                TreeNode parentNode = rootNode.getTreeNode(parentNodeId, 5);
                logger.info("勾选父节点->{}", parentNodeId);
                logger.info("勾选父节点->{}", parentNode);
                parentNodes.add(parentNode);
                parentNodeId = parentNode.getParentid();
            }
        }
        // Passes the collected ancestors to checkNodesWithoutChild. A parent shared by several
        // checked nodes appears once per checked node.
        treeView.checkNodesWithoutChild(parentNodes);
    }

    private boolean checkClickItem(String idSuffix) {
        // Returns false for null and for keys ending in "bill", "Invoice", "bank", "Append",
        // "root" or "Image". These are the suffixes of root and group ids, such as "123bank" or
        // "…billInvoice". Anything else, such as a numeric file id, counts as a file. The match is
        // case-sensitive, so "voucherAppend" is caught by "Append" and "billImage" by "Image".
        boolean isFile = true;
        if (null != idSuffix) {
            if (idSuffix.endsWith("bill")) {
                isFile = false;
            }
            if (idSuffix.endsWith("Invoice")) {
                isFile = false;
            }
            if (idSuffix.endsWith("bank")) {
                isFile = false;
            }
            if (idSuffix.endsWith("Append")) {
                isFile = false;
            }
            if (idSuffix.endsWith("root")) {
                isFile = false;
            }
            if (idSuffix.endsWith("Image")) {
                isFile = false;
            }
        } else {
            isFile = false;
        }
        return isFile;
    }

    //工具条点击事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("eafc_bar_export".equals(key)) {
            // 导出：此处无需处理
        } else if ("eafc_bar_print".equals(key)) {
            //打印
            printFiles();
        } else if ("eafc_bar_switch".equals(key)) {
            //切换单选多选
            final String cacheMulti = this.getView().getPageCache().get(CACHE_TREEVIEW_MULTI);
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            // Only a stored "true" turns multi-select off. An absent or "false" value turns it on
            // and stores "true", which fits the single-select mode set in beforeBindData.
            if (Boolean.TRUE.toString().equals(cacheMulti)) {
                treeView.setMulti(false);
                this.getView().getPageCache().put(CACHE_TREEVIEW_MULTI, Boolean.FALSE.toString());
            } else {
                treeView.setMulti(true);
                this.getView().getPageCache().put(CACHE_TREEVIEW_MULTI, Boolean.TRUE.toString());
            }
        }

    }

    private void printFiles() {
        // 打印已勾选的树节点对应的文件，未勾选时打印焦点节点
        // 已生成的pdf标识集合，传给打印服务
        Set<String> printedHashes = Collections.synchronizedSet(new HashSet<>());
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        TreeView.TreeState treeState = treeView.getTreeState();
        // With nothing checked, the focus node is added to the id list, so it alone is printed.
        // With neither checked nodes nor focus, the list stays empty.
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        String rootNodeJson = getPageCache().get(ROOT_NODE_KEY);
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
        if (checkedNodeIds.isEmpty()) {
            String focusNodeId = treeState.getFocusNodeId();
            if (StringUtil.isNotBlank(focusNodeId)) {
                checkedNodeIds.add(focusNodeId);
            }
        }
        // Checked ids are resolved against ROOT_NODE_KEY, the tree currently shown, so nodes
        // pruned by a search are not found.
        List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);

        List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
        for (TreeNode treeNode : treeNodes) {
            //通过节点id获取树节点
            String primaKeyStr = treeNode.getId();
            primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
            // Each node whose key passes checkClickItem becomes one FileDto keyed by its id
            // suffix. Invoice-type nodes name eafc_invoice, and all others name eafc_base_bill.
            // Root and group nodes are skipped, so checking a group without its children prints
            // nothing for it.
            if (checkClickItem(primaKeyStr)) {
                Long primaKey = Long.valueOf(primaKeyStr);
                FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
                if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType()) ||
                        treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) ||
                        treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_invoice");
                } else {
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_base_bill");
                }
                fileDtoList.add(fileDto);
            }
        }
        RequestContext context = RequestContext.get();
        long orgId = context.getOrgId();
        long userId = context.getCurrUserId();
        // The print service is built for the org and user of the current request.
        FilePrintServiceImpl printService = new FilePrintServiceImpl(orgId, userId);
        try {
            List<String> cachePdfList = printService.printFileToPdf(fileDtoList, printedHashes);
            // A null result is treated as failure. An empty list opens nothing.
            if (cachePdfList == null) {
                throw new KDBizException(ResManager.loadKDString("打印文件出错!", "FormVoucherDetailsOldFormPlugin_7",
                        "eafc-fr", new Object[0]));
            }
            // openUrl is called once per returned PDF, in the order the service returned them.
            for (String pdfUrl : cachePdfList) {
                this.getView().openUrl(pdfUrl);
            }
        } catch (IOException e) {
            // An IOException becomes a KDBizException with a fixed localized message.
            throw new KDBizException(ResManager.loadKDString("打印文件io流出错!", "FormVoucherDetailsOldFormPlugin_8",
                    "eafc-fr", new Object[0]));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The countdown listener is added here, so the eafc_countdownap control must exist or this
        // call throws.
        CountDown countDown = getControl(EAFC_COUNTDOWNAP_AP);
        countDown.addCountDownListener(this);
        FilterContainer filterContainer = getControl(FILTERCONTAINERAP);
        if (filterContainer != null) {
            // The filter container takes its fields from the eafc_volumefile_filter entity.
            // filterContainerInit and the search handler read combo items from the same entity.
            // Shared schemes are turned off.
            filterContainer.setBillFormId("eafc_volumefile_filter");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    /**
     * 在新建数据之后事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hides the hide-detail button at start, so the first click on the detail pair goes
        // through the show branch of click.
        this.getView().setVisible(false, KEY_HIDE_DETAIL_BTN, "eafc_flexpanelap12");
    }

    /**
     * 绑定数据前加载归档树
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> voucherIdValues = formShowParameter.getCustomParam("voucherId");
        // voucherId must be a List. Duplicates are removed with equals before each element is
        // turned into a Long through toString, so ["7", "7", "9"] gives [7, 9].
        List<Long> voucherIds = voucherIdValues.stream().distinct().map(voucherObj -> Long.valueOf(voucherObj.toString())).collect(Collectors.toList());
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        List<DynamicObject> records = null;
        // A sourceType of "3" loads eafc_invoice records; the value is compared through
        // String.valueOf, so 3 and "3" both match. Any other value, or none, loads eafc_base_bill.
        // Ids that load nothing are dropped by the nonNull filter.
        if (null != sourceType && "3".equals(String.valueOf(sourceType))) {
            records = voucherIds.stream().map(voucherId ->
                    BusinessDataServiceHelper.loadSingle(voucherId, "eafc_invoice")).filter(Objects::nonNull).collect(Collectors.toList());
        } else {
            records = voucherIds.stream().map(voucherId ->
                    BusinessDataServiceHelper.loadSingle(voucherId, "eafc_base_bill")).filter(Objects::nonNull).collect(Collectors.toList());
        }


        // When no record loads, the form shows a message and closes, and the return stops the tree
        // build.
        if (CollectionUtils.isEmpty(records)) {
            String message = ResManager.loadKDString("所选数据不存在", "FormVoucherDetailsOldFormPlugin_9",
                    "eafc-fr", new Object[0]);
            this.getView().showMessage(message);
            this.getView().close();
            return;
        }

        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);// 电子文件树型
        // The root id ends in "_root", which checkClickItem rejects, so clicking the root never
        // previews a file.
        String rootId = createNodeId("root");
        List<String> showNodeIds = new ArrayList<>();
        showNodeIds.add(rootId);
        DynamicObject firstDynamicObject = records.get(0);
        // Only the first record's eafc_business is checked. Its eafc_billid table name chooses
        // firstCoveEnum, and that one enum lays out every record in the loop below.
        if (null == firstDynamicObject.get("eafc_business")) {
            String message = ResManager.loadKDString("所选凭证", "FormVoucherDetailsOldFormPlugin_10",
                    "eafc-fr", new Object[0])
                    + firstDynamicObject.getString("eafc_file_sign")
                    + firstDynamicObject.getString("eafc_file_code")
                    + ResManager.loadKDString("数据异常，请联系管理员", "FormVoucherDetailsOldFormPlugin_11",
                    "eafc-fr", new Object[0]);
            this.getView().showMessage(message);
            this.getView().close();
            return;
        }
        DynamicObject businessObj = (DynamicObject) firstDynamicObject.get("eafc_business");
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(businessObj.getString("eafc_billid"));
        // The root label is the enum name plus the record count, so three records give "<name>
        // (3)".
        TreeNode root = new TreeNode("", rootId, firstCoveEnum.getName() + String.format(" (%s)", records.size()));
        for (int i = 0; i < records.size(); i++) {
            DynamicObject dynamicObject = records.get(i);
            TreeNode cover = null;
            DynamicObjectCollection entryFileDyObjs = null;
            // For any business other than eafc_invoice, each record must have file entries. A
            // single record without them closes the form, even when the other records are fine.
            if (!"eafc_invoice".equals(businessObj.getString("eafc_billid"))) {
                entryFileDyObjs = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                if (CollectionUtils.isEmpty(entryFileDyObjs)) {
                    String message = ResManager.loadKDString("所选条目", "FormVoucherDetailsOldFormPlugin_12",
                            "eafc-fr", new Object[0])
                            + dynamicObject.getString("eafc_file_sign")
                            + dynamicObject.getString("eafc_file_code")
                            + ResManager.loadKDString("没有文件", "FormVoucherDetailsOldFormPlugin_13",
                            "eafc-fr", new Object[0]);
                    this.getView().showMessage(message);
                    this.getView().close();
                    return;
                }
            }
            // entryFileDyObjs stays null for invoice businesses, so these branches run only for
            // records that have file entries.
            if (null != entryFileDyObjs) {
                if (FileViewTreeEnum.VOUCHER_COVER == firstCoveEnum) {
                    //树根节点为多个凭证节点
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    // The label uses %S, which upper-cases the sign, and %s for the code. Sign
                    // "ab" with code "001" gives "AB_001".
                    String text = String.format("%S_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
                    // A row in eafc_bill_relation with this record on either side adds the related
                    // marker to the label.
                    DynamicObject relation = getRelation(dynamicObject.getPkValue());
                    if (null != relation) {
                        text = text + ResManager.loadKDString(" 【关联】", "FormVoucherDetailsOldFormPlugin_14",
                                "eafc-fr", new Object[0]);
                    }
                    // The cover id ends in the first file entry id, so clicking the cover previews
                    // that file. getVoucherTree gets the bare entry id and builds its group ids
                    // from it.
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);
                    root.addChild(cover);
                    getVoucherTree(dynamicObject, cover, filePkId, showNodeIds);
                } else if (FileViewTreeEnum.BILL_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    // Loads the same primary key as an eafc_bill to label the cover with the bill
                    // name (upper-cased) and the bill number. getBillTree receives the full node
                    // id, so its group ids look like "<hex>_<fileId>billAppend".
                    DynamicObject billFileListObj = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "eafc_bill");
                    String text = String.format("%S_%s", billFileListObj.getString("eafc_billname"), billFileListObj.getString("eafc_billno"));
                    DynamicObject relation = getRelation(dynamicObject.getPkValue());
                    if (null != relation) {
                        text = text + ResManager.loadKDString(" 【关联】", "FormVoucherDetailsOldFormPlugin_14",
                                "eafc-fr", new Object[0]);
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);
                    root.addChild(cover);
                    getBillTree(dynamicObject, cover, nodeId, showNodeIds);
                } else if (FileViewTreeEnum.ROOT_BANK == firstCoveEnum) {
                    //树根节点为多个回单节点
                    getBnakTree(dynamicObject, root, showNodeIds, i);
                    cover = root.getChildren().get(root.getChildren().size() - 1);
                } else if (FileViewTreeEnum.ASSETSCARD == firstCoveEnum) {
                    //树根节点为多个固定资产卡片
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = createNodeId(filePkId);
                    String text = String.format("%S_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
                    cover = new TreeNode(root.getId(), nodeId, text);
                    // Unlike voucher and bill covers, asset-card and other covers add their own id
                    // to showNodeIds here.
                    showNodeIds.add(nodeId);
                    root.addChild(cover);
                    getAssetsCardTree(dynamicObject, cover, nodeId, showNodeIds);
                } else {
                    //树根节点为多个维度的实体的节点
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = createNodeId(filePkId);
                    String text = String.format("%S_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
                    cover = new TreeNode(root.getId(), nodeId, text);
                    showNodeIds.add(nodeId);
                    List<TreeNode> appendList = new ArrayList<>();
                    // Other businesses get one cover per record, with only its non-image
                    // attachments as direct children, typed OTHER.
                    getVoucherAppend(dynamicObject, appendList, cover);
                    root.addChild(cover);
                    if (appendList.size() > 0) {
                        cover.addChildren(appendList);
                        for (TreeNode treeNode : appendList) {
                            treeNode.setType(FileViewTreeEnum.OTHER.getType());
                            showNodeIds.add(treeNode.getId());
                        }
                    }
                }
            }
            if (FileViewTreeEnum.ROOT_INVOICE == firstCoveEnum) {
                // Invoice records skip the file-entry branches. getInvoiceTree adds one node per
                // record, which then becomes the cover.
                getInvoiceTree(dynamicObject, root, showNodeIds);
                cover = root.getChildren().get(root.getChildren().size() - 1);
            }
            if (null != cover) {
                // The cover gets the business type and a new dto holding the record id as text.
                // This replaces any data the builder methods put on the cover. The pkId is what
                // treeNodeClick later passes to showDefaultBusiness.
                cover.setType(firstCoveEnum.getType());
                Object pkId = null;
                if (Objects.nonNull(dynamicObject)) {
                    pkId = dynamicObject.getString("id");
                }
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(pkId, null, "beforeBindData");
                cover.setData(dto);
                // The first cover gets tree focus and every later cover is collapsed.
                if (i > 0) {
                    treeView.collapse(cover.getId());
                } else {
                    treeView.focusNode(cover);
                }
            }
        }
        // The filter bar, its toggle button and export apply only to voucher covers. Every other
        // business hides them.
        if (firstCoveEnum != FileViewTreeEnum.VOUCHER_COVER) {
            this.getView().setVisible(false, "eafc_flexpanelap8", KEY_SH_FILTER_BTN);
            this.getView().setVisible(false, "eafc_bar_export");
        }
        //只展开第一个节点
        treeView.addNode(root);
        // showNode is called for each id collected while building. These include group and leaf
        // ids, and this happens only after the whole root has been added to the tree.
        for (int i = 0; i < showNodeIds.size(); i++) {
            treeView.showNode(showNodeIds.get(i));
        }
        // The tree starts in single-select mode. This matches the empty-cache case of the
        // eafc_bar_switch toggle.
        treeView.setMulti(false);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        // Previews the first record's first file and shows its side panel with firstCoveEnum,
        // which matches the cover that has focus.
        showDefaultFile(firstDynamicObject);
        showDefaultBusiness(firstDynamicObject.getPkValue(), firstCoveEnum);
        // Both cache keys get the same JSON here. Only ROOT_NODE_KEY is rewritten later, by the
        // filter search.
        this.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(root));
        this.getView().getPageCache().put(ROOT_NODE_KEY_BACK, SerializationUtils.toJsonString(root));
    }

    private void getAssetsCardTree(DynamicObject dynamicObject, TreeNode cover, String nodeId, List<String> showNodeIds) {
        // Builds up to two groups under an asset-card cover: non-image attachments, then image
        // files. Each group is attached only when it has children, and its label then gets the
        // count, so three attachments give "<label> (3)".
        TreeNode append = new TreeNode(cover.getId(), nodeId + "assetsCardAppend", ResManager.loadKDString("固定资产卡片-附件", "FormVoucherDetailsOldFormPlugin_15", "eafc-fr", new Object[0]));
        List<TreeNode> appendList = new ArrayList<>();
        getVoucherAppend(dynamicObject, appendList, append);
        if (appendList.size() > 0) {
            cover.addChild(append);
            append.addChildren(appendList);
            append.setText(ResManager.loadKDString("固定资产卡片-附件", "FormVoucherDetailsOldFormPlugin_15", "eafc-fr", new Object[0])
                    + " (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                // Attachment children are typed ASSETSCARD_OTHER here, so clicking them shows the
                // attachment layout in showDefaultBusiness.
                treeNode.setType(FileViewTreeEnum.ASSETSCARD_OTHER.getType());
                showNodeIds.add(nodeId);
            }
        }
        TreeNode image = new TreeNode(cover.getId(), nodeId + "assetsCardImage", ResManager.loadKDString("固定资产卡片-影像", "FormVoucherDetailsOldFormPlugin_16", "eafc-fr", new Object[0]));
        List<TreeNode> imageList = new ArrayList<>();
        // Image children keep the OTHER type from getImageFileTreeNode, because this group's label
        // matches neither the bill nor the voucher image label.
        getAssetsCardImageInfo(dynamicObject, imageList, image);
        if (imageList.size() > 0) {
            cover.addChild(image);
            image.addChildren(imageList);
            image.setText(ResManager.loadKDString("固定资产卡片-影像", "FormVoucherDetailsOldFormPlugin_16", "eafc-fr", new Object[0])
                    + " (" + imageList.size() + ")");
            for (TreeNode treeNode : imageList) {
                showNodeIds.add(nodeId);
            }
        }
    }

    private void getAssetsCardImageInfo(DynamicObject assetsCard, List<TreeNode> assetsCardImageList, TreeNode assetsCardImage) {
        // Keeps entries with eafc_filetype "2" whose source is "1" or "2". It sorts them by scan
        // type as text, then by file order, with nulls first, so scan types "2", "0", "1" come out
        // as "0", "1", "2".
        List<DynamicObject> collectList = assetsCard.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))//影像主单相关附件子单据filetype等于2
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))//1发票2附件
                .sorted(Comparator.comparing((DynamicObject fileEntry) -> fileEntry.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))       //封面，发票，附件三种类型
                .collect(Collectors.toList());
        // With no matching entry, the list stays empty and getAssetsCardTree leaves the image
        // group off the tree.
        if (CollectionUtils.isEmpty(collectList)) {
            return;
        }
        getImageFileTreeNode(assetsCard, collectList, assetsCardImage, assetsCardImageList);
    }

    /**
     * @Param [voucherInvoiceFileListObj, root, showNodeIds]
     * @return void
     * @description 加载根节点为多个发票信息
     **/
    private void getInvoiceTree(DynamicObject voucherInvoiceFileListObj, TreeNode root, List<String> showNodeIds) {
        if (null != voucherInvoiceFileListObj) {
            // Status 2 gives the paper-suffixed label and VAR_2 on the dto. Any other status gives
            // the plain label and VAR_1. %S upper-cases the invoice type name.
            int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
            String text = ResManager.loadKDString("未知发票", "FormVoucherDetailsOldFormPlugin_17",
                    "eafc-fr", new Object[0]);
            String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
            DynamicObject invoiceType = voucherInvoiceFileListObj.getDynamicObject("invoice_type");
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getInvoiceTree");
            if (2 == eafcEntityStatus) {
                text = String.format(ResManager.loadKDString("%S_%s 【纸】", "FormVoucherDetailsOldFormPlugin_18",
                        "eafc-fr", new Object[0]), invoiceType.getString("name"), invoiceNo);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                text = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            String fileSource = voucherInvoiceFileListObj.getString("eafc_file_source");
            if (fileSource != null) {
                // A file source of "1" or "2" wraps the label in the image-marker format, after
                // the paper marker has been added.
                if (fileSource.equals(IMAGE_INVOICE) || fileSource.equals(IMAGE_ATTACH)) {
                    text = String.format(ResManager.loadKDString("【影】%s", "FormVoucherDetailsOldFormPlugin_19",
                            "eafc-fr", new Object[0]), text);
                }
            }
            TreeNode voucherinvoiceNode = null;
            // A blank invoice number replaces the whole label with the unknown-number text,
            // dropping any paper or image marker.
            if (StringUtils.isEmpty(invoiceNo)) {
                voucherinvoiceNode = new TreeNode(root.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")),
                        ResManager.loadKDString("未知发票号", "FormVoucherDetailsOldFormPlugin_20",
                                "eafc-fr", new Object[0]));
            } else {
                voucherinvoiceNode = new TreeNode(root.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), text);
            }
            // Stores the bd_invoicetype id on the dto. The search handler's invoice-type filter
            // compares these ids as text.
            dto.setInvoiceType(invoiceType.getString("id"));
            voucherinvoiceNode.setData(dto);
            voucherinvoiceNode.setType(FileViewTreeEnum.ROOT_INVOICE.getType());
            root.addChild(voucherinvoiceNode);
            showNodeIds.add(voucherinvoiceNode.getId());
        }
    }

    /*
     * @Param [billFileListObj, root, showNodeIds, i]
     * @return void
     * @description 加载根节点为多个回单信息
     **/
    private void getBnakTree(DynamicObject billFileListObj, TreeNode root, List<String> showNodeIds, int i) {
        if (null != billFileListObj) {
            int eafcEntityStatus = billFileListObj.getInt("eafc_entity_status");
            // The label is the sign (upper-cased), the code and i, the record's position in the
            // loaded list. Record 0 with sign "ab" and code "7" gives "AB_7_0".
            String fileSign = billFileListObj.getString("eafc_file_sign");
            String fileCode = billFileListObj.getString("eafc_file_code");
            String text = ResManager.loadKDString("未知回单", "FormVoucherDetailsOldFormPlugin_21",
                    "eafc-fr", new Object[0]);

            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billFileListObj.getString("id"), null, "getBnakTree");
            if (2 == eafcEntityStatus) {
                text = String.format(ResManager.loadKDString("%S_%s_%s 【纸】", "FormVoucherDetailsOldFormPlugin_22",
                        "eafc-fr", new Object[0]), fileSign, fileCode, i);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                text = String.format("%S_%s_%s", fileSign, fileCode, i);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            // The node id ends in the first file entry id, so a click previews that file.
            // beforeBindData has already closed the form for records without entries.
            String entryFileId = billFileListObj.getDynamicObjectCollection("eafc_entryfile").get(0).getString("id");
            TreeNode bankNode = new TreeNode(root.getId(), createNodeId(entryFileId), text);
            bankNode.setType(FileViewTreeEnum.ROOT_BANK.getType());
            bankNode.setData(dto);
            root.addChild(bankNode);
            showNodeIds.add(bankNode.getId());
        }
    }

    /*
     * @Param [pkValue]
     * @return kd.bos.dataentity.entity.DynamicObject
     * @description 通过id获取关联关系
     **/
    private DynamicObject getRelation(Object pkValue) {
        // Returns one eafc_bill_relation row, with only fid loaded, where the key is on either the
        // lower or the upper side. Callers only test it for null.
        QFilter query = new QFilter("eafc_billid", "=", pkValue).or(
                new QFilter("eafc_upper_billid", "=", pkValue)
        );
        return BusinessDataServiceHelper.loadSingle("eafc_bill_relation", "fid", query.toArray());
    }

    /*
     * @Param [dynamicObject(单据实体), root(封面树节点实体), treeId(树节点id), showNodeIds(显示节点id集合)]
     * @return void
     * @description 加载根节点为多个单据实体的数据
     **/
    private void getBillTree(DynamicObject dynamicObject, TreeNode root, String treeId, List<String> showNodeIds) {
        // The three group ids are the cover's full node id plus a suffix that checkClickItem
        // rejects. Each group joins the tree only if it ends up with children.
        TreeNode billAppend = new TreeNode(root.getId(), treeId + "billAppend", ResManager.loadKDString("单据-附件", "FormVoucherDetailsOldFormPlugin_23",
                "eafc-fr", new Object[0]));
        TreeNode billInvoice = new TreeNode(root.getId(), treeId + "billInvoice", ResManager.loadKDString("单据-发票", "FormVoucherDetailsOldFormPlugin_24",
                "eafc-fr", new Object[0]));
        TreeNode billImage = new TreeNode(root.getId(), treeId + "billImage", ResManager.loadKDString("单据-影像", "FormVoucherDetailsOldFormPlugin_25",
                "eafc-fr", new Object[0]));
        showNodeIds.add(treeId + "billAppend");
        showNodeIds.add(treeId + "billInvoice");
        showNodeIds.add(treeId + "billImage");
        List<TreeNode> billAppendList = new ArrayList<>();
        List<TreeNode> billinvoiceList = new ArrayList<>();
        List<TreeNode> billImageList = new ArrayList<>();
        // The seven-argument getbillinfo overload fills the three lists. A group label gets its
        // count, so two invoices give "<label> (2)".
        getbillinfo(dynamicObject, billAppendList, billinvoiceList, billImageList, billAppend, billInvoice, billImage);
        if (billAppendList.size() > 0) {
            root.addChild(billAppend);
            billAppend.setText(String.format("%s (%s)", ResManager.loadKDString("单据-附件", "FormVoucherDetailsOldFormPlugin_23",
                    "eafc-fr", new Object[0]), billAppendList.size()));
            billAppend.addChildren(billAppendList);
            for (TreeNode treeNode : billAppendList) {
                // Bill attachments are typed BILL_OTHER and bill invoices BILL_INVOICE, which pick
                // the attachment and invoice layouts in showDefaultBusiness.
                treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billinvoiceList.size() > 0) {
            root.addChild(billInvoice);
            billInvoice.setText(String.format("%s (%s)", ResManager.loadKDString("单据-发票", "FormVoucherDetailsOldFormPlugin_24",
                    "eafc-fr", new Object[0]), billinvoiceList.size()));
            billInvoice.addChildren(billinvoiceList);
            for (TreeNode treeNode : billinvoiceList) {
                treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billImageList.size() > 0) {
            root.addChild(billImage);
            // The image group is renamed with its count only after its children are built.
            // getImageFileTreeNode and getImageInvoiceTreeNode type each child by comparing the
            // parent text with the bare label.
            billImage.setText(String.format("%s (%s)", ResManager.loadKDString("单据-影像", "FormVoucherDetailsOldFormPlugin_25",
                    "eafc-fr", new Object[0]), billImageList.size()));
            billImage.addChildren(billImageList);
            for (TreeNode treeNode : billImageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
    }

    /*
     * @Param [bill(单据实体), billImageList(单据影像子节点集合), billImage(单据影像子节点)]
     * @return void
     * @description 加载根节点为多个单据实体的影像数据
     **/
    private void getBillImageInfo(DynamicObject bill, List<TreeNode> billImageList, TreeNode billImage) {
        // Same entry filter and sort as the voucher and asset-card image lists: eafc_filetype "2",
        // source "1" or "2", then scan type and file order with nulls first.
        List<DynamicObject> collectList = bill.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))//影像主单相关附件子单据filetype等于2
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))//1发票2附件
                .sorted(Comparator.comparing((DynamicObject fileEntry) -> fileEntry.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))       //封面，发票，附件三种类型
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {
            return;
        }
        // Only the first sorted entry's source is tested. The filter guarantees it is "1" or "2",
        // so it is never null here.
        String fileSource = collectList.get(0).getString("eafc_file_source");
        if (fileSource.equals(IMAGE_INVOICE)) {
            //发票不在影像子单据关联 在单据-发票子单据关联
            QFilter[] billInvoiceFilter = {
                    new QFilter("eafc_billid", "=", bill.get("id")),
                    new QFilter("eafc_invoiceid", "!=", 0L)
            };
            // Invoices are found through eafc_bill_invoice by bill id. getImageInvoiceTreeNode
            // then keeps only those whose own source is "1" or "2", and they are added before the
            // image files.
            DynamicObjectCollection invoiceListCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid",
                    billInvoiceFilter);
            getImageInvoiceTreeNode(invoiceListCollect, billImage, billImageList);
        }
        getImageFileTreeNode(bill, collectList, billImage, billImageList);
    }

    /*
     * @Param [dynamicObject, voucherCover, voucherId, showNodeIds]
     * @return void
     * @description 加载根节点为多个凭证实体的数据
     **/
    private void getVoucherTree(DynamicObject dynamicObject, TreeNode voucherCover, String voucherId, List<String> showNodeIds) {
        //单据
        List<TreeNode> billList = new ArrayList<>();
        // The four-argument getbillinfo overload builds a full bill node, with its own groups, for
        // each bill linked to this voucher in eafc_voucher_bill.
        getbillinfo(dynamicObject, billList, voucherCover, showNodeIds);
        if (billList.size() > 0) {
            voucherCover.addChildren(billList);
            for (TreeNode treeNode : billList) {
                // Bill nodes are typed BILL_COVER, so clicking one shows the bill layout and its
                // relations.
                treeNode.setType(FileViewTreeEnum.BILL_COVER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        //回单
        TreeNode bank = new TreeNode(voucherCover.getId(), voucherId + "bank", ResManager.loadKDString("凭证-回单", "FormVoucherDetailsOldFormPlugin_26",
                "eafc-fr", new Object[0]));
        List<TreeNode> bankList = new ArrayList<>();
        getBank(dynamicObject, bankList, bank);
        if (bankList.size() > 0) {
            voucherCover.addChild(bank);
            bank.addChildren(bankList);
            bank.setText(ResManager.loadKDString("凭证-回单", "FormVoucherDetailsOldFormPlugin_26",
                    "eafc-fr", new Object[0]) + " (" + bankList.size() + ")");
            for (TreeNode treeNode : bankList) {
                // Receipts under a voucher are typed VOUCHER_BANK, which shows the receipt card in
                // showDefaultBusiness.
                treeNode.setType(FileViewTreeEnum.VOUCHER_BANK.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        //发票
        TreeNode voucherInvoice = new TreeNode(voucherCover.getId(), voucherId + "voucherInvoice", ResManager.loadKDString("凭证-发票", "FormVoucherDetailsOldFormPlugin_27",
                "eafc-fr", new Object[0]));
        List<TreeNode> voucherinvoiceList = new ArrayList<>();
        getVoucherInvoice(dynamicObject, voucherinvoiceList, voucherInvoice);
        if (voucherinvoiceList.size() > 0) {
            voucherCover.addChild(voucherInvoice);
            voucherInvoice.addChildren(voucherinvoiceList);
            voucherInvoice.setText(ResManager.loadKDString("凭证-发票", "FormVoucherDetailsOldFormPlugin_27",
                    "eafc-fr", new Object[0]) + " (" + voucherinvoiceList.size() + ")");
            for (TreeNode treeNode : voucherinvoiceList) {
                // Voucher invoices are typed VOUCHER_INVOICE. treeNodeClick then reads their file
                // from eafc_invoice, not from the base bill.
                treeNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        //凭证-附件
        TreeNode append = new TreeNode(voucherCover.getId(), voucherId + "voucherAppend", ResManager.loadKDString("凭证-附件", "FormVoucherDetailsOldFormPlugin_28",
                "eafc-fr", new Object[0]));
        List<TreeNode> appendList = new ArrayList<>();
        getVoucherAppend(dynamicObject, appendList, append);
        if (appendList.size() > 0) {
            voucherCover.addChild(append);
            append.addChildren(appendList);
            append.setText(ResManager.loadKDString("凭证-附件", "FormVoucherDetailsOldFormPlugin_28",
                    "eafc-fr", new Object[0]) + " (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                // Voucher attachments are typed VOUCHER_OTHER. Their dto pk is a file entry id,
                // which the other-type branch of showDefaultBusiness expects.
                treeNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        //凭证-影像
        TreeNode image = new TreeNode(voucherCover.getId(), voucherId + "voucherImage", ResManager.loadKDString("凭证-影像", "FormVoucherDetailsOldFormPlugin_29",
                "eafc-fr", new Object[0]));
        List<TreeNode> imageList = new ArrayList<>();
        getVoucherImage(dynamicObject, imageList, image);
        if (imageList.size() > 0) {
            voucherCover.addChild(image);
            image.addChildren(imageList);
            // Renamed with its count only after getVoucherImage has typed the children. The
            // children become VOUCHER_OTHER because the parent still had the bare voucher image
            // label then.
            image.setText(ResManager.loadKDString("凭证-影像", "FormVoucherDetailsOldFormPlugin_29",
                    "eafc-fr", new Object[0]) + " (" + imageList.size() + ")");
            for (TreeNode treeNode : imageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
    }


    /*
     * @Param [voucher(凭证实体), voucherAppendList(凭证附件子节点集合), voucherAppend(凭证附件子节点)]
     * @return void
     * @description 获取根节点为多个凭证实体的附件子节点
     **/
    private void getVoucherAppend(DynamicObject voucher, List<TreeNode> voucherAppendList, TreeNode voucherAppend) {
        //凭证-附件
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))//主单相关附件子单据filetype等于2
                .filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))//1发票2附件
                .collect(Collectors.toList());
        // Attachments are entries with filetype "2" whose source is neither "1" nor "2". A null
        // source counts as an attachment, since the list does not contain null.
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getVoucherAppend");
            // The paper status comes from the owning record, not the file entry, so all
            // attachments of one record share the same marker.
            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? ResManager.loadKDString("未知附件", "FormVoucherDetailsOldFormPlugin_30",
                    "eafc-fr", new Object[0]) : file.getString("eafc_sign");
            String text = "";
            if (2 == eafcEntityStatus) {
                text = String.format(ResManager.loadKDString("%s 【纸】", "FormVoucherDetailsOldFormPlugin_31",
                        "eafc-fr", new Object[0]), sign);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                text = sign;
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            // The node id ends in the file entry id, which treeNodeClick resolves through
            // eafc_base_bill to find the file URL.
            TreeNode voucherAppendNode = new TreeNode(voucherAppend.getId(), createNodeId(file.getString("id")), text);
            voucherAppendNode.setData(dto);
            voucherAppendList.add(voucherAppendNode);
        }
    }


    /**
     * 加载凭证影像子节点
     *
     * @param voucher(凭证)
     * @param voucherImageList(凭证影像子节点集合)
     * @param voucherImage(凭证影像)
     **/
    public void getVoucherImage(DynamicObject voucher, List<TreeNode> voucherImageList, TreeNode voucherImage) {
        //凭证-影像
        List<DynamicObject> collectList = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))//影像主单相关附件子单据filetype等于2
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))//1发票2附件
                .sorted(Comparator.comparing((DynamicObject fileEntry) -> fileEntry.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        // With no image entries, the list stays empty and getVoucherTree leaves the image group
        // off the tree.
        if (CollectionUtils.isEmpty(collectList)) {
            return;
        }
        // Only the first sorted entry's source decides whether linked voucher invoices are listed
        // before the files.
        String fileSource = collectList.get(0).getString("eafc_file_source");
        if (fileSource.equals(IMAGE_INVOICE)) {
            //发票不在影像子单据关联 在凭证-发票子单据关联
            QFilter[] voucherInvoiceFilter = {
                    new QFilter("eafc_voucherid", "=", voucher.get("id")),
                    new QFilter("eafc_invoiceid", "!=", 0L)
            };
            // Looks up invoices linked to this voucher in eafc_voucher_invoice.
            // getImageInvoiceTreeNode keeps only image-sourced ones, the complement of
            // getVoucherInvoice.
            DynamicObjectCollection invoiceListCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid",
                    voucherInvoiceFilter);
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
        }
        getImageFileTreeNode(voucher, collectList, voucherImage, voucherImageList);
    }

    /**
     * 生成影像文件子节点
     *
     * @param dynamicObject(单据/凭证), fileDataList(影像子文件数据),node（子节点）,imageList（节点集合）
     **/
    public void getImageFileTreeNode(DynamicObject dynamicObject, List<DynamicObject> fileDataList, TreeNode node, List<TreeNode> imageList) {
        // Builds one node per file, in the given order. The label is the file type and the sign.
        // For example, scan type "1" with sign "INV-3" gives "发票_INV-3", and a blank sign becomes
        // "未知" plus the type. Status 2 adds the paper marker. Any status other than 1 or 2 leaves
        // the node data without a status, so status filtering never removes that node. A null scan
        // type is labelled as an attachment.
        if (CollectionUtils.isNotEmpty(fileDataList)) {
            for (DynamicObject file : fileDataList) {
                // The status is read from the owning record, so every file of one record gets the
                // same marker.
                int eafcEntityStatus = dynamicObject.getInt("eafc_entity_status");
                String scanType = file.getString("eafc_scan_type");
                String fileType;
                if (IMAGE_COVER.equals(scanType)) {
                    fileType = ResManager.loadKDString("封面", "FormVoucherDetailsOldFormPlugin_32",
                            "eafc-fr", new Object[0]);
                } else if (IMAGE_INVOICE.equals(scanType)) {
                    fileType = ResManager.loadKDString("发票", "FormVoucherDetailsOldFormPlugin_33",
                            "eafc-fr", new Object[0]);
                } else {
                    fileType = ResManager.loadKDString("附件", "FormVoucherDetailsOldFormPlugin_34", "eafc-fr", new Object[0]);
                }
                String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? ResManager.loadKDString("未知", "FormVoucherDetailsOldFormPlugin_35",
                        "eafc-fr", new Object[0]) + fileType : file.getString("eafc_sign");
                String text = fileType + "_" + sign;
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getImageFileTreeNode");
                if (2 == eafcEntityStatus) {
                    text = String.format(ResManager.loadKDString("%s 【纸】", "FormVoucherDetailsOldFormPlugin_31",
                            "eafc-fr", new Object[0]), text);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else if (1 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode fileNode = new TreeNode(node.getId(), createNodeId(file.getString("id")), text);
                fileNode.setData(dto);
                // Child type comes from the parent's text. The bare bill image label gives
                // BILL_OTHER and the bare voucher image label gives VOUCHER_OTHER. Any other text,
                // including a label that already has a count, gives OTHER.
                if (node.getText().equals(ResManager.loadKDString("单据-影像", "FormVoucherDetailsOldFormPlugin_25",
                        "eafc-fr", new Object[0]))) {
                    fileNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                } else if (node.getText().equals(ResManager.loadKDString("凭证-影像", "FormVoucherDetailsOldFormPlugin_29",
                        "eafc-fr", new Object[0]))) {
                    fileNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                } else {
                    fileNode.setType(FileViewTreeEnum.OTHER.getType());
                }
                imageList.add(fileNode);
            }
        }
    }

    /**
     * 生成影像发票子节点
     *
     * @param invoiceListCollect(发票id),node（父节点）,imageList（节点集合）
     **/
    public void getImageInvoiceTreeNode(DynamicObjectCollection invoiceListCollect, TreeNode node, List<TreeNode> imageList) {
        // For each linked invoice id, the invoice is loaded only if its own source is "1" or "2".
        // Others are skipped without a node.
        if (CollectionUtils.isNotEmpty(invoiceListCollect)) {
            //发票
            for (DynamicObject invoiceObject : invoiceListCollect) {
                QFilter[] invoiceFileFilter = {
                        new QFilter("id", "=", invoiceObject.getLong("eafc_invoiceid")),
                        new QFilter("eafc_file_source", "in", imageSysList)
                };
                DynamicObject invoiceFileListObj = QueryServiceHelper.queryOne("eafc_invoice", "id,invoice_no,eafc_entity_status,invoice_type,eafc_file_source", invoiceFileFilter);
                if (null != invoiceFileListObj) {
                    VoucherTreeNodeDto dto = new VoucherTreeNodeDto(invoiceFileListObj.getString("id"), null, "getImageInvoiceTreeNode");
                    int eafcEntityStatus = invoiceFileListObj.getInt("eafc_entity_status");
                    String fileName;//文件名
                    String invoiceNo = invoiceFileListObj.getString("invoice_no");
                    // The invoice_type field holds a bd_invoicetype id, loaded here to get its
                    // name for the label and its id for the dto.
                    DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle(invoiceFileListObj.getString("invoice_type"), "bd_invoicetype");
                    if (2 == eafcEntityStatus) {
                        fileName = String.format(ResManager.loadKDString("%S_%s 【纸】",
                                "FormVoucherDetailsOldFormPlugin_18", "eafc-fr", new Object[0]), invoiceType.getString("name"), invoiceNo);
                        dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    } else {
                        fileName = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                        dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                    }
                    String text = ResManager.loadKDString("发票_", "FormVoucherDetailsOldFormPlugin_36",
                            "eafc-fr", new Object[0]) + fileName;
                    TreeNode invoiceNode = null;
                    // A blank invoice number replaces the whole label with the unknown-invoice
                    // text, including the paper marker.
                    if (StringUtils.isEmpty(invoiceNo)) {
                        invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceFileListObj.getString("id")),
                                ResManager.loadKDString("未知发票", "FormVoucherDetailsOldFormPlugin_17",
                                        "eafc-fr", new Object[0]));
                    } else {
                        invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceFileListObj.getString("id")), text);
                    }
                    dto.setInvoiceType(invoiceType.getString("id"));
                    invoiceNode.setData(dto);
                    // Nodes under the bare bill image label are typed BILL_INVOICE, and all others
                    // VOUCHER_INVOICE. Both make treeNodeClick read the file from eafc_invoice.
                    if (node.getText().equals(ResManager.loadKDString("单据-影像", "FormVoucherDetailsOldFormPlugin_25",
                            "eafc-fr", new Object[0]))) {
                        invoiceNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                    } else {
                        invoiceNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                    }
                    imageList.add(invoiceNode);
                }
            }
        }
    }

    /*
     * @Param [voucher, voucherinvoiceList, voucherInvoice]
     * @return void
     * @description 凭证-发票
     **/
    private void getVoucherInvoice(DynamicObject voucher, List<TreeNode> voucherinvoiceList, TreeNode voucherInvoice) {
        //凭证-发票发票不在影像子单据关联 在凭证-发票子单据关联
        QFilter[] voucherInvoiceFilter = {
                new QFilter("eafc_voucherid", "=", voucher.get("id")),
                new QFilter("eafc_invoiceid", "!=", 0L)
        };
        // Only invoices whose source is neither "1" nor "2" go under the voucher invoice group.
        // Image-sourced ones appear under the voucher image group.
        DynamicObjectCollection voucherInvoiceListCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid",
                voucherInvoiceFilter);
        for (DynamicObject voucherInvoiceObject : voucherInvoiceListCollect) {
            QFilter[] voucherInvoiceFileFilter = {
                    new QFilter("id", "=", voucherInvoiceObject.getLong("eafc_invoiceid")),
                    new QFilter("eafc_file_source", "not in", imageSysList)
            };
            DynamicObject voucherInvoiceFileListObj = QueryServiceHelper.queryOne("eafc_invoice", "id,invoice_no,eafc_entity_status,invoice_type,eafc_file_source", voucherInvoiceFileFilter);
            if (null != voucherInvoiceFileListObj) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getVoucherInvoice");
                int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
                String text = ResManager.loadKDString("未知发票", "FormVoucherDetailsOldFormPlugin_17",
                        "eafc-fr", new Object[0]);
                String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
                // The invoice type is loaded by the id in invoice_type, and the %S in the label
                // upper-cases its name.
                DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle(voucherInvoiceFileListObj.getString("invoice_type"), "bd_invoicetype");
                if (2 == eafcEntityStatus) {
                    text = String.format(ResManager.loadKDString("%S_%s 【纸】", "FormVoucherDetailsOldFormPlugin_18",
                            "eafc-fr", new Object[0]), invoiceType.getString("name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    text = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode voucherinvoiceNode = null;
                if (StringUtils.isEmpty(invoiceNo)) {
                    voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")),
                            ResManager.loadKDString("未知发票号", "FormVoucherDetailsOldFormPlugin_20",
                                    "eafc-fr", new Object[0]));
                } else {
                    voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), text);
                }
                dto.setInvoiceType(invoiceType.getString("id"));
                voucherinvoiceNode.setData(dto);
                voucherinvoiceList.add(voucherinvoiceNode);
            }
        }
    }

    /*
     * @Param [voucher(单据实体), bankList(单据子节点实体集合), bank(电子回单子节点)]
     * @return void
     * @description 加载根节点为多个单据实体的电子回单数据
     **/
    private void getBank(DynamicObject voucher, List<TreeNode> bankList, TreeNode bank) {
        //电子回单
        QFilter[] bankFilter = {
                new QFilter("eafc_voucherid", "=", voucher.get("id")),
                new QFilter("eafc_bankreceiptid", "!=", 0L)
        };
        // Receipts linked to the voucher in eafc_voucher_bank_receipt, skipping links whose
        // receipt id is 0.
        DynamicObjectCollection binkListCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid",
                bankFilter);
        for (int i = 0; i < binkListCollect.size(); i++) {
            DynamicObject bankObject = binkListCollect.get(i);
            QFilter[] bankFileFilter = {
                    new QFilter("id", "=", bankObject.getLong("eafc_bankreceiptid"))
            };
            // The node id ends in the value read from eafc_entryfile.id, a file entry id that
            // treeNodeClick resolves through eafc_base_bill.
            DynamicObject billFileListObj = QueryServiceHelper.queryOne("eafc_bank_receipt", "id,eafc_entity_status,eafc_paymentbank,eafc_paymentaccount,eafc_file_sign,eafc_file_code,eafc_entryfile.id", bankFileFilter);
            if (null != billFileListObj) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billFileListObj.getString("id"), null, "getBank");
                int eafcEntityStatus = billFileListObj.getInt("eafc_entity_status");
                String fileSign = billFileListObj.getString("eafc_file_sign");
                String fileCode = billFileListObj.getString("eafc_file_code");
                String text = ResManager.loadKDString("未知回单", "FormVoucherDetailsOldFormPlugin_21",
                        "eafc-fr", new Object[0]);
                if (2 == eafcEntityStatus) {
                    // i is the link's position in the query result, so receipts under one voucher
                    // are numbered 0, 1, 2 and so on.
                    text = String.format(ResManager.loadKDString("%S_%s_%s 【纸】", "FormVoucherDetailsOldFormPlugin_22",
                            "eafc-fr", new Object[0]), fileSign, fileCode, i);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    text = String.format("%S_%s_%s", fileSign, fileCode, i);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode bankNode = new TreeNode(bank.getId(), createNodeId(billFileListObj.getString("eafc_entryfile.id")), text);
                bankNode.setData(dto);
                bankList.add(bankNode);
            }
        }
    }


    /*
     * @Param [voucher（凭证）, billList（单据节点集合）, bill（单据节点）, showNodeIds（显示节点集合）]
     * @return void
     * @description 拼接单据信息
     **/
    private void getbillinfo(DynamicObject voucher, List<TreeNode> billList, TreeNode bill, List<String> showNodeIds) {
        //单据
        QFilter[] billFilter = {
                new QFilter("eafc_voucherid", "=", voucher.get("id")),
                new QFilter("eafc_billid", "!=", 0L)
        };
        // Bills linked to the voucher in eafc_voucher_bill. Links with a bill id of 0 are
        // excluded, and bills that no longer load are skipped.
        DynamicObjectCollection billListCollect = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid",
                billFilter);
        for (DynamicObject billObject : billListCollect) {
            String billId = billObject.getString("eafc_billid");

            DynamicObject billFileListObj = BusinessDataServiceHelper.loadSingle(billId, "eafc_bill");
            if (null != billFileListObj) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billFileListObj.getString("id"), null, "getbillinfo");
                String text = String.format("%S_%s", billFileListObj.getString("eafc_billname"),
                        billFileListObj.getString("eafc_billno"));
                TreeNode billNode = null;
                if (StringUtils.isNotEmpty(text)) {
                    // The bill node id ends in the id of the bill's first file entry whose
                    // eafc_filetype is "1", so clicking the bill previews that file. Without such an
                    // entry it ends in the bill id.
                    billNode = new TreeNode(bill.getId(), createNodeId(billFileListObj.getDynamicObjectCollection("eafc_entryfile").stream()
                                    .filter(dynamicObject -> IMAGE_INVOICE.equals(dynamicObject.getString("eafc_filetype"))).findFirst()
                                    .map(dynamicObject -> dynamicObject.getString("id")).orElseGet(() -> billFileListObj.getString("id"))),
                            text);
                } else {
                    billNode = new TreeNode(bill.getId(), createNodeId(ResManager.loadKDString("未知单据名",
                            "FormVoucherDetailsOldFormPlugin_37", "eafc-fr", new Object[0])), text);
                }
                // The dto carries the bill's own id, which showDefaultBusiness loads from the
                // BILL_COVER table when the bill node is clicked.
                billNode.setType(FileViewTreeEnum.BILL_COVER.getType());
                billNode.setData(dto);
                billList.add(billNode);
                //以单据id构造影像子节点的id
                TreeNode billAppend = new TreeNode(billNode.getId(), createNodeId(billId + "billAppend"), ResManager.loadKDString("单据-附件", "FormVoucherDetailsOldFormPlugin_23",
                        "eafc-fr", new Object[0]));
                TreeNode billInvoice = new TreeNode(billNode.getId(), createNodeId(billId + "billInvoice"), ResManager.loadKDString("单据-发票", "FormVoucherDetailsOldFormPlugin_24",
                        "eafc-fr", new Object[0]));
                TreeNode billImage = new TreeNode(billNode.getId(), createNodeId(billId + "billImage"), ResManager.loadKDString("单据-影像", "FormVoucherDetailsOldFormPlugin_25",
                        "eafc-fr", new Object[0]));
                List<TreeNode> billAppendList = new ArrayList<>();
                List<TreeNode> billinvoiceList = new ArrayList<>();
                List<TreeNode> billImageList = new ArrayList<>();
                // The seven-argument overload fills the three lists from this bill's own entries
                // and links. Each group joins the bill node only when it has children.
                getbillinfo(billFileListObj, billAppendList, billinvoiceList, billImageList, billAppend, billInvoice, billImage);
                if (billAppendList.size() > 0) {
                    billAppend.setText(String.format("%s (%s)", ResManager.loadKDString("单据-附件", "FormVoucherDetailsOldFormPlugin_23",
                            "eafc-fr", new Object[0]), billAppendList.size()));
                    billNode.addChild(billAppend);
                    billAppend.addChildren(billAppendList);
                    for (TreeNode treeNode : billAppendList) {
                        treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (billinvoiceList.size() > 0) {
                    billInvoice.setText(String.format("%s (%s)", ResManager.loadKDString("单据-发票", "FormVoucherDetailsOldFormPlugin_24",
                            "eafc-fr", new Object[0]), billinvoiceList.size()));
                    billNode.addChild(billInvoice);
                    billInvoice.addChildren(billinvoiceList);
                    for (TreeNode treeNode : billinvoiceList) {
                        treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                        showNodeIds.add(treeNode.getId());
                    }
                }
                // The image group gets its child types while it still has the bare label, and it
                // is renamed with the count only afterwards.
                if (billImageList.size() > 0) {
                    billNode.addChild(billImage);
                    billImage.setText(String.format("%s (%s)", ResManager.loadKDString("单据-影像", "FormVoucherDetailsOldFormPlugin_25",
                            "eafc-fr", new Object[0]), billImageList.size()));
                    billImage.addChildren(billImageList);
                    for (TreeNode treeNode : billImageList) {
                        showNodeIds.add(treeNode.getId());
                    }
                }
            }
        }
    }

    /*
     * @Param [voucher（单据）, billAppendList(单据/凭证附件子节点集合), billinvoiceList(单据/凭证发票子节点集合)
     *  , billImageList(单据影像子节点集合), billAppand(单据/凭证附件节点), billInvoice（单据/凭证发票节点）, billImage（单据影像节点）]
     * @return void
     * @description 拼接单据信息
     **/
    private void getbillinfo(DynamicObject voucher, List<TreeNode> billAppendList, List<TreeNode> billinvoiceList,
                             List<TreeNode> billImageList, TreeNode billAppand, TreeNode billInvoice,
                             TreeNode billImage) {
        // Called with a bill record both from getBillTree and from the four-argument overload. The
        // record's own id feeds the invoice lookup.
        String billId = voucher.getString("id");//单据id
        //单据附件
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))//主单相关附件子单据filetype等于2
                .filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))//1发票2附件
                .collect(Collectors.toList());
        // Attachments use the same rule as getVoucherAppend: filetype "2" with a source that is
        // neither "1" nor "2". The paper status is taken from the record.
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getbillinfo");
            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? ResManager.loadKDString("未知附件", "FormVoucherDetailsOldFormPlugin_30",
                    "eafc-fr", new Object[0]) : file.getString("eafc_sign");
            String text = "";
            if (2 == eafcEntityStatus) {
                text = String.format(ResManager.loadKDString("%s 【纸】", "FormVoucherDetailsOldFormPlugin_31",
                        "eafc-fr", new Object[0]), sign);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                text = sign;
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            TreeNode billAppendNode = new TreeNode(billAppand.getId(), createNodeId(file.getString("id")), text);
            billAppendNode.setData(dto);
            billAppendList.add(billAppendNode);
        }
        // Invoices linked in eafc_bill_invoice by this bill id, excluding image-sourced ones, form
        // the invoice group. Long.valueOf requires the id to be numeric text.
        if (StringUtils.isNotEmpty(billId)) {
            //单据-发票发票不在影像子单据关联 在单据-发票子单据关联
            QFilter[] billInvoiceFilter = {
                    new QFilter("eafc_billid", "in", Long.valueOf(billId)),
                    new QFilter("eafc_invoiceid", "!=", 0L)
            };
            DynamicObjectCollection billInvoiceListCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid",
                    billInvoiceFilter);
            if (billInvoiceListCollect.size() > 0) {
                for (DynamicObject billInvoiceObject : billInvoiceListCollect) {
                    //过滤掉纸质影像发票信息，发票影像在发票子单据影像栏域关联
                    QFilter[] voucherInvoiceFileFilter = {
                            new QFilter("id", "=", billInvoiceObject.getLong("eafc_invoiceid")),
                            new QFilter("eafc_file_source", "not in", imageSysList)
                    };
                    DynamicObject voucherInvoiceFileListObj = QueryServiceHelper.queryOne("eafc_invoice", "id,invoice_no,invoice_type,eafc_entity_status,eafc_file_source", voucherInvoiceFileFilter);
                    if (null != voucherInvoiceFileListObj) {
                        VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getLong("id"), null, "getbillinfo");
                        int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
                        String text = ResManager.loadKDString("未知发票", "FormVoucherDetailsOldFormPlugin_17",
                                "eafc-fr", new Object[0]);
                        String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
                        // The invoice type is loaded by id for the name in the label and the id
                        // stored on the dto for the invoice-type filter.
                        DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle(voucherInvoiceFileListObj.getString("invoice_type"), "bd_invoicetype");
                        if (2 == eafcEntityStatus) {
                            text = String.format(ResManager.loadKDString("%S_%s 【纸】", "FormVoucherDetailsOldFormPlugin_18",
                                    "eafc-fr", new Object[0]), invoiceType.getString("name"), invoiceNo);
                            dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                        } else {
                            text = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                            dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                        }
                        TreeNode voucherinvoiceNode = null;
                        if (StringUtils.isEmpty(invoiceNo)) {
                            voucherinvoiceNode = new TreeNode(billInvoice.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")),
                                    ResManager.loadKDString("未知发票号", "FormVoucherDetailsOldFormPlugin_20",
                                            "eafc-fr", new Object[0]));
                        } else {
                            voucherinvoiceNode = new TreeNode(billInvoice.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), text);
                        }
                        dto.setInvoiceType(invoiceType.getString("id"));
                        voucherinvoiceNode.setData(dto);
                        billinvoiceList.add(voucherinvoiceNode);
                    }
                }
            }
        }
        // The image group is filled last. Its text is still the bare label here, which is what
        // types its children BILL_OTHER and BILL_INVOICE.
        getBillImageInfo(voucher, billImageList, billImage);
    }

    /*
     * @Param [firstDynamicObject(凭证)]
     * @return void
     * @description 展示默认文件
     **/
    private void showDefaultFile(DynamicObject firstDynamicObject) {
        String fileUrl = "";
        // For non-invoice records, previews the first file entry's URL. For eafc_invoice records,
        // it uses download_url, or snapshot_url when download_url is empty. The branch follows the
        // record's entity name.
        if (!"eafc_invoice".equals(firstDynamicObject.getDataEntityType().getName())) {
            DynamicObjectCollection entryFileDyObjs = firstDynamicObject.getDynamicObjectCollection("eafc_entryfile");
            fileUrl = entryFileDyObjs.get(0).getString("eafc_fileurl");
        } else {
            fileUrl = StringUtil.defaultIfEmpty(firstDynamicObject.getString("download_url"), firstDynamicObject.getString("snapshot_url"));
        }
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
    }


    /*
     * @Param [pkValue（业务对象主键）, byTableName（文件类型）]
     * @return void
     * @description 展示模型
     **/
    private void showDefaultBusiness(Object pkValue, FileViewTreeEnum byTableName) {
        // Stores the type code in eafc_file_type and resets the shared panels. It then picks a
        // layout by the enum and loads data for it.
        this.getModel().setValue("eafc_file_type", byTableName.getType());
        this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap7");
        this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap6");
        this.getView().setVisible(Boolean.FALSE, "eafc_eafc_invoice_detail_flex");
        if (FileViewTreeEnum.LEDGE == byTableName) {
            this.getView().setVisible(Boolean.TRUE, "eafc_other_item_flex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "eafc_other_item_flex");
        }
        // Voucher covers load the record from the enum's table, show the voucher fields, hide the
        // bill fields and then look up relations.
        if (FileViewTreeEnum.VOUCHER_COVER == byTableName) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            this.getView().setVisible(Boolean.FALSE, "eafc_eafc_bill_number", "eafc_eafc_bill_type",
                    "eafc_eafc_bill_maker", "eafc_eafc_related_image_no");
            this.getView().setVisible(Boolean.TRUE, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no",
                    "eafc_eafc_bill_creater", "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_reviewer", "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            setohterInfo(dynamicObject);
            this.getModel().setValue("eafc_eafc_voucher_word", dynamicObject.getString("eafc_voucher_type"));
            this.getModel().setValue("eafc_eafc_voucher_no", dynamicObject.getString("eafc_vouchernum"));
            this.getModel().setValue("eafc_eafc_bill_creater", dynamicObject.getString("eafc_creater"));
            this.getModel().setValue("eafc_eafc_bill_auditor", dynamicObject.getString("eafc_auditing"));
            this.getModel().setValue("eafc_eafc_bill_reviewer", dynamicObject.getString("eafc_review"));
            this.getModel().setValue("eafc_eafc_bill_bookkeeper", dynamicObject.getString("eafc_posting"));
            this.getModel().setValue("eafc_eafc_bill_poster", dynamicObject.getString("eafc_accounter"));
            this.getModel().setValue("eafc_vouhcerid", dynamicObject.getLong("id"));
            showRelation(pkValue, byTableName);
        } else if (FileViewTreeEnum.BILL_COVER == byTableName) {
            this.getView().setVisible(Boolean.FALSE, "eafc_eafc_invoice_detail_flex");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            this.getView().setVisible(Boolean.FALSE, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no",
                    "eafc_eafc_bill_creater", "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_reviewer", "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            this.getView().setVisible(Boolean.TRUE, "eafc_eafc_bill_number", "eafc_eafc_bill_type",
                    "eafc_eafc_bill_maker", "eafc_eafc_related_image_no");
            setohterInfo(dynamicObject);
            this.getModel().setValue("eafc_eafc_bill_number", dynamicObject.getString("eafc_billno"));
            this.getModel().setValue("eafc_eafc_bill_type", dynamicObject.getString("eafc_billname"));
            this.getModel().setValue("eafc_eafc_bill_maker", dynamicObject.getString("eafc_creater"));
            this.getModel().setValue("eafc_eafc_related_image_no", dynamicObject.getString("eafc_scanbillno"));
            showRelation(pkValue, byTableName);
        } else if (FileViewTreeEnum.BILL_INVOICE == byTableName || FileViewTreeEnum.VOUCHER_INVOICE == byTableName
                || FileViewTreeEnum.ROOT_INVOICE == byTableName) {
            this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9");
            this.getView().setVisible(Boolean.TRUE, "eafc_eafc_invoice_detail_flex");
            //发票
            showInvoiceInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_BANK == byTableName || FileViewTreeEnum.ROOT_BANK == byTableName) {
            this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9");
            this.getView().setVisible(Boolean.TRUE, "eafc_eafc_invoice_detail_flex");
            showBankReceiptInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_OTHER == byTableName
                || FileViewTreeEnum.BILL_OTHER == byTableName
                || FileViewTreeEnum.OTHER == byTableName
                || FileViewTreeEnum.ASSETSCARD_OTHER == byTableName) {
            this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap6", "eafc_flexpanelap9");
            QFilter[] bankFileFilter = {
                    new QFilter("eafc_entryfile.id", "=", pkValue)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "org,eafc_book_type,eafc_entity_status", bankFileFilter);
            setohterInfo(dynamicObject);
        } else {
            // Any other type opens the record's own form in view mode inside eafc_flexpanelap9,
            // with the enum's table name as the form id.
            this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap5", "eafc_flexpanelap6",
                    "eafc_flexpanelap7", "eafc_eafc_invoice_detail_flex");
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap9");

            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(byTableName.getTableName());
            bsp.setPkId(pkValue);
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.getOpenStyle().setTargetKey("eafc_flexpanelap9");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("viewbill", byTableName.getName());
            bsp.setHasRight(true);
            this.getView().showForm(bsp);
        }
    }

    /*
     * @param dynamicObject（单据）
     * @return void
     * @description 操作状态和账簿类型信息
     **/
    private void setohterInfo(DynamicObject dynamicObject) {
        // org and eafc_book_type must be set on the record. A null in either throws on the
        // dereference.
        this.getModel().setValue("eafc_eafc_entity_status1", dynamicObject.getInt("eafc_entity_status"));
        this.getModel().setValue("eafc_org", dynamicObject.getDynamicObject("org").getPkValue());
        this.getModel().setValue("eafc_eafc_book_type", dynamicObject.getDynamicObject("eafc_book_type").getString("name"));
    }

    /**
     * 点击凭证树加载的是电子回单，进行展示
     *
     * @param pkValue
     * @param byTableName
     */
    private void showBankReceiptInfo(Object pkValue, FileViewTreeEnum byTableName) {
        // Clears the card entry and creates one row, so the panel always shows a single receipt.
        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
        Long bankReceiptId = null;
        // The id is parsed only when its text is neither empty nor "null". Otherwise bankReceiptId
        // stays null and the row gets only the type code.
        if (pkValue.toString() != null && !"".equals(pkValue.toString()) && !"null".equals(pkValue.toString())) {
            bankReceiptId = Long.valueOf(pkValue.toString());
        }
        JSONObject fileJson = new JSONObject();
        // A zero id also skips the query, so the fields below are set to null from the empty JSON.
        if (bankReceiptId != null && bankReceiptId != 0L) {
            String entityName = byTableName.getTableName();
            String property = getProperty(entityName);
            QFilter[] bankFileFilter = {
                    new QFilter("id", "=", bankReceiptId)};
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, property, bankFileFilter);
            if (dynamicObject == null) {
                logger.info("回单查询结果为空");
            }
            if (dynamicObject != null) {
                DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
                // Every returned property is copied into the JSON by name. The setValue calls
                // below can then read any field, and a missing one gives null.
                properties.forEach(prop -> fileJson.put(prop.getName(), dynamicObject.get(prop)));
            }
        }
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_invoice_card");
        this.getModel().setValue("eafc_combofield", byTableName.getType(), index);
        // The status is written only when present, so a missing status leaves the field's default.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            this.getModel().setValue("eafc_eafc_entity_status", fileJson.getIntValue("eafc_entity_status"), index);
        }
        this.getModel().setValue("eafc_eafc_tradetype", fileJson.getString("eafc_tradetype"), index);
        this.getModel().setValue("eafc_eafc_tradeid", fileJson.getString("eafc_tradeid"), index);
        this.getModel().setValue("eafc_eafc_amount", fileJson.getString("eafc_amount"), index);
        this.getModel().setValue("eafc_eafc_tradedate", fileJson.getString("eafc_tradedate"), index);
        this.getModel().setValue("eafc_eafc_paymentbank", fileJson.getString("eafc_paymentbank"), index);
        this.getModel().setValue("eafc_eafc_paymentname", fileJson.getString("eafc_paymentname"), index);
        this.getModel().setValue("eafc_eafc_paymentaccount", fileJson.getString("eafc_paymentaccount"), index);
        this.getModel().setValue("eafc_eafc_payeebank", fileJson.getString("eafc_payeebank"), index);
        this.getModel().setValue("eafc_eafc_payeename", fileJson.getString("eafc_payeename"), index);
        this.getModel().setValue("eafc_eafc_payeeaccount", fileJson.getString("eafc_payeeaccount"), index);
    }

    /**
     * 发票的信息进行展示
     *
     * @param pkValue
     * @param byTableName
     */
    private void showInvoiceInfo(Object pkValue, FileViewTreeEnum byTableName) {
        // Every invoice field, the receipt card and both electronic labels are hidden first. Only
        // the fields mapped for this invoice type are shown again below.
        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");

        JSONArray fileJsonArray = new JSONArray();
        this.getView().getModel().setEntryCurrentRowIndex("eafc_eafc_entryentity", index);
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_bank_receipt_card");
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "fpy_labelap_26", "fpy_labelap_27");
        // pkValue must be numeric text. An id of 0 skips the query and leaves an empty JSON.
        Long invoiceFid = Long.valueOf(pkValue.toString());
        JSONObject fileJson = new JSONObject();
        if (invoiceFid != 0L) {
            RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
            fileJson = recognitionQueryService.queryInvoiceById(invoiceFid);
        }
        // Falls back to the OTHER_INVOICE code when the query gives null or no invoice_type. The
        // code is written into the JSON so that later reads agree with the type used.
        Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
        if (fileJson == null || fileJson.getLong("invoice_type") == null) {
            if (fileJson == null) {
                fileJson = new JSONObject();
            }
            fileJson.put("invoice_type", invoiceType);
        } else {
            invoiceType = fileJson.getLong("invoice_type");
        }
        fileJsonArray.add(fileJson);
        this.getModel().setValue("eafc_combofield", byTableName.getType(), index);
        this.getModel().setValue("eafc_invoice_type_combo", invoiceType, index);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            this.getModel().setValue("eafc_eafc_entity_status", fileJson.getString("eafc_entity_status"), index);
        }
        // Each map entry pairs a JSON field name, or a comma-separated list of names, with a
        // control key. Entries whose control is not on the form are skipped.
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        Boolean editAllowFlag = false;
        if (invoiceFieldMap != null) {
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    invoiceCardEntry.setChildVisible(Boolean.TRUE, index, invoiceField.getValue());
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                    // 多个字段对应同一个显示字段时，后面有值的字段覆盖前面的值
                    if (invoiceField.getKey().contains(",")) {
                        // Each name is read in order and each non-empty value overwrites the
                        // control. For "a,b", a="1" with b empty shows "1", and both set shows b.
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = fileJson.getString(valueKey);
                            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue)) {
                                // 金额字段保留两位小数
                                if (amountField.contains(valueKey)) {
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                this.getModel().setValue(invoiceField.getValue(),
                                        encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue, index);
                            }
                        }
                        continue;
                    }
                    String fieldValue = fileJson.getString(invoiceField.getKey());
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                    }
                    Control control = this.getControl(invoiceField.getValue());
                    // Date controls take a date read from the JSON, which skips the amount and
                    // encryption handling.
                    if (control instanceof DateEdit) {
                        this.getModel().setValue(invoiceField.getValue(), fileJson.getDate(invoiceField.getKey()), index);
                        continue;
                    }
                    this.getModel().setValue(invoiceField.getValue(),
                            encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue, index);
                }
            }
        }
        // Shows one of the two extra electronic-invoice labels, chosen by the invoice type code.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_26");
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_27");
        }
    }

    private String getProperty(String entityName) {
        // Builds a comma-separated select list from the entity's properties. It skips properties
        // without an alias and "<x>_id" fields whose base data x is in EafcUtil's no-alias list,
        // so "org_id" is skipped when "org" is on that list.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        ArrayList<Object> propertyNames = new ArrayList<>();
        // 过滤无别名的属性，以及无别名基础资料对应的id字段
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        List<String> noAliasBaseDataIds = EafcUtil.getNoAliasBaseDataIds(properties);
        for (IMetadata metadata : properties) {
            if (StringUtils.isEmpty(metadata.getAlias())) {
                continue;
            }
            String propertyName = metadata.getName();
            if (propertyName.contains("_id")) {
                String target = propertyName.split("_id")[0];
                if (!StringUtils.isEmpty(target) && noAliasBaseDataIds.contains(target)) {
                    continue;
                }
            }
            propertyNames.add(metadata.getName());
        }
        return StringUtils.join(propertyNames, ",");
    }


    private void showRelation(Object pkValue, FileViewTreeEnum byTableName) {
        // Hides both relation panels first, then shows each side that getRelation found. The
        // side's id goes into eafc_upper_fid or eafc_down_fid, and its label is sign (upper-cased)
        // and code.
        Map<String, DynamicObject> relation = getRelation(Long.valueOf(pkValue.toString()), byTableName.getTableName());
        this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap3", "eafc_flexpanelap4");
        DynamicObject upper = relation.get("upper");
        DynamicObject down = relation.get("down");
        if (null != upper) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap3");
            Label label = this.getControl("eafc_labelap6");
            String text = String.format("%S_%s", upper.getString("eafc_file_sign"), upper.getString("eafc_file_code"));
            this.getModel().setValue("eafc_upper_fid", upper.getLong("id"));
            label.setText(text);
        }
        if (null != down) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap4", "eafc_eafc_labelap5");
            Label label = this.getControl("eafc_labelap7");
            String text = String.format("%S_%s", down.getString("eafc_file_sign"), down.getString("eafc_file_code"));
            this.getModel().setValue("eafc_down_fid", down.getLong("id"));
            label.setText(text);
        }
    }

    /*
     * @Param [billid, tableName]
     * @return java.util.Map
     * @description 通过id获取关联关系（封面id，单据表名）
     **/
    private Map<String, DynamicObject> getRelation(Long billid, String tableName) {
        // Loads every relation row with billid on either side. A row with billid as eafc_billid
        // and a non-zero upper id gives "upper"; one with billid as the upper id and a non-zero
        // eafc_billid gives "down". With several rows for one side, the last one loaded wins.
        Map<String, DynamicObject> res = new HashMap<>();
        QFilter qFilter = new QFilter("eafc_billid", "=", billid).or(
                "eafc_upper_billid", "=", billid
        );
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
                "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            for (DynamicObject billRelation : billRelations) {
                if (billid.equals(billRelation.getLong("eafc_billid")) && 0L != billRelation.getLong("eafc_upper_billid")) {
                    // The related record is loaded from the same table as the current one, and a
                    // null result leaves that side out of the map.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_upper_billid"), tableName);
                    if (null != dynamicObject) {
                        res.put("upper", dynamicObject);
                    }
                } else if (billid.equals(billRelation.getLong("eafc_upper_billid")) && 0L != billRelation.getLong("eafc_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_billid"), tableName);
                    if (null != dynamicObject) {
                        res.put("down", dynamicObject);
                    }
                }
            }
        }
        return res;
    }

    /*
     * @Param [url, fileType]
     * @return void
     * @description 在自定义控件中预览文件
     **/
    private void showImage(String url, String fileType) {
        WaterCallRecordServiceImpl waterCallRecordService = new WaterCallRecordServiceImpl();
        List<Map<String, Object>> urlList = new ArrayList<>(3);
        Map<String, Object> urlMap = new HashMap<>(4);
        WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        Long waterMarkUserId = this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
        // 如果为ofd，采取pdf预览
        url = FileUtils.getOfdToPdfUrl(url);
        Map<String, String> map = null;
        // With a watermark user in the form parameters and a watermark setting, the preview URL
        // comes from the watermark record cache. An empty cache result gives an empty map, so the
        // payload carries only rotate, pixel and region.
        if (waterMarkUserId != null && waterMark != null) {
            String waterMarkRemark = this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark,
                    JSON.toJSONString(waterMark), Collections.singletonList(url));
            if (waterRelMap.size() == 0) {
                map = new HashMap<>();
            } else {
                String waterMarkUrl = waterRelMap.values().stream().findFirst().get();
                map = UrlServiceUtils.getAttachmentPreviewUrlAndType(waterMarkUrl, null);
            }
        } else {
            // Without a watermark user, the plain attachment preview URL and type are built from
            // the URL.
            map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, "eafc_water_call_record");
        }
        urlMap.putAll(map);
        urlMap.put("rotateDeg", 0);
        urlMap.put("pixel", "");
        urlMap.put("region", "");

        String displayFlag;
        // png, jpg and jpeg, in any letter case, get the image display. Every other type,
        // including pdf, gets the other display.
        if ("png".equalsIgnoreCase(fileType) || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showImage";
        } else {
            displayFlag = "showOther";
        }
        urlList.add(urlMap);
        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject customControlMap = new JSONObject();
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_splitpanelap1");
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        // The timestamp makes each payload differ from the last, even when the same file is shown
        // twice.
        customControlMap.put("time", System.currentTimeMillis());
        customControl.setData(customControlMap);
    }


    @Override
    public void beforePropertyChanged(final PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        final TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        String changName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();

        // 多选单选控件
        if ("eafc_check_multi".equals(changName)) {
            // The multi-select checkbox is applied at once, before the unchanged-value test below.
            treeView.setMulti(Boolean.parseBoolean(String.valueOf(newValue)));
            return;
        }

        if (null != oldValue && oldValue.equals(newValue)) {
            return;
        }

        // Only the eight per-type checkboxes and SELECT_ALL go on. Any other field returns here.
        if (!getStaticSelectList().contains(changName) && !SELECT_ALL.equals(changName)) {
            return;
        }
        Boolean newBoolean = Boolean.valueOf(String.valueOf(newValue));
        // 记录首次变更的复选框
        String cachedFirstChangeName = this.getPageCache().get("firstChangeName");
        // The first checkbox changed on this page is remembered with its new value, and nothing
        // here clears it. Every later change is judged against that first one.
        if (StringUtils.isEmpty(cachedFirstChangeName)) {
            this.getPageCache().put("firstChangeName", changName);
            this.getPageCache().put("firstChangeValue", newValue.toString());
        }
        // 首次点击的复选框
        String firstNewValue = this.getPageCache().get("firstChangeValue");
        String firstChangeName = this.getPageCache().get("firstChangeName");
        Boolean firstNewBoolean = Boolean.valueOf(firstNewValue);
        // 首次变更值为否且当前不是"全部"时，取消"全部"
        if (!firstNewBoolean && !SELECT_ALL.equals(changName)) {
            this.getModel().setValue(SELECT_ALL, false);
            return;
        }

        if (SELECT_ALL.equals(changName)) {
            // Unticking SELECT_ALL does nothing unless SELECT_ALL was itself the first box
            // changed. Otherwise its value is copied to the other seven boxes, skipping
            // eafc_select_1.
            if (SELECT_ALL.equals(changName) && !newBoolean && !firstChangeName.equals(SELECT_ALL)) {
                return;
            }
            if (SELECT_ALL.equals(changName)) {
                for (String select : getStaticSelectList()) {
                    if ("eafc_select_1".equals(select)) {
                        continue;
                    }
                    this.getModel().setValue(select, newValue);
                }
            }
        }
        // 检查是否全选
        Boolean allres = true;
        // SELECT_ALL ends up true only when the new value is true and every other listed box is
        // already true. The box being changed is skipped, since newBoolean stands for it. Ticking
        // eafc_select_3 while the other seven are ticked sets SELECT_ALL true.
        for (String select : getStaticSelectList()) {
            // 本条件不处理
            if (select.equals(changName)) {
                continue;
            }
            allres = allres && Boolean.parseBoolean(this.getModel().getValue(select).toString());
        }
        // 同步全部控件
        if (allres && newBoolean) {
            this.getModel().setValue(SELECT_ALL, true);
        } else {
            this.getModel().setValue(SELECT_ALL, false);
        }

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
    }


    //显示第一个节点的文件及业务信息
    private void showFirstNode(TreeNode treeNode) {
        // Called after a search. It treats the node's pkId as an eafc_base_bill id, previews that
        // record's first file entry and always uses the voucher-cover layout, whatever the node's
        // type.
        VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
        Long businessId = Long.valueOf(String.valueOf(data.getPkId()));
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(businessId, "eafc_base_bill");
        String fileUrl = baseBill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_fileurl");
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
        showDefaultBusiness(baseBill.getPkValue(), FileViewTreeEnum.VOUCHER_COVER);
    }

    /*
     * @Param [treeNode, treeView]
     * @return void
     * @description 展开全部节点，第一个以外的子节点折叠
     **/
    private void expandAllNode(TreeNode treeNode, TreeView treeView) {
        // Expands the node and every descendant, then collapses its direct children after the
        // first. With covers A, B and C, only A stays open.
        treeView.expand(treeNode.getId());
        expandChildNode(treeNode.getChildren(), treeView);
        for (int i = 0; i < treeNode.getChildren().size(); i++) {
            if (i > 0) {
                treeView.collapse(treeNode.getChildren().get(i).getId());
            }
        }
    }

    /*
     * @Param [rootNodes, treeView]
     * @return void
     * @description 展开全部节点
     **/
    private void expandChildNode(List<TreeNode> rootNodes, TreeView treeView) {
        // Recurses with no depth limit and stops at nodes without children.
        if (CollectionUtils.isEmpty(rootNodes)) {
            return;
        }
        for (TreeNode child : rootNodes) {
            treeView.expand(child.getId());
            expandChildNode(child.getChildren(), treeView);
        }
    }


    /*
     * @Param [keep（条件）, rootNode（树根）, nodeEnum（枚举）]
     * @return void
     * @description 条件为否时按枚举名称删除节点
     **/
    private static void delNotSelect(Boolean keep, TreeNode rootNode, FileViewTreeEnum nodeEnum) {
        // When keep is false, removes the nodes found by getTreeNodeByText with the enum name.
        if (!keep) {
            removeChildNodesByText(rootNode, nodeEnum);
        }
    }

    /**
     * 递归删除节点
     *
     * @param rootNode
     * @param nodeEnum
     */
    private static void removeChildNodesByText(TreeNode rootNode, FileViewTreeEnum nodeEnum) {
        // Repeats the lookup from the root after each delete until none is found, so every match
        // goes, one per pass.
        TreeNode treeNodeByText = rootNode.getTreeNodeByText(nodeEnum.getName(), 5);
        if (null != treeNodeByText) {
            rootNode.deleteChildNode(treeNodeByText.getId());
            removeChildNodesByText(rootNode, nodeEnum);
        }
    }


    /*
     * @Param [id（主键id）]
     * @return java.lang.String（树节点id）
     * @description 创建树节点id
     **/
    private String createNodeId(String id) {
        // Builds "<32 hex chars>_<id>" from a random UUID without dashes, so the prefix has no
        // underscore. The random part gives distinct ids even for the same file id used twice.
        // Everything after the first underscore is the key that other handlers read back.
        return UUID.randomUUID().toString().replace("-", "") + "_" + id;
    }

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(EAFC_COUNTDOWNAP_AP)) {
            // 还原焦点树节点加载文件
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            String focusId = this.getView().getPageCache().get(TREE_FOCUS_ID_CACHE);
            // Prefers the id cached by the last file click, and falls back to the tree's current
            // focus when nothing is cached.
            focusId = StringUtil.isBlank(focusId) ? treeView.getTreeState().getFocusNodeId() : focusId;
            treeView.treeNodeClick(null, focusId);
        }
    }

    /**
     * 查询过滤面板 - 在过滤容器控件初始化时进行调用
     *
     * @param evt 过滤容器初始化事件参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // Adds three multi-select columns. File type and storage form copy the combo items of
        // eafc_volumefile_filter with their Chinese names. Invoice type has one item per
        // bd_invoicetype row, with the name as label and the id as value.
        List<FilterColumn> commonColumns = evt.getCommonFilterColumns();

        CommonFilterColumn fileTypeFilterColumn = new CommonFilterColumn();
        fileTypeFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("文件类型",
                "FormVoucherDetailsOldFormPlugin_38", "eafc-fr", new Object[0])));
        fileTypeFilterColumn.setId("fpy_dy_file_type");
        // The field names set here are what the search handler reads back: fpy_file_type,
        // fpy_entity_status and fpy_invoicetype with ".id".
        fileTypeFilterColumn.setFieldName("fpy_file_type");

        MainEntityType volumefileEnType = EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp) volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp) volumefileEnType.getProperty("fpy_entity_status");

        List<ComboItem> fileTypeComboItems = fileTypeProp.getComboItems()
                .stream()
                .map(
                        item -> new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue())
                )
                .collect(Collectors.toList());

        // 发票类型
        CommonBaseDataFilterColumn invoiceFilterColumn = new CommonBaseDataFilterColumn();
        invoiceFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("发票类型",
                "FormVoucherDetailsOldFormPlugin_39", "eafc-fr", new Object[0])));
        invoiceFilterColumn.setId("fpy_dy_invoicetype");
        invoiceFilterColumn.setFieldName("fpy_invoicetype");
        invoiceFilterColumn.setEntryEntity("bd_invoicetype");

        DynamicObjectCollection queryInvoiceType = QueryServiceHelper.query("bd_invoicetype", "id,name", new QFilter[0]);
        List<ComboItem> invoiceTypeComboItems = queryInvoiceType.stream().map(
                item -> new ComboItem(new LocaleString(item.getString("name")), item.getString("id"))
        ).collect(Collectors.toList());


        invoiceFilterColumn.setMulti(true);
        invoiceFilterColumn.setComboItems(invoiceTypeComboItems);
        fileTypeFilterColumn.setComboItems(fileTypeComboItems);
        fileTypeFilterColumn.setMulti(true);
        commonColumns.add(fileTypeFilterColumn);

        CommonFilterColumn entityStatusFilterColumn = new CommonFilterColumn();
        entityStatusFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("存储形式",
                "FormVoucherDetailsOldFormPlugin_40", "eafc-fr", new Object[0])));
        entityStatusFilterColumn.setId("fpy_dy_entity_status");
        entityStatusFilterColumn.setFieldName("fpy_entity_status");

        List<ComboItem> entityStatusComboItems = entityStatusProp.getComboItems()
                .stream()
                .map(
                        item -> new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue())
                )
                .collect(Collectors.toList());

        entityStatusFilterColumn.setMulti(true);
        entityStatusFilterColumn.setComboItems(entityStatusComboItems);

        commonColumns.add(entityStatusFilterColumn);
        commonColumns.add(invoiceFilterColumn);
    }

    /**
     * 查询过滤面板 - 在面板数据绑定后进行调用
     *
     * @param afterBindDataEvent 上下文参数
     */
    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
    }

    /**
     * 查询过滤面板 - 在面板点击查询之后进行调用
     *
     * @param searchClickEvent 上下文参数
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {

        // Turns each filter into a list of what to delete rather than keep. Each full list starts
        // with every option, and the chosen ones are then removed from it.
        QFilter entityStatusQfilter = searchClickEvent.getQFilter("fpy_entity_status");
        QFilter fileTypeQfilter = searchClickEvent.getQFilter("fpy_file_type");
        QFilter invoiceTypeQfilter = searchClickEvent.getQFilter("fpy_invoicetype.id");
        MainEntityType volumefileEnType = EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp) volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp) volumefileEnType.getProperty("fpy_entity_status");

        // Starts from ROOT_NODE_KEY_BACK, the full tree, so each search prunes a fresh copy and
        // earlier searches do not stack.
        String rootNodeJson = getPageCache().get(ROOT_NODE_KEY_BACK);
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);

        List<String> fileTypeList = new ArrayList<>();
        List<String> entityStatusList = new ArrayList<>();
        List<String> invoiceTypeList = new ArrayList<>();

        List<String> fullFileTypeTextList = new ArrayList<>();
        List<String> fullEntityStatusTextList = new ArrayList<>();

        // Each dimension is compared differently. File types are matched by Chinese label against
        // node text, statuses by combo value against the dto status, and invoice types by
        // bd_invoicetype key text against the dto invoice type.
        fileTypeProp.getComboItems().stream().forEach(item -> fullFileTypeTextList.add(item.getName().getLocaleValue_zh_CN()));
        entityStatusProp.getComboItems().stream().forEach(item -> fullEntityStatusTextList.add(item.getValue()));

        List<String> fullInvoiceTypeTextList = QueryServiceHelper.queryPrimaryKeys("bd_invoicetype", new QFilter[0], null, 100).stream().map(item -> item.toString()).collect(Collectors.toList());
        if (entityStatusQfilter != null) {
            Object entityStatusVal = entityStatusQfilter.getValue();
            // One chosen value arrives as a String and several as a List. No filter, or an empty
            // choice, clears the delete list, so nothing is removed for that dimension. With
            // options A, B and C and B chosen, A and C are left to delete.
            if (entityStatusVal instanceof String) {
                entityStatusList.add((String) entityStatusVal);
            } else {
                entityStatusList.addAll((List) entityStatusVal);
            }
            if (!entityStatusList.isEmpty()) {
                List<String> tempList = fullEntityStatusTextList.stream().filter(entityStatusList::contains).collect(Collectors.toList());
                fullEntityStatusTextList.removeAll(tempList);
            } else {
                fullEntityStatusTextList.clear();
            }
        } else {
            fullEntityStatusTextList.clear();
        }

        if (invoiceTypeQfilter != null) {
            Object invoiceTypeVal = invoiceTypeQfilter.getValue();
            // Invoice types arrive as a Long for one value and as a List of Longs for several.
            // Both are turned into text to match the key list.
            if (invoiceTypeVal instanceof Long) {
                invoiceTypeList.add(invoiceTypeVal.toString());
            } else {
                invoiceTypeList.addAll(((List<Long>) invoiceTypeVal).stream().map(Object::toString).collect(Collectors.toList()));
            }
            if (!invoiceTypeList.isEmpty()) {
                List<String> tempList = fullInvoiceTypeTextList.stream().filter(invoiceTypeList::contains).collect(Collectors.toList());
                fullInvoiceTypeTextList.removeAll(tempList);
            } else {
                fullInvoiceTypeTextList.clear();
            }
        } else {
            fullInvoiceTypeTextList.clear();
        }

        if (fileTypeQfilter != null) {
            Object fileTypeVal = fileTypeQfilter.getValue();
            if (fileTypeVal instanceof String) {
                fileTypeList.add((String) fileTypeVal);
            } else {
                fileTypeList.addAll((List) fileTypeVal);
            }
            if (!fileTypeList.isEmpty()) {
                // The chosen file type values are mapped to their Chinese labels, and those labels
                // are removed from the full label list.
                List<String> tempList = fileTypeProp.getComboItems().stream().filter(item -> fileTypeList.contains(item.getValue())).map(item -> item.getName().getLocaleValue_zh_CN()).collect(Collectors.toList());
                fullFileTypeTextList.removeAll(tempList);
            } else {
                fullFileTypeTextList.clear();
            }
        } else {
            fullFileTypeTextList.clear();
        }
        delNotSelectOther(rootNode, fullFileTypeTextList, fullEntityStatusTextList, fullInvoiceTypeTextList);
    }

    private void delNotSelectOther(TreeNode rootNode, List<String> fullFileTypeTextList, List<String> fullEntityStatusTextList, List<String> fullInvoiceTypeTextList) {
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        // A LinkedHashSet keeps each id once, even when it matches several rules, and keeps them
        // in the order found.
        Set<String> deleteList = new LinkedHashSet<>();
        for (String text : fullEntityStatusTextList) {
            // Rule 1 matches the dto status, rule 2 the dto invoice type and rule 3 the node text.
            // Each scan starts at the root.
            extractedOther(deleteList, rootNode, text, 1, 6, 0);
        }
        for (String text : fullInvoiceTypeTextList) {
            extractedOther(deleteList, rootNode, text, 2, 6, 0);
        }
        for (String text : fullFileTypeTextList) {
            extractedOther(deleteList, rootNode, text, 3, 6, 0);
        }

        for (String deleteId : deleteList) {
            rootNode.deleteChildNode(deleteId);
        }
        // 删除除回单、凭证发票、凭证附件外的子节点
        if (fullFileTypeTextList.contains("eafc_select_2")) {
            // Runs only if the label list holds this exact text. It then keeps, under each cover,
            // only children whose id contains bank, voucherInvoice or voucherAppend.
            for (TreeNode child : rootNode.getChildren()) {
                List<TreeNode> children = child.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    continue;
                }
                List<TreeNode> collect = children.stream().filter(childNode -> !childNode.getId().contains("bank")
                        && !childNode.getId().contains("voucherInvoice")
                        && !childNode.getId().contains("voucherAppend")).collect(Collectors.toList());
                for (TreeNode treeNode : collect) {
                    child.deleteChildNode(treeNode.getId());
                }
            }
        }
        // The tree control is rebuilt from the pruned copy. get(0) throws if the filters removed
        // every cover.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        TreeNode treeNode = rootNode.getChildren().get(0);
        expandAllNode(rootNode, treeView);
        // The first remaining cover gets focus, and its preview and side panel come from
        // showFirstNode.
        treeView.focusNode(treeNode);
        showFirstNode(treeNode);
        // Only ROOT_NODE_KEY is updated, so clicks and prints use the pruned tree while the next
        // search starts again from the full copy.
        this.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    private static void extractedOther(Set<String> deleteList, TreeNode rootNode, String text, int type, int maxLevel, int currentLevel) {
        if (rootNode == null) {
            return;
        }
        if (maxLevel < currentLevel) {
            return;
        }
        String nodeId = rootNode.getId();
        // A rule 1 or rule 2 match stops the descent, because deleting that node removes its
        // subtree. A rule 3 match still goes into the children.
        if (type == 1) {
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(rootNode.getData());
            if (data != null) {
                String entityStatus = data.getEntityStatus();
                if (text.equals(entityStatus)) {
                    deleteList.add(nodeId);
                    return;
                }
            }
        } else if (type == 2) {
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(rootNode.getData());
            if (data != null) {
                String invoiceType = data.getInvoiceType();
                if (text.equals(invoiceType)) {
                    deleteList.add(nodeId);
                    return;
                }
            }
        } else if (type == 3) {
            String nodeText = rootNode.getText();
            // Rule 3 is a substring test, so a label X also matches group labels such as "<X> (2)"
            // and file labels that contain X.
            if (nodeText.contains(text)) {
                deleteList.add(nodeId);
            }
        }
        List<TreeNode> childrens = rootNode.getChildren();
        if (childrens == null || childrens.isEmpty()) {
            return;
        }
        for (TreeNode treeNode : childrens) {
            extractedOther(deleteList, treeNode, text, type, maxLevel, currentLevel);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Finds the grid row whose seq is the clicked index plus one, since seq starts at 1. With
        // no such row, an empty DynamicObject is used.
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                .filter(data -> data.getInt("seq") == evt.getRowIndex() + 1)
                .findFirst()
                .orElseGet(DynamicObject::new);
        switch (key) {
            case "eafc_tax_pdf_url_26":
            case "eafc_tax_ofd_url_26":
            case "eafc_tax_xml_url_26":
            case "eafc_tax_pdf_url_27":
            case "eafc_tax_ofd_url_27":
            case "eafc_tax_xml_url_27":
                // Only the six tax file link fields preview. The stored URL is mapped by the file
                // service and shown in the same preview control, and an empty URL does nothing.
                String fileUrl = rowData.getString(key);
                if (StringUtil.isNotEmpty(fileUrl)) {
                    //电子档案详情
                    String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
                    showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
                }
                break;
            default:
                break;
        }
    }

}
