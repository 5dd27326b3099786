package kd.eafc.fr.formplugin.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener,
        CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener,
        HyperLinkClickListener, UploadListener, SearchEnterListener{

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // 可以获取到默认常用筛选条件、方案、已选方案
        List<FilterColumn> commonColumns = evt.getCommonFilterColumns();
        evt.getSchemeFilterColumns();
        List<FilterColumn> fastColumns = evt.getFastFilterColumns();
        // At least one fast filter column is required. The first one is renamed to the document
        // title caption.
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
            fileTypeFilterColumn.setCaption(new LocaleString(ResManager.loadKDString(
                    "文件类型", "FormVoucherDetailsFormPlugin_61", "eafc-fr", new Object[0])));
            fileTypeFilterColumn.setId("fpy_dy_file_type");
            fileTypeFilterColumn.setFieldName("fpy_file_type");
            commonColumns.add(fileTypeFilterColumn);
        }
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
        // Every sign is offered, with its id as the combo value, so the search returns sign ids as
        // text or Long.
        DynamicObjectCollection signColl =  QueryServiceHelper.query("eafc_sign", "id,name", new QFilter[]{});
        List<ComboItem> entitySignComboItems = signColl.stream().map(item -> new ComboItem(new LocaleString(item.getString("name"))
                , item.getString("id"))).collect(Collectors.toList());
        entitySignFilterColumn.setComboItems(entitySignComboItems);
        entitySignFilterColumn.setMulti(true);
        commonColumns.add(entitySignFilterColumn);

        // The invoice type column is added when no file type is selected yet, or when the
        // selection contains an empty value, eafc_select_0 or eafc_select_5.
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
        afterBindDataEvent.getSource();
    }

    /**
     * Each list handed to the filter holds the combo entries the user did not pick, never the
     * picked ones. An absent filter or an empty selection gives an empty list. For example, if the
     * entity status values are A, B and C and only B is chosen, the list becomes [A, C].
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

        // File types are collected by their zh_CN caption but entity statuses by their combo
        // value, so each is later compared in the same form it was collected in.
        fileTypeProp.getComboItems().stream().forEach(item -> fullFileTypeTextList.add(item.getName().getLocaleValue_zh_CN()));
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
            // when several are. The invoice type and sign branches check for Long instead, because
            // their values are ids.
            if (entityStatusVal instanceof String) {
                entityStatusList.add((String) entityStatusVal);
            } else {
                entityStatusList.addAll((List<String>) entityStatusVal);
            }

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
            Object tmpVal = invoiceTypeQfilter.getValue();
            if (tmpVal instanceof Long) {
                invoiceTypeList.add(tmpVal.toString());
            } else {
                invoiceTypeList.addAll(((List<Object>) tmpVal).stream().map(Object::toString).collect(Collectors.toList()));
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
            if (signVal instanceof Long) {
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
                // The selected file type values are first turned into their zh_CN captions,
                // because the full list holds captions and removeAll matches by text.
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
        // Unlike the other three lists, the sign list carries the selected sign ids themselves
        // rather than the remaining ones.
        filterDto.setSignList(signList);
        filterDto.setFastFilter(fastQFilters);

        updateRoot(filterDto);

    }

    private void updateRoot(FilterDto filterDto) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Object> customParams = (List<Object>) formShowParameter.getCustomParam("voucherId");
        // The custom parameter voucherId must be present as a list. Duplicate ids are dropped and
        // each id is parsed as a long.
        List<Long> billIdList = customParams.stream().distinct().map(obj -> Long.valueOf(obj.toString()))
                .collect(Collectors.toList());
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        List<DynamicObject> billsupply = null;
        String businessType = "";
        // Source type "3" means the ids are vouchers, so the business type is fixed. Any other
        // value, including none, reads the business number of the first id only.
        if(null != sourceType && "3".equals(String.valueOf(sourceType))){
            // 传来的是凭证的id
            businessType = "FP";

        }else{
            // 传来的是业务单据
            businessType = ((DynamicObject) QueryServiceHelper.query("eafc_base_bill",
                            "eafc_business.number", new QFilter("id",
                                    "=", billIdList.get(0)).toArray())
                    .get(0)).getString("eafc_business.number");
        }

        // The archive data is fetched from the service only when the page cache has none. Later
        // searches on the same page reuse the cached copy and only change the filter applied to
        // the tree.
        ArcCollectionDataDto arcDataDto = getCacheArcCollectionDataDto();
        if (arcDataDto == null) {
            arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(
                    billIdList, businessType,false, true
            );
            // For business type DY the bill list must be non-empty; for every other type the
            // voucher list must be. Otherwise the user is told the data no longer exists and the
            // form closes.
            if ("DY".equalsIgnoreCase(businessType)) {
                if (arcDataDto.getBillDtoList().isEmpty()) {
                    // 所选数据不存在
                    String eafcFileSign = ResManager.loadKDString(
                            "所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                            "eafc-fr", new Object[0]);
                    getView().showMessage(eafcFileSign);
                    getView().close();
                    return;
                }
            } else {
                if (arcDataDto.getVoucherDtoList().isEmpty()) {
                    // 所选数据不存在
                    String eafcFileSign = ResManager.loadKDString(
                            "所选数据不存在", "FormVoucherDetailsFormPlugin_24",
                            "eafc-fr", new Object[0]);
                    getView().showMessage(eafcFileSign);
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
            // On a cache hit the object has just been deserialized, so both load steps run again
            // to rebuild its data.
            List<ArcBaseDto> arcBaseDtos = arcDataDto.loadDto();
            arcDataDto.loadDtoData(arcBaseDtos);
        }

        TreeView treeView = getView().getControl("eafc_treeviewap");
        List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
        List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();

        // At least one of the two lists must be non-empty here, since the first element supplies
        // the business number for the whole tree. Vouchers take precedence over bills.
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
        // All old nodes are removed first so that a new search replaces the tree instead of
        // appending to it.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        // Focus, the breadcrumb id and the cached root are updated only when the root has
        // children. With an empty tree the earlier cached values stay as they were.
        if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            TreeNode treeNode = rootNode.getChildren().get(0);
            // 展开所有
            expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
            // 最上面面包屑更新
            getView().getPageCache().put("TREE_FOCUS_ID_CACHE", String.valueOf(treeNode.getId()));
            showFirstNode(treeNode);
            putCacheRootNode(rootNode);
        }
    }

    // 从页面缓存读取ArcCollectionDataDto的序列化字符串，带GZ:前缀时先解压
    public ArcCollectionDataDto getCacheArcCollectionDataDto() {
        String cached = getView().getPageCache().get("CACHE_ARC_COLLECT_DATA_JSON");
        if (StringUtil.isBlank(cached)) {
            return null;
        }
        try {
            String base64;
            // The "GZ:" prefix is the marker written by the put methods when the payload exceeded
            // the size limit. A value without it is taken as the plain Base64 text.
            if (cached.startsWith("GZ:")) {
                // 是 gzip 后的 base64，先解压
                byte[] gzipBytes = Base64.getDecoder().decode(cached.substring("GZ:".length()));
                try (GZIPInputStream gzipIs = new GZIPInputStream(new ByteArrayInputStream(gzipBytes));
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = gzipIs.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    // The gunzipped bytes are the UTF-8 encoding of the original Base64 string,
                    // which matches the getBytes call used when storing it.
                    base64 = baos.toString("UTF-8");
                }
            } else {
                base64 = cached;
            }
            return (ArcCollectionDataDto) SerializationUtils.deSerializeFromBase64(base64);
        } catch (Exception ex) {
            // Any failure here, such as bad Base64, a corrupt gzip stream or a type mismatch,
            // yields null. The caller then treats it as a cache miss and queries again.
            logger.error("解压调阅数据缓存失败", ex);
            return null;
        }
    }

    public void putCacheArcCollectionDataDto(ArcCollectionDataDto arcCollectionData) {

        String base64 = arcCollectionData.getCacheBase64();
        byte[] base64Bytes = base64.getBytes(StandardCharsets.UTF_8);
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. At or below it the text is stored as
        // is. Above it the text is gzipped and Base64-encoded again, which grows the result by
        // about a third. For example, 12 MB that compresses to 3 MB is stored as roughly 4 MB plus
        // the prefix.
        if (base64Bytes.length > 10 * 1024 * 1024) { // 10MB阈值，可调整
            // gzip压缩
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (GZIPOutputStream gzipOs = new GZIPOutputStream(baos)) {
                    gzipOs.write(base64Bytes);
                }
                String compressed = "GZ:" + Base64.getEncoder().encodeToString(baos.toByteArray());
                getView().getPageCache().put("CACHE_ARC_COLLECT_DATA_JSON", compressed);
            } catch (IOException ioException) {
                logger.error("压缩调阅数据缓存失败", ioException);
            }
        } else {
            getView().getPageCache().put("CACHE_ARC_COLLECT_DATA_JSON", base64);
        }
    }

    /**
     * The tree root is cached as raw JSON, or as "GZ:" plus Base64 gzip when it exceeds 10 MB. A
     * reader of this key must check for that prefix before parsing.
     */
    private void putCacheRootNode(TreeNode rootNode) {
        // 序列化rootNode为json字符串（注意：不要序列化成base64，直接用json字符串）

        String json = SerializationUtils.toJsonString(rootNode);
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        if (jsonBytes.length > 10 * 1024 * 1024) { // 10MB阈值，可调整
            // 使用gzip压缩
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (GZIPOutputStream gzipOs = new GZIPOutputStream(baos)) {
                    gzipOs.write(jsonBytes);
                }
                // 存到缓存要加标记或编码方式，方便读取时区分
                String compressed = "GZ:" + Base64.getEncoder().encodeToString(baos.toByteArray());
                getView().getPageCache().put("eafc_voucher_view_root_node_key", compressed);
            } catch (IOException ioException) {
                logger.error("压缩根节点缓存失败", ioException);
            }
        } else {
            // 存到缓存
            getView().getPageCache().put("eafc_voucher_view_root_node_key", json);
        }
    }
}
