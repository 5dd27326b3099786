/*
 * Drives a page that shows archived vouchers, bills, bank receipts, invoices or asset cards as a
 * tree of covers with folders of bills, invoices, receipts, attachments and images. It previews
 * the clicked node's file and fills a detail panel for its record. beforeBindData reads the
 * caller's voucherId list and loads an ArcCollectionDataDto through BusRelationHelper. It then
 * builds the tree with getTreeRoot and stores both the data and the tree JSON in the page cache,
 * gzip-compressed above 10 MB. Click, check, search, refresh, prev/next, export and print handlers
 * read the tree back with getCacheRootNode. A filter search turns the container's choices into a
 * FilterDto, and updateRoot rebuilds and prunes the tree with it.
 */
package kd.eafc.fr.formplugin.search;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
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
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineText;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.list.ControlContext;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.constant.syset.FpyScanLabelConfConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcCustomBusDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcUpperBillDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.formrep.DetailViewDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.print.PrintTaskHelper;
import kd.eafc.common.service.PrintShieldService;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.FilePrintServiceImpl;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.ObjectUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import kd.eafc.fr.service.FormViewExportService;
import kd.eafc.fr.task.VoucherViewExportTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 凭证查看
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener,
        AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);
    /**
     * Key of the select-all checkbox. beforePropertyChanged copies its value to most keys of
     * getStaticSelectList and sets it to true only when all of those boxes end up true.
     */
    private static final String SELECT_ALL = "eafc_select_0";
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    /**
     * Page-cache key for the serialized ArcCollectionDataDto. showDetailTree and updateRoot write
     * it through putCacheArcCollectionDataDto, and updateRoot reads it back so a filter search can
     * rebuild the tree without calling BusRelationHelper again.
     */
    private static final String CACHE_ARC_COLLECT_DATA_JSON = "CACHE_ARC_COLLECT_DATA_JSON";
    /**
     * Page-cache key for a BusinessTypeDto JSON, written in afterCreateNewData when the
     * CUS_TYPE_BUSINESS_NUM parameter is present; getBusinessTypeDto throws a business exception
     * when it is missing.
     */
    private static final String CACHE_BUSINESS_DTO = "EAFC_CACHE_BUSINESS_DTO";
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String KEY_SHOW_DETAIL_BTN = "eafc_show_detail_btn";
    private static final String KEY_HIDE_DETAIL_BTN = "eafc_hide_detail_btn";
    private static final String KEY_SH_FILTER_BTN = "eafc_sh_filter_btn";
    /**
     * Countdown control used as a short timer. click sets its duration to 1 after changing the
     * layout, and onCountDownEnd then raises a click on the cached focus node so the preview is
     * drawn again.
     */
    private static final String EAFC_COUNTDOWNAP_AP = "eafc_countdownap";
    /**
     * Values of eafc_scan_type that getImageFileTreeNode turns into the captions cover (0) and
     * invoice (1); any other scan type is captioned as attachment.
     */
    private static final String IMAGE_COVER = "0";
    private static final String IMAGE_INVOICE = "1";
    private static final String IMAGE_ATTACH = "2";
    private static final String KEY_TOOLBARAP = "eafc_toolbarap";
    /**
     * Page-cache flag for the tree's select mode, toggled by eafc_bar_switch. A missing value
     * counts as single-select, so the first click switches the tree to multi-select.
     */
    private static final String CACHE_TREEVIEW_MULTI = "CACHE_TREEVIEW_MULTI";
    /**
     * Page-cache flag toggled by the filter button. "true" is stored when the click hides
     * eafc_flexpanelap8 and "false" when it shows the panel again; a blank value is treated like
     * "false".
     */
    private static final String IS_CACHE_SH_FILTER_AP_SHOW = "IS_CACHE_SH_FILTER_AP_SHOW";
    /**
     * Page-cache key for the id of the node this code last focused. onCountDownEnd,
     * handleRefreshTree and customEvent navigation start from it instead of the control's own
     * focus.
     */
    private static final String TREE_FOCUS_ID_CACHE = "TREE_FOCUS_ID_CACHE";
    /**
     * Page-cache key for the whole tree as JSON, or in a GZ:-prefixed compressed form.
     * getCacheRootNode reads it, so every handler that resolves node ids works against the tree as
     * last built.
     */
    private static final String ROOT_NODE_KEY = "eafc_voucher_view_root_node_key";
    /**
     * The eafc_file_source values "1" and "2", which mark a file or invoice as coming from the
     * image system. Image builders keep only these values and attachment and invoice builders drop
     * them, so a file goes either to an attachment or invoice folder or to an image folder.
     */
    private static final List<String> imageSysList = Arrays.asList(IMAGE_INVOICE, IMAGE_ATTACH);

    /**
     * Filter container key. registerListener and initialize treat the control as optional and skip
     * it when the form has none.
     */
    private static final String FILTERCONTAINERAP = "fpy_filtercontainerap";
    /**
     * Size limit of 10 * 1024 * 1024 = 10,485,760 bytes, compared with the UTF-8 length of a cache
     * string. Only strings strictly longer than this are gzip-compressed before being stored.
     */
    private static final int GZIP_THRESHOLD = 10 * 1024 * 1024;
    /**
     * Marker put in front of the Base64 text of gzip output. Readers check for it with startsWith
     * and otherwise use the cached string as it is.
     */
    private static final String GZIP_PREFIX = "GZ:";
    private static final String KEY_EXPAND_BTN = "eafc_expand";
    private static final String KEY_REFRESH_BTN = "eafc_refresh";

    // 搜索框控件
    private static final String KEY_SEARCH = "eafc_search";
    /**
     * 存储树控件展开状态缓存Key
     */
    private static final String EXPAND_STATE_CACHE = "EXPAND_STATE_CACHE";
    /**
     * 搜索文本缓存Key
     */
    private static final String SEARCH_TEXT_CACHE = "SEARCH_TEXT_CACHE";
    /**
     * 搜索索引缓存Key
     */
    private static final String SEARCH_INDEX_CACHE = "SEARCH_INDEX_CACHE";
    /**
     * 搜索节点id集合缓存key
     */
    private static final String SEARCH_IDS_CACHE = "SEARCH_IDS_CACHE";
    /**
     * 搜索结果高亮缓存Key
     */
    private static final String SEARCH_HIGHLIGHT_NODE_CACHE =
            "SEARCH_HIGHLIGHT_NODE_CACHE";

    /**
     * Page-cache key for the node the user last clicked, written in treeNodeClick.
     * handleExpandCollapse acts on this node before falling back to the tree's focus or the root.
     */
    private static final String EXPAND_FOCUS_NODE_CACHE = "EXPAND_FOCUS_NODE_CACHE";

    /**
     * Wires this plugin to the page's controls. The tree, the toolbar and the show/hide detail and
     * filter buttons are used without a null check, so the form must contain them. The filter
     * container, entry grid, expand button and search box are optional and only get listeners when
     * present.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        Toolbar toolbar = this.getView().getControl(KEY_TOOLBARAP);
        Button showDetailBtn = this.getView().getControl(KEY_SHOW_DETAIL_BTN);
        Button hideDetailBtn = this.getView().getControl(KEY_HIDE_DETAIL_BTN);
        Button shFilterBtn = this.getView().getControl(KEY_SH_FILTER_BTN);
        toolbar.addItemClickListener(this);
        toolbar.addUploadListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
        toolbar.addItemClickListener(this);
        showDetailBtn.addClickListener(this);
        hideDetailBtn.addClickListener(this);
        shFilterBtn.addClickListener(this);

        FilterContainer filterContainerap = this.getControl(FILTERCONTAINERAP);
        if (filterContainerap != null) {
            filterContainerap.addAfterSearchClickListener(this);
        }
        // Hyperlinks in the invoice card entry go to hyperLinkClick, which previews the tax PDF,
        // OFD or XML file of the clicked row.
        EntryGrid entryGrid = this.getControl("eafc_eafc_entryentity");
        if (null != entryGrid) {
            entryGrid.addHyperClickListener(this);
        }

        // 展开/收起按钮
        Button expandBtn = this.getView().getControl(KEY_EXPAND_BTN);
        if (expandBtn != null) {
            expandBtn.addClickListener(this);
        }

        // 搜索框
        Search searchControl = this.getView().getControl(KEY_SEARCH);
        if (searchControl != null) {
            // Enter in the search box calls search, which moves one match further through the
            // matching node texts on each press.
            searchControl.addEnterListener(this);
        }

    }

    /**
     * 静态/固定字段选择集合
     */
    public List<String> getStaticSelectList() {
        // A new list is returned on each call. beforePropertyChanged handles only changes to these
        // keys and to SELECT_ALL, copies a select-all change to every key here except
        // eafc_select_1, and checks these keys to decide whether select-all becomes true.
        return Arrays.asList("eafc_select_1",
                "eafc_select_2",
                "eafc_select_3",
                "eafc_select_4",
                "eafc_select_5",
                "eafc_select_6",
                "eafc_select_7",
                "eafc_select_8");
    }


    /**
     * Handles plain button clicks by control key. The detail pair collapses or opens split panel
     * eafc_splitpanelap4 and swaps which of the two buttons is visible. The filter button toggles
     * eafc_flexpanelap8 through a page-cache flag, and the expand button delegates to
     * handleExpandCollapse.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (KEY_SHOW_DETAIL_BTN.equals(key) || KEY_HIDE_DETAIL_BTN.equals(key)) {
            SplitContainer splitContainer = this.getView().getControl("eafc_splitcontainerap1");
            CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
            if (KEY_SHOW_DETAIL_BTN.equals(key)) {
                splitContainer.setCollapse("eafc_splitpanelap4", false);
                this.getView().setVisible(false, KEY_SHOW_DETAIL_BTN);
                this.getView().setVisible(true, KEY_HIDE_DETAIL_BTN);
            } else {
                splitContainer.setCollapse("eafc_splitpanelap4", true);
                this.getView().setVisible(true, KEY_SHOW_DETAIL_BTN);
                this.getView().setVisible(false, KEY_HIDE_DETAIL_BTN);
            }
            // A one-unit countdown makes onCountDownEnd run after the layout change. There it
            // clicks the cached focus node again, so the preview redraws in the resized panel.
            countDown.setDuration(1);
        } else if (KEY_SH_FILTER_BTN.equals(key)) {
            CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
            String isShow = this.getView().getPageCache().get(IS_CACHE_SH_FILTER_AP_SHOW);
            String ret = null;
            // A blank flag counts as shown, so the first click hides the panel and stores "true".
            if (StringUtil.isBlank(isShow) || Boolean.FALSE.toString().equals(isShow)) {
                ret = Boolean.TRUE.toString();
                this.getView().setVisible(false, "eafc_flexpanelap8");
            } else {
                ret = Boolean.FALSE.toString();
                this.getView().setVisible(true, "eafc_flexpanelap8");
            }
            this.getView().getPageCache().put(IS_CACHE_SH_FILTER_AP_SHOW, ret);
            countDown.setDuration(1);
        } else if (KEY_EXPAND_BTN.equals(key)) {
            handleExpandCollapse();
        }
    }


    /**
     * 操作执行后回调事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Handles completed form operations by key. viewvoucherdetail opens a list of the focused
        // cover's record, and viewupper and viewdown open this page for a linked record.
        // exportfilezip either opens the export dialog or creates a batch export task from the
        // checked tree nodes.
        String opKey = evt.getOperateKey();
        switch (opKey) {
            // 查看明细信息
            case "viewvoucherdetail":
                TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
                // Only the focused node is used, not the checked nodes, so this acts on a single
                // selection; the tip below covers the case where nothing resolves.
                String focusNodeId = treeView.getTreeState().getFocusNodeId();

                TreeNode rootNode = this.getCacheRootNode();
                if (rootNode == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString(
                                    "暂时仅支持在单选模式下选中具体的凭证封面查看明细",
                                    "FormVoucherDetailsFormPlugin_0",
                                    "eafc-fr"));
                    return;
                }

                // Looks the focused id up in the cached tree with the depth argument 5, which
                // other lookups in this class also use. A null result covers both an empty focus
                // and an id that is not in the cached tree.
                TreeNode treeNode = rootNode.getTreeNode(focusNodeId, 5);

                if (treeNode == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString(
                                    "暂时仅支持在单选模式下选中具体的凭证封面查看明细",
                                    "FormVoucherDetailsFormPlugin_0",
                                    "eafc-fr"));
                    return;
                }

                String type = treeNode.getType();
                VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());

                String formId = "";
                // Only voucher-cover and ledger nodes map to a list form. Any other node type,
                // folders included, stops here with an error notification.
                if (FileViewTreeEnum.VOUCHER_COVER.getType().equals(type))// 凭证封面
                {
                    formId = "eafc_voucher_items_view";
                } else if (FileViewTreeEnum.LEDGE.getType().equals(type)) {
                    formId = "eafc_ledger_items";
                } else {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("未选择数据查看，请联系管理员", "FormVoucherDetailsFormPlugin_1", "eafc-fr"));
                    return;
                }

                // Node data is the VoucherTreeNodeDto set while the tree was built; without it
                // there is no primary key to filter on.
                if (data == null) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "请在左侧树中选择具体凭证封面，再查看明细", "FormVoucherDetailsFormPlugin_2", "eafc-fr"));
                    return;
                }

                // Opens the generic bos_list page for the chosen form as a 1200 by 800 modal,
                // filtered to the one record whose id is the node's pkId.
                ListShowParameter bsp = new ListShowParameter();// 单据数据展示页面
                bsp.setFormId("bos_list");
                bsp.setBillFormId(formId);
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                List<QFilter> filters = new ArrayList();
                // pkId is turned into text and parsed as a Long, so it must be numeric.
                filters.add(new QFilter("id", "=", Long.valueOf(String.valueOf(data.getPkId()))));
                bsp.setListFilterParameter(new ListFilterParameter(filters, "id"));
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                bsp.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(bsp);
                break;
            // eafc_upper_fid and eafc_down_fid are hidden fields. showRelation or showRelationEx
            // fill them when the current record has a linked record.
            case "viewupper":
                Object eafcUpperFid = this.getModel().getValue("eafc_upper_fid");
                this.viewRelation(eafcUpperFid);
                break;
            case "viewdown":
                Object eafcDownFid = this.getModel().getValue("eafc_down_fid");
                this.viewRelation(eafcDownFid);
                break;
            case "exportfilezip":
                /**
                 *  单选凭证时，弹出ZIP凭证导出窗口页面
                 */
                String voucherId = this.getModel().getValue("eafc_vouhcerid").toString();
                System.out.println(voucherId);
                TreeNode exportRootNode = this.getCacheRootNode();
                if (exportRootNode == null) {
                    this.getView().showMessage(ResManager.loadKDString("没有选择要导出的数据，请先勾选要导出的文件!", "FormVoucherDetailsFormPlugin_3", "eafc-fr"));
                    return;
                }
                // 判断是否单据数据;
                boolean ifBill = exportRootNode.getText().contains(FileViewTreeEnum.BILL_COVER.getName());
                String waterMarkJson = this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_JSON");
                String waterMarkRemark = this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
                // The watermark user id may arrive as an Integer or a Long in the custom
                // parameters; any other type leaves it null. printFiles and showImage repeat this
                // conversion.
                Object waterMarkUserIdObj = this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
                Long waterMarkUserId = null;
                if (Objects.nonNull(waterMarkUserIdObj)) {
                    if (waterMarkUserIdObj instanceof Integer) {
                        waterMarkUserId = ((Integer) waterMarkUserIdObj).longValue();
                    }
                    if (waterMarkUserIdObj instanceof Long) {
                        waterMarkUserId = (Long) waterMarkUserIdObj;
                    }
                }
                // These watermark settings travel either with the dialog parameters or with the
                // batch export task.
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("waterMarkJson", waterMarkJson);
                customParam.put("waterMarkRemark", waterMarkRemark);
                customParam.put("waterMarkUserId", waterMarkUserId);
                if (!"0".equals(voucherId)) {// 单选
                    FormShowParameter exportParam = new FormShowParameter();
                    exportParam.setFormId("eafc_view_export");
                    exportParam.getOpenStyle().setShowType(ShowType.Modal);
                    customParam.put("type", "PZ");
                    exportParam.setCustomParams(customParam);
                    exportParam.setCloseCallBack(new CloseCallBack(this, "showExportMessage"));
                    this.getView().showForm(exportParam);
                } else if (ifBill) {// 选中单据数据，弹出导出窗口
                    FormShowParameter exportParam = new FormShowParameter();
                    exportParam.setFormId("eafc_view_export");
                    exportParam.getOpenStyle().setShowType(ShowType.Modal);
                    customParam.put("type", "DY");
                    exportParam.setCustomParams(customParam);
                    exportParam.setCloseCallBack(new CloseCallBack(this, "showExportMessage"));
                    this.getView().showForm(exportParam);
                } else {// 多选

                    /**
                     * 勾选的数据是通过树控件勾选的
                     * 判断勾选的节点
                     */
                    TreeView exportTreeView = this.getView().getControl(KEY_TREECONTROL);
                    TreeView.TreeState treeState = exportTreeView.getTreeState();
                    List<String> checkedNodeIds = treeState.getCheckedNodeIds();


                    TreeNode pageRootNode = this.getCacheRootNode();

                    // Resolves each checked id against the cached tree. Ids that are not found are
                    // dropped, so checkNodes can be shorter than the checked list.
                    List<TreeNode> checkNodes = new ArrayList(16);
                    List<String> selectedNodeIds = exportTreeView.getTreeState().getCheckedNodeIds();
                    for (String id : selectedNodeIds) {
                        TreeNode currentTreeNode = pageRootNode.getTreeNode(id, 5);
                        if (currentTreeNode != null) {
                            checkNodes.add(currentTreeNode);
                        }
                    }

                    // A checked node with no type is a folder built without setType, such as a
                    // voucher's bill folder or a bill's attachment folder. Exporting such a folder
                    // needs at least one checked descendant; otherwise the whole export stops with
                    // a tip naming the folder.
                    for (TreeNode node : checkNodes) {
                        VoucherViewExportTask voucherViewExportTask = new VoucherViewExportTask();
                        boolean ifCheckAnyChild = voucherViewExportTask.ifCheckAnyChild(node, checkedNodeIds);
                        // 如果自己没有被选中，子节点没有被选中， 且不是文件类型，则提示：
                        if (!ifCheckAnyChild && null == node.getType()) {
                            this.getView().showTipNotification(node.getText() + " 没有勾选要导出的文件!");
                            return;
                        }
                    }


                    // With no checked id found in the cached tree the list stays empty, so an empty
                    // selection reaches this message.
                    if (CollectionUtils.isEmpty(checkNodes)) {
                        this.getView().showMessage(ResManager.loadKDString("没有选择要导出的数据，请先勾选要导出的文件!", "FormVoucherDetailsFormPlugin_3", "eafc-fr"));
                    } else {
                        logger.info("开始批量导出");
                        // Each entry records the node's id, parentid and text, plus isParent,
                        // which is true whenever the node has a non-blank parent id.
                        JSONArray checkedNodes = new JSONArray();
                        for (TreeNode tmpNode : checkNodes) {
                            JSONObject jsonObject = new JSONObject();
                            checkedNodes.add(jsonObject);
                            jsonObject.put("id", tmpNode.getId());
                            jsonObject.put("parentid", tmpNode.getParentid());
                            jsonObject.put("isParent", !StringUtil.isBlank(tmpNode.getParentid()));
                            jsonObject.put("text", tmpNode.getText());
                        }


                        // The task receives the whole cached tree, the checked-node list, the mode
                        // value 2 and the watermark map. After it is created, the download counter
                        // is updated for link-login users.
                        new FormViewExportService().createExportFileTask(pageRootNode, checkedNodes, 2, customParam);
                        getView().showSuccessNotification(ResManager
                                .loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "FormVoucherDetailsFormPlugin_4", "eafc-fr"));
                        // 导出后，更新导出次数：
                        updateDownLoadTimes();
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * Reacts to closed dialogs. eafc_add_file is the close callback set in openAddForm: after the
     * add dialog closes, the control's nodes are removed and the view is refreshed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The success notice and the download count come only when the dialog returns exactly
        // "success"; any other return data for this action is ignored.
        if ("showExportMessage".equalsIgnoreCase(e.getActionId()) && "success".equals(e.getReturnData())) {
            getView().showSuccessNotification(ResManager
                    .loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "FormVoucherDetailsFormPlugin_4", "eafc-fr"));
            updateDownLoadTimes();
        } else if ("eafc_add_file".equalsIgnoreCase(e.getActionId())) {
            TreeView treeView = this.getControl(KEY_TREECONTROL);
            // deleteAllNodes clears the control only; the tree stored in the page cache stays as
            // it was.
            treeView.deleteAllNodes();
            this.getView().updateView();
        }
    }

    /**
     * Opens this same form in a new main tab with a one-element voucherId list, which
     * showDetailTree on that page loads as its record.
     */
    private void viewRelation(Object fid) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_voucher_details");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("voucherId", Collections.singletonList(fid));
        this.getView().showForm(showParameter);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // Remembered so that handleExpandCollapse acts on the last clicked node even after the
        // tree's own focus changes.
        this.getView().getPageCache().put(EXPAND_FOCUS_NODE_CACHE, String.valueOf(nodeId));
        this.handleTreeNode(nodeId);
    }

    /**
     * 处理树节点, 同时显示业务单据
     */
    public void handleTreeNode(Object nodeId) {
        // Node ids come from createNodeId as "<32 hex>_<key>", so the text after the first
        // underscore is the key: "3f2a…_123456" gives "123456". An id without an underscore keeps
        // its whole text, because indexOf returns -1 and substring(0) copies everything.
        String primaKeyStr = String.valueOf(nodeId);
        primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
        if (StringUtils.isBlank(primaKeyStr)) {
            // 如果单据预览文件为空则提示错误
            this.getView().showErrorNotification(ResManager.loadKDString("没有找到对应预览的文件！", "FormVoucherDetailsFormPlugin_5", "eafc-fr", new Object[0]));
            return;
        }

        // A null nodeId became the text "null" above, which is not blank, so null input stops here
        // rather than at the blank check.
        if (nodeId == null) {
            return;
        }
        // Shows a tip and returns when the page cache holds no tree yet.
        TreeNode rootNode = getCacheRootNode();
        if (rootNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("节点为空,节点名:", "FormVoucherDetailsFormPlugin_6", "eafc-fr", new Object[0]) + nodeId);
            return;
        }
        TreeNode treeNode = rootNode.getTreeNode(nodeId.toString(), 5);
        if (treeNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("节点为空,节点名:", "FormVoucherDetailsFormPlugin_6", "eafc-fr", new Object[0]) + nodeId);
            return;
        }

        // 其它节点
        if (this.checkClickItem(primaKeyStr)) {
            // 缓存当前聚焦节点
            this.getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(nodeId));
            //当前节点的数据
            VoucherTreeNodeDto nodeDto = VoucherTreeNodeDto.parse(treeNode.getData());
            // businessId comes from the node data and primaKey from the node id. For a cover the
            // two differ: the cover's id holds its main file's id, while its data holds the record
            // id.
            Long businessId = Long.valueOf(String.valueOf(nodeDto.getPkId()));
            Long primaKey = Long.valueOf(primaKeyStr);

            // 如果是直接关联票据节点则查询文件地址
            String fileUrl = "";
            String rotationAngle = "";
            // Invoice-typed nodes carry an eafc_invoice id, so the file url comes from the invoice
            // record. Every other file node carries the entry-file id of some eafc_base_bill
            // record.
            if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
                    || treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) ||
                    treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())
            ) {
                // 分录关联票据
                DynamicObject fileObject = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
                fileUrl = getInvoiceFileUrl(fileObject);
                // 旋转角度
                rotationAngle = fileObject.getString("eafc_rotation_angle");
            } else {
                // 分录关联文件
                QFilter qFilter = new QFilter("eafc_entryfile.id", "=", primaKey);
                // Only the entry columns needed for the preview are loaded. The matching row is
                // picked below because the bill can hold several files.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id,eafc_entryfile.eafc_fileurl, eafc_entryfile.fpy_rotation_angle", qFilter.toArray());
                if (null == dynamicObject) {
                    this.getView().showErrorNotification(ResManager.loadKDString("预览文件在base表中不存在！", "FormVoucherDetailsFormPlugin_7", "eafc-fr", new Object[0]));
                    return;
                }
                DynamicObjectCollection eafcEntryfile = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                if (CollectionUtils.isEmpty(eafcEntryfile)) {
                    fileUrl = "";
                } else {
                    // Example: entries with ids 11, 12 and 13 and a primaKey of 12 pick the second
                    // row; a key with no matching row reports a missing file.
                    DynamicObject fileObject = eafcEntryfile.stream().filter(file -> primaKey.equals(file.getLong("id"))).findFirst().orElse(null);
                    if (fileObject == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("预览文件在分录中不存在！", "FormVoucherDetailsFormPlugin_7", "eafc-fr", new Object[0]));
                        return;
                    }
                    fileUrl = fileObject.getString("eafc_fileurl");
                    // 旋转角度
                    rotationAngle = fileObject.getString("fpy_rotation_angle");

                }
            }
            //文件路径
            if (StringUtils.isEmpty(fileUrl)) {
                this.getView().showErrorNotification(ResManager.loadKDString("预览文件不存在！", "FormVoucherDetailsFormPlugin_8", "eafc-fr", new Object[0]));
                return;
            }
            // The stored url is mapped to a real path by the attachment file service. The
            // extension after the path's last dot chooses the display mode in showImage.
            String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
            logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
            //显示图片
            showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);
            //业务单据
            this.showDefaultBusiness(businessId, treeNode);
        }
    }

    /**
     * 获取票据的文件地址
     */
    private String getInvoiceFileUrl(DynamicObject fileObject) {
        // Returns the first non-empty url in the order tax PDF, tax OFD, download, snapshot, tax
        // XML, or "" when all are empty. Example: an invoice with empty PDF and OFD urls and a
        // download url gives the download url.
        List<String> priorityUrls = Arrays.asList(
                "eafc_tax_pdf_url",
                "eafc_tax_ofd_url",
                "download_url",
                "snapshot_url",
                "eafc_tax_xml_url"
        );

        return priorityUrls.stream()
                .map(fileObject::getString)
                .filter(StringUtils::isNotEmpty)
                .findFirst()
                .orElse("");
    }


    /**
     * 树节点选择事件处理
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Nothing happens until a tree has been cached by beforeBindData or updateRoot.
        TreeNode rootNode = getCacheRootNode();
        if (rootNode == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        // When the include-children checkbox is on, checking or unchecking a node does the same to
        // all of its descendants. Whether the event node is now in the checked list decides which
        // of the two happens. With the checkbox off, only the clicked node changes.
        if ((Boolean) this.getModel().getValue("eafc_check_childnode") && treeView.getTreeState().getCheckedNodeIds().contains(evt.getNodeId())) {
            TreeNode currentTreeNode = rootNode.getTreeNode(evt.getNodeId().toString(), 5);
            checkAllChildrenNodes(currentTreeNode, treeView);
        }
        if ((Boolean) this.getModel().getValue("eafc_check_childnode") && !treeView.getTreeState().getCheckedNodeIds().contains(evt.getNodeId())) {
            TreeNode currentTreeNode = rootNode.getTreeNode(evt.getNodeId().toString(), 5);
            uncheckAllChildrenNodes(currentTreeNode, treeView);
        }
    }

    /**
     * 选中所有子节点
     */
    private void checkAllChildrenNodes(TreeNode treeNode, TreeView treeView) {
        // 待处理节点队列（尾部追加，头部取出）
        Deque<TreeNode> nodeQueue = new LinkedList<>();
        // Breadth-first walk: pop takes from the head and addAll appends at the tail. For a node
        // with children A and B, where A has child A1, the batch is A, B, A1 and the count is 3.
        // The start node itself is not added, and an exception during the walk returns before
        // anything is checked.
        List<TreeNode> batchNodes = new ArrayList<>();

        int currentProcessCount = 0;
        long startTime = System.currentTimeMillis();

        // 初始化队列：只添加非空的子节点列表
        List<TreeNode> children = treeNode.getChildren();
        if (children != null && !children.isEmpty()) {
            nodeQueue.addAll(children);
        }

        // 核心迭代（while+队列）：每次 pop 头部节点处理
        while (!nodeQueue.isEmpty()) {
            try {
                // 取出当前待处理节点
                TreeNode currentNode = nodeQueue.pop();
                currentProcessCount++;

                // 批量收集：暂存节点，提交时一次刷新（避免每节点刷新UI）
                batchNodes.add(currentNode);

                // 将子节点追加到队列尾部
                List<TreeNode> childNodes = currentNode.getChildren();
                if (childNodes != null && !childNodes.isEmpty()) {
                    nodeQueue.addAll(childNodes);
                }
            } catch (Exception e) {
                logger.error("迭代遍历子节点异常", e);
                return;
            }
        }

        // 一次性提交所有节点：减少UI刷新
        if (!batchNodes.isEmpty()) {
            // One checkNodes call covers the whole batch instead of one call per node.
            treeView.checkNodes(batchNodes);
        }

        long totalCost = System.currentTimeMillis() - startTime;
        logger.info("本次共处理勾选节点数：" + currentProcessCount + "，总耗时：" + totalCost + "毫秒");
    }

    /**
     * 取消选中所有子节点
     */
    private void uncheckAllChildrenNodes(TreeNode treeNode, TreeView treeView) {
        // 待处理节点队列（尾部追加，头部取出）
        Deque<TreeNode> nodeQueue = new LinkedList<>();
        // Same breadth-first walk as checkAllChildrenNodes, but it gathers ids because
        // uncheckNodes takes ids rather than nodes.
        List<String> batchNodes = new ArrayList<>();

        int currentProcessCount = 0;
        long startTime = System.currentTimeMillis();

        // 初始化队列：只添加非空的子节点列表
        List<TreeNode> children = treeNode.getChildren();
        if (children != null && !children.isEmpty()) {
            nodeQueue.addAll(children);
        }

        // 核心迭代（while+队列）：每次 pop 头部节点处理
        while (!nodeQueue.isEmpty()) {
            try {
                // 取出当前待处理节点
                TreeNode currentNode = nodeQueue.pop();
                currentProcessCount++;

                // 批量收集：暂存节点，提交时一次刷新（避免每节点刷新UI）
                batchNodes.add(currentNode.getId());

                // 将子节点追加到队列尾部
                List<TreeNode> childNodes = currentNode.getChildren();
                if (childNodes != null && !childNodes.isEmpty()) {
                    nodeQueue.addAll(childNodes);
                }
            } catch (Exception e) {
                logger.error("迭代遍历子节点异常", e);
                return;
            }
        }

        // 一次性提交所有节点：减少UI刷新
        if (!batchNodes.isEmpty()) {
            treeView.uncheckNodes(batchNodes);
        }

        long totalCost = System.currentTimeMillis() - startTime;
        logger.info("本次共处理取消勾选节点数：" + currentProcessCount + "，总耗时：" + totalCost + "毫秒");
    }

    /**
     * 排除业务单据、单据附件节点
     *
     * @param idSuffix 节点id
     */
    private boolean checkClickItem(String idSuffix) {
        // Returns true for file nodes only, so folders are matched by the fixed suffixes of their
        // ids. Voucher folders end in "bill", "bank", "voucherInvoice", "voucherAppend" or
        // "voucherImage", and bill folders in "billAppend", "billInvoice", "billImage" or
        // "billBank". Asset folders end in "assetsCardAppend" or "assetsCardImage", the root key
        // is "root", and custom-business folders end with the special marker. Example:
        // "123voucherInvoice" ends with "Invoice" and gives false, while "456" gives true. A null
        // suffix gives false.
        boolean isFile = true;
        if (null != idSuffix) {
            if (idSuffix.endsWith("bill")) isFile = false;
            if (idSuffix.endsWith("Invoice")) isFile = false;
            if (idSuffix.endsWith("bank")) isFile = false;
            if (idSuffix.endsWith("Bank")) isFile = false;
            if (idSuffix.endsWith("Append")) isFile = false;
            if (idSuffix.endsWith("root")) isFile = false;
            if (idSuffix.endsWith("Image")) isFile = false;
            if (idSuffix.endsWith("FPY-EAFC-CUS-BUS-TYPE-SPECIAL")) isFile = false;
        } else {
            isFile = false;
        }
        return isFile;
    }

    /**
     * Handles toolbar items by key. eafc_bar_export does nothing here, while print, mode switch,
     * batch print, relation view, add-file and refresh are handled below.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("eafc_bar_export".equals(key)) {
            // 导出按钮在此不做处理
        } else if ("eafc_bar_print".equals(key)) {
            // 查询参数判断是否是链接登录
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Object isLinkLogin = formShowParameter.getCustomParam("isLinkLogin");
            // isLinkLogin must be the String "true"; a Boolean value is not equal to it and takes
            // the normal print path. The print counter update that follows runs after both paths,
            // but it only changes data for link-login pages.
            if (ObjectUtil.isNotNull(isLinkLogin) && "true".equals(isLinkLogin)) {
                printFiles();
            } else {
                printSelectFiles();
            }
            // 添加打印次数
            updatePrintTimes();

        } else if ("eafc_bar_switch".equals(key)) {
            // 点击切换工具，切换树形视图模式
            String cacheMulti = this.getView().getPageCache().get(CACHE_TREEVIEW_MULTI);
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            // The cached flag, not the control, records the mode, so with no cache the first click
            // goes to multi-select. The eafc_check_multi checkbox in beforePropertyChanged changes
            // the tree mode without touching this flag.
            if (Boolean.TRUE.toString().equals(cacheMulti)) {
                // 点击工具之前为多选模式，点击后切换为单选模式
                treeView.setMulti(false);
                this.getView().getPageCache().put(CACHE_TREEVIEW_MULTI, Boolean.FALSE.toString());

            } else {
                // 点击工具之前为单选模式，点击后切换为多选模式
                treeView.setMulti(true);
                this.getView().getPageCache().put(CACHE_TREEVIEW_MULTI, Boolean.TRUE.toString());

            }


        } else if ("eafc_batch_print".equals(key)) {
            // 批量打印
            batchPrintFiles();
        } else if ("check_relation".equals(key)) {
            // 勾稽功能
            // 判断复选框是否选中，若选中提示启用单选
            if ((Boolean) this.getModel().getValue("eafc_check_multi")) {
                // Relation view and add-file act on the focused node, so both are refused while
                // the multi-select checkbox is on.
                this.getView().showTipNotification(ResManager.loadKDString("请先关闭启用多选！", "FormVoucherDetailsFormPlugin_67", "eafc-fr", new Object[0]));
                return;
            }
            checkRelation();
        } else if ("eafc_add_file".equals(key)) {
            // 添加文件
            // 判断复选框是否选中，若选中提示启用单选
            if ((Boolean) this.getModel().getValue("eafc_check_multi")) {
                this.getView().showTipNotification(ResManager.loadKDString("请先关闭启用多选！", "FormVoucherDetailsFormPlugin_67", "eafc-fr", new Object[0]));
                return;
            }
            selectFileToAdd();
        } else if (KEY_REFRESH_BTN.equals(key)) {
            handleRefreshTree();

        }
    }

    /**
     * 打印当前选中的文件
     */
    private void printSelectFiles() {
        // Prints the checked file nodes, or the focused node when none are checked, by sending
        // their ids to PrintTaskHelper as a print task.
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        TreeNode rootNode = getCacheRootNode();
        // 若未勾选任何节点（单选模式），则取当前聚焦节点
        if (checkedNodeIds.isEmpty()) {
            String focusNodeId = treeState.getFocusNodeId();
            if (StringUtil.isNotBlank(focusNodeId)) {
                // Adds to the list returned by getCheckedNodeIds, so the fallback id joins that
                // same list.
                checkedNodeIds.add(focusNodeId);
            }
        }
        if (checkedNodeIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要打印的文件！", "FormVoucherDetailsFormPlugin_printSelect", "eafc-fr", new Object[0]));
            return;
        }
        // 根据checkedNodeIds获取所有选中的树节点
        List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
        Map<String, Set<Long>> filesMap = new HashMap<>();
        Set<Long> invoiceIds = new HashSet<>();
        Set<Long> entryFileIds = new HashSet<>();
        for (TreeNode treeNode : treeNodes) {
            // 从树节点的 id 中提取真实主键
            String primaKeyStr = treeNode.getId();
            primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
            // Folder and root nodes are skipped, and every remaining id key is parsed as a Long.
            if (checkClickItem(primaKeyStr)) {
                Long primaKey = Long.valueOf(primaKeyStr);
                // 区分是票据节点还是普通文件节点
                if (FileViewTreeEnum.VOUCHER_INVOICE.getType().equals(treeNode.getType())
                        || FileViewTreeEnum.BILL_INVOICE.getType().equals(treeNode.getType()) ||
                        FileViewTreeEnum.ROOT_INVOICE.getType().equals(treeNode.getType())
                ) {
                    invoiceIds.add(primaKey);
                } else {
                    entryFileIds.add(primaKey);
                }
            }
        }
        // Only non-empty groups are put in the map, under "invoice" and "entryfile". A selection
        // made only of folders therefore ends with the nothing-to-print tip below.
        if (!invoiceIds.isEmpty()) {
            filesMap.put("invoice", invoiceIds);
        }
        if (!entryFileIds.isEmpty()) {
            filesMap.put("entryfile", entryFileIds);
        }
        if (filesMap.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可打印的文件！", "FormVoucherDetailsFormPlugin_printEmpty", "eafc-fr", new Object[0]));
            return;
        }
        // 提交打印报表任务
        String taskNamePrefix = ResManager.loadKDString("批量调阅", "FormVoucherDetailsFormPlugin_taskName01", "eafc-fr", new Object[0]) + "_" +
                ResManager.loadKDString("打印", "FormVoucherDetailsFormPlugin_taskName02", "eafc-fr", new Object[0]);
        // The task name is the two localized words joined by an underscore.
        PrintTaskHelper.createPrintTask(filesMap, this.getView(), taskNamePrefix);
    }


    /**
     * 更新下载次数
     */
    private void updateDownLoadTimes() {
        // 查询参数判断是否是链接登录
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Only link-login pages that have both an applyno and a loginUser parameter count
        // downloads; other pages return without any change.
        Object isLinkLogin = formShowParameter.getCustomParam("isLinkLogin");
        if (ObjectUtil.isNotNull(isLinkLogin) && "true".equals(isLinkLogin)) {
            Object applyNo = formShowParameter.getCustomParam("applyno");
            Object loginUser = formShowParameter.getCustomParam("loginUser");
            if (ObjectUtil.isNotNull(applyNo) && ObjectUtil.isNotNull(loginUser)) {
                // 查询调阅管理
                DynamicObject borrowManage = queryBorrowManageByApplyNo(String.valueOf(applyNo));
                DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
                coll.forEach(entry -> {
                    if (entry.getString("eafc_borrowphone").equals(String.valueOf(loginUser))) {
                        entry.set("downloadtimes", entry.getInt("downloadtimes") + 1);
                    }
                });
                SaveServiceHelper.update(borrowManage);
            }
        }

    }

    /**
     * 更新打印次数
     */
    private void updatePrintTimes() {
        // 查询参数判断是否是链接登录
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Same flow as updateDownLoadTimes, but the printtimes counter of the matching borrow
        // entries is raised and saved.
        Object isLinkLogin = formShowParameter.getCustomParam("isLinkLogin");
        if (ObjectUtil.isNotNull(isLinkLogin) && "true".equals(isLinkLogin)) {
            Object applyNo = formShowParameter.getCustomParam("applyno");
            Object loginUser = formShowParameter.getCustomParam("loginUser");
            if (ObjectUtil.isNotNull(applyNo) && ObjectUtil.isNotNull(loginUser)) {
                // 查询调阅管理
                DynamicObject borrowManage = queryBorrowManageByApplyNo(String.valueOf(applyNo));
                DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
                coll.forEach(entry -> {
                    if (entry.getString("eafc_borrowphone").equals(String.valueOf(loginUser))) {
                        entry.set("printtimes", entry.getInt("printtimes") + 1);
                    }
                });
                SaveServiceHelper.update(borrowManage);
            }
        }
    }

	/**
	 * 添加附件
	 */
	public void selectFileToAdd() {
		// Lets the user add files to the voucher or bill behind the focused file node, and its key
		// must be numeric. Nodes under attachment, invoice or image folders are refused, and so
		// are invoices directly under the root. The key is then looked up as an eafc_base_bill
		// entry-file id, and the PZ or DY business number picks the add form.
		TreeView treeView = getControl(KEY_TREECONTROL);
		// 获取树的状态
		TreeView.TreeState treeState = treeView.getTreeState();
		// 获取当前焦点节点的信息
		Map<String, Object> focusNodeMap = treeState.getFocusNode();
		// Only the focus node is read. A focus id without an underscore was not built by
		// createNodeId, so it is not a file node.
		String id = (String) focusNodeMap.get("id");
		if (!id.contains("_")) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要添加附件的数据！", "FormVoucherDetailsFormPlugin_9", "eafc-fr", new Object[0]));
			return;
		}
		// Example: "9ab…_778899" gives "778899". A folder key such as "778899billAppend" fails the
		// digits-only test and reaches the last tip.
		String fidStr = id.split("_")[1];
		if (fidStr.matches("\\d+")) {
			Long fid = Long.valueOf(fidStr);
			// 根据当前选中节点的父节点是否发票、影像判断是否禁止添加附件--其他分类类型均可添加附件
			String parentid = (String) focusNodeMap.get("parentid");
			boolean isInvoice=false;
			// Parent ids are folder ids, so their suffix tells which folder the node sits in. A
			// parent ending in "root" means the node is a cover directly under the root.
			if(parentid.contains("Append")){
				getView().showTipNotification(ResManager.loadKDString("该页面仅可选择凭证或单据进行附件的补充", "FormVoucherDetailsFormPlugin_10", "eafc-fr", new Object[0]));
				return;
			}else if(parentid.contains("root")){
				//判断是否为发票
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_invoice", "eafc_business.number", new QFilter[]{new QFilter("id", "=", fid)});
				// Under the root, an invoice record with business number FP marks an invoice tree,
				// and invoices cannot take added files.
				if(dynamicObjects.length>0){
					if(dynamicObjects[0].getString("eafc_business.number").equals("FP")){
						isInvoice = true;
					}
				}
			}
			if (parentid.contains("Invoice") || parentid.contains("Image") || isInvoice) {
				getView().showTipNotification(ResManager.loadKDString("该页面仅可选择凭证或单据进行附件的补充", "FormVoucherDetailsFormPlugin_10", "eafc-fr", new Object[0]));
				return;
			}
			// 查询关联附件
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill",
					"id,eafc_business.number", new QFilter[] { new QFilter("eafc_entryfile.id", "=", fid) });
			// Bills owning an entry file with this id are loaded with their id and business
			// number; none found ends with a tip.
			if (dynamicObjects.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("该文件不存在！", "FormVoucherDetailsFormPlugin_11", "eafc-fr", new Object[0]));
				return;
			} else if (dynamicObjects.length > 1) {
				// With more than one match the tip is shown, but processing continues with the
				// first bill.
				this.getView().showTipNotification(ResManager.loadKDString("该文件存在多个！", "FormVoucherDetailsFormPlugin_12", "eafc-fr", new Object[0]));
			}
			// 根据分类类型匹配打开录入界面--如果选中的节点为凭证--打开凭证录入界面--单据则打开对应的单据录入界面
			if (dynamicObjects[0].getString("eafc_business.number").equals("PZ")) {
				// The bill's own id, not the file id, is passed on so that the add form opens for
				// the owning record.
				fid = (Long) dynamicObjects[0].get("id");
				openAddForm("PZ", fid);
			} else if (dynamicObjects[0].getString("eafc_business.number").equals("DY")) {
				fid = (Long) dynamicObjects[0].get("id");
				openAddForm("DY", fid);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("该页面仅可选择凭证或单据进行附件的补充", "FormVoucherDetailsFormPlugin_10", "eafc-fr", new Object[0]));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要添加附件的数据！", "FormVoucherDetailsFormPlugin_9", "eafc-fr", new Object[0]));
		}
	}

	private void openAddForm(String busNum, Object id) {
		// Opens the sort-file form for a voucher (PZ) or bill (DY) record in add mode, as a 700 by
		// 350 modal. It bypasses right checks for the matching entity and passes the page filter's
		// organization as the focus organization. The close callback id eafc_add_file makes
		// closedCallBack clear the tree afterwards.
		Long arcOrgId = PageUtils.getViewFilterOrgId(getView());
		BusinessTypeConfig typeConfig = new BusinessTypeConfig();
		BusinessTypeDto businessTypeDto = typeConfig.getBusinessObjByBusNum(busNum);
		// Returns with a tip when no business type is configured for busNum.
		if(businessTypeDto==null){
			this.getView().showTipNotification(ResManager.loadKDString("无法获取当前分类类型", "FormVoucherDetailsFormPlugin_13", "eafc-fr", new Object[0]));
			return;
		}
		// A busNum other than PZ or DY leaves both entityTypeId and the form id unset.
		String entityTypeId = null;
		if (busNum.equals("PZ")) {
			entityTypeId = "eafc_voucher";
		} else if (busNum.equals("DY")) {
			entityTypeId = "eafc_bill";
		}
		// Created as a BillShowParameter so that the primary key can be set on it.
		FormShowParameter bsp = new BillShowParameter();
		if (null != id) {
			((BillShowParameter) bsp).setPkId(id);
		}
		if (busNum.equals("PZ")) {
			bsp.setFormId("eafc_voucher_sort_file");
		} else if (busNum.equals("DY")) {
			bsp.setFormId("eafc_bill_sort_file");
		}
		bsp.setHasRight(true);
		bsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", entityTypeId);
		bsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
		// 设置参数 添加档案
		bsp.setCustomParam("eafc_add_file", "1");
		bsp.setCaption(ResManager.loadKDString("附件列表", "FormVoucherDetailsFormPlugin_14", "eafc-fr", new Object[0]));
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		bsp.setStatus(OperationStatus.ADDNEW);
		bsp.setCloseCallBack(new CloseCallBack(this, "eafc_add_file"));

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("350");
		styleCss.setWidth("700");
		bsp.getOpenStyle().setInlineStyleCss(styleCss);
		if (Objects.nonNull(id)) {
			// The record is loaded to read eafc_source_system. When that equals the localized
			// transfer-receive text, the form opens read-only (VIEW) instead of ADDNEW.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityTypeId);
			if (Objects.nonNull(dynamicObject) && dynamicObject.containsProperty("eafc_source_system")) {
				String sourceSystem = dynamicObject.getString("eafc_source_system");
				if (ResManager.loadKDString("移交接收", "FormVoucherDetailsFormPlugin_15", "eafc-fr", new Object[0])
						.equals(sourceSystem)) {
					bsp.setStatus(OperationStatus.VIEW);
				}
			}
		}
		bsp.setShowTitle(true);
		this.getView().showForm(bsp);
	}

	/**
	 * 查档--档案关系
	 */
	public void checkRelation() {
		// Opens the archival-relation page for the focused node, and the node key must be numeric.
		// Nodes in attachment folders are refused, and nodes in image folders go on only when the
		// key is an invoice id. Invoices are passed with their invoice id and businessType FP;
		// anything else is passed as the owning base bill id with NOFP.
		TreeView treeView = this.getControl(KEY_TREECONTROL);
		// 获取树的状态
		TreeView.TreeState treeState = treeView.getTreeState();
		// 获取当前焦点节点的信息
		Map<String, Object> focusNodeMap = treeState.getFocusNode();
		String id = (String) focusNodeMap.get("id");
		if (!id.contains("_")) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要查看关系的数据！", "FormVoucherDetailsFormPlugin_16", "eafc-fr", new Object[0]));
			return;
		}
		String fidStr = id.split("_")[1];
		if (fidStr.matches("\\d+")) {
			Long fid = Long.valueOf(fidStr);
			// 根据当前选中节点的父节点是否附件、影像判断是否禁止查看档案关系
			String parentid = (String) focusNodeMap.get("parentid");
			boolean isInvoice=false;
			if(parentid.contains("Append")){
				getView().showTipNotification(ResManager.loadKDString("仅可选择单据封面、记账凭证、银行回单、发票查看档案关系", "FormVoucherDetailsFormPlugin_17", "eafc-fr", new Object[0]));
				return;
			}else if(parentid.contains("Image")){
				// An image-folder node may hold an invoice id from getImageInvoiceTreeNode or an
				// entry-file id; only the invoice case continues.
				DynamicObject[] invoiceObjects = BusinessDataServiceHelper.load("eafc_invoice",
						"id", new QFilter[] { new QFilter("id", "=", fid) });
				if(invoiceObjects!=null && invoiceObjects.length>0){
					isInvoice = true;
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("影像文件不支持查看关系", "FormVoucherDetailsFormPlugin_70", "eafc-fr", new Object[0]));
					return;
				}
			}
			//是否为发票
			if (parentid.contains("root")) {
				//判断是否为发票
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_invoice", "eafc_business.number", new QFilter[]{new QFilter("id", "=", fid)});
				// Covers directly under the root count as invoices when their business number is
				// FP.
				if (dynamicObjects.length > 0) {
					if (dynamicObjects[0].getString("eafc_business.number").equals("FP")) {
						isInvoice = true;
					}
				}
			}
			// 页面跳转--根据fid查看是否有对应的档案
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eafc_archival_relation");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// A parent id containing "Invoice" marks a voucher or bill invoice folder, whose
			// children hold invoice ids.
			if (parentid.contains("Invoice") || isInvoice) {
				// 直接将发票id传入
				formShowParameter.setCustomParam("fid", fid);
				//业务类型
				formShowParameter.setCustomParam("businessType","FP");
			} else {
				// 查询关联附件--通过businessType标识在打开页面进行判断
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill", "id",
						new QFilter[]{new QFilter("eafc_entryfile.id", "=", fid)});
				if (dynamicObjects.length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("该文件不存在！", "FormVoucherDetailsFormPlugin_11", "eafc-fr", new Object[0]));
					return;
				} else if (dynamicObjects.length > 1) {
					// Several owning bills give a tip, but the first one is still opened.
					this.getView().showTipNotification(ResManager.loadKDString("该文件存在多个！", "FormVoucherDetailsFormPlugin_12", "eafc-fr", new Object[0]));
				}
				fid = (Long) dynamicObjects[0].get("id");
				formShowParameter.setCustomParam("fid", fid);
				formShowParameter.setCustomParam("businessType","NOFP");
			}
			this.getView().showForm(formShowParameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要查看关系的数据！", "FormVoucherDetailsFormPlugin_16", "eafc-fr", new Object[0]));
		}
	}

	private void printFiles() {
		// Print path for link-login pages. It builds one FileDto per file node, asks
		// FilePrintServiceImpl for PDF urls using the page's watermark settings, and opens each
		// url. The hash set starts empty on every call and is handed to the service.
		Set<String> printHashes = Collections.synchronizedSet(new HashSet<>());
		TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
		TreeView.TreeState treeState = treeView.getTreeState();
		List<String> checkedNodeIds = treeState.getCheckedNodeIds();
		TreeNode rootNode = getCacheRootNode();
		// With no checked nodes the focused node is used; with neither, the file list stays empty.
		if (checkedNodeIds.isEmpty()) {
			//获取焦点ID
			String focusNodeId = treeState.getFocusNodeId();
			if (StringUtil.isNotBlank(focusNodeId)) {
				checkedNodeIds.add(focusNodeId);
			}
		}
		//按选中ID获取树节点
		List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
		List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
		for (TreeNode treeNode : treeNodes) {
			//获取数据id
			String primaKeyStr = treeNode.getId();
			primaKeyStr=primaKeyStr.substring(primaKeyStr.indexOf("_")+1);
			//判断是否可点击--
			if (checkClickItem(primaKeyStr)) {
				Long primaKey = Long.parseLong(primaKeyStr);
				//调用打印
				FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
				//发票与非发票分别设置表单
				if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
						|| treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
					// Invoice nodes print from eafc_invoice by invoice id; every other file node
					// prints from eafc_base_bill by entry-file id.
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
		String waterMarkJson = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_JSON");
		String waterMarkRemark = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
		Object waterMarkUserIdObj = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
		Long waterMarkUserId = null;
		if (Objects.nonNull(waterMarkUserIdObj)) {
			if (waterMarkUserIdObj instanceof Integer) {
				waterMarkUserId = ((Integer) waterMarkUserIdObj).longValue();
			}
			if (waterMarkUserIdObj instanceof Long) {
				waterMarkUserId = (Long) waterMarkUserIdObj;
			}
		}
		FilePrintServiceImpl printService = new FilePrintServiceImpl(orgId, userId,
				waterMarkJson, waterMarkRemark, waterMarkUserId);
		try {
			List<String> cachePdfList = printService.printFileToPdf(fileDtoList, printHashes);
			// A null result is turned into a business exception, and so is an IOException from the
			// service.
			if (cachePdfList == null) {
				throw new KDBizException(ResManager.loadKDString("打印文件出错!", "FormVoucherDetailsFormPlugin_18", "eafc-fr", new Object[0]));
			}
			for (String pdfUrl : cachePdfList) {
				this.getView().openUrl(pdfUrl);
			}
		} catch (IOException e) {
			throw new KDBizException(ResManager.loadKDString("打印文件io流出错!", "FormVoucherDetailsFormPlugin_19", "eafc-fr", new Object[0]));
		}
	}

	/**
	 *
	 * 批量打印每个文件
	 * 分别打印每个文件--三方接口打印
	 */
	private void batchPrintFiles() {
		// Batch print without watermarks, where the PrintType setting picks the method. "1" merges
		// files into PDFs and sends their download urls to PrintShieldService. "2" keeps files
		// separate and opens a task list page with their info, and any other value throws.
		// afterCreateNewData hides this button when PrintType is null or "0".
		Set<String> printedHashes = Collections.synchronizedSet(new HashSet<>());
		TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
		TreeView.TreeState treeState = treeView.getTreeState();
		List<String> checkedNodeIds = treeState.getCheckedNodeIds();
		TreeNode rootNode = getCacheRootNode();
		if (checkedNodeIds.isEmpty()) {
			//获取焦点ID
			String focusNodeId = treeState.getFocusNodeId();
			if (StringUtil.isNotBlank(focusNodeId)) {
				checkedNodeIds.add(focusNodeId);
			}
		}
		//按选中ID获取树节点
		List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
		List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
		for (TreeNode treeNode : treeNodes) {
			//获取数据id
			String primaKeyStr = treeNode.getId();
			primaKeyStr=primaKeyStr.substring(primaKeyStr.indexOf("_")+1);
			//判断是否可点击
			if (checkClickItem(primaKeyStr)) {
				Long primaKey = Long.parseLong(primaKeyStr);
				//调用打印
				FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
				//发票与非发票分别设置表单
				if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
						|| treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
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

		FilePrintServiceImpl printService = new FilePrintServiceImpl(orgId, userId);
		try {
			// 判断打印方式
			String printType = ConfigHelper.getValue("PrintType");
			if("1".equals(printType)) {
				List<String> cachePdfList = printService.printFileToPdf(fileDtoList, printedHashes);
				if (cachePdfList == null) {
					throw new KDBizException(ResManager.loadKDString("打印文件出错!", "FormVoucherDetailsFormPlugin_18", "eafc-fr", new Object[0]));
				}
				// The job id is derived from the current time formatted as yyyyMMddHHmmssSSS.
				String jobID = StringUtil.substring(DateUtils.format(new Date(), "yyyyMMddHHmmssSSS"), 0, -1);
				// Each url's "tempfile/print.do" part is replaced with "tempfile/download.do"
				// before the list goes to the print service.
				List<String> newCachePdfList = new ArrayList<>(cachePdfList);
				// 将url中的print.do都换成download.do
				PrintShieldService printShieldService = new PrintShieldService(jobID, newCachePdfList.stream().map(cachePdf -> cachePdf.replaceAll("tempfile/print.do", "tempfile/download.do")).collect(Collectors.toList()));
				printShieldService.print();
				// 提示正在打印中
				getView().showMessage(ResManager.loadKDString("正在打印中...", "FormVoucherDetailsFormPlugin_20", "eafc-fr", new Object[0]));
			}else if("2".equals(printType)){
				// 不合并PDF处理
				JSONArray fileInfoArray = printService.printFileToPdfNotMerge(fileDtoList);
				// An empty array of file info is treated as a print failure.
				if(fileInfoArray.isEmpty()){
					throw new KDBizException(ResManager.loadKDString("打印文件出错!", "FormVoucherDetailsFormPlugin_18", "eafc-fr", new Object[0]));
				}
				//将所有的文件信息传到下一页处理
				String jobID = StringUtil.substring(DateUtils.format(new Date(), "yyyyMMddHHmmssSSS"), 0, -1);
				final FormShowParameter fsp = new FormShowParameter();
				fsp.setCustomParam("jobID", jobID);
				fsp.setCustomParam("fileInfoArray", fileInfoArray);
				fsp.setFormId("fpy_third_print_task_list");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setShowTitle(true);
				// 打开打印任务列表
				getView().showForm(fsp);
			}else{
				throw new KDBizException(ResManager.loadKDString("不支持的打印方式:","FormVoucherDetailsFormPlugin_21", "eafc-fr", new Object[0])+printType);
			}
        } catch (IOException e) {
			throw new KDBizException(ResManager.loadKDString("打印文件io流出错:","FormVoucherDetailsFormPlugin_22", "eafc-fr", new Object[0])+e.getMessage());
		}
	}

    @Override
    public void initialize() {
        // Registers the countdown listener and sets the filter container to the
        // eafc_volumefile_filter form. filterContainerInit and the search click read that form's
        // combo properties for captions and values.
        super.initialize();
        CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
        countDown.addCountDownListener(this);
        FilterContainer filterContainer = this.getControl(FILTERCONTAINERAP);
        if (filterContainer != null) {
            filterContainer.setBillFormId("eafc_volumefile_filter");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);

        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // When the page is opened with eafcdetailviewId, the real parameters come from a
        // DetailViewDto in the shared cache, keyed CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + id. A
        // missing entry cancels the open with an expired-parameter message. Otherwise its bill ids
        // become the voucherId list. Business type "99" sets sourceType "3", which showDetailTree
        // and updateRoot read as invoice data (FP).
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String detailViewId = showParameter.getCustomParam("eafcdetailviewId");
        if (StringUtil.isNotBlank(detailViewId)) {

            String detailViewDtoStr = CacheHelper.get(CacheDbEnum.EAFC,
                    CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + detailViewId);
            if (StringUtil.isBlank(detailViewDtoStr)) {
                e.setCancelMessage(ResManager.loadKDString("当前入参已过期",
                        "FormVoucherDetailsFormPlugin_23", "eafc-fr", new Object[0]));
                e.setCancel(true);
                return;
            }
            DetailViewDto detailViewDto = JSONObject.parseObject(detailViewDtoStr, DetailViewDto.class);
            List<String> billIds = detailViewDto.getBillIds();
            String businessType = detailViewDto.getBusinessType();
            showParameter.setCustomParam("voucherId", billIds);
            if ("99".equals(businessType)) {
                showParameter.setCustomParam("sourceType", "3");
            }
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the initial layout. The hide-detail button and eafc_flexpanelap12 start hidden, and
        // the include-children checkbox stays hidden until multi-select is turned on in
        // beforePropertyChanged.
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{KEY_HIDE_DETAIL_BTN, "eafc_flexpanelap12"});
        this.getView().setVisible(false, new String[]{"eafc_check_childnode"});
        String businessNum = this.getView().getFormShowParameter().getCustomParam("CUS_TYPE_BUSINESS_NUM");//业务对象编码
        // Caches the business type for CUS_TYPE_BUSINESS_NUM so that getBusinessTypeDto can read
        // it later.
        if (StringUtil.isNotBlank(businessNum)) {//初始化业务对象缓存
            BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessNum);
            this.getView().getPageCache().put(CACHE_BUSINESS_DTO, JSONObject.toJSONString(businessTypeDto));
        }
        String printType = ConfigHelper.getValue("PrintType");//批量打印按钮
        // The batch print button is shown only when PrintType is set to something other than "0".
        if (printType == null || "0".equals(printType)) {
            this.getView().setVisible(false, new String[]{"eafc_batch_print"});
        } else {
            this.getView().setVisible(true, new String[]{"eafc_batch_print"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Builds the tree before data binding, then applies visibility flags taken from the open
        // parameters.
        super.beforeBindData(e);


        showDetailTree();
        Object allowDownload = this.getView().getFormShowParameter().getCustomParam("eafc_allow_download");
        // eafc_allow_download and isallowprint must be Boolean values when given, because they are
        // cast to boolean. When absent, the buttons keep their form defaults.
        if (ObjectUtil.isNotNull(allowDownload)) {
            boolean isDownload = (boolean) allowDownload;
            this.getView().setVisible(isDownload, new String[]{"eafc_bar_export"});
        }
        Object allowPrint = this.getView().getFormShowParameter().getCustomParam("isallowprint");
        if (ObjectUtil.isNotNull(allowPrint)) {
            boolean isPrint = (boolean) allowPrint;
            this.getView().setVisible(isPrint, new String[]{"eafc_bar_print"});
        }

        //借阅管理过来的档案隐藏文件的编辑功能
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            String entityId = parentView.getEntityId();
            if("eafc_aruse_borrow_apply".equals(entityId)||"fpy_borrow_manage".equals(entityId)){
                this.getView().setVisible(false, new String[]{"check_relation","eafc_add_file"});
            }
        }
    }

    private void showDetailTree() {
        // Loads the records named by the voucherId parameter and shows them as a tree. The
        // relation button needs isVoucherRelation "1", and add-file also needs idPrePool "1". The
        // data type is FP when sourceType is "3"; otherwise it is the first id's eafc_base_bill
        // business number, or PZ when that is blank. Missing data closes the page. Otherwise the
        // first cover is focused and previewed, and the tree is cached for later handlers.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isVoucherRelation = formShowParameter.getCustomParam("isVoucherRelation");
        if (StringUtil.isNotBlank(isVoucherRelation) && isVoucherRelation.equals("1")) {
            this.getView().setVisible(true, new String[]{"check_relation"});
            String idPrePool = formShowParameter.getCustomParam("idPrePool");
            if (StringUtil.isNotBlank(idPrePool) && idPrePool.equals("1")) {
                this.getView().setVisible(true, new String[]{"eafc_add_file"});
            } else {
                this.getView().setVisible(false, new String[]{"eafc_add_file"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"check_relation"});
            this.getView().setVisible(false, new String[]{"eafc_add_file"});
        }
        List<Object> customParams = formShowParameter.getCustomParam("voucherId");
        // Duplicates are removed before the Long conversion, so they are compared as the raw
        // parameter objects; every value must be numeric text or a number.
        List<Long> billIdList = customParams.stream().distinct().map(v -> Long.valueOf(v.toString()))
                .collect(Collectors.toList());

        String businessType = "";
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        if (null != sourceType && "3".equals(String.valueOf(sourceType))) {//通过页面传参，区分是单据还是发票
            businessType = "FP";
        } else {//根据业务id查询业务对象编码
            // Only the first id is queried, and its business number decides how the whole batch is
            // loaded.
            DynamicObjectCollection collection = QueryServiceHelper.query("eafc_base_bill", "eafc_business.number",
                    new QFilter("id", "=", billIdList.get(0)).toArray());
            if (collection.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("所选数据不存在",
                        "FormVoucherDetailsFormPlugin_24", "eafc-fr", new Object[0]));//所选数据不存在
                this.getView().close();
                return;
            }
            businessType = collection.get(0).getString("eafc_business.number");
            if (StringUtil.isBlank(businessType)) {
                businessType = "PZ";
            }
        }

        logger.info("开始查询调阅数据！");
        ArcCollectionDataDto arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(billIdList,
                businessType, false, true);
        // DY data must yield at least one bill DTO, and any other type at least one voucher DTO;
        // otherwise the page shows a not-found message and closes.
        if ("DY".equalsIgnoreCase(businessType)) {
            if (arcDataDto.getBillDtoList().isEmpty()) {
                String message = ResManager.loadKDString("所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                        "eafc-fr", new Object[0]);
                this.getView().showMessage(message);//所选数据不存在
                this.getView().close();
                return;
            }
        } else {
            if (arcDataDto.getVoucherDtoList().isEmpty()) {
                String message = ResManager.loadKDString("所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                        "eafc-fr", new Object[0]);
                this.getView().showMessage(message);//所选数据不存在
                this.getView().close();
                return;
            }

        }

        // Same order as in updateRoot: create the DTO list, serialize the collection into the page
        // cache, then fill the DTOs with loadDtoData.
        List<ArcBaseDto> arcBaseDtos = arcDataDto.loadDto();
        //设置缓存
        putCacheArcCollectionDataDto(arcDataDto);
        arcDataDto.loadDtoData(arcBaseDtos);

        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        //获取业务信息
        List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
        List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();
        DynamicObject firstQueryObj = null;

        // Vouchers come first and bills after, so covers appear in that order under the root.
        List<ArcBaseDto> baseDtoList = new ArrayList<>();
        baseDtoList.addAll(voucherDtoList);
        baseDtoList.addAll(billDtoList);

        if (!voucherDtoList.isEmpty()) {
            ArcVoucherDto firstVoucherDto = voucherDtoList.get(0);
            firstQueryObj = firstVoucherDto.getQueryObj();
        } else {
            ArcBillDto firstBillDto = billDtoList.get(0);
            firstQueryObj = firstBillDto.getQueryObj();
        }
        // The first record's business number gives the BusinessTypeDto. Its form id picks the
        // cover enum, and that enum decides which branch getTreeRoot builds for every record in
        // the batch.
        String busNum = firstQueryObj.getString("eafc_business.number");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(businessTypeDto.getFormId());

        List<String> showNodeIds = new ArrayList<>();
        // A fresh FilterDto has an empty file-type list and null other lists, so getTreeRoot
        // builds the tree without pruning.
        FilterDto filterDto = new FilterDto();

        //构建树根节点
        logger.info("开始构建树节点！");

        TreeNode rootNode = getTreeRoot(filterDto, showNodeIds, baseDtoList, firstCoveEnum, businessTypeDto);
        // getTreeRoot returns null after showing a message and closing the page when some record
        // has no main file.
        if (rootNode == null) {
            return;
        }


        List<TreeNode> children = rootNode.getChildren();
        // The control only gets nodes when there is at least one cover, but the root is cached
        // below in either case.
        if (!children.isEmpty()) {
            treeView.addNode(rootNode);
            treeView.expand(rootNode.getId());
            TreeNode treeNode = rootNode.getChildren().get(0);
            //展开全部节点
            expandAllNode(rootNode, treeView);
            // Focus goes to the first cover, and its id is cached so that the countdown and
            // prev/next navigation start from there.
            treeView.focusNode(treeNode);
            getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(treeNode.getId()));
        }
        // The tree starts in single-select mode with the root shown and drag-and-drop enabled.
        treeView.setMulti(false);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        //预览默认文件
        showDefaultFile(firstQueryObj);

        //默认显示业务信息
        if (!children.isEmpty()) {
            TreeNode firstChild = rootNode.getChildren().get(0);
            // getTreeRoot already set the first cover's type, so showDefaultBusiness knows which
            // panels to fill for the first record.
            showDefaultBusiness(firstQueryObj.getPkValue(), firstChild);
        }
        putCacheRootNode(rootNode);
        logger.info("调阅完成！");
    }

    private TreeNode getTreeRoot(FilterDto filterDto, List<String> showNodeIds, List<ArcBaseDto> baseDtoList,
                                 FileViewTreeEnum firstCoveEnum, BusinessTypeDto businessTypeDto) {
        // Builds the root and one cover per record, with children chosen by the cover enum, then
        // prunes the tree with filterDto. Node ids carry the business keys that clicks and
        // printing parse, and showNodeIds collects ids along the way. A record without a main file
        // shows a message, closes the page and makes this method return null.
        String rootId = createNodeId("root");
        showNodeIds.add(rootId);//需要默认展开的节点

        String rootName = businessTypeDto.getName();
        // The root caption is the business type name with the record count, so three records give
        // "<name> (3)".
        TreeNode root = new TreeNode("", rootId, rootName + String.format(" (%s)", baseDtoList.size()));

        for (int i = 0; i < baseDtoList.size(); i++) {
            ArcBaseDto arcBaseDto = baseDtoList.get(i);

            // Drops invoices whose type the filter excludes before any node is built for this
            // record.
            filterDto.filterDtoList(arcBaseDto);
            //获取查询结果
            DynamicObject queryObj = arcBaseDto.getQueryObj();
            TreeNode cover = null;

            DynamicObjectCollection entryFileDyObjs = null;
            //验证主文件是否存在
            if (!"eafc_invoice".equals(businessTypeDto.getFormId())) {
                // Non-invoice records need at least one entry file; invoices are checked on
                // download_url only.
                entryFileDyObjs = queryObj.getDynamicObjectCollection("eafc_entryfile");

                if (CollectionUtils.isEmpty(entryFileDyObjs)) {
                    String message = ResManager.loadKDString("所选条目：", "FormVoucherDetailsFormPlugin_25",
                            "eafc-fr", new Object[0]) + queryObj.getString("eafc_file_sign")
                            + queryObj.getString("eafc_file_code") + ResManager.loadKDString("没有主文件，无法进行调阅",
                            "FormVoucherDetailsFormPlugin_26", "eafc-fr", new Object[0]);
                    this.getView().showMessage(message);//所选条目：，没有主文件，无法进行调阅
                    this.getView().close();
                    return null;
                }
            } else {
                String downloadUrl = queryObj.getString("download_url");
                if (StringUtil.isEmpty(downloadUrl)) {
                    String message = ResManager.loadKDString("所选发票：", "FormVoucherDetailsFormPlugin_27",
                            "eafc-fr", new Object[0]) + queryObj.getString("eafc_file_sign") + ResManager.loadKDString("没有主文件，无法进行调阅",
                            "FormVoucherDetailsFormPlugin_26", "eafc-fr", new Object[0]);
                    this.getView().showMessage(message);//所选发票：，没有主文件，无法进行调阅
                    this.getView().close();
                    return null;
                }
            }

            if (null != entryFileDyObjs) {
                //按 eafc_filetype 升序，再按 id 升序
                logger.info("批量调阅，按 eafc_filetype 升序，再按 id 升序");
                // Sorts in place by file type, then by id. Example: (type 2, id 5), (type 1, id
                // 9), (type 1, id 3) becomes (1, 3), (1, 9), (2, 5), so the entry with id 3 gives
                // the cover's node id and caption.
                entryFileDyObjs.sort(Comparator.comparing((DynamicObject a) -> a.getInt("eafc_filetype"))
                        .thenComparingLong(a -> a.getLong("id")));

                if (FileViewTreeEnum.VOUCHER_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    // The relation marker is appended when the voucher DTO reports that it is
                    // related.
                    if (arcBaseDto.isRelation()) {
                        text += ResManager.loadKDString(" 【关联】", "FormVoucherDetailsFormPlugin_28", "eafc-fr", new Object[0]);
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);

                    // Folder ids under a voucher cover are the raw file id plus a suffix, without
                    // a UUID prefix.
                    getVoucherTree(filterDto, (ArcVoucherDto) arcBaseDto, cover, filePkId, showNodeIds);
                    // fileTypeList holds the labels of file types left unselected in the filter.
                    // If the voucher cover label is among them, the cover stays only when it still
                    // has children; otherwise the cover is added.
                    if (!filterDto.getFileTypeList().isEmpty()) {//后端过滤文件
                        if (!filterDto.getFileTypeList().contains(ResManager.loadKDString("凭证-封面", "FormVoucherDetailsFormPlugin_29", "eafc-fr", new Object[0]))) {
                            root.addChild(cover);
                        } else if (cover.getChildren() != null && !cover.getChildren().isEmpty()) {
                            root.addChild(cover);
                        }
                    } else {
                        root.addChild(cover);
                    }
                } else if (FileViewTreeEnum.BILL_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    DynamicObject billObj = BusinessDataServiceHelper.loadSingle(queryObj.getPkValue(),
                            "eafc_bill");
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    // Any row in eafc_bill_relation that has this bill at either end adds the
                    // relation marker.
                    DynamicObject relation = getRelation(queryObj.getPkValue());
                    if (null != relation) {
                        text += ResManager.loadKDString(" 【关联】", "FormVoucherDetailsFormPlugin_28", "eafc-fr", new Object[0]);
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);

                    // Unlike the voucher branch, bill folders are prefixed with the cover's full
                    // node id.
                    getBillTree(filterDto, (ArcBillDto) arcBaseDto, cover, nodeId, showNodeIds);
                    if (!filterDto.getFileTypeList().isEmpty()) {//后端过滤文件
                        if (!filterDto.getFileTypeList().contains(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr", new Object[0]))) {
                            root.addChild(cover);
                        } else if (cover.getChildren() != null && !cover.getChildren().isEmpty()) {
                            root.addChild(cover);
                        }
                    } else {
                        root.addChild(cover);
                    }
                } else if (FileViewTreeEnum.ROOT_BANK == firstCoveEnum) {
                    //银行回单
                    getBnakTree(queryObj, entryFileDyObjs.get(0), root, showNodeIds, i);
                    // getBnakTree appends the receipt node to the root, so the root's last child
                    // is this record's cover.
                    cover = root.getChildren().get(root.getChildren().size() - 1);
                } else if (FileViewTreeEnum.ASSETSCARD == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = createNodeId(filePkId);
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    cover = new TreeNode(root.getId(), nodeId, text);

                    showNodeIds.add(nodeId);
                    root.addChild(cover);
                    getAssetsCardTree(filterDto, (ArcVoucherDto) arcBaseDto, cover, nodeId, showNodeIds);
                } else {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = createNodeId(filePkId);
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    cover = new TreeNode(root.getId(), nodeId, text);
                    showNodeIds.add(nodeId);
                    //获取所有附件信息
                    List<TreeNode> appendList = new ArrayList<>();
                    getVoucherAppend(
                            filterDto, (ArcVoucherDto) arcBaseDto, appendList, cover);
                    root.addChild(cover);
                    if (appendList.size() > 0) {
                        cover.addChildren(appendList);
                        for (TreeNode treeNode : appendList) {
                            treeNode.setType(FileViewTreeEnum.OTHER.getType());
                            showNodeIds.add(nodeId);
                        }
                    }
                }
            }
            //为发票类型，就是电子发票,没有子项目了，刚加在根节点下的最后一个节点就是本条发票
            if (FileViewTreeEnum.ROOT_INVOICE == firstCoveEnum) {
                // Invoice records reach this branch with entryFileDyObjs still null.
                // getInvoiceTree adds their node as the root's last child.
                getInvoiceTree(queryObj, root, showNodeIds);
                cover = root.getChildren().get(root.getChildren().size() - 1);
            }
            if (null != cover) {
                // The cover's type is overwritten with the batch's cover enum type.
                cover.setType(firstCoveEnum.getType());
                VoucherTreeNodeDto dto;
                // Receipt and invoice covers already carry data from their builders and keep it;
                // other covers get a new DTO keyed by the record id.
                if (null != cover.getData()) {
                    dto = VoucherTreeNodeDto.parse(cover.getData());
                } else {//节点无数据时新建
                    dto = new VoucherTreeNodeDto(queryObj.getString("id"), null, "beforeBindData");
                }
                int eafcEntityStatus = queryObj.getInt("eafc_entity_status");
                // Entity status 2 maps to VAR_2, and every other value to VAR_1.
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                //获取标签
                if ("eafc_invoice".equals(businessTypeDto.getFormId())) {//特殊处理发票
                    // Invoices keep their signs on the record itself; other records keep them on
                    // each entry file.
                    setInvoiceSignList(queryObj, dto);
                } else {
                    setSignList(queryObj, dto);
                }
                cover.setData(dto);
            }
        }

        // The voucher summary filter panel and its button are hidden for every non-voucher batch.
        if (firstCoveEnum != FileViewTreeEnum.VOUCHER_COVER) {
            //非凭证，隐藏凭证摘要过滤
            this.getView().setVisible(false, new String[]{"eafc_flexpanelap8", KEY_SH_FILTER_BTN});
        }
        // Pruning runs last, after all covers and folders exist.
        filterDto.filterRootTree(root);
        return root;
    }

    private void setInvoiceSignList(DynamicObject queryObj, VoucherTreeNodeDto dto) {
        // Reads the multi-value sign field of the given object, a whole record or a single entry
        // file, into a list of sign ids. With no signs, the DTO's sign list is left as it was.
        DynamicObjectCollection signs = queryObj.getDynamicObjectCollection("sign");
        if (signs != null && !signs.isEmpty()) {
            List<String> signIds = signs.stream().map(entry -> entry.getString("fbasedataid.id"))
                    .collect(Collectors.toList());
            dto.setSign(signIds);
        }
    }

  /**
   * 获取固定资产卡片中的所有节点
   * 
   * @param filterDto
   * @param voucherDto
   * @param linkParentNode
   * @param linkId
   * @param showNodeIds
   */
  private void getAssetsCardTree(FilterDto filterDto, ArcVoucherDto voucherDto, TreeNode linkParentNode, String linkId,
      List<String> showNodeIds) {
    // Builds an asset card's attachment and image folders; each is attached with a count caption
    // only when it has children. Attachments are typed ASSETSCARD_OTHER here. Image nodes keep the
    // OTHER type from getImageFileTreeNode, because this folder's caption matches neither the bill
    // nor the voucher image label.
    DynamicObject assetsCard = voucherDto.getQueryObj();
    // 【固定资产卡片-附件】
    TreeNode assetsCardAppend = new TreeNode(linkParentNode.getId(), linkId + "assetsCardAppend",
        ResManager.loadKDString("固定资产卡片-附件", "FormVoucherDetailsFormPlugin_30", "eafc-fr"));
    List<TreeNode> assetsCardAppendList = new ArrayList<>();
    // 附件，赋值到卡片-附件中
    this.getVoucherAppend(filterDto, voucherDto, assetsCardAppendList, assetsCardAppend);
    // 附件
    if (assetsCardAppendList.size() > 0) {
      // 固定资产卡片
      linkParentNode.addChild(assetsCardAppend);
      assetsCardAppend.addChildren(assetsCardAppendList);
      assetsCardAppend.setText(ResManager.loadKDString("固定资产卡片-附件", "FormVoucherDetailsFormPlugin_30",
          "eafc-fr") + " (" + assetsCardAppendList.size() + ")");
      // 【固定资产卡片-附件】下的子节点
      for (TreeNode treeNode : assetsCardAppendList) {
        treeNode.setType(FileViewTreeEnum.ASSETSCARD_OTHER.getType());
        showNodeIds.add(linkId);
      }
    }
    TreeNode assetsCardImage = new TreeNode(linkParentNode.getId(), linkId + "assetsCardImage",
        ResManager.loadKDString("固定资产卡片-影像", "FormVoucherDetailsFormPlugin_31", "eafc-fr"));
    List<TreeNode> assetsCardImageList = new ArrayList<>();
    // 影像，赋值到卡片-影像中
    this.getAssetsCardImageInfo(assetsCard, assetsCardImageList, assetsCardImage);
    // 影像
    if (assetsCardImageList.size() > 0) {
      // 固定资产卡片
      linkParentNode.addChild(assetsCardImage);
      assetsCardImage.addChildren(assetsCardImageList);
      assetsCardImage.setText(ResManager.loadKDString("固定资产卡片-影像", "FormVoucherDetailsFormPlugin_31",
          "eafc-fr") + " (" + assetsCardImageList.size() + ")");
      // 【固定资产卡片-影像】下的子节点
      for (TreeNode treeNode : assetsCardImageList) {
        showNodeIds.add(linkId);
      }
    }
  }

  /**
   * 获取固定资产卡片的影像list，赋值到assetsCardImageList
   * 
   * @param assetsCard
   * @param assetsCardImageList
   * @param assetsCardImage
   */
  private void getAssetsCardImageInfo(DynamicObject assetsCard, List<TreeNode> assetsCardImageList,
      TreeNode assetsCardImage) {
    // 【固定资产卡片】中的影像
    // 文件类型为影像且来源为影像系统的文件，按扫描类型和文件顺序排序
    List<DynamicObject> imageFilterList = assetsCard.getDynamicObjectCollection("eafc_entryfile")
        .stream()
        .filter(dy -> "2".equals(
            dy.getString("eafc_filetype")))
        .filter(dy -> imageSysList.contains(dy.getString("eafc_file_source")))
        .sorted(Comparator
            .comparing(
                (DynamicObject dy) -> dy
                    .getString("eafc_scan_type"),
                Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(
                dy -> dy
                    .getInt("eafc_file_order"),
                Comparator.nullsFirst(Comparator.naturalOrder())))
        .collect(
            Collectors.toList());
    // Only type "2" entry files from the image system are kept, sorted by scan type and then file
    // order with nulls first; when none remain, nothing is added.
    if (CollectionUtils.isEmpty(imageFilterList)) {
      return;
    }
    this.getImageFileTreeNode(assetsCard, imageFilterList, assetsCardImage, assetsCardImageList);
  }

  /**
   * 构建发票节点并挂到根节点下
   * 
   * @param voucherInvoiceFileListObj
   * @param root
   * @param showNodeIds
   */
  private void getInvoiceTree(DynamicObject voucherInvoiceFileListObj, TreeNode root,
      List<String> showNodeIds) {
    // Builds the single node for an invoice record under the root. The caption is
    // "<TYPE>_<number>", where %S upper-cases the type name, with the image marker in front when
    // eafc_file_source is "1" or "2". The DTO carries the invoice id, the type id, the signs and
    // an entity status decided by isMarkPaper.
    if (null != voucherInvoiceFileListObj) {
      String nodeName = "";
      int entity_status = voucherInvoiceFileListObj.getInt("eafc_entity_status");
      nodeName = ResManager.loadKDString("未知发票", "FormVoucherDetailsFormPlugin_32", "eafc-fr");// 默认名称----未知发票
      String no = voucherInvoiceFileListObj.getString("invoice_no");
      DynamicObject type = voucherInvoiceFileListObj.getDynamicObject("invoice_type");
      VoucherTreeNodeDto voucherTreeNodeDto = new VoucherTreeNodeDto(
          voucherInvoiceFileListObj.getString("id"), null, "getInvoiceTree");// 不存在关联id
      // 是否备案影像
      boolean isLabel = this
          .isMarkPaper(voucherInvoiceFileListObj.getString("fpy_file_label"), entity_status,
              voucherInvoiceFileListObj.getString("eafc_file_source"));
      // Here isMarkPaper, not eafc_entity_status alone, decides between VAR_2 and VAR_1.
      if (isLabel) {
        // 备案影像
        nodeName = String.format(ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33",
            "eafc-fr"),
            type.getString("name"), no);
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
      } else {
        nodeName = String.format("%S_%s", type.getString("name"), no);
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
      }
      // 类型是影像数据（附件）才需要加【影】，实体数据不需要
      String fileSource = voucherInvoiceFileListObj.getString("eafc_file_source");
      // 判断是否是影像
      if (fileSource != null && (fileSource.equals("1") || fileSource.equals("2"))) {
        nodeName = String.format(
            ResManager.loadKDString("【影】%s", "FormVoucherDetailsFormPlugin_34", "eafc-fr"),
            nodeName);
      }
      // 无发票号时显示未知发票号
      TreeNode voucherinvoiceNode;
      // The unknown-number caption replaces the whole name, including any image marker.
      if (StringUtils.isEmpty(no)) {
        voucherinvoiceNode = new TreeNode(root.getId(),
            this.createNodeId(voucherInvoiceFileListObj.getString("id")),
            ResManager.loadKDString("未知发票号", "FormVoucherDetailsFormPlugin_35", "eafc-fr"));
      } else {
        // 设置发票的实体名称和发票号码
        voucherinvoiceNode = new TreeNode(root.getId(),
            this.createNodeId(voucherInvoiceFileListObj.getString("id")), nodeName);
      }
      // 发票类型选项ID
      voucherTreeNodeDto.setInvoiceType(type.getString("id"));
      this.setInvoiceSignList(voucherInvoiceFileListObj, voucherTreeNodeDto);
      voucherinvoiceNode.setData(voucherTreeNodeDto);
      voucherinvoiceNode.setType(FileViewTreeEnum.ROOT_INVOICE.getType());
      root.addChild(voucherinvoiceNode);
      showNodeIds.add(voucherinvoiceNode.getId());
    }
  }

  /**
   * 构建回单节点并挂到根节点下
   * 
   * @param billFileListObj
   * @param fileObj
   * @param root
   * @param showNodeIds
   * @param billCount
   */
  private void getBnakTree(DynamicObject billFileListObj, DynamicObject fileObj, TreeNode root,
      List<String> showNodeIds, int billCount) {
    // Builds the cover node for a bank receipt record under the root. Its caption is the first
    // sorted file's sign, and its id comes from the record's first entry file.
    if (null != billFileListObj) {
      String nodeName = "";
      int entity_status = billFileListObj.getInt("eafc_entity_status");
      String no = billFileListObj.getString("eafc_file_sign");
      String type = billFileListObj.getString("eafc_file_code");
      nodeName = fileObj.getString("eafc_sign");
      VoucherTreeNodeDto voucherTreeNodeDto = new VoucherTreeNodeDto(
          billFileListObj.getString("id"), null, "getBnakTree");// 不存在关联id
      // Status 2 gives VAR_2 directly; receipts do not consult isMarkPaper.
      if (2 == entity_status) {
        // 备案影像
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
      } else {
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
      }
      this.setSignList(billFileListObj, voucherTreeNodeDto);
      String entryfileid = billFileListObj.getDynamicObjectCollection(
          "eafc_entryfile").get(0).getString("id");
      TreeNode bankNode = new TreeNode(root.getId(), this.createNodeId(entryfileid),
          nodeName);
      bankNode.setType(FileViewTreeEnum.ROOT_BANK.getType());
      bankNode.setData(voucherTreeNodeDto);
      root.addChild(bankNode);
      showNodeIds.add(bankNode.getId());
    }
  }

  /**
   * 获取上下联实体
   * 
   * @param id
   * @return
   */
  private DynamicObject getRelation(Object id) {
    // Matches rows where the id sits on either side of a relation; any non-null result counts as
    // related for the caption.
    QFilter qFilter = new QFilter("eafc_billid", "=", id)
            .or(new QFilter("eafc_upper_billid", "=", id));
    return BusinessDataServiceHelper
            .loadSingle("eafc_bill_relation", "fid", qFilter.toArray());
  }

  /**
   * 获取单据中的所有节点
   * 
   * @param filterDto
   * @param arcBillDto
   * @param voucherCover
   * @param voucherId
   * @param showNodeIds
   */
  private void getBillTree(FilterDto filterDto, ArcBillDto arcBillDto, TreeNode voucherCover, String voucherId, List<String> showNodeIds) {
    // 【单据-附件】
    TreeNode billAppend = new TreeNode(voucherCover.getId(), voucherId + "billAppend",
        ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"));
    // 【单据-发票】
    TreeNode billInvoice = new TreeNode(voucherCover.getId(), voucherId + "billInvoice",
        ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"));
    // 【单据-影像】
    TreeNode billImage = new TreeNode(voucherCover.getId(), voucherId + "billImage",
        ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"));
    // 【单据-回单】
    TreeNode billBank = new TreeNode(voucherCover.getId(), voucherId + "billBank",
        ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"));
    // 单据的四个子目录节点始终加入显示列表
    showNodeIds.add(voucherId+"billAppend");
    showNodeIds.add(voucherId+"billInvoice");
    showNodeIds.add(voucherId+"billImage");
    showNodeIds.add(voucherId+"billBank");
    // The folder captions must still be the bare labels while getbillinfo runs, because the image
    // builders compare them to choose node types. The counts are appended only afterwards.
    List<TreeNode> billAppendList = new ArrayList<>();
    List<TreeNode> billinvoiceList = new ArrayList<>();
    List<TreeNode> billImageList = new ArrayList<>();
    List<TreeNode> billBankList = new ArrayList<>();
    // One call fills all four lists. Each folder below is attached only if its list is non-empty,
    // but all four ids are recorded in showNodeIds regardless.
    this.getbillinfo(filterDto, arcBillDto, billAppendList, billinvoiceList, billImageList, billBankList, billAppend, billInvoice, billImage, billBank);
    // 单据-附件
    if (billAppendList.size() > 0) {
      // 单据
      voucherCover.addChild(billAppend);
      billAppend.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"),
          billAppendList.size()));
      billAppend.addChildren(billAppendList);
      // 【单据-附件】下的子单据
      for (TreeNode treeNode : billAppendList) {
        // Bill attachments are typed BILL_OTHER here and invoice children BILL_INVOICE. Image and
        // receipt children keep the types their builders set.
        treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
        showNodeIds.add(treeNode.getId());
      }
    }
    // 单据-发票
    if (billinvoiceList.size() > 0) {
      // 单据
      voucherCover.addChild(billInvoice);
      billInvoice.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"),
          billinvoiceList.size()));
      billInvoice.addChildren(billinvoiceList);
      // 【单据-发票】下的子单据
      for (TreeNode treeNode : billinvoiceList) {
        treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
        showNodeIds.add(treeNode.getId());
      }
    }
    // 单据-影像
    if (billImageList.size() > 0) {
      // 单据
      voucherCover.addChild(billImage);
      billImage.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"),
          billImageList.size()));
      billImage.addChildren(billImageList);
      // 【单据-影像】下的子单据
      for (TreeNode treeNode : billImageList) {
        showNodeIds.add(treeNode.getId());
      }
    }
    // 单据-回单
    if (billBankList.size() > 0) {
      // 单据
      voucherCover.addChild(billBank);
      billBank.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"),
          billBankList.size()));
      billBank.addChildren(billBankList);
      // 【单据-回单】下的子单据
      for (TreeNode treeNode : billBankList) {
        showNodeIds.add(treeNode.getId());
      }
    }
  }

  /**
   * 获取单据影像的list，赋值到billImageList
   * 
   * @param filterDto
   * @param arcBillDto
   * @param billImageList
   * @param billImage
   */
  private void getBillImageInfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billImageList,
                                TreeNode billImage) {
    // Shows a bill's image-system files. With no such files, it shows the bill's image-system
    // invoices instead. When the first sorted file's source is "1", those invoices are shown ahead
    // of the files. Files from source "2" alone give file nodes and no invoices.
    DynamicObject billObj = arcBillDto.getQueryObj();
    // The whole folder is skipped when the bill image label is unselected in the filter.
    if (filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-影像",
        "FormVoucherDetailsFormPlugin_38", "eafc-fr"))) {
      return;
    }
    // 【单据】中的影像
    // 文件类型为影像且来源为影像系统的文件，按扫描类型和文件顺序排序
    List<DynamicObject> imageFilterList = billObj.getDynamicObjectCollection("eafc_entryfile")
        .stream()
        .filter(dy -> "2".equals(
            dy.getString("eafc_filetype")))
        .filter(dy -> imageSysList.contains(dy.getString("eafc_file_source")))
        .sorted(Comparator
            .comparing(
                (DynamicObject dy) -> dy
                    .getString("eafc_scan_type"),
                Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(
                dy -> dy
                    .getInt("eafc_file_order"),
                Comparator.nullsFirst(Comparator.naturalOrder())))
        .collect(
            Collectors.toList());
    if (CollectionUtils.isEmpty(imageFilterList)) {
      Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
      // 展示单据发票的影像
      getImageInvoiceTreeNode(billInvoices, billImage, billImageList);
      return;
    }
    // 获取第一个影像文件的文件来源
    String eafc_file_source = imageFilterList.get(0).getString("eafc_file_source");
    // 来源为"1"时同时展示单据发票
    if ("1".equals(eafc_file_source)) {
      // 单据影像获取单据发票
      Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
      // 展示单据发票的影像
      getImageInvoiceTreeNode(billInvoices, billImage, billImageList);
    }
    // 展示实体和影像文件
    getImageFileTreeNode(billObj, imageFilterList, billImage, billImageList);
  }

  /**
   * 获取单据回单的list，赋值到billBankList
   * 
   * @param filterDto
   * @param arcBillDto
   * @param billBankList
   * @param billBank
   */
  private void getBillBankInfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billBankList,
      TreeNode billBank) {
    // Skips receipts entirely when the bill receipt label is unselected in the filter.
    if (filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-回单",
        "FormVoucherDetailsFormPlugin_39", "eafc-fr"))) {
      return;
    }
    // 单据下的回单可以是多条
    Set<ArcBankDto> billBanks = arcBillDto.getBillBanks();
    // Each receipt with at least one entry file becomes a BILL_BANK node. Its caption is the sign
    // of its first type-1 file, and is null when it has none.
    for (ArcBankDto arcBankDto : billBanks) {
      DynamicObject bankObj = arcBankDto.getQueryObj();
      DynamicObjectCollection files = bankObj.getDynamicObjectCollection("eafc_entryfile");
      if (files.isEmpty()) {
        continue;
      }
      // 获取回单的附件id
      DynamicObject fileObj = files.get(0);
      // The DTO is keyed by the receipt's id; the node id created below is the first file's id.
      VoucherTreeNodeDto voucherTreeNodeDto = new VoucherTreeNodeDto(bankObj.getString("id"), null, "getBillBankInfo");
      int entity_status = bankObj.getInt("eafc_entity_status");
      // 取文件类型为1的第一个文件的标识作为节点名称
      String eafc_sign = bankObj.getDynamicObjectCollection("eafc_entryfile").stream()
          .filter(
              file -> file.getInt("eafc_filetype") == 1)
          .findFirst()
          .map(file -> file.getString("eafc_sign")).orElse(null);
      if (2 == entity_status) {
        // 备案影像
        voucherTreeNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
      } else {
        // 实体
        voucherTreeNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
      }
      TreeNode voucherBankNode = new TreeNode(billBank.getId(),
          this.createNodeId(fileObj.getString("id")), eafc_sign);
      this.setSignList(bankObj, voucherTreeNodeDto);
      voucherBankNode.setData(voucherTreeNodeDto);
      voucherBankNode.setType(FileViewTreeEnum.BILL_BANK.getType());
      billBankList.add(voucherBankNode);
    }
  }

  /**
   * 获取凭证中的所有信息
   * 
   * @param filterDto
   * @param voucherDto
   * @param voucherCover
   * @param voucherId
   * @param showNodeIds
   */
  private void getVoucherTree(FilterDto filterDto, ArcVoucherDto voucherDto, TreeNode voucherCover, String voucherId, List<String> showNodeIds) {
    // 【凭证-单据】
    TreeNode voucherBill = new TreeNode(voucherCover.getId(), voucherId + "bill",
        ResManager.loadKDString("凭证-单据", "FormVoucherDetailsFormPlugin_40", "eafc-fr"));
    // Builds a voucher cover's folders in the order bills, receipts, invoices, attachments,
    // images, then custom businesses. Each folder is attached only when it has children, and its
    // count caption is added afterwards. Children get their folder's type here, except image
    // nodes, which their builders typed while the folder caption was still the bare label.
    List<TreeNode> billList = new ArrayList<>();
    // 单据
    this.getbillinfo(filterDto, voucherDto, billList, voucherBill, showNodeIds);
    if (billList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherBill);
      voucherBill.addChildren(billList);
      voucherBill.setText(ResManager.loadKDString("凭证-单据",
          "FormVoucherDetailsFormPlugin_40",
          "eafc-fr") + " (" + billList.size() + ")");
      // 【凭证-单据】下的子单据
      for (TreeNode treeNode : billList) {
        // Bills under a voucher are typed as bill covers, so clicking one fills the bill panel.
        treeNode.setType(FileViewTreeEnum.BILL_COVER.getType());
        showNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-回单】
    TreeNode voucherBank = new TreeNode(voucherCover.getId(), voucherId + "bank",
        ResManager.loadKDString("凭证-回单", "FormVoucherDetailsFormPlugin_41", "eafc-fr"));
    List<TreeNode> bankList = new ArrayList<>();
    // 回单，赋值到凭证-回单中
    this.getBank(filterDto, voucherDto, bankList, voucherBank);
    // 回单
    if (bankList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherBank);
      voucherBank.addChildren(bankList);
      voucherBank.setText(ResManager.loadKDString("凭证-回单",
          "FormVoucherDetailsFormPlugin_41",
          "eafc-fr") + " (" + bankList.size() + ")");
      // 【凭证-回单】下的子单据
      for (TreeNode treeNode : bankList) {
        treeNode.setType(FileViewTreeEnum.VOUCHER_BANK.getType());
        showNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-发票】
    TreeNode voucherInvoice = new TreeNode(voucherCover.getId(), voucherId + "voucherInvoice",
        ResManager.loadKDString("凭证-发票", "FormVoucherDetailsFormPlugin_42", "eafc-fr"));
    List<TreeNode> voucherinvoiceList = new ArrayList<>();
    this.getVoucherInvoice(filterDto, voucherDto, voucherinvoiceList, voucherInvoice);
    // 发票
    if (voucherinvoiceList.size() > 0) {
      // 将发票 加入凭证节点下
      voucherCover.addChild(voucherInvoice);
      voucherInvoice.addChildren(voucherinvoiceList);
      voucherInvoice.setText(ResManager.loadKDString("凭证-发票",
          "FormVoucherDetailsFormPlugin_42",
          "eafc-fr") + " (" + voucherinvoiceList.size() + ")");
      // 【凭证-发票】下的子单据
      for (TreeNode treeNode : voucherinvoiceList) {
        treeNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
        showNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-附件】
    TreeNode voucherAppend = new TreeNode(voucherCover.getId(), voucherId + "voucherAppend",
        ResManager.loadKDString("凭证-附件", "FormVoucherDetailsFormPlugin_43", "eafc-fr"));
    List<TreeNode> appendList = new ArrayList<>();
    // 附件，赋值到凭证-附件中
    this.getVoucherAppend(filterDto, voucherDto, appendList, voucherAppend);
    // 附件
    if (appendList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherAppend);
      voucherAppend.addChildren(appendList);
      voucherAppend.setText(ResManager.loadKDString("凭证-附件",
          "FormVoucherDetailsFormPlugin_43",
          "eafc-fr") + " (" + appendList.size() + ")");
      // 【凭证-附件】下的子单据
      for (TreeNode treeNode : appendList) {
        treeNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
        showNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-影像】
    TreeNode voucherImage = new TreeNode(voucherCover.getId(), voucherId + "voucherImage",
        ResManager.loadKDString("凭证-影像", "FormVoucherDetailsFormPlugin_44", "eafc-fr"));
    List<TreeNode> imageList = new ArrayList<>();
    // 影像，赋值到凭证-影像中
    this.getVoucherImage(filterDto, voucherDto, imageList, voucherImage);
    // 影像
    if (imageList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherImage);
      voucherImage.addChildren(imageList);
      voucherImage.setText(ResManager.loadKDString("凭证-影像",
          "FormVoucherDetailsFormPlugin_44",
          "eafc-fr") + " (" + imageList.size() + ")");
      // 【凭证-影像】下的子单据
      for (TreeNode treeNode : imageList) {
        showNodeIds.add(treeNode.getId());
      }
    }
    this.createCusBusTree(filterDto, voucherDto, voucherCover, voucherId, showNodeIds);
  }

    /**
     * Adds one folder per custom business type linked to the voucher, holding a node for each
     * record that has a main file. The folder id is a random 32-hex string plus the special
     * marker, with no underscore, so checkClickItem treats it as a folder. The folder is added
     * even when none of its records had a main file.
     */
    private void createCusBusTree(FilterDto filterDto, ArcVoucherDto voucherDto, TreeNode voucherCover, String voucherId, List<String> showNodeIds) {
        // 获取凭证关联的自定义业务，按业务类型分组
        Set<ArcCustomBusDto> customBuss = voucherDto.getCustomBuss();
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        // groupingBy gives no defined order, so the folder order does not follow the order of the
        // business types.
        Map<String, List<ArcCustomBusDto>> cusBusDtoByBusNumMap = customBuss.stream().collect(Collectors.groupingBy(item -> item.getBusinessType()));
        Set<Map.Entry<String, List<ArcCustomBusDto>>> busEntries = cusBusDtoByBusNumMap.entrySet();
        for (Map.Entry<String, List<ArcCustomBusDto>> entry : busEntries) {
            String busNum = entry.getKey();
            List<ArcCustomBusDto> customBusDtos = entry.getValue();
            BusinessTypeDto businessDto = businessConfig.getBusinessObjByBusNum(busNum);
            TreeNode cusbusCover = new TreeNode(voucherCover.getId(), UUID.randomUUID().toString().replace("-", "") + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL", ResManager.loadKDString("凭证-", "FormVoucherDetailsFormPlugin_45", "eafc-fr") + businessDto.getName());
            cusbusCover.setType(FileViewTreeEnum.VOUCHER_CUSBUS.getType());
            for (ArcCustomBusDto customBusDto : customBusDtos) {
                List<TreeNode> cusBusNodeList = new ArrayList<>();
                getVoucherCustomBus(businessDto, filterDto, customBusDto, cusbusCover, cusBusNodeList);
                for (TreeNode cusBusNode : cusBusNodeList) {
                    cusbusCover.addChild(cusBusNode);
                }
            }
            voucherCover.addChild(cusbusCover);
        }
    }

    /**
     * Collects voucher attachments, meaning type "2" entry files not from the image system. Each
     * node's DTO is keyed by the file id, takes its entity status from the voucher and its signs
     * from the file row. Nothing is added when the voucher attachment label is unselected.
     */
    private void getVoucherAppend(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherAppendList, TreeNode voucherAppend) {
        DynamicObject voucher = voucherDto.getQueryObj();
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-附件", "FormVoucherDetailsFormPlugin_43", "eafc-fr"))) {
            return;
        }
        // 附加类型为附件，附件来源不为影像系统
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile")
                .stream().filter(
                        dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype"))
                ).filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source"))
                ).collect(Collectors.toList());
        // 开启配置时按附件标识排序
        if (ConfigHelper.getSysConfig("fpy_append_sort_name")) {
            // Sorting by sign, files without a sign first, only happens when the system config is
            // on. Otherwise the entry order is kept.
            collect.sort(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_sign"), Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getVoucherAppend");

            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String text = file.getString("eafc_sign");
            if (2 == eafcEntityStatus) {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            TreeNode voucherAppendNode = new TreeNode(voucherAppend.getId(), createNodeId(file.getString("id")), text);
            setInvoiceSignList(file, dto);
            voucherAppendNode.setData(dto);
            voucherAppendList.add(voucherAppendNode);
        }
    }

    /**
     * Adds one node for a custom-business record, captioned "<bill name>-<bill no>", whose id
     * carries the first type-1 file's id; a record without a main file adds nothing. Its type-2
     * files go under an attachment folder whose id ends with the special marker. Those attachment
     * DTOs carry the record id rather than the file id. Clicking one therefore previews the file
     * but fills the detail panel for the record.
     */
    public void getVoucherCustomBus(BusinessTypeDto businessDto, FilterDto filterDto, ArcCustomBusDto customBusDto, TreeNode cusbusCover, List<TreeNode> cusBusNodeList) {
        DynamicObject customBusObj = customBusDto.getQueryObj();
        String busName = businessDto.getName();
        String busNum = businessDto.getNumber();

        String cusBusText = customBusObj.getString("eafc_billname") + "-" + customBusObj.getString("eafc_billno");
        int eafcEntityStatus = customBusObj.getInt("eafc_entity_status");
        // 附加类型为主文件
        List<DynamicObject> mainFiles = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream().filter(
                dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype"))
        ).collect(Collectors.toList());
        if (mainFiles.isEmpty()) {
            return;
        }
        DynamicObject mainFile = mainFiles.get(0);

        // The DTO tag joins the business number with the method name.
        VoucherTreeNodeDto cusBusNodeDto = new VoucherTreeNodeDto(customBusObj.getString("id"), null, busNum + "_getVoucherCustomBus");
        if (2 == eafcEntityStatus) {
            cusBusNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
        } else {
            cusBusNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
        }
        TreeNode cusBusNode = new TreeNode(cusbusCover.getId(), createNodeId(mainFile.getString("id")), cusBusText);
        setSignList(customBusObj, cusBusNodeDto);
        cusBusNode.setData(cusBusNodeDto);
        cusBusNode.setType(FileViewTreeEnum.CUSBUS.getType());
        cusBusNodeList.add(cusBusNode);
        String cusBusId = customBusObj.getString("id");
        List<DynamicObject> collect = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream().filter(
                dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype"))
        ).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }
        TreeNode cusBusAppend = new TreeNode(cusBusNode.getId(), createNodeId(cusBusId + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL"), busName + ResManager.loadKDString("-附件", "FormVoucherDetailsFormPlugin_46", "eafc-fr"));
        for (DynamicObject file : collect) {

            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(cusBusId, null, busNum + "_getVoucherCustomBus");
            String sign = file.getString("eafc_filename");
            String text;
            int appendEntityStatus = customBusObj.getInt("eafc_entity_status");
            text = sign;
            if (2 == appendEntityStatus) {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            TreeNode appendNode = new TreeNode(cusBusAppend.getId(), createNodeId(file.getString("id")), text);
            setInvoiceSignList(file, dto);
            appendNode.setData(dto);
            appendNode.setType(FileViewTreeEnum.CUSBUS.getType());
            cusBusAppend.addChild(appendNode);
        }
        if (cusBusAppend.getChildren() != null && !cusBusAppend.getChildren().isEmpty()) {
            cusBusNode.addChild(cusBusAppend);
        }
    }


    /**
     * Fills the voucher image folder from image-system attachments sorted by scan type and file
     * order. With no such files, only the voucher's image-system invoices are shown. When the
     * first file's source is "1", those invoices come before the files.
     */
    public void getVoucherImage(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherImageList, TreeNode voucherImage) {
        DynamicObject voucher = voucherDto.getQueryObj();
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-影像", "FormVoucherDetailsFormPlugin_44", "eafc-fr"))) {
            return;
        }
        // 取附件中来自影像系统的文件，没有时只取发票影像
        List<DynamicObject> collectList = voucher.getDynamicObjectCollection("eafc_entryfile").stream().filter(
                dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype"))
        ).filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source"))).sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing((DynamicObject dynamicObject) -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {
            Set<ArcInvoiceDto> invoiceListCollect = voucherDto.getVoucherInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
            return;
        }
        String fileSource = collectList.get(0).getString("eafc_file_source");
        if (fileSource.equals("1")) {
            Set<ArcInvoiceDto> invoiceListCollect = voucherDto.getVoucherInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
        }
        getImageFileTreeNode(voucher, collectList, voucherImage, voucherImageList);
    }

    /**
     * Turns image files into nodes captioned "<kind>_<sign>", where the kind (cover, invoice or
     * attachment) comes from the scan type; a blank sign becomes the unknown text plus the kind.
     * Entity status is VAR_2 for paper-marked files, VAR_1 when the parent's status is 1, and
     * unset otherwise. The folder's current caption sets the type: the bill image label gives
     * BILL_OTHER, the voucher image label VOUCHER_OTHER, anything else OTHER.
     */
    public void getImageFileTreeNode(DynamicObject dynamicObject, List<DynamicObject> fileDataList, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(fileDataList)) {
            for (DynamicObject file : fileDataList) {
                int eafcEntityStatus = dynamicObject.getInt("eafc_entity_status");
                String fileType = null;
                String scanType = file.getString("eafc_scan_type");
                if (IMAGE_COVER.equals(scanType)) {
                    fileType = ResManager.loadKDString("封面", "FormVoucherDetailsFormPlugin_48", "eafc-fr");
                } else if (IMAGE_INVOICE.equals(scanType)) {
                    fileType = ResManager.loadKDString("发票", "FormVoucherDetailsFormPlugin_49", "eafc-fr");
                } else {
                    fileType = ResManager.loadKDString("附件", "FormVoucherDetailsFormPlugin_50", "eafc-fr");
                }
                String sign = StringUtils.isBlank(file.getString("eafc_sign")) ?
                        ResManager.loadKDString("未知", "FormVoucherDetailsFormPlugin_51", "eafc-fr") + fileType :
                        file.getString("eafc_sign");
                String text = fileType + "_" + sign;

                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getImageFileTreeNode");
                boolean isPaper = isMarkPaper(file.getString("fpy_file_label"), eafcEntityStatus, file.getString("eafc_file_source"));
                if (isPaper) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else if (1 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode fileNode = new TreeNode(node.getId(), createNodeId(file.getString("id")), text);
                setInvoiceSignList(file, dto);
                fileNode.setData(dto);
                if (node.getText().equals(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"))) {
                    fileNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                } else if (node.getText().equals(ResManager.loadKDString("凭证-影像", "FormVoucherDetailsFormPlugin_44", "eafc-fr"))) {
                    fileNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                } else {
                    fileNode.setType(FileViewTreeEnum.OTHER.getType());
                }
                imageList.add(fileNode);
            }

        }
    }

    /**
     * Adds image-system invoices to an image folder, captioned with the invoice prefix plus
     * "<TYPE>_<number>", or the unknown-invoice text when the number is empty. The folder caption
     * gives BILL_INVOICE for the bill image label and VOUCHER_INVOICE otherwise, so these nodes
     * open the invoice panel when clicked.
     */
    public void getImageInvoiceTreeNode(Set<ArcInvoiceDto> invoiceListCollect, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(invoiceListCollect)) {
            for (ArcInvoiceDto arcInvoiceDto : invoiceListCollect) {
                DynamicObject invoiceObject = arcInvoiceDto.getQueryObj();
                if (null != invoiceObject) {
                    String fileSource = invoiceObject.getString("eafc_file_source");
                    if (!StringUtils.isEmpty(fileSource)) {
                        if (imageSysList.contains(fileSource)) {
                            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(invoiceObject.getString("id"), null, "getImageInvoiceTreeNode");
                            int eafcEntityStatus = invoiceObject.getInt("eafc_entity_status");
                            String invoiceNo = invoiceObject.getString("invoice_no");
                            DynamicObject invoiceType = invoiceObject.getDynamicObject("invoice_type");

                            boolean isPaper = isMarkPaper(invoiceObject.getString("fpy_file_label"), eafcEntityStatus, invoiceObject.getString("eafc_file_source"));
                            String fileName;
                            if (isPaper) {
                                fileName = String.format(ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33", "eafc-fr"), invoiceType.getString("name"), invoiceNo);
                                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                            } else {
                                fileName = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                            }

                            String text = ResManager.loadKDString("发票_", "FormVoucherDetailsFormPlugin_52", "eafc-fr") + fileName;
                            TreeNode invoiceNode;
                            if (StringUtils.isEmpty(invoiceNo)) {
                                invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceObject.getString("id")), ResManager.loadKDString("未知发票", "FormVoucherDetailsFormPlugin_32", "eafc-fr"));
                            } else {
                                invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceObject.getString("id")), text);
                            }
                            dto.setInvoiceType(invoiceType.getString("id"));//发票类型ID
                            setInvoiceSignList(invoiceObject, dto);
                            invoiceNode.setData(dto);
                            if (node.getText().equals(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"))) {
                                invoiceNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                            } else {
                                invoiceNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                            }
                            imageList.add(invoiceNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the voucher invoice folder with invoices that are not from the image system. Captions
     * are "<TYPE>_<number>", with the paper form chosen by isMarkPaper. Invoices without a number
     * get the unknown-number caption.
     */
    private void getVoucherInvoice(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherinvoiceList, TreeNode voucherInvoiceNode) {
        Set<ArcInvoiceDto> voucherInvoices = voucherDto.getVoucherInvoices();
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-发票", "FormVoucherDetailsFormPlugin_42", "eafc-fr"))) {
            return;
        }

        for (ArcInvoiceDto voucherInvoice : voucherInvoices) {
            DynamicObject voucherInvoiceFileListObj = voucherInvoice.getQueryObj();
            if (null != voucherInvoiceFileListObj && !imageSysList.contains(voucherInvoiceFileListObj.getString("eafc_file_source"))) {

                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getVoucherInvoice");
                int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
                String text = ResManager.loadKDString("未知发票", "FormVoucherDetailsFormPlugin_32", "eafc-fr");
                String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");

                boolean isPaper = isMarkPaper(voucherInvoiceFileListObj.getString("fpy_file_label"), eafcEntityStatus, voucherInvoiceFileListObj.getString("eafc_file_source"));
                if (isPaper) {
                    text = String.format(ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33", "eafc-fr"), voucherInvoiceFileListObj.getString("invoice_type.name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    text = String.format("%S_%s", voucherInvoiceFileListObj.getString("invoice_type.name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode voucherinvoiceNode;
                if (StringUtils.isEmpty(invoiceNo)) {
                    voucherinvoiceNode = new TreeNode(voucherInvoiceNode.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), ResManager.loadKDString("未知发票号", "FormVoucherDetailsFormPlugin_35", "eafc-fr"));
                } else {
                    voucherinvoiceNode = new TreeNode(voucherInvoiceNode.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), text);
                }
                dto.setInvoiceType(voucherInvoiceFileListObj.getString("invoice_type.id"));//发票类型ID
                setInvoiceSignList(voucherInvoiceFileListObj, dto);
                voucherinvoiceNode.setData(dto);
                voucherinvoiceList.add(voucherinvoiceNode);

            }
        }
    }

    /**
     * Adds a node for each linked receipt that has entry files. The node id comes from the
     * receipt's first entry file, the caption from that file's sign, and the DTO from the receipt
     * id.
     */
    private void getBank(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> bankList, TreeNode bank) {
        // The set is copied into a list so it can be read by index.
        List<ArcBankDto> voucherBanks = new ArrayList<ArcBankDto>(voucherDto.getVoucherBanks());
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-回单", "FormVoucherDetailsFormPlugin_41", "eafc-fr"))) {
            return;
        }
        for (int i = 0; i < voucherBanks.size(); i++) {
            ArcBankDto voucherBank = voucherBanks.get(i);
            DynamicObject bankObject = voucherBank.getQueryObj();
            if (null != bankObject) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(bankObject.getString("id"), null, "getBank");
                int eafcEntityStatus = bankObject.getInt("eafc_entity_status");
                DynamicObjectCollection bankFiles = bankObject.getDynamicObjectCollection("eafc_entryfile");
                String text = "";
                if (CollectionUtils.isNotEmpty(bankFiles)) {
                    text = bankFiles.get(0).getString("eafc_sign");
                }
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }

                DynamicObjectCollection entryFiles = bankObject.getDynamicObjectCollection("eafc_entryfile");
                if (!entryFiles.isEmpty()) {
                    TreeNode bankNode = new TreeNode(bank.getId(), createNodeId(entryFiles.get(0).getString("id")), text);
                    setSignList(bankObject, dto);
                    bankNode.setData(dto);
                    bankList.add(bankNode);
                }
            }
        }
    }

	/**
	 * Builds bill covers under a voucher. The work is skipped only when all five bill labels
	 * (cover, invoice, receipt, image, attachment) are unselected in the filter. The
	 * eafc_batchUpperBill setting decides whether upstream bills are added as well.
	 */
	private void getbillinfo(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> billList, TreeNode bill,
			List<String> showNodeIds) {
		List<TreeNode> tmpList = new ArrayList<>();
		Set<ArcBillDto> voucherBills = voucherDto.getVoucherBills();
		if (!(filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr")) && filterDto
				.isNotMakeFileShow(ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr")))) {
			// 是否批量关联上游单据参数
			String ifBatchUpperBill = ConfigHelper.getValue("eafc_batchUpperBill");
			// 关联上游单据
			this.getRalationBillInfo(filterDto, bill, showNodeIds, tmpList, voucherBills, ifBatchUpperBill);

			if (!tmpList.isEmpty()) {
				billList.addAll(tmpList.stream().collect(Collectors.toList()));
			}
		}
	}

	/**
	 * For each of the voucher's bills, builds a cover with up to four folders and then applies the
	 * cover filter. When ifBatchUpperBill is "1", each bill's upstream bills are collected in the
	 * order first seen. After the loop, getUpperBillInfo adds covers for those that are not among
	 * the voucher's own bills.
	 */
	private void getRalationBillInfo(FilterDto filterDto, TreeNode bill, List<String> showNodeIds, List<TreeNode> tmpList,
			Set<ArcBillDto> voucherBills, String ifBatchUpperBill) {
		// 上游单据集合
		LinkedHashSet<ArcUpperBillDto> allUpperBillDtos = new LinkedHashSet<>();
		// 当前凭证下关联的单据
		for (ArcBillDto voucherBill : voucherBills) {
			DynamicObject billObject = voucherBill.getQueryObj();

			Long billId = voucherBill.getId();
			if (null != billObject) {
				VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billObject.getString("id"), null, "getbillinfo");
				int eafcEntityStatus = billObject.getInt("eafc_entity_status");
				if (2 == eafcEntityStatus) {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
				} else {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
				}

				String text = billObject.getDynamicObjectCollection("eafc_entryfile").stream()
						.filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
						.map(file -> file.getString("eafc_sign")).orElse(null);

				// A bill with a main-file sign takes its node id from that file's id, or from the
				// bill id when no type-1 entry exists. A bill without a sign gets an id built from
				// the unknown-name text and a null caption.
				TreeNode billNode;
				if (StringUtils.isNotEmpty(text)) {
					billNode = new TreeNode(bill.getId(), this.createNodeId(billObject
							.getDynamicObjectCollection("eafc_entryfile").stream()
							.filter(dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype"))).findFirst()
							.map(dynamicObject -> dynamicObject.getString("id"))
							.orElseGet(() -> billObject.getString("id"))), text);
				} else {
					billNode = new TreeNode(bill.getId(),
							createNodeId(ResManager.loadKDString("未知单据名", "FormVoucherDetailsFormPlugin_54", "eafc-fr")), text);
				}

				billNode.setType(FileViewTreeEnum.BILL_COVER.getType());
				setSignList(billObject, dto);
				billNode.setData(dto);
				// Folder ids go through createNodeId, so their keys end in billAppend,
				// billInvoice, billImage or billBank, and checkClickItem rejects them.
				TreeNode billAppend = new TreeNode(billNode.getId(), this.createNodeId(billId + "billAppend"),
						ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"));
				TreeNode billInvoice = new TreeNode(billNode.getId(), this.createNodeId(billId + "billInvoice"),
						ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"));
				TreeNode billImage = new TreeNode(billNode.getId(), this.createNodeId(billId + "billImage"),
						ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"));
				TreeNode billBank = new TreeNode(billNode.getId(), this.createNodeId(billId + "billBank"),
						ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"));
				List<TreeNode> billAppendList = new ArrayList<>();
				List<TreeNode> billinvoiceList = new ArrayList<>();
				List<TreeNode> billImageList = new ArrayList<>();
				List<TreeNode> billBankList = new ArrayList<>();

				this.getbillinfo(filterDto, voucherBill, billAppendList, billinvoiceList, billImageList, billBankList,
						billAppend, billInvoice, billImage, billBank);

				if (billAppendList.size() > 0) {
					billAppend.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"), billAppendList.size()));
					billNode.addChild(billAppend);
					billAppend.addChildren(billAppendList);

					for (TreeNode treeNode : billAppendList) {
						treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
						showNodeIds.add(treeNode.getId());
					}
				}

				if (billinvoiceList.size() > 0) {
					billInvoice.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"), billinvoiceList.size()));
					billNode.addChild(billInvoice);
					billInvoice.addChildren(billinvoiceList);

					for (TreeNode treeNode : billinvoiceList) {
						treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
						showNodeIds.add(treeNode.getId());
					}

				}

				if (billImageList.size() > 0) {
					billNode.addChild(billImage);
					billImage.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"), billImageList.size()));
					billImage.addChildren(billImageList);

					for (TreeNode treeNode : billImageList) {
						showNodeIds.add(treeNode.getId());
					}
				}

				if (billBankList.size() > 0) {
					billNode.addChild(billBank);
					billBank.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"), billBankList.size()));
					billBank.addChildren(billBankList);

					for (TreeNode treeNode : billBankList) {
						showNodeIds.add(treeNode.getId());
					}

				}

				// 考虑是否展示单据封面
				if (!filterDto.getFileTypeList().isEmpty()) {
					// Same rule as for covers in getTreeRoot: when the bill cover label is
					// unselected, a cover is kept only if at least one of its folders survived.
					if (!filterDto.getFileTypeList()
							.contains(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))) {
						tmpList.add(billNode);
					} else if (!(billNode.getChildren() == null || billNode.getChildren().isEmpty())) {
						tmpList.add(billNode);
					}
				} else {
					tmpList.add(billNode);
				}
				// 判断参数是否批量关联单据
				if ("1".equals(ifBatchUpperBill)) {
					LinkedHashSet<ArcUpperBillDto> upperBills = voucherBill.getUpperBills();

					List<Long> upperIds = upperBills.stream().map(e -> e.getQueryObj().getLong("id"))
							.collect(Collectors.toList());

					logger.info("当前单据：{}，上游单据id集合为：{}", text, upperIds);
					
					// Upstream bills are compared by id against what is already collected. An
					// upstream bill reached from an earlier bill is therefore not added a second
					// time.
					Set<Long> allUpperBillIds = allUpperBillDtos.stream()
							.map(e -> e.getQueryObj().getLong("id"))
							.collect(Collectors.toSet());
					
					List<ArcUpperBillDto> toAdd = new ArrayList<>();
					for (ArcUpperBillDto upperBill : upperBills) {
						if (!allUpperBillIds.contains(upperBill.getQueryObj().getLong("id"))) {
							toAdd.add(upperBill);
						}
					}
					allUpperBillDtos.addAll(toAdd);
				}
			}
		}
		// The voucher's own bill ids are passed on so that upstream bills also linked directly to
		// the voucher are not shown twice.
		if (allUpperBillDtos.size() > 0) {
			Set<Long> billIds = voucherBills.stream()
					.filter(e -> e.getQueryObj() != null)
					.map(e -> e.getQueryObj().getLong("id"))
					.collect(Collectors.toSet());
			// 获取上游单据信息
			this.getUpperBillInfo(filterDto, bill, tmpList, allUpperBillDtos, billIds);
		}
	}

	/**
	 * Adds plain covers for upstream bills, without folders. Such a cover has no children, so it
	 * is dropped whenever the bill cover label is unselected in the filter.
	 */
	private void getUpperBillInfo(FilterDto filterDto, TreeNode bill, List<TreeNode> tmpList,
			Set<ArcUpperBillDto> upperBillDto, Set<Long> billIds) {

		for (ArcUpperBillDto upperBill : upperBillDto) {
			DynamicObject billObject = upperBill.getQueryObj();
			if (billIds.contains(billObject.getLong("id"))) {
				continue;
			}
			if (null != billObject) {
				VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billObject.getString("id"), null, "getbillinfo");
				int eafcEntityStatus = billObject.getInt("eafc_entity_status");
				if (2 == eafcEntityStatus) {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
				} else {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
				}

				String text = billObject.getDynamicObjectCollection("eafc_entryfile").stream()
						.filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
						.map(file -> file.getString("eafc_sign")).orElse(null);
				TreeNode billNode;
				if (StringUtils.isNotEmpty(text)) {
					billNode = new TreeNode(bill.getId(), this.createNodeId(billObject
							.getDynamicObjectCollection("eafc_entryfile").stream()
							.filter(dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype"))).findFirst()
							.map(dynamicObject -> dynamicObject.getString("id"))
							.orElseGet(() -> billObject.getString("id"))), text);
				} else {
					billNode = new TreeNode(bill.getId(),
							createNodeId(ResManager.loadKDString("未知单据名", "FormVoucherDetailsFormPlugin_54", "eafc-fr")), text);
				}

				billNode.setType(FileViewTreeEnum.BILL_COVER.getType());
				setSignList(billObject, dto);
				billNode.setData(dto);

				// 考虑是否展示单据封面
				if (!filterDto.getFileTypeList().isEmpty()) {
					if (!filterDto.getFileTypeList()
							.contains(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))) {
						tmpList.add(billNode);
					} else if (!(billNode.getChildren() == null || billNode.getChildren().isEmpty())) {
						tmpList.add(billNode);
					}
				} else {
					tmpList.add(billNode);
				}
			}
		}
	}

	private void getbillinfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billAppendList,
			List<TreeNode> billinvoiceList, List<TreeNode> billImageList, List<TreeNode> billBankList,
			TreeNode billAppand, TreeNode billInvoice, TreeNode billImage, TreeNode billBank) {
		// Fills the four lists for one bill. They hold non-image attachments (sorted by sign when
		// fpy_append_sort_name is on), invoices not from the image system, then images and
		// receipts. The method is skipped only when all five bill labels are unselected.
		// Attachments and invoices are also skipped one by one when their own label is unselected.
		DynamicObject billDyObj = arcBillDto.getQueryObj();

		if (!(filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr")) && filterDto
				.isNotMakeFileShow(ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr")))) {

			String billId = billDyObj.getString("id");

			List<DynamicObject> collect = billDyObj.getDynamicObjectCollection("eafc_entryfile").stream()
					.filter(dynamicObject -> "2".equals(dynamicObject
							.getString("eafc_filetype")))
					.filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))
					.collect(Collectors.toList());

			// 根据配置判断排序规则
			if (ConfigHelper.getSysConfig("fpy_append_sort_name")) {
				collect.sort(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_sign"), Comparator.nullsFirst(Comparator.naturalOrder())));
			}

			for (DynamicObject file : collect) {
				if (filterDto.isNotMakeFileShow(
						ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"))) {
					continue;
				}
				VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getbillinfo");

				String text = null;
				int eafcEntityStatus = billDyObj.getInt("eafc_entity_status");
				String sign = file.getString("eafc_sign");
				text = sign;
				if (2 == eafcEntityStatus) {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
				} else {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
				}

				TreeNode billAppendNode = new TreeNode(billAppand.getId(),
						this.createNodeId(file.getString("id")), text);
				// Signs come from the file row itself; the DTO's sign list is left untouched when
				// the file has none.
				setSignListFromFile(file, dto);
				billAppendNode.setData(dto);
				billAppendList.add(billAppendNode);
			}

			if (StringUtils.isNotEmpty(billId)) {
				Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
				if (billInvoices.size() > 0) {
					for (ArcInvoiceDto arcInvoiceDto : billInvoices) {
						if (filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-发票",
								"FormVoucherDetailsFormPlugin_37", "eafc-fr"))) {
							continue;
						}
						DynamicObject arcInvoiceObj = arcInvoiceDto.getQueryObj();
						if (null != arcInvoiceObj) {
							if (imageSysList.contains(arcInvoiceObj.getString("eafc_file_source"))) {
								continue;
							}
							VoucherTreeNodeDto dto = new VoucherTreeNodeDto(arcInvoiceObj.getLong("id"), null,
									"getbillinfo");
							int eafcEntityStatus = arcInvoiceObj.getInt("eafc_entity_status");

							String text = ResManager.loadKDString("未知发票",
									"FormVoucherDetailsFormPlugin_32", "eafc-fr");
							String invoiceNo = arcInvoiceObj.getString("invoice_no");
							// Invoice captions here use eafc_entity_status 2 to pick the paper
							// form rather than asking isMarkPaper.
							if (2 == eafcEntityStatus) {
								text = String.format(
										ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33", "eafc-fr"),
										arcInvoiceObj.getString("invoice_type.name"), invoiceNo);
								dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
							} else {
								text = String.format("%S_%s", arcInvoiceObj.getString("invoice_type.name"), invoiceNo);
								dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
							}
							TreeNode billinvoiceNode;
							// 发票号未识别，则发票名称需进行调整
							if (StringUtils.isEmpty(invoiceNo)) {
								billinvoiceNode = new TreeNode(billInvoice.getId(),
										this.createNodeId(arcInvoiceObj.getString("id")),
										ResManager.loadKDString("未知发票号",
												"FormVoucherDetailsFormPlugin_35", "eafc-fr"));
							} else {
								billinvoiceNode = new TreeNode(billInvoice.getId(),
										this.createNodeId(arcInvoiceObj.getString("id")), text);
							}
							dto.setInvoiceType(arcInvoiceObj.getString("invoice_type.id"));
							setInvoiceSignList(arcInvoiceObj, dto);
							billinvoiceNode.setData(dto);
							billinvoiceList.add(billinvoiceNode);
						}
					}
				}
			}

			// 加载影像
			this.getBillImageInfo(filterDto, arcBillDto, billImageList, billImage);

			// 加载回单
			this.getBillBankInfo(filterDto, arcBillDto, billBankList, billBank);

		}
	}

	private void setSignList(DynamicObject billObj, VoucherTreeNodeDto dto) {
		// Concatenates the sign ids of every entry file of the object and keeps duplicates:
		// entries with [a, b] and [b] give [a, b, b]. The DTO gets an empty list when no entry has
		// signs.
		DynamicObjectCollection entryFiles = billObj.getDynamicObjectCollection("eafc_entryfile");
		List<String> allSignIds = new ArrayList<>(10);
		for (DynamicObject entryFile : entryFiles) {
			DynamicObjectCollection signs = entryFile.getDynamicObjectCollection("sign");
			if (signs.isEmpty()) {
				continue;
			}
			List<String> signIds = signs.stream()
					.map(entry -> entry.getString("fbasedataid.id"))
					.collect(Collectors.toList());

			allSignIds.addAll(signIds);
		}
		dto.setSign(allSignIds);
	}

	private void setSignListFromFile(DynamicObject entryFile, VoucherTreeNodeDto dto) {
		// Copies one file row's sign ids to the DTO; with no signs the DTO is left unchanged.
		DynamicObjectCollection signs = entryFile.getDynamicObjectCollection("sign");
		if (signs == null || signs.isEmpty()) {
			return;
		}

		List<String> signIds = signs.stream()
				.map(entry -> entry.getString("fbasedataid.id"))
				.collect(Collectors.toList());
		dto.setSign(signIds);
	}

	private static List<Object> getCurrentFilterColumnSelectList(FilterColumn filterColumn, String key) {
		// Returns the values chosen for a filter column, taken from the first control filter whose
		// key contains the given key. A column with no context or no matching filter gives an
		// empty list, and a column without control filters gives its default values.
		List<Object> currentArcorgList = new ArrayList<>();
		ControlContext context = filterColumn.getContext();
		if (context == null) {
			return new ArrayList<>();
		}
		ControlFilters controlFilters = context.getControlFilters();
		if (controlFilters != null) {
			Map<String, ControlFilter> controlFilterMap = controlFilters.getFilters();
			Iterator<Map.Entry<String, ControlFilter>> iterator = controlFilterMap.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, ControlFilter> entry = iterator.next();
				if (entry.getKey().contains(key)) {
					currentArcorgList = entry.getValue().getValue();
					return currentArcorgList;
				}
			}
		} else {
			currentArcorgList = filterColumn.getDefaultValues();
		}

		return currentArcorgList;
	}

    /**
     * @param type    数据类型名称
     * @return 子节点文本
     */
    private String getNodeCaption(String type, DynamicObject billDyObj, DynamicObject file) {

        // Returns the invoice caption "<TYPE>_<number>" for the bill invoice label, the file's
        // sign for the bill attachment label, and "" for any other type.
        String text = "";
        if (ResManager
                .loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr", new Object[0]).equals(type)) {
            String invoiceNo = billDyObj.getString("invoice_no");
            int eafcEntityStatus = billDyObj.getInt("eafc_entity_status");
            if (2 == eafcEntityStatus) {
                text = String.format(
                        ResManager.loadKDString("%S_%s",
                                "FormVoucherDetailsFormPlugin_33", "eafc-fr",
                                new Object[0]),
                        billDyObj.getString("invoice_type.name"), invoiceNo);
            } else {
                text = String.format("%S_%s", billDyObj.getString("invoice_type.name"), invoiceNo);
            }
        } else if (ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr", new Object[0])
                .equals(type)) {
            text = file.getString("eafc_sign");
        }
        return text;
    }

    /**
     * 图片预览默认文件
     */
    private void showDefaultFile(DynamicObject firstDynamicObject) {
        // Previews the first record's main file when the page opens. For non-invoice records that
        // is the first entry file, which getTreeRoot sorted by file type and id. For invoices it
        // is the first url by getInvoiceFileUrl's priority.
        String fileUrl = "";
        String rotationAngle = "";
        if (!"eafc_invoice".equals(firstDynamicObject.getDataEntityType().getName())) {
            DynamicObjectCollection entryFileDyObjs = firstDynamicObject.getDynamicObjectCollection("eafc_entryfile");
            fileUrl = entryFileDyObjs.get(0).getString("eafc_fileurl");
            rotationAngle = entryFileDyObjs.get(0).getString("fpy_rotation_angle");
        } else {
            fileUrl = getInvoiceFileUrl(firstDynamicObject);
            rotationAngle = firstDynamicObject.getString("eafc_rotation_angle");
        }
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        String suffix = StringUtils.substringAfterLast(realPath, ".");
        showImage(realPath, suffix, rotationAngle);
    }

    private void showDefaultBusiness(Object pkValue, TreeNode treeNode) {
        // Fills the detail panel according to the node type. Voucher and bill covers show their
        // header fields and relations, and invoice and receipt nodes fill the card entry. File
        // nodes show their owning bill's info and the capture node, custom businesses load their
        // own form, and other types embed the record's form. Afterwards, file nodes hide the
        // behavior tab and all other types load the behavior timeline.
        String type = treeNode.getType();
        FileViewTreeEnum fileViewType = FileViewTreeEnum.getEnumByType(type);
        // The file type field shows the enum's name for the node type.
        getModel().setValue("eafc_file_type", fileViewType.getName());
        getView().setVisible(true, "eafc_flexpanelap7");
        getView().setVisible(true, "eafc_flexpanelap6");
        getView().setVisible(false, "eafc_eafc_invoice_detail_flex");
        if (FileViewTreeEnum.LEDGE == fileViewType) {
            getView().setVisible(true, "eafc_other_item_flex");
        } else {
            getView().setVisible(false, "eafc_other_item_flex");
        }
        if (FileViewTreeEnum.VOUCHER_COVER == fileViewType) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, fileViewType.getTableName());
            getView().setVisible(false, "eafc_eafc_bill_number", "eafc_eafc_bill_type", "eafc_eafc_bill_maker",
                    "eafc_eafc_related_image_no");
            getView().setVisible(true, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater",
                    "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            setohterInfo(dynamicObject);
            getModel().setValue("eafc_eafc_voucher_word", dynamicObject.getString("eafc_voucher_type"));
            getModel().setValue("eafc_eafc_voucher_no", dynamicObject.getString("eafc_vouchernum"));
            getModel().setValue("eafc_eafc_bill_creater", dynamicObject.getString("eafc_creater"));
            getModel().setValue("eafc_eafc_bill_auditor", dynamicObject.getString("eafc_auditing"));
            getModel().setValue("eafc_eafc_bill_reviewer", dynamicObject.getString("eafc_review"));
            getModel().setValue("eafc_eafc_bill_bookkeeper", dynamicObject.getString("eafc_posting"));
            getModel().setValue("eafc_eafc_bill_poster", dynamicObject.getString("eafc_accounter"));
            // Kept in eafc_vouhcerid for the exportfilezip operation, which treats any value other
            // than "0" as a single selected voucher.
            getModel().setValue("eafc_vouhcerid", dynamicObject.getLong("id"));
            showRelation(pkValue, fileViewType);
        } else if (FileViewTreeEnum.BILL_COVER == fileViewType) {
            getView().setVisible(false, "eafc_eafc_invoice_detail_flex");
            DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(pkValue, fileViewType.getTableName());
            getView().setVisible(false, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater",
                    "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            getView().setVisible(true, "eafc_eafc_bill_number", "eafc_eafc_bill_type", "eafc_eafc_bill_maker",
                    "eafc_eafc_related_image_no");
            setohterInfo(dynamicObject);
            getModel().setValue("eafc_eafc_bill_number", dynamicObject.getString("eafc_billno"));
            getModel().setValue("eafc_eafc_bill_type", dynamicObject.getString("eafc_billname"));
            getModel().setValue("eafc_eafc_bill_maker", dynamicObject.getString("eafc_creater"));
            getModel().setValue("eafc_eafc_related_image_no", dynamicObject.getString("eafc_scanbillno"));
            showRelationEx(pkValue, fileViewType);
        } else if (FileViewTreeEnum.BILL_INVOICE == fileViewType || FileViewTreeEnum.VOUCHER_INVOICE == fileViewType
                || FileViewTreeEnum.ROOT_INVOICE == fileViewType) {
            getView().setVisible(false, "eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9");
            getView().setVisible(true, "eafc_eafc_invoice_detail_flex");
            showInvoiceInfo(pkValue, fileViewType);
        } else if (FileViewTreeEnum.VOUCHER_BANK == fileViewType || FileViewTreeEnum.ROOT_BANK == fileViewType
                || FileViewTreeEnum.BILL_BANK == fileViewType) {
            getView().setVisible(false, "eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9");
            getView().setVisible(true, "eafc_eafc_invoice_detail_flex");
            showBankReceiptInfo(pkValue, fileViewType);
        } else if (FileViewTreeEnum.VOUCHER_OTHER == fileViewType || FileViewTreeEnum.BILL_OTHER == fileViewType
                || FileViewTreeEnum.OTHER == fileViewType || FileViewTreeEnum.ASSETSCARD_OTHER == fileViewType) {
            getView().setVisible(false, "eafc_flexpanelap6", "eafc_flexpanelap9");
            // For file nodes pkValue is an entry-file id, so the owning base bill is found through
            // its entry rows.
            QFilter[] bankFileFilter =
                    new QFilter[] {new QFilter("eafc_entryfile.id", "=", pkValue)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill",
                    "org,eafc_book_type,eafc_entity_status,eafc_entryfile.id,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_collect_node",
                    bankFileFilter);
            boolean isImageFile = false;
            String collectNodeValue="";
            if(dynamicObject!=null){
                setohterInfo(dynamicObject);
                DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                for(DynamicObject entryFile:entryFiles){
                    // pkValue.equals matches only when pkValue is a Long, as it is when
                    // handleTreeNode passes the parsed id.
                    if(pkValue.equals(entryFile.getLong("id"))){
                        String fileSource = entryFile.getString("eafc_file_source");
                        if(imageSysList.contains(fileSource)){
                            isImageFile=true;
                            collectNodeValue = entryFile.getString("eafc_collect_node");
                        }
                        break;
                    }
                }
            }
            // The collect-node field is shown only for files that came from the image system.
            if(isImageFile){
                getView().setVisible(true,new String[] {"eafc_collect_node"});
                getModel().setValue("eafc_collect_node",collectNodeValue);
            }else{
                getView().setVisible(false,new String[] {"eafc_collect_node"});
            }
        } else if (FileViewTreeEnum.VOUCHER_CUSBUS == fileViewType || FileViewTreeEnum.CUSBUS == fileViewType) {
            getView().setVisible(false, "eafc_eafc_invoice_detail_flex");
            getView().setVisible(false, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater",
                    "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            getView().setVisible(true, "eafc_eafc_bill_number", "eafc_eafc_bill_type");
            getView().setVisible(false, "eafc_eafc_bill_maker", "eafc_eafc_related_image_no");
            DynamicObject base_bill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill",
                    "eafc_business");
            DynamicObject dynamicObject = null;
            // Custom business records live in the form named by their business type's eafc_billid,
            // so the record is reloaded from that form.
            if (base_bill != null && base_bill.get("eafc_business") != null) {
                Long businessId = base_bill.getLong("eafc_business.id");
                DynamicObject businessType =
                        BusinessDataServiceHelper.loadSingle(businessId, "eafc_business_type", "eafc_billid");
                if (businessType != null && StringUtils.isNotBlank(businessType.getString("eafc_billid"))) {
                    String formId = businessType.getString("eafc_billid");
                    dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, formId);
                }
            }
            if (dynamicObject != null) {
                setohterInfo(dynamicObject);
                getModel().setValue("eafc_eafc_bill_number", dynamicObject.getString("eafc_billno"));
                getModel().setValue("eafc_eafc_bill_type", dynamicObject.getString("eafc_billname"));
            }
            showRelationEx(pkValue, fileViewType);
        } else {
            getView().setVisible(false, "eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_flexpanelap7",
                    "eafc_eafc_invoice_detail_flex");
            getView().setVisible(true, "eafc_flexpanelap9");

            // Fallback case: the record's own form opens read-only inside eafc_flexpanelap9, with
            // the enum name passed as viewbill.
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(fileViewType.getTableName());
            bsp.setPkId(pkValue);
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.getOpenStyle().setTargetKey("eafc_flexpanelap9");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("viewbill", fileViewType.getName());
            bsp.setHasRight(true);
            getView().showForm(bsp);
        }

        if (FileViewTreeEnum.VOUCHER_OTHER == fileViewType || FileViewTreeEnum.BILL_OTHER == fileViewType
                || FileViewTreeEnum.OTHER == fileViewType || FileViewTreeEnum.ASSETSCARD_OTHER == fileViewType) {
            getView().setVisible(false, "eafc_tab_beh");
        } else {
            showBehavior(pkValue);
        }
    }

    private void showBehavior(Object pkValue) {
        // Loads the behavior log rows linked to the record, ordered by time and then behavior,
        // into the timeline; with no rows the tab is hidden. Each entry uses the behavior name as
        // its label and the executor as its title. Its lines show the time (when present), the
        // source, the description and the basis, with empty text for null fields.
        Timeline timeline = getView().getControl("eafc_timeline_behavior");

        QFilter idFilter = new QFilter("eafc_bill_relationid", "=", pkValue);
        DynamicObject[] behaviors = BusinessDataServiceHelper.load("fpy_behavior_log",
                "id,eafc_behavior_time,eafc_user_name,eafc_behavior,eafc_behavior_source, description, behaviorbasis",
                new QFilter[]{idFilter}, "eafc_behavior_time,eafc_behavior");
        if (behaviors.length == 0) {
            getView().setVisible(false, "eafc_tab_beh");
            return;
        } else {
            getView().setVisible(true, "eafc_tab_beh");
        }

        List<TimelineOption> timelineOptions = new ArrayList<>(16);

        for (DynamicObject behavior : behaviors) {
            TimelineOption timelineOption = new TimelineOption();
            List<TimelineText> descriptions = new ArrayList<>();

            if (null != behavior.getDate("eafc_behavior_time")) {
                String date = DateUtils.formatDate(behavior.getDate("eafc_behavior_time"), "yyyy-MM-dd HH:mm:ss");
                descriptions.add(new TimelineText(new LocaleString(
                        ResManager.loadKDString("行为时间：", "FormVoucherDetailsFormPlugin_55", "eafc-fr", new Object[0]) + date),
                        new TimeLineStyle("#999999")));
            }

            String behaviorSource = (behavior.getString("eafc_behavior_source") == null) ? ""
                    : behavior.getString("eafc_behavior_source");
            String userName = (behavior.getString("eafc_user_name") == null) ? ""
                    : behavior.getString("eafc_user_name");

            descriptions.add(new TimelineText(new LocaleString(
                    ResManager.loadKDString("行为来源：", "FormVoucherDetailsFormPlugin_56", "eafc-fr", new Object[0])
                            + behaviorSource),
                    new TimeLineStyle("#999999")));

            String description = (behavior.getString("description") == null) ? ""
                    : behavior.getString("description");
            descriptions.add(new TimelineText(new LocaleString(
                    ResManager.loadKDString("行为描述：", "FormVoucherDetailsFormPlugin_57", "eafc-fr", new Object[0]) + description),
                    new TimeLineStyle("#999999")));

            String behaviorBasis = (behavior.getString("behaviorbasis") == null) ? ""
                    : behavior.getString("behaviorbasis");
            descriptions
                    .add(new TimelineText(new LocaleString(
                            ResManager.loadKDString("行为依据：", "FormVoucherDetailsFormPlugin_58", "eafc-fr", new Object[0])
                                    + behaviorBasis),
                            new TimeLineStyle("#999999")));

            TimelineText title = new TimelineText(
                    new LocaleString(ResManager.loadKDString("执行人：", "FormVoucherDetailsFormPlugin_59", "eafc-fr",
                            new Object[0]) + userName),
                    new TimeLineStyle("#999999"));

            timelineOption.setContent(new TimelineContentOption(title, descriptions));
            timelineOption.setLabel(new TimelineLabelOption(
                    new TimelineText(new LocaleString(
                            FpyBehaviorLogConstant.Behavior.getEnumByValue(behavior.getString("eafc_behavior")).getName()),
                            new TimeLineStyle("#212121")),
                    new TimelineText(new LocaleString(""), new TimeLineStyle("#999999"))));
            timelineOption.setStatus(TimelineOption.Status.FINISH.getValue());
            timelineOption.setDotDisplay(TimelineOption.DotDisplay.DEFAULT.getValue());
            timelineOptions.add(timelineOption);
        }
        timeline.setClientTimelineOptions(timelineOptions);
    }


    /**
     * 设置页面字段
     */
    private void setohterInfo(DynamicObject dynamicObject) {
        // Writes the entity status, the organization (only when set) and the book type name to the
        // header. The object must have eafc_book_type loaded, as the base bill query for file
        // nodes does.
        getModel().setValue("eafc_eafc_entity_status1", dynamicObject.getInt("eafc_entity_status"));
        DynamicObject org = dynamicObject.getDynamicObject("org");
        if(org != null){
            getModel().setValue("eafc_org", dynamicObject.getDynamicObject("org").getPkValue());
        }
        getModel().setValue("eafc_eafc_book_type", dynamicObject.getDynamicObject("eafc_book_type").getString("name"));
    }

    /**
     * Shows one bank receipt in the card entry, reading every property of the record from the
     * entity given by fileViewType.
     */
    private void showBankReceiptInfo(Object pkValue, FileViewTreeEnum fileViewType) {
        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        // The card entry is cleared and one fresh row is created, so each click shows a single
        // receipt.
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");

        Long bankReceiptId = null;
        // The text "null" or an empty text means no id. An id of 0 also skips the query and leaves
        // the row empty apart from its type.
        if (pkValue.toString() != null && !"".equals(pkValue.toString()) && !"null".equals(pkValue.toString())) {
            bankReceiptId = Long.valueOf(pkValue.toString());
        }
        JSONObject fileJson = new JSONObject();
        if (bankReceiptId != null && bankReceiptId != 0) {
            String entityName = fileViewType.getTableName();
            // getProperty lists every aliased field of the entity, so the query returns all stored
            // columns.
            String property = getProperty(entityName);
            QFilter[] bankFileFilter = {new QFilter("id", "=", bankReceiptId)};
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, property, bankFileFilter);
            if (dynamicObject == null) {
                logger.info("回单查询结果为空");
                return;
            }
            // 回单所有属性写入 JSON
            DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
            // Copies every returned property into JSON so the fields below can be read by name;
            // keys that are absent give null values.
            properties.forEach(prop -> fileJson.put(prop.getName(), dynamicObject.get(prop)));
        }
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_invoice_card");
        getModel().setValue("eafc_combofield", fileViewType.getType(), index);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            getModel().setValue("eafc_eafc_entity_status", fileJson.getIntValue("eafc_entity_status"), index);
        }
        getModel().setValue("eafc_eafc_tradetype", fileJson.getString("eafc_tradetype"), index);
        getModel().setValue("eafc_eafc_tradeid", fileJson.getString("eafc_tradeid"), index);
        getModel().setValue("eafc_eafc_amount", fileJson.getString("eafc_amount"), index);
        getModel().setValue("eafc_eafc_tradedate", fileJson.getString("eafc_tradedate"), index);
        getModel().setValue("eafc_eafc_paymentbank", fileJson.getString("eafc_paymentbank"), index);
        getModel().setValue("eafc_eafc_paymentname", fileJson.getString("eafc_paymentname"), index);
        getModel().setValue("eafc_eafc_paymentaccount", fileJson.getString("eafc_paymentaccount"), index);
        getModel().setValue("eafc_eafc_payeebank", fileJson.getString("eafc_payeebank"), index);
        getModel().setValue("eafc_eafc_payeename", fileJson.getString("eafc_payeename"), index);
        getModel().setValue("eafc_eafc_payeeaccount", fileJson.getString("eafc_payeeaccount"), index);
        getModel().setValue("eafc_bank_no", fileJson.getString("eafc_bank_no"), index);
    }

    private void showInvoiceInfo(Object pkValue, FileViewTreeEnum fileViewType) {
        // Fills the invoice card. Every invoice field, the receipt card and the four type labels
        // are hidden first, then the fields mapped for the invoice's type are shown and filled. A
        // missing invoice type falls back to OTHER_INVOICE.
        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();

        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
        JSONArray fileJsonArray = new JSONArray();

        this.getView().getModel().setEntryCurrentRowIndex("eafc_eafc_entryentity", index);
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_bank_receipt_card");
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "fpy_labelap_26", "fpy_labelap_27", "fpy_labelap_28","fpy_labelap_29");

        Long invoiceFid = null;
        if (pkValue.toString() != null && !"".equals(pkValue.toString()) && !"null".equals(pkValue.toString())) {
            invoiceFid = Long.valueOf(pkValue.toString());
        }
        JSONObject fileJson = new JSONObject();
        if (invoiceFid != null && invoiceFid != 0) {

            RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
            // queryInvoiceById returns the invoice as JSON; a null result is replaced by an empty
            // object below.
            fileJson = recognitionQueryService.queryInvoiceById(invoiceFid);
        }
        Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
        if (fileJson != null && fileJson.getLong("invoice_type") != null) {
            invoiceType = fileJson.getLong("invoice_type");
        } else {
            if (fileJson == null) {
                fileJson = new JSONObject();
            }
            fileJson.put("invoice_type", invoiceType);
        }
        fileJsonArray.add(fileJson);
        getModel().setValue("eafc_combofield", fileViewType.getType(), index);
        getModel().setValue("eafc_invoice_type_combo", invoiceType, index);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            getModel().setValue("eafc_eafc_entity_status", fileJson.getString("eafc_entity_status"), index);
        }
        // The field map links JSON keys, one or several joined by commas, to control keys for this
        // invoice type; controls not on the page are skipped.
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        Boolean editAllowFlag = false;
        if (invoiceFieldMap != null) {
            List<String> amountField = InvoiceCollectField.getAmountField();

            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null == this.getControl(invoiceField.getValue())) {
                    // 页面中无此控件不展示
                    continue;
                }
                // 展示对应的字段
                invoiceCardEntry.setChildVisible(Boolean.TRUE, index, invoiceField.getValue());
                Boolean encyFlag = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                // For a comma key, each non-empty JSON value is written to the same control in
                // turn, so the last non-empty one stays. Keys "a,b" with a="5" and b="7" leave
                // "7".
                if (invoiceField.getKey().contains(",")) {
                    String[] keys = invoiceField.getKey().split(",");
                    for (String jsonKey : keys) {
                        String value = fileJson.getString(jsonKey);
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(value)) {
                            if (amountField.contains(jsonKey)) {
                                // Amount fields go through transToPoint with 2 decimals before
                                // display.
                                value = BigDecimalUtil.transToPoint(value, 2);
                            }
                            getModel().setValue(invoiceField.getValue(), encyFlag ? InvoiceCollectField.encrypt(value) : value, index);
                        }
                    }
                } else {
                    String value = fileJson.getString(invoiceField.getKey());
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(value) && amountField.contains(invoiceField.getKey())) {
                        value = BigDecimalUtil.transToPoint(value, 2);
                    }
                    Control control = this.getControl(invoiceField.getValue());
                    // Date controls get the JSON value as a date instead of text.
                    if (control instanceof DateEdit) {
                        getModel().setValue(invoiceField.getValue(), fileJson.getDate(invoiceField.getKey()), index);
                    } else {
                        getModel().setValue(invoiceField.getValue(), encyFlag ? InvoiceCollectField.encrypt(value) : value, index);
                    }
                }
            }
        }
        // 按发票类型显示对应标签
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            // Shows the one label that matches electronic ordinary, electronic special, air or
            // railway invoices.
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_26");
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_27");
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_28");
        } else if (InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_29");
        }

        //影像采集节点展示
        boolean isImageFile = false;
        String collectNodeValue = "";
        // The collect-node field is shown only when the invoice came from the image system.
        if (invoiceFid != null && invoiceFid != 0) {
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceFid, "eafc_invoice");
            if (invoiceObj != null) {
                String fileSource = invoiceObj.getString("eafc_file_source");
                if (imageSysList.contains(fileSource)) {
                    isImageFile = true;
                    collectNodeValue = invoiceObj.getString("eafc_collect_node");
                }
            }
        }
        if (isImageFile) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "eafc_collect_node1");
            getModel().setValue("eafc_collect_node1", collectNodeValue, index);
        } else {
            invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_collect_node1");
        }

    }

    private String getProperty(String entityName) {
        // Builds a comma-separated select list from an empty object of the entity, leaving out
        // properties without an alias. A name containing "_id" is also left out when the part
        // before its first "_id" is in EafcUtil's no-alias base-data list; for example
        // "eafc_org_id" is tested as "eafc_org".
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        ArrayList<Object> fieldNames = new ArrayList<>();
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
            fieldNames.add(metadata.getName());
        }
        return StringUtils.join(fieldNames, ",");
    }

    private void showRelation(Object pkValue, FileViewTreeEnum fileViewType) {
        // Shows the upstream and downstream records from getRelation for a voucher cover. Both
        // panels are hidden first. Each side that exists then gets its main-file sign as label
        // text and its id in the hidden field that viewupper or viewdown read.
        Map<String, DynamicObject> relation = this.getRelation(Long.valueOf(pkValue.toString()), fileViewType.getTableName());
        this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap3", "eafc_flexpanelap4");
        DynamicObject upper = relation.get("upper");
        DynamicObject down = relation.get("down");
        if (null != upper) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap3");
            Label label = this.getControl("eafc_labelap6");
            String text = upper.getDynamicObjectCollection("eafc_entryfile").stream().filter(file -> file.getInt("eafc_filetype") == 1).findFirst().map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_upper_fid", upper.getLong("id"));
            label.setText(text);
        }
        if (null != down) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap4", "eafc_eafc_labelap5");
            Label label = this.getControl("eafc_labelap7");
            String text = down.getDynamicObjectCollection("eafc_entryfile").stream().filter(file -> file.getInt("eafc_filetype") == 1).findFirst().map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_down_fid", down.getLong("id"));
            label.setText(text);
        }
    }

    /**
     * 单据覆盖流程、单据自定义流程、表单自定义流程
     *
     * @param pkValue      主键ID
     * @param fileViewType 文件视图类型
     */
    private void showRelationEx(Object pkValue, FileViewTreeEnum fileViewType) {
        // Collects upstream and downstream records for bills and custom businesses from several
        // relation tables and shows the first of each. Bill covers use eafc_bill_relation and
        // eafc_bill_custom; custom businesses use eafc_bill_custom and eafc_custom_custom. A row
        // counts when the current id sits on one side and the other side is not 0. A row (billid =
        // B, upper = A) with B current adds A as upstream.
        Long billId = Long.valueOf(pkValue.toString());

        // 上游关联和下游关联
        Map<String, List<DynamicObject>> relation = new HashMap<>();
        relation.put("upper", new ArrayList<>());
        relation.put("down", new ArrayList<>());

        if (FileViewTreeEnum.BILL_COVER == fileViewType) {
            //
            // 单据覆盖流程
            // eafc_bill_relation(单据关系表)
            //
            // eafc_billid , 单据FID（下游）
            // eafc_upper_billid , 单据FID（上游）
            //
            QFilter qFilter = new QFilter("eafc_billid", "=", billId).or("eafc_upper_billid", "=", billId);
            DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
                    "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());

            for (DynamicObject billRelation : billRelations) {
                if (billId.equals(billRelation.getLong("eafc_billid"))
                        && 0L != billRelation.getLong("eafc_upper_billid")) {
                    // Bill relation targets load from the cover's own table; custom relation
                    // targets load from eafc_base_bill.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                            billRelation.getLong("eafc_upper_billid"), fileViewType.getTableName());
                    if (dynamicObject != null) {
                        relation.get("upper").add(dynamicObject);
                    }
                } else if (billId.equals(billRelation.getLong("eafc_upper_billid"))
                        && 0L != billRelation.getLong("eafc_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                            billRelation.getLong("eafc_billid"), fileViewType.getTableName());
                    if (dynamicObject != null) {
                        relation.get("down").add(dynamicObject);
                    }
                }
            }

            // 单据自定义流程
            QFilter billCustomFilter = new QFilter("eafc_billid", "=", billId).or("eafc_upper_billid", "=", billId);
            DynamicObject[] billCustoms = BusinessDataServiceHelper.load("eafc_bill_custom",
                    "id,eafc_billid,eafc_upper_billid", billCustomFilter.toArray());
            for (DynamicObject billCustom : billCustoms) {
                if (billId.equals(billCustom.getLong("eafc_billid"))
                        && 0L != billCustom.getLong("eafc_upper_billid")) {
                    DynamicObject upperObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_upper_billid"), "eafc_base_bill");
                    if (upperObj != null) {
                        relation.get("upper").add(upperObj);
                    }
                } else if (billId.equals(billCustom.getLong("eafc_upper_billid"))
                        && 0L != billCustom.getLong("eafc_billid")) {
                    DynamicObject downObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_billid"), "eafc_base_bill");
                    if (downObj != null) {
                        relation.get("down").add(downObj);
                    }
                }
            }
        } else if (FileViewTreeEnum.VOUCHER_CUSBUS == fileViewType
                || FileViewTreeEnum.CUSBUS == fileViewType) {
            // 单据自定义流程
            QFilter billCustomFilter = new QFilter("eafc_billid", "=", billId).or("eafc_upper_billid", "=", billId);
            DynamicObject[] billCustoms = BusinessDataServiceHelper.load("eafc_bill_custom",
                    "id,eafc_billid,eafc_upper_billid", billCustomFilter.toArray());
            for (DynamicObject billCustom : billCustoms) {
                if (billId.equals(billCustom.getLong("eafc_billid"))
                        && 0L != billCustom.getLong("eafc_upper_billid")) {
                    DynamicObject upperObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_upper_billid"), "eafc_base_bill");
                    if (upperObj != null) {
                        relation.get("upper").add(upperObj);
                    }
                } else if (billId.equals(billCustom.getLong("eafc_upper_billid"))
                        && 0L != billCustom.getLong("eafc_billid")) {
                    DynamicObject downObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_billid"), "eafc_base_bill");
                    if (downObj != null) {
                        relation.get("down").add(downObj);
                    }
                }
            }

            // 表单自定义流程(自定义)
            QFilter customCustomFilter = new QFilter("eafc_cusbillid", "=", billId).or("eafc_upper_cusbillid", "=", billId);
            DynamicObject[] customCustoms = BusinessDataServiceHelper.load("eafc_custom_custom",
                    "id,eafc_cusbillid,eafc_upper_cusbillid", customCustomFilter.toArray());
            for (DynamicObject customCustom : customCustoms) {
                if (billId.equals(customCustom.getLong("eafc_cusbillid"))
                        && 0L != customCustom.getLong("eafc_upper_cusbillid")) {
                    DynamicObject upperObj = BusinessDataServiceHelper.loadSingle(
                            customCustom.getLong("eafc_upper_cusbillid"), "eafc_base_bill");
                    if (upperObj != null) {
                        relation.get("upper").add(upperObj);
                    }
                } else if (billId.equals(customCustom.getLong("eafc_upper_cusbillid"))
                        && 0L != customCustom.getLong("eafc_cusbillid")) {
                    DynamicObject downObj = BusinessDataServiceHelper.loadSingle(
                            customCustom.getLong("eafc_cusbillid"), "eafc_base_bill");
                    if (downObj != null) {
                        relation.get("down").add(downObj);
                    }
                }
            }
        }

        // Panels are hidden before the lists are read, so a node without relations leaves neither
        // panel visible.
        this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap3", "eafc_flexpanelap4");
        List<DynamicObject> uppers = relation.get("upper");
        List<DynamicObject> downs = relation.get("down");
        if (!uppers.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap3");
            Label label = this.getControl("eafc_labelap6");
            String text = uppers.get(0).getDynamicObjectCollection("eafc_entryfile").stream()
                    .filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
                    .map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_upper_fid", uppers.get(0).getLong("id"));
            label.setText(text);
        }
        if (!downs.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap4", "eafc_eafc_labelap5");
            Label label = this.getControl("eafc_labelap7");
            String text = downs.get(0).getDynamicObjectCollection("eafc_entryfile").stream()
                    .filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
                    .map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_down_fid", downs.get(0).getLong("id"));
            label.setText(text);
        }
    }

    /**
     * 关联关系
     *
     * @param billid    单据FID
     * @param tableName 关联单据的实体名
     * @return 上游（upper）和下游（down）单据
     */
    private Map<String, DynamicObject> getRelation(Long billid, String tableName) {
        // Looks up bill relations in both directions. When several rows match the same direction,
        // the last row's record wins because each one replaces the map entry.
        Map<String, DynamicObject> res = new HashMap<>();
        //上游eafc_upper_billid
        //下游eafc_billid
        QFilter qFilter = new QFilter("eafc_billid", "=", billid).or("eafc_upper_billid", "=", billid);
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            for (DynamicObject billRelation : billRelations) {
                if (billid.equals(billRelation.getLong("eafc_billid")) && 0L != billRelation.getLong("eafc_upper_billid")) {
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

    private void showImage(String url, String fileType, String rotationAngle) {
        // Sends one file to the preview control. OFD and XML urls are converted first, and ZIP
        // files are refused. A watermark from PARAM_WATERMASK_JSON or the settings is applied when
        // both a watermark and a watermark user id are present. fileType comes from the caller:
        // png, jpg and jpeg show as images, and anything else, a converted OFD included, as other.
        WaterCallRecordServiceImpl waterCallRecordService = new WaterCallRecordServiceImpl();
        //显示图片
        List<Map<String, Object>> urlList = new ArrayList<>(3);
        Map<String, Object> urlMap = new HashMap<>(4);

        String entityNumber = getView().getEntityId();
        String waterMarkJson = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_JSON");
        WaterMark waterMark;
        if (waterMarkJson != null) {
            waterMark = JSON.parseObject(waterMarkJson, WaterMark.class);
        } else {
            waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        }
        Object waterMarkUserIdObj = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
        Long waterMarkUserId = null;
        if (Objects.nonNull(waterMarkUserIdObj)) {
            if (waterMarkUserIdObj instanceof Integer) {
                waterMarkUserId = ((Integer) waterMarkUserIdObj).longValue();
            }
            if (waterMarkUserIdObj instanceof Long) {
                waterMarkUserId = (Long) waterMarkUserIdObj;
            }
        }
        url = FileUtils.getOfdToPdfUrl(url);
        url = FileUtils.getXmlToTxtUrl(url);
        if (FileUtils.getRealPath(url).endsWith("zip") || FileUtils.getRealPath(url).endsWith("ZIP")) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持ZIP文件预览!", "FormVoucherDetailsFormPlugin_68", "eafc-fr"));
            return;
        }

        Map<String, String> map = null;
        if (waterMarkUserId != null && waterMark != null) {
            String waterMarkRemark = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
            // The service returns watermarked copies keyed by source; an empty result leaves the
            // preview data without a url.
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark, JSON.toJSONString(waterMark), Collections.singletonList(url));
            if (waterRelMap.size() == 0) {
                map = new HashMap<>();
            } else {
                String waterMarkUrl = waterRelMap.values().stream().findFirst().get();
                map = UrlServiceUtils.getAttachmentPreviewUrlAndType(encodeUrl(waterMarkUrl), fileType, null, "eafc_water_call_record");
            }
        } else {
            map = UrlServiceUtils.getAttachmentPreviewUrlAndType(encodeUrl(url), fileType, null, "eafc_water_call_record");
        }
        urlMap.putAll(map);
        int rotateDeg = 0;
        if (StringUtils.isNotEmpty(rotationAngle)) {
            // The rotation must be numeric text; an empty value means 0 degrees.
            rotateDeg = Integer.parseInt(rotationAngle);
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", "");
        urlMap.put("region", "");
        String displayFlag = null;
        if ("png".equalsIgnoreCase(fileType) || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showImage";
        } else {
            displayFlag = "showOther";
        }
        urlList.add(urlMap);

        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject customControlMap = new JSONObject();
        // The payload carries the page id, the one-item list, the target panel and a fresh
        // timestamp, so each call hands the control new data.
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_splitpanelap1");
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        customControlMap.put("time", System.currentTimeMillis());
        // The optional wpsView and customjs settings are passed on only when they are configured.
        String wpsView = ConfigHelper.getValue("wpsView");
        if (StringUtils.isNotEmpty(wpsView)) {
            customControlMap.put("wpsView", wpsView);
        }
        String customjs = ConfigHelper.getValue("customjs");
        if (StringUtils.isNotEmpty(customjs)) {
            customControlMap.put("customjs", customjs);
        }
        customControl.setData(customControlMap);
    }

    private String encodeUrl(String url) {
        // Encodes only the last path segment with URLEncoder, so "dir/a b.pdf" becomes
        // "dir/a+b.pdf" and the directory part stays untouched. On failure the url is returned as
        // given.
        String name = url.substring(url.lastIndexOf("/") + 1);
        try {
            logger.info("转码前地址={}", url);
            url = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(name, "UTF-8");
            logger.info("转码后地址={}", url);
        } catch (UnsupportedEncodingException e) {
            logger.error("转码失败", e);
        }
        return url;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Runs before a field changes. The multi-select checkbox switches the tree mode and shows
        // the include-children checkbox; turning it on also ticks that checkbox and clears all
        // checks. The other branch keeps the select-all box and the eight file-type boxes in step.
        // Only the first entry of the ChangeData array is used.
        super.beforePropertyChanged(e);
        TreeView treeView = getView().getControl(KEY_TREECONTROL);
        String changName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        // 切换单选/多选模式
        if ("eafc_check_multi".equals(changName)) {
            treeView.setMulti(Boolean.parseBoolean(String.valueOf(newValue)));
            getView().setVisible(Boolean.valueOf(String.valueOf(newValue)), "eafc_check_childnode");
            // 多选时勾选"包含子节点"，并清空已勾选的节点
            if (Boolean.parseBoolean(String.valueOf(newValue))) {
                // Turning multi-select on starts with include-children ticked and no node checked.
                this.getModel().setValue("eafc_check_childnode", Boolean.valueOf(true));
                treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
            }
            return;
        }
        if (null != oldValue && oldValue.equals(newValue)) {
            return;
        }
        if (!getStaticSelectList().contains(changName) && !SELECT_ALL.equals(changName)) {
            return;
        }
        Boolean newBoolean = Boolean.valueOf(String.valueOf(newValue));
        String cachedFirstName = this.getPageCache().get("firstChangeName");
        // The first select change on the page is stored for the life of the page cache, and its
        // value steers every later change.
        if (StringUtils.isEmpty(cachedFirstName)) {
            this.getPageCache().put("firstChangeName", changName);
            this.getPageCache().put("firstChangeValue", newValue.toString());
        }
        String firstNewValue = this.getPageCache().get("firstChangeValue");
        String firstChangeName = this.getPageCache().get("firstChangeName");
        Boolean firstNewBoolean = Boolean.valueOf(firstNewValue);
        // If that first change set a box to false, any later change other than select-all only
        // clears select-all and stops.
        if (!firstNewBoolean && !SELECT_ALL.equals(changName)) {
            this.getModel().setValue(SELECT_ALL, Boolean.valueOf(false));
            return;
        }
        if (SELECT_ALL.equals(changName)) {
            // Unchecking select-all spreads to the other boxes only when select-all was also the
            // first change recorded.
            if (SELECT_ALL.equals(changName) && !newBoolean && !firstChangeName.equals(SELECT_ALL)) {
                return;
            }
            if (SELECT_ALL.equals(changName)) {
                // Select-all copies its value to every box except eafc_select_1.
                for (String select : getStaticSelectList()) {
                    if ("eafc_select_1".equals(select)) {
                        continue;
                    }
                    this.getModel().setValue(select, newValue);
                }
            }
        }

        Boolean allChecked = true;
        // Select-all becomes true only when the new value is true and every other box is already
        // true. For example, eafc_select_2 turning true while the other seven boxes are true turns
        // select-all on.
        for (String select : getStaticSelectList()) {
            if (select.equals(changName)) {
                continue;
            }
            allChecked = allChecked && Boolean.parseBoolean(this.getModel().getValue(select).toString());
        }
        if (allChecked && newBoolean) {
            this.getModel().setValue(SELECT_ALL, Boolean.valueOf(true));
        } else {
            this.getModel().setValue(SELECT_ALL, Boolean.valueOf(false));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    private void showFirstNode(TreeNode treeNode) {
        // Previews the first entry file of the node's base bill and fills its business panel;
        // updateRoot calls it after a filtered rebuild. The entry order here is the order as
        // loaded, not the sorted order getTreeRoot used.
        VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
        Long businessId = Long.valueOf(String.valueOf(data.getPkId()));
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(businessId, "eafc_base_bill");
        //获取图片路径 并显示图片
        String fileUrl = baseBill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_fileurl");
        String rotationAngle = baseBill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("fpy_rotation_angle");
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);
        showDefaultBusiness(baseBill.getPkValue(), treeNode);
    }

    // 展开所有节点
    private void expandAllNode(TreeNode treeNode, TreeView treeView) {
        // Expands the root and every descendant that has children, then collapses all top-level
        // covers except the first. With three covers, only the first stays open.
        treeView.expand(treeNode.getId());
        expandChildNode(treeNode.getChildren(), treeView);
        // 折叠除第一个以外的一级节点
        for (int i = 0; i < treeNode.getChildren().size(); i++) {
            if (i > 0) {
                treeView.collapse(treeNode.getChildren().get(i).getId());
            }
        }
    }

    private void expandChildNode(List<TreeNode> rootNodes, TreeView treeView) {
        // 根节点下无节点，直接返回
        if (CollectionUtils.isEmpty(rootNodes)) {
            return;
        }
        // Leaves are not expanded; the recursion goes depth-first through nodes that have
        // children.
        for (TreeNode child : rootNodes) {
            if (CollectionUtils.isNotEmpty(child.getChildren())) {
                treeView.expand(child.getId());
                expandChildNode(child.getChildren(), treeView);
            }
        }
    }

    /**
     * 一键折叠/展开：取缓存的焦点节点（否则取树的焦点节点或根节点），按其记录的状态切换展开/折叠。
     */
    private void handleExpandCollapse() {
        // Toggles one node, chosen as the last clicked node, else the tree focus, else the root.
        // Its state is kept under "EXPAND_STATE_CACHE_<id>", and a missing state counts as
        // collapsed. For a node already open, such as the first cover after loading, the first
        // press therefore expands again and the second collapses it. Expanding also opens every
        // descendant with children; collapsing closes only the node itself.
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        TreeNode rootNode = getCacheRootNode();
        if (rootNode == null) {
            return;
        }
        String focusNodeId = this.getView().getPageCache().get(EXPAND_FOCUS_NODE_CACHE);
        if (StringUtils.isBlank(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        if (StringUtils.isBlank(focusNodeId)) {
            focusNodeId = rootNode.getId();
        }
        // The lookup uses the depth argument 10. A node that is not found, or that has no
        // children, ends the call.
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, 10);
        if (focusNode == null || CollectionUtils.isEmpty(focusNode.getChildren())) {
            return;
        }

        // 记录每个节点的展开/折叠状态
        String stateKey = "EXPAND_STATE_CACHE_" + focusNodeId;
        String expandState = this.getView().getPageCache().get(stateKey);
        boolean isExpanded = "true".equals(expandState);

        if (isExpanded) {
            // 上次是展开状态，执行折叠
            treeView.collapse(focusNode.getId());
            this.getView().getPageCache().put(stateKey, "false");
        } else {
            // 上次是折叠状态，执行展开
            treeView.expand(focusNode.getId());
            expandChildNode(focusNode.getChildren(), treeView);
            this.getView().getPageCache().put(stateKey, "true");
        }
    }

    /**
     * 刷新树 把当前选中业务数据重新加载
     */
    private void handleRefreshTree() {
        // Reloads the tree from the data source and returns to the previously focused record.
        // createNodeId gives each rebuilt node a new random prefix, so the match is made on the
        // business key after the underscore, and only leaves are checked.
        String previousFocusId = this.getView().getPageCache().get(TREE_FOCUS_ID_CACHE);
        String previousBusinessId = extractBusinessId(previousFocusId);
        // Search state is cleared first, because its cached ids belong to the old tree.
        clearSearchCache();
        TreeView treeView = this.getControl(KEY_TREECONTROL);
        treeView.deleteAllNodes();
        // showDetailTree queries again, caches the new tree and focuses the first cover before the
        // old focus is restored.
        showDetailTree();
        if (StringUtils.isNotBlank(previousBusinessId)) {
            TreeNode rootNode = getCacheRootNode();
            TreeNode matchedNode = findLeafNodeByBusinessId(rootNode, previousBusinessId);
            if (matchedNode != null) {
                String matchedNodeId = String.valueOf(matchedNode.getId());
                treeView.focusNode(matchedNode);
                this.handleTreeNode(matchedNodeId);
                this.getView().getPageCache().put(TREE_FOCUS_ID_CACHE, matchedNodeId);
            }
        }
    }

    /**
     * Handles Enter in the search box; blank text clears the search state and removes the
     * highlight.
     */
    public void search(SearchEnterEvent evt) {
        String currentControlKey = ((Control) evt.getSource()).getKey();
        if (!KEY_SEARCH.equals(currentControlKey)) {
            return;
        }
        String text = evt.getText();
        if (StringUtils.isBlank(text)) {
            clearSearchCache();
            return;
        }
        searchTreeNode(text);
    }

    private void searchTreeNode(String text) {
        // Moves to the next node whose text contains the search text. Match ids and the position
        // are cached, so pressing Enter again with the same text steps on and wraps around. With
        // ids [a, b, c] and cached index 2, the next index 3 is past the end and becomes 0. New
        // text triggers a fresh preorder scan that includes the root. The match is checked without
        // its children as a highlight, its path is expanded and its file previewed.
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        TreeNode rootNode = getCacheRootNode();
        if (rootNode == null) {
            return;
        }
        // 获取缓存
        String cachedText = this.getView().getPageCache().get(SEARCH_TEXT_CACHE);
        String[] ids = null;
        int searchIndex = -1;
        // 是同一个关键字，使用缓存
        if (StringUtils.equals(text, cachedText)) {
            String indexStr = this.getView().getPageCache().get(SEARCH_INDEX_CACHE);
            if (StringUtils.isNotBlank(indexStr)) {
                searchIndex = Integer.parseInt(indexStr);
            }
            String idsStr = this.getView().getPageCache().get(SEARCH_IDS_CACHE);
            if (StringUtils.isNotBlank(idsStr)) {
                ids = StringUtils.split(idsStr, ",");
            }
        }
        // 缓存无效，重新搜索
        if (ids == null) {
            List<String> idList = new ArrayList<>();
            collectMatchedNodes(rootNode, text, idList);
            ids = idList.toArray(new String[0]);
            // A fresh scan starts at -1, so the first match shown is index 0.
            searchIndex = -1;
        }
        if (ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配的节点", "FormVoucherDetailsFormPlugin_search_0", "eafc-fr"));
            clearSearchCache();
            return;
        }
        int nextIndex = searchIndex + 1;
        boolean wrapped = nextIndex >= ids.length;
        if (wrapped) {
            nextIndex = 0;
        }
        searchIndex = nextIndex;
        // The previous highlight is unchecked before the new one is checked, so only the current
        // match stays highlighted.
        uncheckPreviousHighlight(treeView, rootNode);
        String currentId = ids[searchIndex];
        TreeNode matchedNode = rootNode.getTreeNode(currentId, 10);
        if (matchedNode != null) {
            expandToNode(matchedNode, rootNode, treeView);
            List<TreeNode> highlightList = new ArrayList<>();
            highlightList.add(matchedNode);
            treeView.checkNodesWithoutChild(highlightList);
            treeView.focusNode(matchedNode);
            this.handleTreeNode(currentId);
        }
        this.getView().getPageCache().put(SEARCH_TEXT_CACHE, text);
        this.getView().getPageCache().put(SEARCH_INDEX_CACHE, String.valueOf(searchIndex));
        // Ids are stored comma-joined and split again on the next press.
        this.getView().getPageCache().put(SEARCH_IDS_CACHE, StringUtils.join(ids, ","));
        this.getView().getPageCache().put(SEARCH_HIGHLIGHT_NODE_CACHE, currentId);
    }

    private void uncheckPreviousHighlight(TreeView treeView, TreeNode rootNode) {
        // Unchecks the last highlighted node, but only when it still exists in the cached tree.
        String prevHighlightId = this.getView().getPageCache().get(SEARCH_HIGHLIGHT_NODE_CACHE);
        if (StringUtils.isNotBlank(prevHighlightId)) {
            TreeNode prevNode = rootNode.getTreeNode(prevHighlightId, 10);
            if (prevNode != null) {
                treeView.uncheckNodes(Collections.singletonList(prevHighlightId));
            }
        }
    }

    private void collectMatchedNodes(TreeNode node, String text, List<String> result) {
        // Preorder walk that adds every node whose non-blank text contains the search text; the
        // match is case-sensitive.
        if (node == null) {
            return;
        }
        if (StringUtils.isNotBlank(node.getText())
                && node.getText().contains(text)) {
            result.add(node.getId());
        }
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (TreeNode child : node.getChildren()) {
                collectMatchedNodes(child, text, result);
            }
        }
    }

    private void expandToNode(TreeNode targetNode, TreeNode rootNode, TreeView treeView) {
        // Expands every node on the path from the root to the target, the target included.
        List<TreeNode> path = new ArrayList<>();
        findNodePath(rootNode, targetNode.getId(), path);
        // 展开路径上所有节点
        for (TreeNode pathNode : path) {
            treeView.expand(pathNode.getId());
        }
    }

    private boolean findNodePath(TreeNode current, String targetId, List<TreeNode> path) {
        // Depth-first search that keeps the current path in the list and removes a node again when
        // none of its subtrees holds the target. On success the list runs from the root to the
        // target.
        if (current == null) {
            return false;
        }
        path.add(current);
        if (StringUtils.equals(current.getId(), targetId)) {
            return true;
        }
        if (CollectionUtils.isNotEmpty(current.getChildren())) {
            for (TreeNode child : current.getChildren()) {
                if (findNodePath(child, targetId, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }

    private void clearSearchCache() {
        // Removes the highlight and all four search cache entries.
        String highlightId = this.getView().getPageCache().get(SEARCH_HIGHLIGHT_NODE_CACHE);
        if (StringUtils.isNotBlank(highlightId)) {
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            treeView.uncheckNodes(Collections.singletonList(highlightId));
        }
        this.getView().getPageCache().remove(SEARCH_TEXT_CACHE);
        this.getView().getPageCache().remove(SEARCH_INDEX_CACHE);
        this.getView().getPageCache().remove(SEARCH_IDS_CACHE);
        this.getView().getPageCache().remove(SEARCH_HIGHLIGHT_NODE_CACHE);
    }

    private static void delNotSelect(Boolean select, TreeNode rootNode, FileViewTreeEnum treeEnum) {
        // Deletes every node captioned with the enum's name when select is false.
        if (!select) {
            deleteNodesNamed(rootNode, treeEnum);
        }
    }

    private static void deleteNodesNamed(TreeNode rootNode, FileViewTreeEnum treeEnum) {
        // Each call finds one matching node within depth 5, deletes it and calls itself again
        // until no match is left.
        TreeNode treeNodeByText = rootNode.getTreeNodeByText(treeEnum.getName(), 5);
        if (null != treeNodeByText) {
            rootNode.deleteChildNode(treeNodeByText.getId());
            deleteNodesNamed(rootNode, treeEnum);
        }
    }

    /**
     * Builds a node id from 32 hex characters, an underscore and the given key, so "123" gives
     * "<32 hex>_123". Because the prefix is random, the same key can appear in several nodes;
     * callers recover the key as the text after the first underscore.
     */
    private String createNodeId(String id) {
        return UUID.randomUUID().toString().replace("-", "") + "_" + id;
    }

    /**
     * Returns the text after the first underscore, the whole id when it has no underscore, and ""
     * for blank input.
     */
    private String extractBusinessId(String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            return "";
        }
        int idx = nodeId.indexOf("_");
        return idx >= 0 ? nodeId.substring(idx + 1) : nodeId;
    }

    /**
     * Breadth-first search that tests only leaves and returns the first one whose key equals the
     * target, so among duplicates the shallowest leaf wins.
     */
    private TreeNode findLeafNodeByBusinessId(TreeNode node, String targetBusinessId) {
        if (node == null || StringUtils.isEmpty(targetBusinessId)) {
            return null;
        }
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(node);

        while (!queue.isEmpty()) {
            TreeNode current = queue.poll();
            List<TreeNode> children = current.getChildren();

            if (children == null || children.isEmpty()) {
                String nodeBusinessId = extractBusinessId(String.valueOf(current.getId()));
                if (targetBusinessId.equals(nodeBusinessId)) {
                    return current;
                }
            } else {
                queue.addAll(children);
            }
        }
        return null;
    }

    /**
     * When the countdown ends, asks the tree control to raise a click on the cached focus node, or
     * on the tree's own focus when nothing is cached, so the preview is shown again.
     */
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(EAFC_COUNTDOWNAP_AP)) {
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            // 获取上次的焦点node
            String eventId = this.getView().getPageCache().get(TREE_FOCUS_ID_CACHE);

            eventId = StringUtil.isBlank(eventId) ? treeView.getTreeState().getFocusNodeId() : eventId;
            treeView.treeNodeClick(null, eventId);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Adds the filter container's extra columns. It renames the first fast-filter column and makes
     * sure a multi-select file-type column exists. It adds columns for entity status and signs,
     * and for invoice types depending on the current file-type choice. Combo captions use the
     * zh_CN names of the eafc_volumefile_filter properties.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // 可以获取到默认常用筛选条件、方案、已选方案
        List<FilterColumn> commonColumns = evt.getCommonFilterColumns();
        List<FilterColumn> fastColumns = evt.getFastFilterColumns();
        // The container must offer at least one fast-filter column, because the first one is
        // renamed.
        FilterColumn fastColumn = fastColumns.get(0);
        fastColumn.setCaption(new LocaleString(ResManager.loadKDString("文档题名",
                "FormVoucherDetailsFormPlugin_60", "eafc-fr", new Object[0])));
        // 获取文件类型高级筛选的选中数据
        // 不一定拿得到筛选的这个“文件类型”的控件，因为其属于“高级筛选”
        CommonFilterColumn fileTypeFilterColumn = null;
        Optional<FilterColumn> firstOpt = commonColumns.stream()
                .filter(item -> "fpy_file_type".equals(item.getFieldName())).findFirst();
        if (firstOpt.isPresent()) {
            fileTypeFilterColumn = (CommonFilterColumn) firstOpt.get();
        } else {
            // 没有筛选的“文件类型”，需要手动创建这个筛选对象
            fileTypeFilterColumn = new CommonFilterColumn();
            // When the common columns lack fpy_file_type, a column is created and added so its
            // current selection can still be read.
            fileTypeFilterColumn.setCaption(new LocaleString(ResManager.loadKDString(
                    "文件类型", "FormVoucherDetailsFormPlugin_61", "eafc-fr", new Object[0])));
            fileTypeFilterColumn.setId("fpy_dy_file_type");
            fileTypeFilterColumn.setFieldName("fpy_file_type");
            commonColumns.add(fileTypeFilterColumn);
        }
        // Reads what is currently chosen for file type; the choice decides below whether the
        // invoice type column appears.
        List<Object> fpyFileTypeSelectList = getCurrentFilterColumnSelectList(fileTypeFilterColumn, "fpy_file_type");

        MainEntityType volumefileEnType
                = EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp) volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp) volumefileEnType.getProperty("fpy_entity_status");

        // 初始化高级筛选下拉框
        List<ComboItem> fileTypeComboItems = fileTypeProp.getComboItems()
                .stream().map(item ->
                        new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue()))
                .collect(Collectors.toList());
        fileTypeFilterColumn.setComboItems(fileTypeComboItems);
        fileTypeFilterColumn.setMulti(true);

        CommonFilterColumn entityStatusFilterColumn = new CommonFilterColumn();
        entityStatusFilterColumn.setCaption(new LocaleString(ResManager.loadKDString(
                "是否存在纸质文档", "FormVoucherDetailsFormPlugin_62", "eafc-fr", new Object[0])));
        entityStatusFilterColumn.setId("fpy_dy_entity_status");
        entityStatusFilterColumn.setFieldName("fpy_entity_status");

        List<ComboItem> entityStatusComboItems = entityStatusProp.getComboItems().stream()
                .map(item -> new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue()))
                .collect(Collectors.toList());
        entityStatusFilterColumn.setMulti(true);
        entityStatusFilterColumn.setComboItems(entityStatusComboItems);
        commonColumns.add(entityStatusFilterColumn);

        CommonFilterColumn entitySignFilterColumn = new CommonFilterColumn();
        entitySignFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("标签", "FormVoucherDetailsFormPlugin_69", "eafc-fr", new Object[0])));
        entitySignFilterColumn.setId("sign");
        entitySignFilterColumn.setFieldName("sign");
        entitySignFilterColumn.setEntryEntity("eafc_sign");
        DynamicObjectCollection signColl =  QueryServiceHelper.query("eafc_sign", "id,name", new QFilter[]{});
        List<ComboItem> entitySignComboItems = signColl.stream().map(item -> new ComboItem(new LocaleString(item.getString("name"))
                , item.getString("id"))).collect(Collectors.toList());
        entitySignFilterColumn.setComboItems(entitySignComboItems);
        entitySignFilterColumn.setMulti(true);
        commonColumns.add(entitySignFilterColumn);

        // The invoice type column is added when nothing is chosen for file type, or when the
        // choice includes "", eafc_select_0 or eafc_select_5.
        if (fpyFileTypeSelectList != null && !fpyFileTypeSelectList.isEmpty()) {
            if (fpyFileTypeSelectList.contains("")
                    || fpyFileTypeSelectList.contains("eafc_select_0")
                    || fpyFileTypeSelectList.contains("eafc_select_5")) {

                CommonBaseDataFilterColumn invoiceFilterColumn = new CommonBaseDataFilterColumn();
                invoiceFilterColumn.setCaption(new LocaleString(ResManager.loadKDString(
                        "发票类型", "FormVoucherDetailsFormPlugin_63", "eafc-fr", new Object[0])));
                invoiceFilterColumn.setId("fpy_dy_invoicetype");
                invoiceFilterColumn.setFieldName("fpy_invoicetype");
                invoiceFilterColumn.setEntryEntity("bd_invoicetype");
                DynamicObjectCollection queryInvoiceType
                        = QueryServiceHelper.query("bd_invoicetype", "id,name", new QFilter[]{});

                List<ComboItem> invoiceTypeComboItems = queryInvoiceType.stream().map(item ->
                        new ComboItem(new LocaleString(item.getString("name")),
                                item.getString("id")))
                        .collect(Collectors.toList());
                invoiceFilterColumn.setMulti(true);
                invoiceFilterColumn.setComboItems(invoiceTypeComboItems);
                commonColumns.add(invoiceFilterColumn);
            }
        } else {
            CommonBaseDataFilterColumn invoiceFilterColumn = new CommonBaseDataFilterColumn();
            invoiceFilterColumn.setCaption(new LocaleString(ResManager.loadKDString(
                    "发票类型", "FormVoucherDetailsFormPlugin_63", "eafc-fr", new Object[0])));
            invoiceFilterColumn.setId("fpy_dy_invoicetype");
            invoiceFilterColumn.setFieldName("fpy_invoicetype");
            invoiceFilterColumn.setEntryEntity("bd_invoicetype");
            DynamicObjectCollection queryInvoiceType
                    = QueryServiceHelper.query("bd_invoicetype", "id,name", new QFilter[]{});

            List<ComboItem> invoiceTypeComboItems = queryInvoiceType.stream().map(item ->
                            new ComboItem(new LocaleString(item.getString("name")),
                                    item.getString("id")))
                    .collect(Collectors.toList());
            invoiceFilterColumn.setMulti(true);
            invoiceFilterColumn.setComboItems(invoiceTypeComboItems);
            commonColumns.add(invoiceFilterColumn);
        }
    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
    }

    /**
     * Turns the filter container's choices into a FilterDto and rebuilds the tree. For entity
     * status, invoice type and file type, the DTO gets the values not chosen (the full list minus
     * the chosen ones), or an empty list when that filter is absent. For signs it gets the chosen
     * ids. Invoice types 10, 11 and 12 with only 11 chosen give the exclusion list [10, 12].
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {
        QFilter entityStatusQfilter = searchClickEvent.getQFilter("fpy_entity_status");
        QFilter fileTypeQfilter = searchClickEvent.getQFilter("fpy_file_type");
        QFilter invoiceTypeQfilter = searchClickEvent.getQFilter("fpy_invoicetype.id");
        QFilter signQfilter = searchClickEvent.getQFilter("sign.id");
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();

        MainEntityType volumefileEnType =
                EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp) volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp) volumefileEnType.getProperty("fpy_entity_status");

        // fpy_file_type
        List<String> fileTypeList = new ArrayList<>();

        //fpy_entity_status
        List<String> entityStatusList = new ArrayList<>();

        // fpy_invoicetype.id
        List<String> invoiceTypeList = new ArrayList<>();

        // sign.id
        List<String> signList = new ArrayList<>();

        //全量文件类型
        List<String> fullFileTypeTextList = new ArrayList<>();
        //全量实物状态
        List<String> fullEntityStatusTextList = new ArrayList<>();

        fileTypeProp.getComboItems().stream().forEach(item -> fullFileTypeTextList.add(item.getName().getLocaleValue_zh_CN()));
        // Entity status uses combo values, while file type uses zh_CN captions, because
        // isNotMakeFileShow compares those captions with the localized labels.
        entityStatusProp.getComboItems().stream().forEach(item -> fullEntityStatusTextList.add(item.getValue()));
        //全量发票类型
        List<String> fullInvoiceTypeTextList = QueryServiceHelper.queryPrimaryKeys("bd_invoicetype", new QFilter[]{},
                        null, 100).stream().map(Object::toString).collect(Collectors.toList());
        //全量标签类型
        List<String> fullSignTextList =  QueryServiceHelper.queryPrimaryKeys("eafc_sign", new QFilter[]{},
                null, 100).stream().map(item -> item.toString()).collect(Collectors.toList());

        if (entityStatusQfilter != null) {
            Object entityStatusVal = entityStatusQfilter.getValue();
            // The filter value arrives as a single String when one item is chosen and as a list
            // when several are. The invoice type branch checks for Long instead, because its values
            // are ids; the sign branch takes a Long or a String.
            if (entityStatusVal instanceof String) {
                entityStatusList.add((String) entityStatusVal);
            } else {
                entityStatusList.addAll((List<String>) entityStatusVal);
            }

            // Example: statuses 1 and 2 with "2" chosen leave ["1"], and getIsPaparCaption then
            // prunes nodes with status 1.
            if (!entityStatusList.isEmpty()) {
                List<String> tempList = fullEntityStatusTextList.stream()
                        .filter(entityStatusList::contains).collect(Collectors.toList());
                fullEntityStatusTextList.removeAll(tempList);
            } else {
                fullEntityStatusTextList.clear();
            }
        } else {
            fullEntityStatusTextList.clear();
        }

        if (invoiceTypeQfilter != null) {
            Object invoiceTypeVal = invoiceTypeQfilter.getValue();
            if (invoiceTypeVal instanceof Long) {
                invoiceTypeList.add(invoiceTypeVal.toString());
            } else {
                invoiceTypeList.addAll(((List<Object>) invoiceTypeVal).stream().map(Object::toString).collect(Collectors.toList()));
            }

            if (!invoiceTypeList.isEmpty()) {
                List<String> tempList = fullInvoiceTypeTextList.stream()
                        .filter(invoiceTypeList::contains).collect(Collectors.toList());
                fullInvoiceTypeTextList.removeAll(tempList);
            } else {
                fullInvoiceTypeTextList.clear();
            }
        } else {
            fullInvoiceTypeTextList.clear();
        }

        if (signQfilter != null) {
            Object signVal = signQfilter.getValue();
            if (signVal instanceof Long || signVal instanceof String) {
                signList.add(String.valueOf(signVal));
            } else {
                signList.addAll(((List<Object>) signVal).stream().map(Object::toString).collect(Collectors.toList()));
            }

            if (!signList.isEmpty()) {
                List<String> tempList = fullSignTextList.stream()
                        .filter(signList::contains).collect(Collectors.toList());
                fullSignTextList.removeAll(tempList);
            } else {
                fullSignTextList.clear();
            }
        } else {
            fullSignTextList.clear();
        }

        if (fileTypeQfilter != null) {
            Object fileTypeVal = fileTypeQfilter.getValue();
            if (fileTypeVal instanceof String) {
                fileTypeList.add((String) fileTypeVal);
            } else {
                fileTypeList.addAll((List<String>) fileTypeVal);
            }

            if (!fileTypeList.isEmpty()) {
                // Chosen file-type values are converted to their zh_CN captions before removal, so
                // the list keeps the captions of the types not chosen.
                List<String> tempList = fileTypeProp.getComboItems().stream()
                        .filter(item -> fileTypeList.contains(item.getValue()))
                        .map(item -> item.getName().getLocaleValue_zh_CN())
                        .collect(Collectors.toList());
                fullFileTypeTextList.removeAll(tempList);
            } else {
                fullFileTypeTextList.clear();
            }
        } else {
            fullFileTypeTextList.clear();
        }

        FilterDto filterDto = new FilterDto();
        filterDto.setEntityStatusList(fullEntityStatusTextList);
        filterDto.setFileTypeList(fullFileTypeTextList);
        filterDto.setInvoiceTypeList(fullInvoiceTypeTextList);
        filterDto.setSignList(signList);
        filterDto.setFastFilter(fastQFilters);

        // The DTO's sign list holds the chosen ids, so IsContainSign keeps nodes that carry any of
        // them.
        updateRoot(filterDto);

    }

    private void updateRoot(FilterDto filterDto) {
        // Rebuilds the tree with the given filter. The collection comes from the page cache when
        // present, or is loaded and cached as in showDetailTree. Each call deserializes a fresh
        // copy, so invoice removals made by filterDtoList do not build up across searches. The
        // first cover is previewed and the new tree cached only when the root has children.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Object> customParams = formShowParameter.getCustomParam("voucherId");
        List<Long> billIdList = customParams.stream().distinct().map(obj -> Long.valueOf(obj.toString()))
                .collect(Collectors.toList());
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        String businessType = "";
        // sourceType "3" marks invoice data; any other value is resolved through the first id's
        // base bill business number.
        if(null != sourceType && "3".equals(String.valueOf(sourceType))){
            // 传来的是凭证的id
            businessType = "FP";

        }else{
            // 传来的是业务单据
            businessType = QueryServiceHelper.query("eafc_base_bill",
                            "eafc_business.number", new QFilter("id",
                                    "=", billIdList.get(0)).toArray())
                    .get(0).getString("eafc_business.number");
        }

        ArcCollectionDataDto arcDataDto = getCacheArcCollectionDataDto();
        if (arcDataDto == null) {
            arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(
                    billIdList, businessType,false, true
            );
            if ("DY".equalsIgnoreCase(businessType)) {
                if (arcDataDto.getBillDtoList().isEmpty()) {
                    // 所选数据不存在
                    String message = ResManager.loadKDString(
                            "所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                            "eafc-fr", new Object[0]);
                    getView().showMessage(message);
                    getView().close();
                    return;
                }
            } else {
                if (arcDataDto.getVoucherDtoList().isEmpty()) {
                    // 所选数据不存在
                    String message = ResManager.loadKDString(
                            "所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                            "eafc-fr", new Object[0]);
                    getView().showMessage(message);
                    getView().close();
                    return;
                }
            }
            List<ArcBaseDto> arcBaseDtos = arcDataDto.loadDto();
            // 该步骤会进行序列化，作为缓存，因此要先loadDto
            putCacheArcCollectionDataDto(arcDataDto);
            // 真正加载数据
            arcDataDto.loadDtoData(arcBaseDtos);
        } else {
            // A cached copy still needs loadDto and loadDtoData before it can be used.
            List<ArcBaseDto> arcBaseDtos = arcDataDto.loadDto();
            arcDataDto.loadDtoData(arcBaseDtos);
        }

        TreeView treeView = getView().getControl(KEY_TREECONTROL);
        List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
        List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();

        DynamicObject firstQueryObj = null;
        if (!voucherDtoList.isEmpty()) {
            ArcVoucherDto firstVoucherDto = voucherDtoList.get(0);
            firstQueryObj = firstVoucherDto.getQueryObj();
        } else {
            ArcBillDto firstBillDto = billDtoList.get(0);
            firstQueryObj = firstBillDto.getQueryObj();
        }

        List<ArcBaseDto> baseDtoList = new ArrayList<>();
        // 由于展示的json里无法知道下面的节点正常来说属于档案、凭证还是单据，因此树的根节点需要
        // 各个节点分类后一起挂在根节点的下面
        baseDtoList.addAll(voucherDtoList);
        baseDtoList.addAll(billDtoList);
        String busNum = firstQueryObj.getString("eafc_business.number");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(businessTypeDto.getFormId());
        List<String> showNodeIds = new ArrayList<>();
        TreeNode rootNode = getTreeRoot(filterDto, showNodeIds, baseDtoList, firstCoveEnum, businessTypeDto);
        // The old nodes are removed only after the new tree has been built.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        // With no covers left, the control shows just the root, and the cached tree keeps its
        // previous content.
        if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            TreeNode treeNode = rootNode.getChildren().get(0);
            // 展开所有
            expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
            // 最上面面包屑更新
            getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(treeNode.getId()));
            showFirstNode(treeNode);
            putCacheRootNode(rootNode);
        }
    }

    // 从页面缓存读取ArcCollectionDataDto的序列化字符串，带GZ:前缀时先解压
    public ArcCollectionDataDto getCacheArcCollectionDataDto() {
        // Returns the cached collection, or null when none is cached or decoding fails. A GZ:
        // value is Base64-decoded and gunzipped in 8 KB reads, then read back as UTF-8 Base64 text
        // before deserializing. Any exception is logged and gives null, and updateRoot then loads
        // the data again.
        String cached = getView().getPageCache().get(CACHE_ARC_COLLECT_DATA_JSON);
        if (StringUtil.isBlank(cached)) {
            return null;
        }
        try {
            String base64;
            if (cached.startsWith(GZIP_PREFIX)) {
                // 是 gzip 后的 base64，先解压
                byte[] gzipBytes = Base64.getDecoder().decode(cached.substring(GZIP_PREFIX.length()));
                try (GZIPInputStream gzipIs = new GZIPInputStream(new ByteArrayInputStream(gzipBytes));
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = gzipIs.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    base64 = baos.toString("UTF-8");
                }
            } else {
                base64 = cached;
            }
            return (ArcCollectionDataDto) SerializationUtils.deSerializeFromBase64(base64);
        } catch (Exception ex) {
            logger.error("解压调阅数据缓存失败", ex);
            return null;
        }
    }

    public void putCacheArcCollectionDataDto(ArcCollectionDataDto arcCollectionData) {

        // Stores the collection's own Base64 serialization. Above GZIP_THRESHOLD bytes it is
        // gzip-compressed, Base64-encoded and prefixed with GZ:. If compression fails, nothing is
        // written for this call.
        String base64 = arcCollectionData.getCacheBase64();
        byte[] base64Bytes = base64.getBytes(StandardCharsets.UTF_8);
        if (base64Bytes.length > GZIP_THRESHOLD) { // 10MB阈值，可调整
            // gzip压缩
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (GZIPOutputStream gzipOs = new GZIPOutputStream(baos)) {
                    gzipOs.write(base64Bytes);
                }
                String compressed = GZIP_PREFIX + Base64.getEncoder().encodeToString(baos.toByteArray());
                getView().getPageCache().put(CACHE_ARC_COLLECT_DATA_JSON, compressed);
            } catch (IOException ioException) {
                logger.error("压缩调阅数据缓存失败", ioException);
            }
        } else {
            getView().getPageCache().put(CACHE_ARC_COLLECT_DATA_JSON, base64);
        }
    }

    private void putCacheRootNode(TreeNode rootNode) {
        // 序列化rootNode为json字符串（注意：不要序列化成base64，直接用json字符串）

        String json = SerializationUtils.toJsonString(rootNode);
        // Same scheme for the tree, applied to its JSON text; readRootNode reverses it.
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        if (jsonBytes.length > GZIP_THRESHOLD) { // 10MB阈值，可调整
            // 使用gzip压缩
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (GZIPOutputStream gzipOs = new GZIPOutputStream(baos)) {
                    gzipOs.write(jsonBytes);
                }
                // 存到缓存要加标记或编码方式，方便读取时区分
                String compressed = GZIP_PREFIX + Base64.getEncoder().encodeToString(baos.toByteArray());
                getView().getPageCache().put(ROOT_NODE_KEY, compressed);
            } catch (IOException ioException) {
                logger.error("压缩根节点缓存失败", ioException);
            }
        } else {
            // 存到缓存
            getView().getPageCache().put(ROOT_NODE_KEY, json);
        }
    }

    private TreeNode getCacheRootNode() {
        // Reads and decodes the cached tree on every call, so callers get a new copy, and changes
        // to it reach the cache only through putCacheRootNode.
        return readRootNode(this.getView().getPageCache().get(ROOT_NODE_KEY));
    }

    /**
     * 解析缓存的根节点；导出弹窗读本页缓存时同用
     */
    static TreeNode readRootNode(String cached) {
        // Returns null for a blank value or any decoding error; a GZ: value is gunzipped to JSON
        // first.
        if (StringUtil.isBlank(cached)) {
            return null;
        }
        try {
            String json;
            if (cached.startsWith(GZIP_PREFIX)) {
                byte[] gzipBytes = Base64.getDecoder().decode(cached.substring(GZIP_PREFIX.length()));
                try (GZIPInputStream gzipIs = new GZIPInputStream(new ByteArrayInputStream(gzipBytes));
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = gzipIs.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    json = baos.toString("UTF-8");
                }
            } else {
                json = cached;
            }
            return SerializationUtils.fromJsonString(json, TreeNode.class);
        } catch (Exception e) {
            logger.error("解压根节点缓存失败", e);
            return null;
        }
    }

    /**
     * 单据新增超链接附件进行预览
     *
     * @param evt 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Previews the tax PDF, OFD or XML file of the clicked invoice card row. The row is found
        // by seq, which is one higher than the event's zero-based row index, so row index 0
        // matches seq 1. Only the twelve tax url fields with suffixes 26 to 29 are handled, and
        // the file is shown without rotation.
        String key = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject rowData =
                Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                        // 使用 evt.row 直接匹配
                        .filter(data -> data.getInt("seq") == evt.getRowIndex() + 1)
                        .findFirst()
                        .orElse(null);
        if (rowData == null) {
            return;
        }

        switch (key) {
            case "eafc_tax_pdf_url_26":
            case "eafc_tax_ofd_url_26":
            case "eafc_tax_xml_url_26":
            case "eafc_tax_pdf_url_27":
            case "eafc_tax_ofd_url_27":
            case "eafc_tax_xml_url_27":
            case "eafc_tax_pdf_url_28":
            case "eafc_tax_ofd_url_28":
            case "eafc_tax_xml_url_28":
            case "eafc_tax_pdf_url_29":
            case "eafc_tax_ofd_url_29":
            case "eafc_tax_xml_url_29":
                String fileUrl = rowData.getString(key);
                if (StringUtil.isNotEmpty(fileUrl)) {
                    String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
                    showImage(realPath, StringUtils.substringAfterLast(realPath, "."), "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 列表查询筛选dto：一级目录节点名称/类型，以及快捷查询筛选条件
     */
    class FilterDto {
        /**
         * Filter state used while the tree is built. fileTypeList holds captions of unselected
         * file types and starts empty, so nothing is hidden by type. entityStatusList and
         * invoiceTypeList hold excluded values, signList the chosen sign ids and fastFilter the
         * fast-filter conditions; these four start null.
         */
        List<String> nodeTypeList = new ArrayList<>();//一级目录节点类型
        List<String> nodeNameList = new ArrayList<>();//一级目录节点名称
        List<String> fileTypeList = new ArrayList<>();//打开文件类别
        /**
         * Entity status values to prune; getIsPaparCaption keeps nodes whose status is not in this
         * list.
         */
        List<String> entityStatusList;//芯务,非芯务
        List<String> invoiceTypeList;//需排除的发票类型
        /**
         * Chosen sign ids; a node passes when its signs include any of them.
         */
        List<String> signList;//印章
        List<QFilter> fastFilter;//快捷筛选
        public List<QFilter> getFastFilter() {
            return fastFilter;
        }

        public void setFastFilter(List<QFilter> fastFilter) {
            this.fastFilter = fastFilter;
        }

        /**
         * Fills the name and type lists with the eight invoice, receipt, image and other entries
         * for vouchers and bills.
         */
        public FilterDto() {
            // 初始化  nodeName
            this.nodeNameList.add(FileViewTreeEnum.VOUCHER_INVOICE.getName());
            this.nodeNameList.add(FileViewTreeEnum.VOUCHER_BANK.getName());
            this.nodeNameList.add(FileViewTreeEnum.VOUCHER_IMAGE.getName());
            this.nodeNameList.add(FileViewTreeEnum.VOUCHER_OTHER.getName());
            this.nodeNameList.add(FileViewTreeEnum.BILL_INVOICE.getName());
            this.nodeNameList.add(FileViewTreeEnum.BILL_Image.getName());
            this.nodeNameList.add(FileViewTreeEnum.BILL_OTHER.getName());
            this.nodeNameList.add(FileViewTreeEnum.BILL_BANK.getName());

            // 初始化  nodeType
            this.nodeTypeList.add(FileViewTreeEnum.VOUCHER_INVOICE.getType());
            this.nodeTypeList.add(FileViewTreeEnum.VOUCHER_BANK.getType());
            this.nodeTypeList.add(FileViewTreeEnum.VOUCHER_IMAGE.getType());
            this.nodeTypeList.add(FileViewTreeEnum.VOUCHER_OTHER.getType());
            this.nodeTypeList.add(FileViewTreeEnum.BILL_INVOICE.getType());
            this.nodeTypeList.add(FileViewTreeEnum.BILL_Image.getType());
            this.nodeTypeList.add(FileViewTreeEnum.BILL_OTHER.getType());
            this.nodeTypeList.add(FileViewTreeEnum.BILL_BANK.getType());
        }

        public List<String> getFileTypeList() {
            return fileTypeList;
        }

        public void setFileTypeList(List<String> fileTypeList) {
            this.fileTypeList = fileTypeList;
        }

        public List<String> getEntityStatusList() {
            return entityStatusList;
        }

        public void setEntityStatusList(List<String> entityStatusList) {
            this.entityStatusList = entityStatusList;
        }

        public List<String> getInvoiceTypeList() {
            return invoiceTypeList;
        }

        public void setInvoiceTypeList(List<String> invoiceTypeList) {
            this.invoiceTypeList = invoiceTypeList;
        }

        public List<String> getSignList() {
            return signList;
        }

        public void setSignList(List<String> signList) {
            this.signList = signList;
        }

        /**
         * <p>
         * 目录过滤ap子节点，主要为了打开文件
         * <p>
         *
         * @param businessType 业务类型
         * @return boolean
         */
        public boolean isNotMakeFileShow(String businessType) {
            // True when the label is in fileTypeList, meaning its file type was left unselected;
            // with an empty or null list every label is shown.
            boolean flag = false;
            if (!flag) {
                if (this.fileTypeList != null && !fileTypeList.isEmpty()) {
                    if (this.fileTypeList.contains(businessType)) {
                        flag = true;
                    }
                }
            }
            return flag;
        }

        /**
         * <p>
         * 过滤文件行相关的行数据
         * 目前，只支持过滤invoice
         * <p>
         *
         * @param arcBaseDto 档案dto
         */
        public void filterDtoList(ArcBaseDto arcBaseDto) {

            // Removes excluded invoice types from a voucher's own invoices and from the invoices
            // of each of its bills, changing those sets in place. Bill DTOs passed in directly are
            // left unchanged.
            if (arcBaseDto instanceof ArcVoucherDto) {
                // 报销单下挂载的类型
                ArcVoucherDto arcVoucherDto = (ArcVoucherDto) arcBaseDto;
                if (this.fileTypeList != null && !this.fileTypeList.isEmpty()) {
                }
                // 删除不需要查看的票据
                if (this.invoiceTypeList != null && !invoiceTypeList.isEmpty()) {
                    arcVoucherDto.getVoucherInvoices().removeAll(arcVoucherDto.getVoucherInvoices().stream().filter(item -> this.invoiceTypeList.contains(item.getQueryObj().getString("invoice_type.id"))).collect(Collectors.toList()));
                    Set<ArcBillDto> voucherBills = arcVoucherDto.getVoucherBills();
                    for (ArcBillDto arcBillDto : voucherBills) {
                        Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
                        // 挑出不需要的票据
                        List<ArcInvoiceDto> removeBillInvoice = billInvoices.stream().filter(item -> this.invoiceTypeList.contains(item.getQueryObj().getString("invoice_type.id"))).collect(Collectors.toList());
                        // 移除
                        billInvoices.removeAll(removeBillInvoice);
                    }
                }
            } else if (arcBaseDto instanceof ArcBillDto) {

            }
        }

        /**
         * 根据快捷查询筛选、单据状态和印章，去除树结构不符合的分支
         */
        private void filterRootTree(TreeNode treeNode) {
            // Prunes only when a fast filter, an entity status exclusion or a sign choice is
            // present. Nodes down to level 5 are marked kept or deleted, and ancestors of kept
            // nodes come off the delete list. The marked nodes are then deleted, and parents
            // emptied by the deletion are removed. A failing cover with a passing file child
            // therefore stays, as that child's ancestor.
            if ((this.fastFilter != null && !this.fastFilter.isEmpty()) || (this.entityStatusList != null && !this.entityStatusList.isEmpty()) || (this.signList != null && !this.signList.isEmpty())) {
                List<TreeNode> firstLevelChilds = treeNode.getChildren();
                if (firstLevelChilds != null && !firstLevelChilds.isEmpty()) {
                    LinkedHashSet<String> whiteList = new LinkedHashSet<>();//白名单(即符合条件的树结构)
                    LinkedHashSet<String> deleteList = new LinkedHashSet<>();//要减去的树结构
                    // 查询屏筛选，报销单状态
                    eachTreeNode(whiteList, deleteList, treeNode, 5, 0);
                    //找到白名单节点的祖先节点，祖先节点不能删除
                    Map<String, List<String>> historyMap = TreeNodeUtil.getTreeNodeParentMap(treeNode, new ArrayList<>(whiteList), 6);
                    // getTreeNodeParentMap, called with the depth argument 6, gives the ancestors
                    // of each kept node, and those are taken off the delete list.
                    historyMap.values().forEach(deleteList::removeAll);

                    // 第一步：收集所有还有子节点的父节点标识
                    Set<String> parentNodeIds = new HashSet<>();
                    // Parents are recorded before deletion so that removeEmptyBranches can tell
                    // emptied folders from nodes that never had children.
                    collectParentNodeIds(treeNode, parentNodeIds);

                    // 执行删除操作
                    for (String deleteId : deleteList) {
                        treeNode.deleteChildNode(deleteId);
                    }

                    // 第二步：删除原本有子节点、删除后已经没有子节点的父节点
                    removeEmptyBranches(treeNode, parentNodeIds);
                }
            }
        }

        /**
         * <p>
         * 收集所有有子节点的父节点标识
         * <p>
         *
         * @param node          当前节点
         * @param parentNodeIds 收集结果
         */
        private void collectParentNodeIds(TreeNode node, Set<String> parentNodeIds) {
            // Adds the id of every node that has children, walking the whole subtree.
            List<TreeNode> children = node.getChildren();
            if (children != null && !children.isEmpty()) {
                parentNodeIds.add(node.getId());
                for (TreeNode child : children) {
                    collectParentNodeIds(child, parentNodeIds);
                }
            }
        }

        /**
         * <p>
         * 删除在收集的父节点信息中、但现在已没有子节点的节点
         * <p>
         *
         * @param node          当前节点
         * @param parentNodeIds 收集的父节点标识
         */
        private void removeEmptyBranches(TreeNode node, Set<String> parentNodeIds) {
            // Post-order pass that cleans the children first. A child that had children before
            // deletion and now has none is then removed, if it has no data or a file-type filter
            // is active. A folder whose only file was pruned has no data and goes; a cover with
            // data stays unless a file-type filter is set.
            List<TreeNode> children = node.getChildren();
            if (children != null && !children.isEmpty()) {
                for (TreeNode child : new ArrayList<>(children)) {
                    removeEmptyBranches(child, parentNodeIds);
                }
                List<String> emptyIds = new ArrayList<>();
                for (TreeNode child : new ArrayList<>(node.getChildren())) {
                    // 先判断该子节点标识是否在收集的父节点信息中
                    if (parentNodeIds.contains(child.getId())) {
                        List<TreeNode> grandChildren = child.getChildren();
                        // 再判断该节点没有子节点
                        if (grandChildren == null || grandChildren.isEmpty()) {
                            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(child.getData());
                            // 只有当 data 为空或者 fileTypeList 不为空时才添加到待删除列表
                            if (data == null || (this.fileTypeList != null && !this.fileTypeList.isEmpty())) {
                                emptyIds.add(child.getId());
                            }
                        }
                    }
                }
                for (String id : emptyIds) {
                    node.deleteChildNode(id);
                }
            }
        }

        /**
         * @param maxLevel     一共有几层
         * @param currentLevel 当前节点的深度(根深度默认0)
         * @description: 递归遍历树
         */
        private void eachTreeNode(LinkedHashSet<String> whiteList, LinkedHashSet<String> deleteList, TreeNode treeNode, int maxLevel, int currentLevel) {
            // Marks each node down to maxLevel as deleted if it fails any active filter, and as
            // kept otherwise. Children are visited whatever the parent's result; with maxLevel 5
            // and the root at level 0, six levels are checked.
            if (treeNode == null) return;
            if (maxLevel < currentLevel) return;

            String nodeId = treeNode.getId();
            String nodeType = treeNode.getType();

            String nodeText = StringUtil.isBlank(treeNode.getText()) ? "" : treeNode.getText();

            List<TreeNode> children = treeNode.getChildren();
            // 判断是否删除
            boolean isDelete = false;
            if (this.fastFilter != null && !this.fastFilter.isEmpty()) {// 快捷文字过滤
                if (!getIsTextCaption(nodeText)) {
                    isDelete = true;
                }
            }
            if (this.entityStatusList != null && !this.entityStatusList.isEmpty()) {//芯务 单据状态 过滤
                if (!getIsPaparCaption(treeNode)) {
                    isDelete = true;
                }
            }
            if (this.signList != null && !this.signList.isEmpty()) {//印章 过滤
                if (!IsContainSign(treeNode)) {
                    isDelete = true;
                }
            }

            if (isDelete) {
                deleteList.add(treeNode.getId());
            } else {
                whiteList.add(treeNode.getId());
            }
            if (children == null || children.isEmpty()) {
                return;
            } else {
                for (TreeNode child : children) {
                    eachTreeNode(whiteList, deleteList, child, maxLevel, currentLevel + 1);
                }
            }
        }

        /**
         * <p>
         * 判断树是否含有印章
         * <p>
         *
         * @param treeNode 树节点
         * @return boolean
         */
        private boolean IsContainSign(TreeNode treeNode) {
            // A node without data or signs fails; it passes as soon as one of its signs is among
            // the chosen ids.
            boolean isContain = false;
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
            if (data != null) {
                List<String> signs = data.getSign();
                if (signs == null || signs.isEmpty()) return false;
                for (String sign : signs) {
                    if (this.signList.contains(sign)) {
                        isContain = true;
                    }
                }
            }
            return isContain;
        }

        /**
         * <p>
         * 按单据状态判断节点是否保留
         * true表示保留，false表示需要删除
         * <p>
         *
         * @param node 树节点
         * @return boolean
         */
        private boolean getIsPaparCaption(TreeNode node) {
            // Keeps a node whose entity status is not excluded. Nodes without data, such as
            // folders, fail and survive only as ancestors of kept nodes.
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(node.getData());
            if (data != null) {
                String entityStatus = data.getEntityStatus();
                if (!this.entityStatusList.contains(entityStatus)) {//不在指定状态内时保留
                    return true;
                }
            }
            return false;
        }

        /**
         * <p>
         * 判断真实名称是否满足全部快捷筛选条件
         * <p>
         *
         * @param text 节点名称
         * @return boolean
         */
        private boolean getIsTextCaption(String text) {
            // Every fast filter must match. The value part after the first "#" is split on
            // backspace characters (the Java literal \b), and a filter matches when the text
            // contains any piece. A filter with a blank value is skipped but still counted, so it
            // makes the node fail. For example, value "x#inv" against text "inv-01" passes.
            int trueCount = 0;
            for (QFilter filter : fastFilter) {
                String property = filter.getProperty();
                String value = (String) filter.getValue();
                if (StringUtil.isBlank(value)) continue;
                // 取 "#" 之后的部分
                value = value.substring(value.indexOf("#") + 1);
                String[] split = value.split("\b");
                boolean isFlag = false;
                for (String spiltText : split) {
                    boolean contains = text.contains(spiltText);
                    if (contains) {
                        isFlag = true;//本次条件符合修改为true
                        break;
                    }
                }
                if (isFlag) trueCount = trueCount + 1;
            }
            return trueCount == this.fastFilter.size();
        }
    }


    /**
     * <p>
     * 获取分类
     * <p>
     *
     * @return kd.eafc.common.dto.category.BusinessTypeDto
     */
    protected BusinessTypeDto getBusinessTypeDto() {
        // Reads the business type cached in afterCreateNewData; a missing entry throws a business
        // exception asking the user to reopen the report.
        String businessDtoJson = this.getView().getPageCache().get(CACHE_BUSINESS_DTO);
        if (StringUtil.isBlank(businessDtoJson)) {
            throw new KDBizException(ResManager.loadKDString("不存在分类dto,请重新进入报表", "FormVoucherDetailsFormPlugin_64",
                    "eafc-fr", new Object[0]));
        } else {
            return JSONObject.parseObject(businessDtoJson, BusinessTypeDto.class);
        }
    }


    /**
     * <p>
     * 判断是否是芯务，并且是否已经打印
     * <p>
     *
     * @param label        标签
     * @param entityStatus 实物状态
     * @param fileSource   文件来源
     * @return boolean
     */
    private boolean isMarkPaper(String label, int entityStatus, String fileSource) {
        // Decides whether a file counts as paper-marked. When both label and source are present,
        // it loads the enabled scan-label configurations for that source and checks the
        // comma-separated label against their entries, ignoring entity status. When either is
        // blank, status 2 alone gives true. Label "A,B" matches an entry with scan number "B" and
        // label name "1".
        if (!StringUtil.isBlank(label) && !StringUtil.isBlank(fileSource)) {
            QFilter filter = new QFilter("enable", "=", FpyScanLabelConfConstant.Enable.VAR_1.getValue())
                    .and("fpy_config_type", "=", fileSource);

            DynamicObject[] configs = BusinessDataServiceHelper.load("fpy_scan_label_conf", EafcUtil.getAllFieldSql("fpy_scan_label_conf"), new QFilter[]{filter});
            if (configs != null && configs.length != 0) {
                List<Map<String, String>> labelConfigs = new ArrayList<>();

                for (DynamicObject config : configs) {
                    DynamicObjectCollection entries = config.getDynamicObjectCollection("fpy_entryentity");

                    for (DynamicObject entry : entries) {
                        Map<String, String> map = new HashMap<>();
                        map.put("fpy_scan_num", entry.getString("fpy_scan_num"));
                        map.put("fpy_scan_name", entry.getString("fpy_scan_name"));
                        map.put("fpy_label_name", entry.getString("fpy_label_name"));
                        labelConfigs.add(map);
                    }
                }
                if (labelConfigs.isEmpty()) {
                    return false;
                } else {
                    List<String> labelList = Arrays.asList(label.split(","));
                    return this.isLabelMatched(labelList, labelConfigs);
                }
            } else {
                return false;
            }
        } else {
            if (entityStatus == 2) return true;
        }
        return false;
    }

    public boolean isLabelMatched(List<String> labelList, List<Map<String, String>> labelConfigs) {
        // A scan-number match decides that entry on its own: its label name must be "1", and the
        // scan name is not tried. The scan name is tested the same way only when the scan number
        // is empty or not among the labels.
        for (Map<String, String> config : labelConfigs) {
            String scanNum = config.get("fpy_scan_num");
            String scanName = config.get("fpy_scan_name");
            String labelName = config.get("fpy_label_name");
            if (StringUtils.isNotEmpty(scanNum) && labelList.contains(scanNum)) {
                if ("1".equals(labelName)) {
                    return true;
                }
            } else if (StringUtils.isNotEmpty(scanName) && labelList.contains(scanName) && "1".equals(labelName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * <p>
     * 处理前端自定义事件：切换上一个/下一个树节点的图片
     * <p>
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles the preview control's imageIndex event, whose arguments carry type "prev" or
        // "next". The tree is flattened in preorder to depth 5, the cached focus is located in it,
        // and focus moves one step. At either end a notice is shown and the same node is loaded
        // again. Folders are in the list, so a step can land on one, which moves the focus without
        // previewing anything.
        super.customEvent(e);
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();

        if ("imageIndex".equals(eventName)) {
            // 获取树的根节点
            TreeNode rootNode = getCacheRootNode();

            // 获取树当前节点的id
            String focusId = getView().getPageCache().get(TREE_FOCUS_ID_CACHE);

            // 按层级展开所有树节点
            List<TreeNode> nodeList = new ArrayList<>();
            // With no cached tree the list stays empty, and the position check below returns.
            eachAllTreeNode(nodeList, rootNode, 5, 0);

            // 获取这个id是第几个
            int currPosition = -1;
            for (int i = 0; i < nodeList.size(); i++) {
                TreeNode treeNode = nodeList.get(i);
                // A node matches when its id occurs inside the cached focus id; the first such
                // node in preorder is taken.
                if (StringUtils.contains(focusId, treeNode.getId())) {
                    currPosition = i;
                    break;
                }
            }

            // 判空
            if (currPosition == -1) {
                return;
            }
            if (StringUtils.isNotEmpty(eventArgs)) {
                JSONObject operaJson = JSONObject.parseObject(eventArgs);
                String opera = operaJson.getString("type");
                // Any other type keeps the current position.
                int newPosition = currPosition;
                // 判断是 上一页 还是 下一页
                if (StringUtils.equals(opera, "prev")) {
                    //判断是否已经是第一个
                    if (currPosition - 1 < 0) {
                        getView().showSuccessNotification(ResManager.loadKDString("已经到顶", "FormVoucherDetailsFormPlugin_65",
                                "eafc-fr", new Object[0]));
                    } else {
                        newPosition = currPosition - 1;
                    }
                } else if (StringUtils.equals(opera, "next")) {
                    // 判断是否已经是最后一个
                    if (currPosition + 1 >= nodeList.size()) {
                        getView().showSuccessNotification(ResManager.loadKDString("已经到底", "FormVoucherDetailsFormPlugin_66",
                                "eafc-fr", new Object[0]));
                    } else {
                        newPosition = currPosition + 1;
                    }
                }
                // 树聚焦该节点，并加载对应的图片
                TreeNode treeNode = nodeList.get(newPosition);
                TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
                treeView.focusNode(treeNode);
                this.handleTreeNode(treeNode.getId());
                // 导航位置记为该节点，目录和根节点也记，下次从这里继续
                getView().getPageCache().put(TREE_FOCUS_ID_CACHE, treeNode.getId());
            }
        }

    }

    /**
     * Preorder walk that adds nodes down to maxLevel, including the nodes at that level but not
     * their children.
     */
    private void eachAllTreeNode(List<TreeNode> resultList, TreeNode treeNode, int maxLevel, int currentLevel) {
        if (treeNode == null) return;
        if (currentLevel > maxLevel) return;
        resultList.add(treeNode);
        if (currentLevel == maxLevel) return;
        List<TreeNode> children = treeNode.getChildren();
        if (children == null || children.isEmpty()) {
            // 无需递归
        } else {
            for (TreeNode child : children) {
                eachAllTreeNode(resultList, child, maxLevel, currentLevel + 1);
            }
        }
    }

    /**
     * Loads the borrow record by borrow number with only the entry phone and the two counters,
     * which are the only fields the counter updates read and write.
     */
    private DynamicObject queryBorrowManageByApplyNo(String borrowNo) {
        String selectProperties = "eafc_borrow_entryentity.eafc_borrowphone, eafc_borrow_entryentity.downloadtimes, eafc_borrow_entryentity.printtimes";
        return BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", selectProperties, new QFilter[]{new QFilter("eafc_borrow_no", "=", borrowNo)});
    }
}
