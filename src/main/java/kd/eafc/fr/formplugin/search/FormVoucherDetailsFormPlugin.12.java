package kd.eafc.fr.formplugin.search;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.syset.FpyScanLabelConfConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener
        , AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);

    private TreeNode getCacheRootNode() {
        String cached = this.getView().getPageCache().get("eafc_voucher_view_root_node_key");
        if (StringUtil.isBlank(cached)) {
            return null;
        }
        try {
            String json;
            // A value prefixed with "GZ:" is Base64 of gzip-compressed UTF-8 JSON. Any other value
            // is read as plain JSON.
            if (cached.startsWith("GZ:")) {
                byte[] gzipBytes = Base64.getDecoder().decode(cached.substring("GZ:".length()));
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
        String key = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject rowData = (DynamicObject)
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
                    // The file type is taken from the text after the last "." in the real path. A
                    // path without a dot gives an empty type.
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
        List<String> nodeTypeList = new ArrayList<>();//一级目录节点类型
        List<String> nodeNameList = new ArrayList<>();//一级目录节点名称
        List<String> fileTypeList = new ArrayList<>();//打开文件类别
        List<String> entityStatusList;//芯务,非芯务
        List<String> invoiceTypeList;//需排除的发票类型
        List<String> signList;//印章
        List<QFilter> fastFilter;//快捷筛选
        public List<QFilter> getFastFilter() {
            return fastFilter;
        }

        public void setFastFilter(List<QFilter> fastFilter) {
            this.fastFilter = fastFilter;
        }

        /**
         * Both lists are filled in the same enum order, so index i in nodeNameList and
         * nodeTypeList refers to the same FileViewTreeEnum entry.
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
            boolean flag = false;
            if (!flag) {
                // This returns true only when a file-type filter is set and it contains
                // businessType. With no filter, nothing is hidden.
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

            if (arcBaseDto instanceof ArcVoucherDto) {
                // 报销单下挂载的类型
                ArcVoucherDto arcVoucherDto = (ArcVoucherDto) arcBaseDto;
                if (this.fileTypeList != null && !this.fileTypeList.isEmpty()) {
                }
                // 删除不需要查看的票据
                if (this.invoiceTypeList != null && !invoiceTypeList.isEmpty()) {
                    // Invoices whose invoice_type.id is listed are removed in place, both from the
                    // voucher and from each of its bills.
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
            // The tree is left untouched unless at least one of the fast filter, the status filter
            // or the sign filter is non-empty.
            if (((this.fastFilter != null && !this.fastFilter.isEmpty()) || (this.entityStatusList != null && !this.entityStatusList.isEmpty())) || (this.signList != null && !this.signList.isEmpty())) {
                List<TreeNode> firstLevelChilds = treeNode.getChildren();
                if (firstLevelChilds != null && !firstLevelChilds.isEmpty()) {
                    LinkedHashSet<String> whiteList = new LinkedHashSet<>();//白名单(即符合条件的树结构)
                    LinkedHashSet<String> deleteList = new LinkedHashSet<>();//要减去的树结构
                    // 查询屏筛选，报销单状态
                    eachTreeNode(whiteList, deleteList, treeNode, 5, 0);
                    //找到白名单节点的祖先节点，祖先节点不能删除
                    Map<String, List<String>> historyMap = TreeNodeUtil.getTreeNodeParentMap(treeNode, new ArrayList<>(whiteList), 6);
                    // Ancestors of a kept node are taken out of deleteList. Otherwise deleting a
                    // failing parent would also remove a matching descendant.
                    historyMap.values().forEach(deleteList::removeAll);

                    // 第一步：收集所有还有子节点的父节点标识
                    Set<String> parentNodeIds = new HashSet<>();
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
            List<TreeNode> children = node.getChildren();
            if (children != null && !children.isEmpty()) {
                // The loop iterates over a copy because the recursive call deletes children from
                // the list being walked.
                for (TreeNode child : new ArrayList<>(children)) {
                    // The children are pruned first, so a parent emptied by this pass is seen as
                    // empty when its own parent checks it.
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

            // The active filters combine as AND: failing any one of them puts the node on the
            // delete list, even if its descendants match.
            if (isDelete) {
                deleteList.add(treeNode.getId());
            } else {
                whiteList.add(treeNode.getId());
            }
            if (children == null || children.isEmpty()) {
                return;
            } else {
                for (TreeNode child : children) {
                    eachTreeNode(whiteList, deleteList, child, maxLevel, (currentLevel + 1));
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
            boolean isContain = false;
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
            // Nodes without parseable data never match a sign.
            if (data != null) {
                List<String> signs = data.getSign();
                // A node with no signs fails the sign filter. A match on any single sign is
                // enough.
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
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(node.getData());
            if (data != null) {
                String entityStatus = data.getEntityStatus();
                // A node is kept when its status is NOT in entityStatusList, so the list names the
                // statuses to hide. A node without parseable data is always dropped.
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
            int trueCount = 0;
            for (QFilter filter : fastFilter) {
                String property = filter.getProperty();
                // The filter value must be a String, or this cast throws ClassCastException.
                String value = (String) filter.getValue();
                if (StringUtil.isBlank(value)) continue;
                // 取 "#" 之后的部分
                value = value.substring(value.indexOf("#") + 1);
                // "\b" in a Java string literal is the backspace character, so a value is split
                // only where it contains that character. A value without it is matched as one
                // whole substring of the node text.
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
            // A node passes only when every filter matched. A filter with a blank value is skipped
            // but still counted in fastFilter.size(), so any such filter makes this return false.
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
        String string = this.getView().getPageCache().get("EAFC_CACHE_BUSINESS_DTO");
        // The business type must already be cached for this page. Without it, an error asks the
        // user to re-enter the report.
        if (StringUtil.isBlank(string)) {
            throw new KDBizException(ResManager.loadKDString("不存在分类dto,请重新进入报表", "FormVoucherDetailsFormPlugin_64",
                    "eafc-fr", new Object[0]));
        } else {
            return JSONObject.parseObject(string, BusinessTypeDto.class);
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
        // When both label and fileSource are set, only the label configuration decides and
        // entityStatus is ignored. Otherwise only entityStatus 2 counts as marked.
        if (!StringUtil.isBlank(label) && !StringUtil.isBlank(fileSource)) {
            QFilter filter = (new QFilter("enable", "=", FpyScanLabelConfConstant.Enable.VAR_1.getValue()))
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
                    // Labels are split on commas without trimming, so "a, b" yields "a" and " b".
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
        for (Map<String, String> config : labelConfigs) {
            String scanNum = config.get("fpy_scan_num");
            String scanName = config.get("fpy_scan_name");
            String labelName = config.get("fpy_label_name");
            // When a config has a scan number that is among the labels, only that branch is
            // checked for the config. Its scan name is not tried even if labelName is not "1".
            if (StringUtils.isNotEmpty(scanNum) && labelList.contains(scanNum)) {
                // A match counts only when the config's label name is "1". The first such config
                // returns true.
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
        super.customEvent(e);
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();

        if ("imageIndex".equals(eventName)) {
            // 获取树的根节点
            TreeNode rootNode = getCacheRootNode();

            // 获取树当前节点的id
            String focusId = getView().getPageCache().get("TREE_FOCUS_ID_CACHE");

            // 按层级展开所有树节点
            List<TreeNode> nodeList = new ArrayList<>();
            // If the cache is missing or unreadable, rootNode is null. The list then stays empty,
            // currPosition stays -1, and the event is ignored.
            eachAllTreeNode(nodeList, rootNode, 5, 0);

            // 获取这个id是第几个
            int currPosition = -1;
            for (int i = 0; i < nodeList.size(); i++) {
                TreeNode treeNode = nodeList.get(i);
                // This is a substring test on the cached focus id, not an equality test. The first
                // node in pre-order whose id occurs in it wins, starting with the root at index 0.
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
                TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
                treeView.focusNode(treeNode);
                this.handleTreeNode(treeNode.getId());
            }
        }

    }

    /**
     * This collects nodes in depth-first pre-order from depth 0 to maxLevel, root first, and gives
     * the prev/next navigation order. Nodes deeper than maxLevel are never listed.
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
                eachAllTreeNode(resultList, child, maxLevel, (currentLevel + 1));
            }
        }
    }

    private DynamicObject queryBorrowManageByApplyNo(String borrowNo) {
        String selectProperties = "eafc_borrow_entryentity.eafc_borrowphone, eafc_borrow_entryentity.downloadtimes, eafc_borrow_entryentity.printtimes";
        // Only the borrower phone and the download and print counts of the entry rows are loaded.
        // It returns the single record whose borrow number matches.
        DynamicObject borrowManage = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", selectProperties, new QFilter[]{(new QFilter("eafc_borrow_no", "=", borrowNo))});
        return borrowManage;
    }
}
