package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);

    private void showImage(String url, String fileType, String rotationAngle) {
        WaterCallRecordServiceImpl waterCallRecordService = new WaterCallRecordServiceImpl();
        //显示图片
        List<Map<String, Object>> urlList = new ArrayList<>(3);
        Map<String, Object> urlMap = new HashMap<>(4);

        String entityNumber = getView().getEntityId();
        // A watermark passed in by the caller overrides the one from the settings.
        String waterMarkJson = ((String) getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_JSON"));
        WaterMark waterMark;
        if (waterMarkJson != null) {
            waterMark = JSON.parseObject(waterMarkJson, WaterMark.class);
        } else {
            waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        }
        Object waterMarkUserIdObj = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
        Long waterMarkUserId = null;
        if (Objects.nonNull(waterMarkUserIdObj)) {
            // The user id may arrive as Integer or Long. Any other type leaves it null, so no
            // watermark is applied.
            if (waterMarkUserIdObj instanceof Integer) {
                waterMarkUserId = ((Integer) waterMarkUserIdObj).longValue();
            }
            if (waterMarkUserIdObj instanceof Long) {
                waterMarkUserId = (Long) waterMarkUserIdObj;
            }
        }
        // Conversions run before the ZIP check and the preview, so both see the converted url.
        url = FileUtils.getOfdToPdfUrl(url);
        url = FileUtils.getXmlToTxtUrl(url);
        if (FileUtils.getRealPath(url).endsWith("zip") || FileUtils.getRealPath(url).endsWith("ZIP")) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持ZIP文件预览!", "FormVoucherDetailsFormPlugin_68", "eafc-fr"));
        }

        Map<String, String> map = null;
        // A watermarked copy is used only when both a user id and a watermark are present. If no
        // cached copy is found, the preview map stays empty.
        if (waterMarkUserId != null && waterMark != null) {
            String waterMarkRemark = ((String) getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK"));
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark, JSON.toJSONString(waterMark), Collections.singletonList(url));
            if (waterRelMap.size() == 0) {
                map = new HashMap<>();
            } else {
                // Only one url is passed in, so only the first value is used.
                String waterMarkUrl = waterRelMap.values().stream().findFirst().get();
                map = UrlServiceUtils.getAttachmentPreviewUrlAndType(encodeUrl(waterMarkUrl), fileType, null, "eafc_water_call_record");
            }
        } else {
            map = UrlServiceUtils.getAttachmentPreviewUrlAndType(encodeUrl(url), fileType, null, "eafc_water_call_record");
        }
        urlMap.putAll(map);
        int rotateDeg = 0;
        if (StringUtils.isNotEmpty(rotationAngle)) {
            // The angle must be an integer string, or parseInt throws NumberFormatException. An
            // empty angle means 0.
            rotateDeg = Integer.parseInt(rotationAngle);
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", "");
        urlMap.put("region", "");
        String displayFlag = null;
        // png, jpg and jpeg, in any case, show as images. Everything else shows as "showOther",
        // which overrides the default set below.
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
        // The timestamp makes the payload different on every call, even for the same file.
        customControlMap.put("time", System.currentTimeMillis());
        // The optional config keys are sent only when they are non-empty.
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
        // Only the last path segment is encoded. URLEncoder turns a space into "+", so ".../a
        // b.pdf" becomes ".../a+b.pdf". A url with no "/" is encoded whole.
        String name = url.substring(url.lastIndexOf("/") + 1);
        try {
            logger.info("转码前地址={}", url);
            url = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(name, "UTF-8");
            logger.info("转码后地址={}", url);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the original url is returned unchanged.
            logger.error("转码失败", e);
        }
        return url;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        TreeView treeView = getView().getControl("eafc_treeviewap");
        String changName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is looked at.
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        // 切换单选/多选模式
        if ("eafc_check_multi".equals(changName)) {
            treeView.setMulti(Boolean.parseBoolean(String.valueOf(newValue)));
            getView().setVisible(Boolean.valueOf(String.valueOf(newValue)), "eafc_check_childnode");
            // 多选时勾选"包含子节点"，并清空已勾选的节点
            if (Boolean.parseBoolean(String.valueOf(newValue))) {
                this.getModel().setValue("eafc_check_childnode", Boolean.valueOf(true));
                // Entering multi-select mode starts with no checked nodes.
                treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
            }
            return;
        }
        // Values that did not change are ignored.
        if (null != oldValue && oldValue.equals(newValue)) {
            return;
        }
        if (!getStaticSelectList().contains(changName) && !"eafc_select_0".equals(changName)) {
            return;
        }
        Boolean newBoolean = Boolean.valueOf(String.valueOf(newValue));
        // Only the first select change on the page is recorded. It is written only while the cache
        // entry is empty, and it decides how every later change behaves.
        String cachedFirstName = ((String) this.getPageCache().get("firstChangeName"));
        if (StringUtils.isEmpty(cachedFirstName)) {
            this.getPageCache().put("firstChangeName", changName);
            this.getPageCache().put("firstChangeValue", newValue.toString());
        }
        String firstNewValue = ((String) this.getPageCache().get("firstChangeValue"));
        String firstChangeName = ((String) this.getPageCache().get("firstChangeName"));
        Boolean firstNewBoolean = Boolean.valueOf(firstNewValue);
        // If that first change was an uncheck, any later change to a single box only clears
        // eafc_select_0 and stops here.
        if (!firstNewBoolean && !"eafc_select_0".equals(changName)) {
            this.getModel().setValue("eafc_select_0", Boolean.valueOf(false));
            return;
        }
        if ("eafc_select_0".equals(changName)) {
            // Unchecking eafc_select_0 clears the other boxes only when eafc_select_0 was itself
            // the first change. Otherwise the other boxes keep their values.
            if ("eafc_select_0".equals(changName) && !newBoolean && !firstChangeName.equals("eafc_select_0")) {
                return;
            }
            if ("eafc_select_0".equals(changName)) {
                for (String select : getStaticSelectList()) {
                    // eafc_select_1 is left out of the select-all cascade. It still counts in the
                    // all-checked test below.
                    if ("eafc_select_1".equals(select)) {
                        continue;
                    }
                    this.getModel().setValue(select, newValue);
                }
            }
        }

        Boolean allres = true;
        for (String select : getStaticSelectList()) {
            if (select.equals(changName)) {
                continue;
            }
            // The changed field is skipped because this runs before the change is applied, so the
            // model still holds its old value. The new value counts through newBoolean below.
            allres = allres && Boolean.parseBoolean(this.getModel().getValue(select).toString());
        }
        if (allres && newBoolean) {
            this.getModel().setValue("eafc_select_0", Boolean.valueOf(true));
        } else {
            this.getModel().setValue("eafc_select_0", Boolean.valueOf(false));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    private void showFirstNode(TreeNode treeNode) {
        VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
        Long businessId = Long.valueOf(String.valueOf(data.getPkId()));
        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle(businessId, "eafc_base_bill");
        //获取图片路径 并显示图片
        String fileUrl = ((DynamicObject) dynamicObject1.getDynamicObjectCollection("eafc_entryfile").get(0)).getString("eafc_fileurl");
        String rotationAngle = ((DynamicObject) dynamicObject1.getDynamicObjectCollection("eafc_entryfile").get(0)).getString("fpy_rotation_angle");
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        // The file type is the text after the last dot of the real path. A path with no dot gives
        // "".
        showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);
        showDefaultBusiness(dynamicObject1.getPkValue(), treeNode);
    }

    // 展开所有节点
    private void expandAllNode(TreeNode treeNode, TreeView treeView) {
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
        for (TreeNode child : rootNodes) {
            // Leaves are not expanded, and recursion goes only into nodes that have children.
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
        TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
        TreeNode rootNode = getCacheRootNode();
        if (rootNode == null) {
            return;
        }
        String focusNodeId = (String) this.getView().getPageCache().get("EXPAND_FOCUS_NODE_CACHE");
        if (StringUtils.isBlank(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        if (StringUtils.isBlank(focusNodeId)) {
            focusNodeId = rootNode.getId();
        }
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
            // Expanding opens every descendant that has children, not just one level.
            expandChildNode(focusNode.getChildren(), treeView);
            this.getView().getPageCache().put(stateKey, "true");
        }
    }

    /**
     * 刷新树 把当前选中业务数据重新加载
     */
    private void handleRefreshTree() {
        // The old focus is reduced to its business id before the rebuild. The node is found again
        // by business id, not by node id.
        String previousFocusId = ((String) this.getView().getPageCache().get("TREE_FOCUS_ID_CACHE"));
        String previousBusinessId = extractBusinessId(previousFocusId);
        // The search highlight is cleared while its node still exists. Cached match ids would
        // otherwise point at deleted nodes.
        clearSearchCache();
        TreeView treeView = this.getControl("eafc_treeviewap");
        treeView.deleteAllNodes();
        showDetailTree();
        if (StringUtils.isNotBlank(previousBusinessId)) {
            TreeNode rootNode = getCacheRootNode();
            TreeNode matchedNode = findLeafNodeByBusinessId(rootNode, previousBusinessId);
            if (matchedNode != null) {
                String matchedNodeId = String.valueOf(matchedNode.getId());
                treeView.focusNode(matchedNode);
                this.handleTreeNode(matchedNodeId);
                this.getView().getPageCache().put("TREE_FOCUS_ID_CACHE", matchedNodeId);
            }
        }
    }

    public void search(SearchEnterEvent evt) {
        String currentControlKey = ((Control) evt.getSource()).getKey();
        // Only the eafc_search box drives tree search.
        if (!"eafc_search".equals(currentControlKey)) {
            return;
        }
        String text = evt.getText();
        // Blank text ends the search and removes the highlight.
        if (StringUtils.isBlank(text)) {
            clearSearchCache();
            return;
        }
        searchTreeNode(text);
    }

    private void searchTreeNode(String text) {
        TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
        TreeNode rootNode = getCacheRootNode();
        if (rootNode == null) {
            return;
        }
        // 获取缓存
        String cachedText = (String) this.getView().getPageCache().get("SEARCH_TEXT_CACHE");
        String[] ids = null;
        int searchIndex = -1;
        // 是同一个关键字，使用缓存
        if (StringUtils.equals(text, cachedText)) {
            String indexStr = (String) this.getView().getPageCache().get("SEARCH_INDEX_CACHE");
            if (StringUtils.isNotBlank(indexStr)) {
                searchIndex = Integer.parseInt(indexStr);
            }
            String idsStr = (String) this.getView().getPageCache().get("SEARCH_IDS_CACHE");
            if (StringUtils.isNotBlank(idsStr)) {
                ids = StringUtils.split(idsStr, ",");
            }
        }
        // 缓存无效，重新搜索
        if (ids == null) {
            List<String> idList = new ArrayList<>();
            collectMatchedNodes(rootNode, text, idList);
            ids = idList.toArray(new String[0]);
            searchIndex = -1;
        }
        if (ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配的节点", "FormVoucherDetailsFormPlugin_search_0", "eafc-fr"));
            clearSearchCache();
            return;
        }
        // Starting from -1, the first search picks match 0. After the last match it wraps around:
        // with 3 matches, index 2 goes to 0.
        int nextIndex = searchIndex + 1;
        boolean wrapped = nextIndex >= ids.length;
        if (wrapped) {
            nextIndex = 0;
        }
        searchIndex = nextIndex;
        // The highlight uses the checked state, so the previous match is unchecked before the new
        // one is checked.
        uncheckPreviousHighlight(treeView, rootNode);
        String currentId = ids[searchIndex];
        TreeNode matchedNode = rootNode.getTreeNode(currentId, 10);
        if (matchedNode != null) {
            expandToNode(matchedNode, rootNode, treeView);
            List<TreeNode> highlightList = new ArrayList<>();
            highlightList.add(matchedNode);
            // Only the matched node is checked, not its descendants.
            treeView.checkNodesWithoutChild(highlightList);
            treeView.focusNode(matchedNode);
            this.handleTreeNode(currentId);
        }
        this.getView().getPageCache().put("SEARCH_TEXT_CACHE", text);
        this.getView().getPageCache().put("SEARCH_INDEX_CACHE", String.valueOf(searchIndex));
        this.getView().getPageCache().put("SEARCH_IDS_CACHE", StringUtils.join(ids, ","));
        this.getView().getPageCache().put("SEARCH_HIGHLIGHT_NODE_CACHE", currentId);
    }

    private void uncheckPreviousHighlight(TreeView treeView, TreeNode rootNode) {
        String prevHighlightId = (String) this.getView().getPageCache().get("SEARCH_HIGHLIGHT_NODE_CACHE");
        if (StringUtils.isNotBlank(prevHighlightId)) {
            TreeNode prevNode = rootNode.getTreeNode(prevHighlightId, 10);
            if (prevNode != null) {
                treeView.uncheckNodes(Collections.singletonList(prevHighlightId));
            }
        }
    }

    private void collectMatchedNodes(TreeNode node, String text, List<String> result) {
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
        List<TreeNode> path = new ArrayList<>();
        findNodePath(rootNode, targetNode.getId(), path);
        // 展开路径上所有节点
        for (TreeNode pathNode : path) {
            treeView.expand(pathNode.getId());
        }
    }

    /**
     * This backtracks. On success the path runs from the root to the target, both included. Dead
     * branches are removed, so a missing target leaves the path empty and nothing is expanded.
     */
    private boolean findNodePath(TreeNode current, String targetId, List<TreeNode> path) {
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
        String highlightId = (String) this.getView().getPageCache().get("SEARCH_HIGHLIGHT_NODE_CACHE");
        if (StringUtils.isNotBlank(highlightId)) {
            TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
            treeView.uncheckNodes(Collections.singletonList(highlightId));
        }
        this.getView().getPageCache().remove("SEARCH_TEXT_CACHE");
        this.getView().getPageCache().remove("SEARCH_INDEX_CACHE");
        this.getView().getPageCache().remove("SEARCH_IDS_CACHE");
        this.getView().getPageCache().remove("SEARCH_HIGHLIGHT_NODE_CACHE");
    }

    private static void delNotSelect(Boolean select, TreeNode rootNode, FileViewTreeEnum voucherOther) {
        // Nodes are removed only when the option is off.
        if (!select) {
            extracted(rootNode, voucherOther);
        }
    }

    private static void extracted(TreeNode rootNode, FileViewTreeEnum voucherOther) {
        // Each pass deletes one node with the enum's name and then searches again. It stops when
        // none is left, so all such nodes go.
        TreeNode treeNodeByText = ((TreeNode) rootNode).getTreeNodeByText(voucherOther.getName(), 5);
        if (null != treeNodeByText) {
            ((TreeNode) rootNode).deleteChildNode(treeNodeByText.getId());
            extracted(rootNode, voucherOther);
        }
    }

    private String createNodeId(String id) {
        // The node id is a 32-character hex UUID with its dashes removed, then "_" and the
        // business id. The prefix never holds an underscore, so extractBusinessId can split on the
        // first one. For example, "9f3c…e1_10086" gives "10086".
        return UUID.randomUUID().toString().replace("-", "") + "_" + id;
    }

    private String extractBusinessId(String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            return "";
        }
        // The split is on the first underscore, so a business id that itself holds underscores
        // comes back whole. An id with no underscore is returned as is, and a blank id gives "".
        int idx = nodeId.indexOf("_");
        return idx >= 0 ? nodeId.substring(idx + 1) : nodeId;
    }

    /**
     * This is a breadth-first search that compares leaves only, so the shallowest matching leaf
     * wins. It returns null for a null root, an empty id, or no match.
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

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("eafc_countdownap")) {
            TreeView treeView = this.getView().getControl("eafc_treeviewap");
            // 获取上次的焦点node
            String eventId = (String) this.getView().getPageCache().get("TREE_FOCUS_ID_CACHE");

            // This replays a click on the last cached focus node. If nothing is cached, it uses
            // the tree's current focus.
            eventId = StringUtil.isBlank(eventId) ? treeView.getTreeState().getFocusNodeId() : eventId;
            treeView.treeNodeClick(null, eventId);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }
}
