package kd.eafc.fr.formplugin.search;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.formrep.DetailViewDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.ObjectUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Detail view that builds an archive tree of vouchers, bills, invoices, bank receipts or asset
 * cards from the ids passed in.
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener,
        AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {
    private final static Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        CountDown countDown = (CountDown) this.getControl("eafc_countdownap");
        countDown.addCountDownListener(this);
        FilterContainer filterContainer = this.getControl("fpy_filtercontainerap");
        // The filter container is optional on this form; listeners are registered only when it
        // exists.
        if (filterContainer != null) {
            filterContainer.setBillFormId("eafc_volumefile_filter");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);

        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String detailViewId = (String) showParameter.getCustomParam("eafcdetailviewId");
        if (StringUtil.isNotBlank(detailViewId)) {
            RequestContext rc = RequestContext.get();
            String accountId = rc.getAccountId();

            String detailViewDtoStr = CacheHelper.get(CacheDbEnum.EAFC,
                    CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + detailViewId);
            // An empty cache entry means the passed id has expired, so the form is not opened at
            // all.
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
            // Business type "99" becomes sourceType "3", which showDetailTree reads as the invoice
            // ("FP") path.
            if ("99".equals(businessType)) {
                showParameter.setCustomParam("sourceType", "3");
            }
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"eafc_hide_detail_btn", "eafc_flexpanelap12"});
        this.getView().setVisible(false, new String[]{"eafc_check_childnode"});
        String businessNum = (String) this.getView().getFormShowParameter().getCustomParam("CUS_TYPE_BUSINESS_NUM");//业务对象编码
        if (StringUtil.isNotBlank(businessNum)) {//初始化业务对象缓存
            BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessNum);
            // Stored as JSON in the page cache so later events can read the business object.
            this.getView().getPageCache().put("EAFC_CACHE_BUSINESS_DTO", JSONObject.toJSONString(businessTypeDto));
        }
        String printType = ConfigHelper.getValue("PrintType");//批量打印按钮
        // A missing PrintType or "0" hides batch print; any other value shows it.
        if (printType == null || "0".equals(printType)) {
            this.getView().setVisible(false, new String[]{"eafc_batch_print"});
        } else {
            this.getView().setVisible(true, new String[]{"eafc_batch_print"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);


        // The tree is built before binding and may close the view.
        showDetailTree();
        Object allowDownload = this.getView().getFormShowParameter().getCustomParam("eafc_allow_download");
        if (ObjectUtil.isNotNull(allowDownload)) {
            // A present parameter must be a Boolean, or the cast throws. When it is absent, the
            // button keeps its designed visibility.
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
            // This runs after showDetailTree, so for these two parent forms it overrides the
            // visibility set there.
            if("eafc_aruse_borrow_apply".equals(entityId)||"fpy_borrow_manage".equals(entityId)){
                this.getView().setVisible(false, new String[]{"check_relation","eafc_add_file"});
            }
        }
    }

    private void showDetailTree() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isVoucherRelation = (String) formShowParameter.getCustomParam("isVoucherRelation");
        // check_relation is shown only for "1"; eafc_add_file also needs idPrePool "1".
        if (StringUtil.isNotBlank(isVoucherRelation) && isVoucherRelation.equals("1")) {
            this.getView().setVisible(true, new String[]{"check_relation"});
            String idPrePool = (String) formShowParameter.getCustomParam("idPrePool");
            if (StringUtil.isNotBlank(idPrePool) && idPrePool.equals("1")) {
                this.getView().setVisible(true, new String[]{"eafc_add_file"});
            } else {
                this.getView().setVisible(false, new String[]{"eafc_add_file"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"check_relation"});
            this.getView().setVisible(false, new String[]{"eafc_add_file"});
        }
        List<Object> customParams = (List<Object>) formShowParameter.getCustomParam("voucherId");
        // Each value is parsed through toString(), so a non-numeric id throws
        // NumberFormatException.
        List<Long> billIdList = customParams.stream().distinct().map(v -> Long.valueOf(v.toString()))
                .collect(Collectors.toList());

        List<DynamicObject> billsupply = null;
        String businessType = "";
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        // String.valueOf accepts sourceType 3 whether it was passed as a number or a string.
        if (null != sourceType && "3".equals(String.valueOf(sourceType))) {//通过页面传参，区分是单据还是发票
            businessType = "FP";
        } else {//根据业务id查询业务对象编码
            // Only the first id is looked up, so its business number decides the lookup type for
            // the whole batch.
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
                // A bill with no business number is looked up as "PZ".
                businessType = "PZ";
            }
        }

        logger.info("开始查询调阅数据！");
        ArcCollectionDataDto arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(billIdList,
                businessType, false, true);
        // For "DY" the bill list must be non-empty; for every other type the voucher list must be.
        // If it is empty, the form closes before any tree is built.
        if ("DY".equalsIgnoreCase(businessType)) {
            if (arcDataDto.getBillDtoList().isEmpty()) {
                String eafcFileSign = ResManager.loadKDString("所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                        "eafc-fr", new Object[0]);
                this.getView().showMessage(eafcFileSign);//所选数据不存在
                this.getView().close();
                return;
            }
        } else {
            if (arcDataDto.getVoucherDtoList().isEmpty()) {
                String eafcFileSign = ResManager.loadKDString("所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                        "eafc-fr", new Object[0]);
                this.getView().showMessage(eafcFileSign);//所选数据不存在
                this.getView().close();
                return;
            }

        }

        // The collection is cached after loadDto and before loadDtoData, so this order decides
        // what state is stored.
        List<ArcBaseDto> arcBaseDtos = arcDataDto.loadDto();
        //设置缓存
        putCacheArcCollectionDataDto(arcDataDto);
        arcDataDto.loadDtoData(arcBaseDtos);

        TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
        //获取业务信息
        List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
        List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();
        DynamicObject firstQueryObj = null;

        List<ArcBaseDto> baseDtoList = new ArrayList<>();
        // Vouchers are listed before bills, so when both exist the first tree items and the root
        // count start with vouchers.
        baseDtoList.addAll(voucherDtoList);
        baseDtoList.addAll(billDtoList);

        // The first voucher, or the first bill when there are no vouchers, supplies the business
        // number. That number fixes one cover type for every node in the tree.
        if (!voucherDtoList.isEmpty()) {
            ArcVoucherDto firstVoucherDto = voucherDtoList.get(0);
            firstQueryObj = firstVoucherDto.getQueryObj();
        } else {
            ArcBillDto firstBillDto = billDtoList.get(0);
            firstQueryObj = firstBillDto.getQueryObj();
        }
        String busNum = firstQueryObj.getString("eafc_business.number");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(businessTypeDto.getFormId());

        List<String> showNodeIds = new ArrayList<>();
        FilterDto filterDto = new FilterDto();

        //构建树根节点
        logger.info("开始构建树节点！");

        TreeNode rootNode = getTreeRoot(filterDto, showNodeIds, baseDtoList, firstCoveEnum, businessTypeDto);
        // A null root means getTreeRoot has already shown a message and closed the view.
        if (rootNode == null) {
            return;
        }


        List<TreeNode> children = rootNode.getChildren();
        // The tree is added and focused only when at least one cover survived filtering.
        if (!children.isEmpty()) {
            treeView.addNode(rootNode);
            treeView.expand(rootNode.getId());
            TreeNode treeNode = rootNode.getChildren().get(0);
            //展开全部节点
            expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
        }
        treeView.setMulti(false);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        //预览默认文件
        showDefaultFile(firstQueryObj);

        //默认显示业务信息
        TreeNode firstChild = rootNode.getChildren().get(0);
        showDefaultBusiness(firstQueryObj.getPkValue(), firstChild);
        putCacheRootNode(rootNode);
        logger.info("调阅完成！");
    }

    private TreeNode getTreeRoot(FilterDto filterDto, List<String> showNodeIds, List<ArcBaseDto> baseDtoList,
                                 FileViewTreeEnum firstCoveEnum, BusinessTypeDto businessTypeDto) {
        String rootId = createNodeId("root");
        showNodeIds.add(rootId);//需要默认展开的节点

        String rootName = businessTypeDto.getName();
        // The count in the label is taken before filtering. For example, three items give "Name
        // (3)" even if filtering later removes covers.
        TreeNode root = new TreeNode("", rootId, rootName + String.format(" (%s)", baseDtoList.size()));

        for (int i = 0; i < baseDtoList.size(); i++) {
            ArcBaseDto arcBaseDto = baseDtoList.get(i);

            // Each item is passed to filterDto before its nodes are built, so the filter state is
            // complete only after the loop.
            filterDto.filterDtoList(arcBaseDto);
            //获取查询结果
            DynamicObject queryObj = arcBaseDto.getQueryObj();
            TreeNode cover = null;

            DynamicObjectCollection entryFileDyObjs = null;
            //验证主文件是否存在
            if (!"eafc_invoice".equals(businessTypeDto.getFormId())) {
                entryFileDyObjs = queryObj.getDynamicObjectCollection("eafc_entryfile");

                if (CollectionUtils.isEmpty(entryFileDyObjs)) {
                    String eafcFileSign = ResManager.loadKDString("所选条目：", "FormVoucherDetailsFormPlugin_25",
                            "eafc-fr", new Object[0]) + queryObj.getString("eafc_file_sign")
                            + queryObj.getString("eafc_file_code") + ResManager.loadKDString("没有主文件，无法进行调阅",
                            "FormVoucherDetailsFormPlugin_26", "eafc-fr", new Object[0]);
                    this.getView().showMessage(eafcFileSign);//所选条目：，没有主文件，无法进行调阅
                    this.getView().close();
                    return null;
                }
            } else {
                String downloadUrl = queryObj.getString("download_url");
                if (StringUtil.isEmpty(downloadUrl)) {
                    String eafcFileSign = ResManager.loadKDString("所选发票：", "FormVoucherDetailsFormPlugin_27",
                            "eafc-fr", new Object[0]) + queryObj.getString("eafc_file_sign") + ResManager.loadKDString("没有主文件，无法进行调阅",
                            "FormVoucherDetailsFormPlugin_26", "eafc-fr", new Object[0]);
                    this.getView().showMessage(eafcFileSign);//所选发票：，没有主文件，无法进行调阅
                    this.getView().close();
                    return null;
                }
            }

            if (null != entryFileDyObjs) {
                //按 eafc_filetype 升序，再按 id 升序
                logger.info("批量调阅，按 eafc_filetype 升序，再按 id 升序");
                // Sort entries by eafc_filetype, then by id, so entry 0 is the lowest file type.
                // For example, (type 1, id 9) comes before (type 2, id 3). Every cover branch
                // below takes its node id and label from entry 0.
                entryFileDyObjs.sort(Comparator.comparing((DynamicObject a) -> a.getInt("eafc_filetype"))
                        .thenComparingLong(a -> a.getLong("id")));

                if (FileViewTreeEnum.VOUCHER_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    if (arcBaseDto.isRelation()) {
                        text += ResManager.loadKDString(" 【关联】", "FormVoucherDetailsFormPlugin_28", "eafc-fr", new Object[0]);
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);

                    getVoucherTree(filterDto, (ArcVoucherDto) arcBaseDto, cover, filePkId, showNodeIds);
                    // With a file-type filter set, a cover is kept unconditionally if the cover
                    // label is not in the filter, and only when it has children if the label is in
                    // it. The match is against the localized label text.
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
                    // Bills are marked as related by looking up a relation record, while vouchers
                    // use isRelation().
                    DynamicObject relation = getRelation(queryObj.getPkValue());
                    if (null != relation) {
                        text += ResManager.loadKDString(" 【关联】", "FormVoucherDetailsFormPlugin_28", "eafc-fr", new Object[0]);
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);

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
                    cover = root.getChildren().get(0);
                } else if (FileViewTreeEnum.ASSETSCARD == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = createNodeId(filePkId);
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    cover = new TreeNode(root.getId(), nodeId, text);

                    // Asset-card covers are attached to root before their children are built,
                    // unlike voucher and bill covers.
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
            //为发票类型，就是电子发票,没有子项目了，第一个节点就是发票了
            if (FileViewTreeEnum.ROOT_INVOICE == firstCoveEnum) {
                getInvoiceTree(queryObj, root, showNodeIds);
                cover = root.getChildren().get(0);
            }
            if (null != cover) {
                cover.setType(firstCoveEnum.getType());
                VoucherTreeNodeDto dto;
                // Existing node data is reused. Otherwise new data is created from the record id.
                if (null != cover.getData()) {
                    dto = VoucherTreeNodeDto.parse(cover.getData());
                } else {//节点无数据时新建
                    dto = new VoucherTreeNodeDto(queryObj.getString("id"), null, "beforeBindData");
                }
                int eafcEntityStatus = queryObj.getInt("eafc_entity_status");
                // Only status 2 maps to VAR_2; any other value, including 0, maps to VAR_1.
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                //获取标签
                if ("eafc_invoice".equals(businessTypeDto.getFormId())) {//特殊处理发票
                    setInvoiceSignList(queryObj, dto);
                } else {
                    setSignList(queryObj, dto);
                }
                cover.setData(dto);
            }
        }

        // The voucher summary filter is only meaningful for voucher covers.
        if (firstCoveEnum != FileViewTreeEnum.VOUCHER_COVER) {
            //非凭证，隐藏凭证摘要过滤
            this.getView().setVisible(false, new String[]{"eafc_flexpanelap8", "eafc_sh_filter_btn"});
        }
        // Filtering runs once on the finished tree, after every cover has been added.
        filterDto.filterRootTree(root);
        return root;
    }

    private void setInvoiceSignList(DynamicObject queryObj, VoucherTreeNodeDto dto) {
        DynamicObjectCollection signs = queryObj.getDynamicObjectCollection("sign");
        // A null or empty "sign" collection leaves the tags already on the node data unchanged.
        if (signs != null && !signs.isEmpty()) {
            List<String> signIds = signs.stream().map(entry -> entry.getString("fbasedataid.id"))
                    .collect(Collectors.toList());
            dto.setSign(signIds);
        }
    }

}
