package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.helper.print.PrintTaskHelper;
import kd.eafc.common.util.ObjectUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener,
        CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener,
        UploadListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);


    /**
     * 处理树节点, 同时显示业务单据
     */
    public void handleTreeNode(Object nodeId) {
        String primaKeyStr = String.valueOf(nodeId);
        // Keeps what follows the first "_" of the node id, so "x_123" gives "123"; an id with no
        // "_" is kept whole, because indexOf returns -1 and substring(0) is the full string.
        primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
        if (StringUtils.isBlank(primaKeyStr)) {
            // 如果单据预览文件为空则提示错误
            this.getView().showErrorNotification(ResManager.loadKDString("没有找到对应预览的文件！", "FormVoucherDetailsFormPlugin_5", "eafc-fr", new Object[0]));
            return;
        }

        if (nodeId == null) {
            return;
        }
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

        // 主单据节点、子单据节点
        String type = treeNode.getType();
        FileViewTreeEnum.getEnumByType(type);

        // 其它节点
        if (this.checkClickItem(primaKeyStr)) {
            // 缓存当前聚焦节点
            this.getView().getPageCache().put("TREE_FOCUS_ID_CACHE", String.valueOf(nodeId));
            //当前节点的数据
            VoucherTreeNodeDto nodeDto = VoucherTreeNodeDto.parse(treeNode.getData());
            // businessId comes from the node's data, not its id, and it drives the business
            // document shown next to the file.
            Long businessId = Long.valueOf(String.valueOf(nodeDto.getPkId()));
            // Only ids that passed checkClickItem get here, and the part after "_" must be a plain
            // number, or Long.valueOf throws NumberFormatException.
            Long primaKey = Long.valueOf(primaKeyStr);

            // 如果是直接关联票据节点则查询文件地址
            String fileUrl = "";
            String rotationAngle = "";
            // The three invoice node types load their file from eafc_invoice. Every other type
            // loads it from the eafc_entryfile rows of eafc_base_bill.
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
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id,eafc_entryfile.eafc_fileurl, eafc_entryfile.fpy_rotation_angle", qFilter.toArray());
                if (null == dynamicObject) {
                    this.getView().showErrorNotification(ResManager.loadKDString("预览文件在base表中不存在！", "FormVoucherDetailsFormPlugin_7", "eafc-fr", new Object[0]));
                    return;
                }
                DynamicObjectCollection eafcEntryfile = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                // An empty entry collection leaves fileUrl empty, which falls through to the "file
                // does not exist" error below.
                if (CollectionUtils.isEmpty(eafcEntryfile)) {
                    fileUrl = "";
                } else {
                    // Picks the entry row whose id equals primaKey instead of taking the first
                    // row. If none matches, an error is shown and nothing is previewed.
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
        // Keep this order: it decides which format is previewed when several are present.
        List<String> priorityUrls = Arrays.asList(
                "eafc_tax_pdf_url",
                "eafc_tax_ofd_url",
                "download_url",
                "snapshot_url",
                "eafc_tax_xml_url"
        );

        // Takes the first non-empty URL in list order. If the PDF URL is empty and the OFD URL is
        // set, the OFD URL is used. If all five are empty the result is "", and handleTreeNode
        // then shows the "preview file does not exist" error.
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
        TreeNode rootNode = getCacheRootNode();
        if (rootNode == null) {
            return;
        }
        TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
        // By the time this event runs, the tree state already holds the new checked state. A node
        // that is now checked cascades a check to its descendants, and one that is now unchecked
        // cascades an uncheck. Both happen only when eafc_check_childnode is set.
        if (((Boolean) this.getModel().getValue("eafc_check_childnode")) && treeView.getTreeState().getCheckedNodeIds().contains(evt.getNodeId())) {
            TreeNode currentTreeNode = rootNode.getTreeNode(evt.getNodeId().toString(), 5);
            checkAllChildrenNodes(currentTreeNode, treeView);
        }
        if (((Boolean) this.getModel().getValue("eafc_check_childnode")) && !treeView.getTreeState().getCheckedNodeIds().contains(evt.getNodeId())) {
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
        // Holds TreeNode objects because checkNodes takes nodes, while uncheckAllChildrenNodes
        // collects ids for uncheckNodes.
        List<TreeNode> batchNodes = new ArrayList<>();

        int currentProcessCount = 0;
        long startTime = System.currentTimeMillis();

        // 初始化队列：只添加非空的子节点列表
        List<TreeNode> children = treeNode.getChildren();
        if (children != null && !children.isEmpty()) {
            // Only the descendants are queued. The clicked node itself is neither added to the
            // batch nor counted.
            nodeQueue.addAll(children);
        }

        // 核心迭代（while+队列）：每次 pop 头部节点处理
        while (!nodeQueue.isEmpty()) {
            // Any exception ends the walk without applying the batch, so either every descendant
            // is checked or none is.
            try {
                // 取出当前待处理节点
                TreeNode currentNode = nodeQueue.pop();
                // Always equal to batchNodes.size(). It is kept only for the log line.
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
        // Collects node ids, not nodes, because uncheckNodes takes ids.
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
            // As in checkAllChildrenNodes, an exception drops the whole batch and leaves every
            // node as it was.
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
     * @param object 节点id
     */
    private boolean checkClickItem(String object) {
        // Returns false for null and for any id ending in one of these suffixes. These nodes are
        // structural and have no numeric key. For example, "12bill" gives false and "12" gives
        // true. The match is case-sensitive, which is why "bank" and "Bank" are both listed.
        boolean istrue = true;
        if (null != object) {
            if (object.endsWith("bill")) istrue = false;
            if (object.endsWith("Invoice")) istrue = false;
            if (object.endsWith("bank")) istrue = false;
            if (object.endsWith("Bank")) istrue = false;
            if (object.endsWith("Append")) istrue = false;
            if (object.endsWith("root")) istrue = false;
            if (object.endsWith("Image")) istrue = false;
            if (object.endsWith("FPY-EAFC-CUS-BUS-TYPE-SPECIAL")) istrue = false;
        } else {
            istrue = false;
        }
        return istrue;
    }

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
            // Matches only when the parameter is the String "true". A Boolean TRUE fails the
            // equals check and leads to printing the selection.
            if (ObjectUtil.isNotNull(isLinkLogin) && "true".equals(isLinkLogin)) {
                printFiles();
            } else {
                printSelectFiles();
            }
            // 添加打印次数
            updatePrintTimes();

        } else if ("eafc_bar_switch".equals(key)) {
            // 点击切换工具，切换树形视图模式
            String cacheMulti = (String) this.getView().getPageCache().get("CACHE_TREEVIEW_MULTI");
            TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
            // The cache holds "true" or "false". A missing value counts as single-select, so the
            // first click switches the tree to multi-select.
            if (Boolean.TRUE.toString().equals(cacheMulti)) {
                // 点击工具之前为多选模式，点击后切换为单选模式
                treeView.setMulti(false);
                this.getView().getPageCache().put("CACHE_TREEVIEW_MULTI", Boolean.FALSE.toString());

            } else {
                // 点击工具之前为单选模式，点击后切换为多选模式
                treeView.setMulti(true);
                this.getView().getPageCache().put("CACHE_TREEVIEW_MULTI", Boolean.TRUE.toString());

            }


        } else if ("eafc_batch_print".equals(key)) {
            // 批量打印
            batchPrintFiles();
        } else if ("check_relation".equals(key)) {
            // 勾稽功能
            // 判断复选框是否选中，若选中提示启用单选
            if ((Boolean) this.getModel().getValue("eafc_check_multi")) {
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
        } else if ("eafc_refresh".equals(key)) {
            handleRefreshTree();

        }
    }

    /**
     * 打印当前选中的文件
     */
    private void printSelectFiles() {
        TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        TreeNode rootNode = getCacheRootNode();
        // 若未勾选任何节点（单选模式），则取当前聚焦节点
        if (checkedNodeIds.isEmpty()) {
            String focusNodeId = treeState.getFocusNodeId();
            if (StringUtil.isNotBlank(focusNodeId)) {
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
        // Sets drop duplicate ids, so a file selected twice is printed once.
        Set<Long> invoiceIds = new HashSet<>();
        Set<Long> entryFileIds = new HashSet<>();
        for (TreeNode treeNode : treeNodes) {
            // 从树节点的 id 中提取真实主键
            String primaKeyStr = treeNode.getId();
            primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
            // Structural nodes are skipped without notice. If only those were selected, filesMap
            // stays empty and the "nothing to print" tip is shown.
            if (checkClickItem(primaKeyStr)) {
                Long primaKey = Long.valueOf(primaKeyStr);
                // 区分是票据节点还是普通文件节点
                if (FileViewTreeEnum.VOUCHER_INVOICE.getType().equals(treeNode.getType())
                        || FileViewTreeEnum.BILL_INVOICE.getType().equals(treeNode.getType()) ||
                        FileViewTreeEnum.ROOT_INVOICE.getType().equals(treeNode.getType())
                ) {
                    // Invoice-type nodes key into eafc_invoice, and the rest into entry files.
                    // This is the same split handleTreeNode uses for preview.
                    invoiceIds.add(primaKey);
                } else {
                    entryFileIds.add(primaKey);
                }
            }
        }
        // An empty set is left out of the map, so the print task sees only the keys "invoice" and
        // "entryfile" that have ids.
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
        PrintTaskHelper.createPrintTask(filesMap, this.getView(), taskNamePrefix);
    }


    /**
     * 更新下载次数
     */
    private void updateDownLoadTimes() {
        // 查询参数判断是否是链接登录
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isLinkLogin = formShowParameter.getCustomParam("isLinkLogin");
        // Counts are kept only for link logins that carry both applyno and loginUser. Other
        // sessions change nothing.
        if (ObjectUtil.isNotNull(isLinkLogin) && "true".equals(isLinkLogin)) {
            Object applyNo = formShowParameter.getCustomParam("applyno");
            Object loginUser = formShowParameter.getCustomParam("loginUser");
            if (ObjectUtil.isNotNull(applyNo) && ObjectUtil.isNotNull(loginUser)) {
                // 查询调阅管理
                DynamicObject borrowManage = queryBorrowManageByApplyNo(String.valueOf(applyNo));
                DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
                // Every entry row whose borrow phone equals the login user is incremented, and the
                // whole record is saved once.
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
        Object isLinkLogin = formShowParameter.getCustomParam("isLinkLogin");
        if (ObjectUtil.isNotNull(isLinkLogin) && "true".equals(isLinkLogin)) {
            Object applyNo = formShowParameter.getCustomParam("applyno");
            Object loginUser = formShowParameter.getCustomParam("loginUser");
            if (ObjectUtil.isNotNull(applyNo) && ObjectUtil.isNotNull(loginUser)) {
                // 查询调阅管理
                DynamicObject borrowManage = queryBorrowManageByApplyNo(String.valueOf(applyNo));
                DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
                // Same rule as for download counts: every matching row gets +1 to printtimes, and
                // there is one save.
                coll.forEach(entry -> {
                    if (entry.getString("eafc_borrowphone").equals(String.valueOf(loginUser))) {
                        entry.set("printtimes", entry.getInt("printtimes") + 1);
                    }
                });
                SaveServiceHelper.update(borrowManage);
            }
        }
    }

}
