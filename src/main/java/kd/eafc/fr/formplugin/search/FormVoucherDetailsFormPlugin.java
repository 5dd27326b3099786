package kd.eafc.fr.formplugin.search;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.StringUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import kd.eafc.fr.service.FormViewExportService;
import kd.eafc.fr.task.VoucherViewExportTask;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 凭证查看
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener,
        AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);
    private static final String SELECT_ALL = "eafc_select_0";
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    private static final String CACHE_ARC_COLLECT_DATA_JSON = "CACHE_ARC_COLLECT_DATA_JSON";
    private static final String CACHE_BUSINESS_DTO = "EAFC_CACHE_BUSINESS_DTO";
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String KEY_SHOW_DETAIL_BTN = "eafc_show_detail_btn";
    private static final String KEY_HIDE_DETAIL_BTN = "eafc_hide_detail_btn";
    private static final String KEY_SH_FILTER_BTN = "eafc_sh_filter_btn";
    private static final String EAFC_COUNTDOWNAP_AP = "eafc_countdownap";
    private static final String IMAGE_COVER = "0";
    private static final String IMAGE_INVOICE = "1";
    private static final String IMAGE_ATTACH = "2";
    private static final String KEY_TOOLBARAP = "eafc_toolbarap";
    private static final String CACHE_TREEVIEW_MULTI = "CACHE_TREEVIEW_MULTI";
    private static final String IS_CACHE_SH_FILTER_AP_SHOW = "IS_CACHE_SH_FILTER_AP_SHOW";
    private static final String TREE_FOCUS_ID_CACHE = "TREE_FOCUS_ID_CACHE";
    private static final String ROOT_NODE_KEY = "eafc_voucher_view_root_node_key";
    /**
     * The cover image type "0" is not in this list, which holds only the invoice and attachment
     * types.
     */
    private static final List<String> imageSysList = Arrays.asList(IMAGE_INVOICE, IMAGE_ATTACH);

    private static final String FILTERCONTAINERAP = "fpy_filtercontainerap";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final int GZIP_THRESHOLD = 10 * 1024 * 1024;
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

    private static final String EXPAND_FOCUS_NODE_CACHE = "EXPAND_FOCUS_NODE_CACHE";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREECONTROL);
        Toolbar toolbar = (Toolbar) this.getView().getControl(KEY_TOOLBARAP);
        Button showDetailBtn = (Button) this.getView().getControl(KEY_SHOW_DETAIL_BTN);
        Button hideDetailBtn = (Button) this.getView().getControl(KEY_HIDE_DETAIL_BTN);
        Button shFilterBtn = (Button) this.getView().getControl(KEY_SH_FILTER_BTN);
        Toolbar uploadBtn = (Toolbar) this.getView().getControl("eafc_toolbarap");
        uploadBtn.addItemClickListener(this);
        uploadBtn.addUploadListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
        toolbar.addItemClickListener(this);
        showDetailBtn.addClickListener(this);
        hideDetailBtn.addClickListener(this);
        shFilterBtn.addClickListener(this);

        FilterContainer filterContainerap = this.getControl(FILTERCONTAINERAP);
        // The filter container, entry grid, expand button and search box are registered only if
        // the form has them; the controls above are cast and used without a null check, so they
        // must exist.
        if (filterContainerap != null) {
            filterContainerap.addAfterSearchClickListener(this);
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("eafc_eafc_entryentity");
        if (null != entryGrid) {
            entryGrid.addHyperClickListener(this);
        }

        // 展开/收起按钮
        Button expandBtn = (Button) this.getView().getControl(KEY_EXPAND_BTN);
        if (expandBtn != null) {
            expandBtn.addClickListener(this);
        }

        // 搜索框
        Search searchControl = (Search) this.getView().getControl(KEY_SEARCH);
        if (searchControl != null) {
            searchControl.addEnterListener(this);
        }

    }

    /**
     * 静态/固定字段选择集合
     */
    public List<String> getStaticSelectList() {
        // These are the eight fixed keys eafc_select_1 to eafc_select_8; SELECT_ALL
        // (eafc_select_0) is not among them. Arrays.asList returns a fixed-size list, so add or
        // remove throws UnsupportedOperationException.
        return Arrays.asList("eafc_select_1",
                "eafc_select_2",
                "eafc_select_3",
                "eafc_select_4",
                "eafc_select_5",
                "eafc_select_6",
                "eafc_select_7",
                "eafc_select_8");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control, so every click routed here must come from a form
        // control.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (KEY_SHOW_DETAIL_BTN.equals(key) || KEY_HIDE_DETAIL_BTN.equals(key)) {
            SplitContainer splitConr = (SplitContainer) this.getView().getControl("eafc_splitcontainerap1");
            CountDown countDown = (CountDown) this.getControl(EAFC_COUNTDOWNAP_AP);
            if (KEY_SHOW_DETAIL_BTN.equals(key)) {
                splitConr.setCollapse("eafc_splitpanelap4", false);
                this.getView().setVisible(false, "eafc_show_detail_btn");
                this.getView().setVisible(true, "eafc_hide_detail_btn");
            } else {
                splitConr.setCollapse("eafc_splitpanelap4", true);
                this.getView().setVisible(true, "eafc_show_detail_btn");
                this.getView().setVisible(false, "eafc_hide_detail_btn");
            }
            // Both panel toggles restart the countdown with a one-second duration once the split
            // panel and button visibility have been changed.
            countDown.setDuration(1);
        } else if (KEY_SH_FILTER_BTN.equals(key)) {
            CountDown countDown = (CountDown) this.getControl(EAFC_COUNTDOWNAP_AP);
            String isShow = this.getView().getPageCache().get(IS_CACHE_SH_FILTER_AP_SHOW);
            String ret = null;
            // A blank or "false" cache value means eafc_flexpanelap8 is showing, so the first
            // click always hides it; the cache holds "true" while the panel is hidden.
            if (StringUtil.isBlank(isShow) || Boolean.FALSE.toString().equals(isShow)) {
                ret = Boolean.TRUE.toString();
                this.getView().setVisible(false, "eafc_flexpanelap8");
            } else {
                ret = Boolean.FALSE.toString();
                this.getView().setVisible(true, "eafc_flexpanelap8");
            }
            this.getView().getPageCache().put(IS_CACHE_SH_FILTER_AP_SHOW, ret);
            // Like the detail toggles, this restarts the one-second countdown after the panel
            // visibility changes.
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
        String opKey = evt.getOperateKey();
        // opKey must not be null, because switching on a null String throws NullPointerException.
        switch (opKey) {
            // 查看明细信息
            case "viewvoucherdetail":
                TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
                String focusNodeId = treeView.getTreeState().getFocusNodeId();

                TreeNode rootNode = this.getCacheRootNode();
                // Without a cached root node nothing can be resolved, so this shows the same tip
                // as a focus id that is not found in the tree.
                if (rootNode == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString(
                                    "暂时仅支持在单选模式下选中具体的凭证封面查看明细",
                                    "FormVoucherDetailsFormPlugin_0",
                                    "eafc-fr"));
                    return;
                }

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
                // Only voucher cover and ledger nodes have a detail list; any other node type,
                // including a folder with no type, stops here.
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

                // A cover or ledger node with no parsable data is rejected only after the type
                // check, so it gets this message rather than the one above.
                if (data == null) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "请在左侧树中选择具体凭证封面，再查看明细", "FormVoucherDetailsFormPlugin_2", "eafc-fr"));
                    return;
                }

                ListShowParameter bsp = new ListShowParameter();// 单据数据展示页面
                bsp.setFormId("bos_list");
                bsp.setBillFormId(formId);
                // The list opens as a 1200 by 800 modal.
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                List<QFilter> filters = new ArrayList();
                // The key is passed through String.valueOf into Long.valueOf, so a pkId that is
                // not numeric throws NumberFormatException; the id filter limits the list to that
                // single record.
                filters.add(new QFilter("id", "=", Long.valueOf(String.valueOf(data.getPkId()))));
                bsp.setListFilterParameter(new ListFilterParameter(filters, "id"));
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                bsp.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(bsp);
                break;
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
                // 判断是否单据数据;
                boolean ifBill = exportRootNode.getText().contains(FileViewTreeEnum.BILL_COVER.getName());
                String waterMarkJson = (String) this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_JSON");
                String waterMarkRemark = (String) this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
                Object waterMarkUserIdObj = this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
                // The user id is taken from an Integer or a Long; any other type leaves it null in
                // the custom parameters.
                Long waterMarkUserId = null;
                if (Objects.nonNull(waterMarkUserIdObj)) {
                    if (waterMarkUserIdObj instanceof Integer) {
                        waterMarkUserId = ((Integer) waterMarkUserIdObj).longValue();
                    }
                    if (waterMarkUserIdObj instanceof Long) {
                        waterMarkUserId = (Long) waterMarkUserIdObj;
                    }
                }
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("waterMarkJson", waterMarkJson);
                customParam.put("waterMarkRemark", waterMarkRemark);
                customParam.put("waterMarkUserId", waterMarkUserId);
                // A single voucher takes precedence over bill data. Both open the same export
                // dialog, with type "PZ" or "DY", and its result comes back through closedCallBack
                // under "showExportMessage".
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
                    TreeView exportTreeView = (TreeView) this.getView().getControl("eafc_treeviewap");
                    TreeView.TreeState treeState = exportTreeView.getTreeState();
                    List<String> checkedNodeIds = treeState.getCheckedNodeIds();


                    // The multi-select path reads the root directly from the page cache under
                    // ROOT_NODE_KEY.
                    TreeNode pageRootNode = SerializationUtils.fromJsonString(this.getView().getPageCache().get(ROOT_NODE_KEY), TreeNode.class);

                    List<TreeNode> checkNodes = new ArrayList(16);
                    List<String> selectedNodeIds = exportTreeView.getTreeState().getCheckedNodeIds();
                    for (String id : selectedNodeIds) {
                        TreeNode currentTreeNode = pageRootNode.getTreeNode(id, 5);
                        checkNodes.add(currentTreeNode);
                    }

                    for (TreeNode node : checkNodes) {
                        VoucherViewExportTask voucherViewExportTask = new VoucherViewExportTask();
                        boolean ifCheckAnyChild = voucherViewExportTask.ifCheckAnyChild(node, checkedNodeIds);
                        // 如果自己没有被选中，子节点没有被选中， 且不是文件类型，则提示：
                        if (!ifCheckAnyChild && null == node.getType()) {
                            this.getView().showTipNotification(node.getText() + " 没有勾选要导出的文件!");
                            return;
                        }
                    }


                    // With no checked ids the loop above does nothing, so an empty selection
                    // reaches this message.
                    if (CollectionUtils.isEmpty(checkNodes)) {
                        this.getView().showMessage(ResManager.loadKDString("没有选择要导出的数据，请先勾选要导出的文件!", "FormVoucherDetailsFormPlugin_3", "eafc-fr"));
                    } else {
                        logger.info("开始批量导出");
                        JSONArray checkedNodes = new JSONArray();
                        for (TreeNode tmpNode : checkNodes) {
                            JSONObject jsonObject = new JSONObject();
                            checkedNodes.add(jsonObject);
                            jsonObject.put("id", tmpNode.getId());
                            jsonObject.put("parentid", tmpNode.getParentid());
                            // isParent is set from whether the node has a non-blank parent id, not
                            // from whether it has children.
                            jsonObject.put("isParent", !StringUtil.isBlank(tmpNode.getParentid()));
                            jsonObject.put("text", tmpNode.getText());
                        }


                        new FormViewExportService().createExportFileTask(pageRootNode, checkedNodes, 2, customParam);
                        getView().showSuccessNotification(ResManager
                                .loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "FormVoucherDetailsFormPlugin_4", "eafc-fr"));
                    }
                }
                // 导出后，更新导出次数：
                updateDownLoadTimes();
                break;
            default:
                break;
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The success notice appears only when the dialog returns exactly "success"; any other
        // return data for this action is ignored.
        if ("showExportMessage".equalsIgnoreCase(e.getActionId()) && "success".equals(e.getReturnData())) {
            getView().showSuccessNotification(ResManager
                    .loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "FormVoucherDetailsFormPlugin_4", "eafc-fr"));
        } else if ("eafc_add_file".equalsIgnoreCase(e.getActionId())) {
            TreeView treeView = (TreeView) this.getControl(KEY_TREECONTROL);
            treeView.deleteAllNodes();
            this.getView().updateView();
        }
    }

    private void viewRelation(Object fid) {
        FormShowParameter rsp2 = new FormShowParameter();
        rsp2.setFormId("eafc_voucher_details");
        rsp2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The id is always wrapped in a one-element list, so a null fid still opens the form with
        // a list holding null.
        rsp2.setCustomParam("voucherId", Collections.singletonList(fid));
        this.getView().showForm(rsp2);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // The focus id is cached before the node is handled; a null id is stored as the string
        // "null".
        this.getView().getPageCache().put(EXPAND_FOCUS_NODE_CACHE, String.valueOf(nodeId));
        this.handleTreeNode(nodeId);
    }

}
