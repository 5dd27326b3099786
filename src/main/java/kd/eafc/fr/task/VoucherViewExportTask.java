/*
 * Builds a batch export of archive files for a scheduled task and records its progress in a
 * download-log entity. The execute method reads the selected tree and options, prepares an
 * optional watermark helper and saves a log row. It then calls saveFile, which has
 * createFileByTree rebuild the checked part of the tree as folders and downloaded files in a
 * per-run temporary directory. saveFile zips that directory and uploads the archive, and the
 * finally block of execute writes the resulting URL or the error back to the log row. The fields
 * markHelper, orgId, userOptDyObj and downMagId are set during execute and read by the later
 * steps.
 */
package kd.eafc.fr.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.common.util.ZipUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.common.watermask.WaterMarkExtInfo;
import kd.eafc.fr.common.constant.FileViewTreeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Description: 凭证查看中批量下载任务类
 *
 */
public class VoucherViewExportTask extends AbstractTask {


    /**
     * Keys into the task parameter map: the first holds the whole tree as a JSONObject and the
     * second holds a JSONArray of the checked nodes, each carrying an "id".
     */
    public static final String ALL_NODES = "all_nodes";
    public static final String CHECK_NODES = "check_nodes";
    private static Log logger = LogFactory.getLog(VoucherViewExportTask.class);
    /**
     * Attachment file service shared by every task instance; it is used both to read source files,
     * through NodeFileInfo, and to upload the finished zip.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";
    public static final String PARAM_LOGID = "PARAM_LOGID";
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";
    /**
     * Set to true at the start of execute and to false by any exception there; the finally block
     * reads it to pick the success or the failure fields of the log row.
     */
    private AtomicBoolean downloadAtom;
    /**
     * Operator loaded from bos_user with id, name and number; it stays null when no matching user
     * is found, which also turns off the system watermark branch.
     */
    private DynamicObject userOptDyObj;

    /**
     * Prefix of the file-server path that the finished zip is uploaded under, followed by a random
     * UUID folder and the zip name.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("VOUCHER_DOWNLOAD");

    /**
     * Left null when no watermark applies; it is passed to every NodeFileInfo so downloads can
     * apply the chosen watermark.
     */
    private PrintWaterMarkHelper markHelper;

    public static final String PARAM_ORG_ID = "PARAM_ORG_ID";

    private Long orgId;

    /**
     * Description: 下载日志表名称
     */
    private static final String DOWNLOAD_MAG = "eafc_download_mag";

    /**
     * Description: 下载日志id
     */
    private Long downMagId;

    /**
     * Read from the request context when the task object is built, so the local temporary tree is
     * separated per tenant.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Local working root under the user's home directory; saveFile creates one UUID subdirectory
     * per run inside it and removes it afterwards.
     */
    private final String APP_NUMBERPATH = USER_HOME + File.separator +
            "KINGDEE_EAFC_DOWNLOAD" + File.separator + BIZ_APPNUMBER + File.separator + "VOUCHER_VIEW_DOWNLOAD";
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";

    /**
     * Matches every character other than ASCII letters, digits, CJK ideographs in the range U+4E00
     * to U+9FA5, underscore, hyphen and parentheses; generateSafePath deletes all matches, so
     * dots, spaces and separators vanish, e.g. "A.B C/(2)" becomes "ABC(2)".
     */
    private static final Pattern SPECIAL_CHAR_PATTERN =
            Pattern.compile("[^a-zA-Z0-9\\u4e00-\\u9fa5_\\-()]");

    /**
     * Runs the whole export and never rethrows: every failure from parsing, loading or file work
     * is logged, stored as the error message, and reported through the log row in the finally
     * block.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String tmpFileZip = null;
        String errMsg = "";

        try {
            // Created first inside the try block so the catch and finally blocks can always read
            // it.
            downloadAtom = new AtomicBoolean(true);
            // The tree arrives as JSON and is converted to TreeNode objects before any traversal.
            JSONObject allNodeObjs = (JSONObject) map.get(ALL_NODES);
            TreeNode rootNode = TreeNodeUtil.convertJsonObjectToTreeNode(allNodeObjs);

            JSONArray checkedNodes = (JSONArray) map.get(CHECK_NODES);

            // Concatenating with "" accepts both a number and a string, e.g. 2 or "2"; a missing
            // value becomes "null" and fails parsing, which lands in the catch block.
            Integer exportType = Integer.parseInt(map.get("exportType") + "");
            String userOptId = String.valueOf(map.get(PARAM_OPTUSERID));
            // Stored in a field because the watermark choice below checks it against the system
            // watermark setting.
            orgId = Long.parseLong(map.get(PARAM_ORG_ID) + "");

            // Only the first loaded user is kept; if none matches, userOptDyObj stays null and the
            // log row is saved without an operator.
            if (StringUtils.isNotEmpty(userOptId)) {
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number", new QFilter("id", "=", userOptIdLong).toArray());
                if (tmpObjs != null && tmpObjs.length > 0) {
                    userOptDyObj = tmpObjs[0];
                }
            }

            logger.info("进入VoucherViewExportTask导出方法,用户pk:{}", userOptDyObj == null ? "" : userOptDyObj.getPkValue());

            /**
             * 水印功能
             */

            String waterMarkJson = null;
            // The three watermark parameters are optional; each stays null when its key is absent.
            if (map.get("waterMarkJson") != null) {
                waterMarkJson = (String) map.get("waterMarkJson");
            }
            String waterMarkRemark = null;
            if (map.get("waterMarkRemark") != null) {
                waterMarkRemark = (String) map.get("waterMarkRemark");
            }
            Long waterMarkUserId = null;
            if (map.get("waterMarkUserId") != null) {
                // This cast requires the value to be stored as a Long in the map; an Integer would
                // fail with ClassCastException here.
                waterMarkUserId = (Long) map.get("waterMarkUserId");
            }

            // A custom watermark from waterMarkJson takes priority, with an optional remark and
            // the user given by waterMarkUserId. Otherwise the system watermark is used only if
            // the organisation has it switched on and the operator is known. In every other case
            // markHelper stays null.
            if (StringUtils.isNotEmpty(waterMarkJson)) {
                WaterMark waterMark = JSON.parseObject(waterMarkJson, WaterMark.class);
                WaterMarkExtInfo waterMaskExtInfo = new WaterMarkExtInfo();
                waterMaskExtInfo.init(waterMark);

                if (StringUtils.isNotEmpty(waterMarkRemark)) {
                    waterMaskExtInfo.setRemark(waterMarkRemark);
                }
                //自定义水印
                DynamicObject userDyObj = BusinessDataServiceHelper.loadSingle(waterMarkUserId, "bos_user");
                // The watermark helper is built with the user loaded by waterMarkUserId, not with
                // the operator.
                markHelper = new PrintWaterMarkHelper(waterMaskExtInfo, userDyObj);
            } else if (orgId != null && PrintWaterMarkHelper.isOnSysWatermark(orgId) && userOptDyObj != null) {
                //系统水印
                markHelper = new PrintWaterMarkHelper("eafc_water_call_record", (Long) userOptDyObj.getPkValue());
            }


            //获取当前日期
            Date date = new Date();
            // Date and time of day form the root name, which becomes both the log row name and the
            // zip file name.
            String nowDateStr = DateUtils.formatDate(date, "yyyy-MM-dd");
            // Milliseconds since midnight UTC; for example, a time of 1 second past midnight UTC
            // gives 1000, which makes names differ between runs on the same day.
            long dayTime = date.getTime() % (24 * 60 * 60 * 1000L);
            // 创建根目录
            String rootName = ResManager.loadKDString("批量调阅导出", "VoucherViewExportTask_0", "eafc-fr") + "_" + nowDateStr + "_" + dayTime;

            // The log row is created before any file work, starting at "0%" with status "1", so
            // the run is visible while files are being generated.
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG);
            // taskId comes from AbstractTask and links the log row to this scheduled run.
            magDyObj.set("billno", taskId);
            magDyObj.set("eafc_name", rootName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user", userOptDyObj);
            magDyObj.set("eafc_taskprocess", "0%");
            magDyObj.set("eafc_taskstatus", "1");
            magDyObj.set("eafc_operation_time", 1);
            magDyObj.set("eafc_des_status", ResManager.loadKDString("文件生成中", "VoucherViewExportTask_1", "eafc-fr"));

            // Saving assigns the primary key, which is read back next and used by the finally
            // block to reload and update the same row.
            SaveServiceHelper.save(new DynamicObject[]{magDyObj});
            downMagId = magDyObj.getLong("id");

            // Only the ids of the checked nodes are kept; later membership tests use
            // List.contains, which is linear in the number of checked nodes.
            List<String> checkIds = checkedNodes.stream().map(t -> ((JSONObject) t).getString("id")).collect(Collectors.toList());

            // The returned value is what the file service upload gives back; it is stored as the
            // download URL on success.
            tmpFileZip = saveFile(rootNode, checkIds, exportType, rootName);

        } catch (Exception e) {
            // Any failure above, including a bad parameter, marks the run as failed instead of
            // propagating out of the task.
            downloadAtom.set(false);
            logger.error("批量导出失败", e);
            // defaultString turns a null message into "" so the later length check and substring
            // cannot fail on null.
            errMsg = StringUtils.defaultString(e.getMessage());
        } finally {
            try {
                // The row is reloaded by the saved id rather than reusing the earlier object, then
                // progress is forced to "100%" whether the run succeeded or failed.
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, DOWNLOAD_MAG);
                downloadMag.set("eafc_taskprocess", "100%");
                downloadMag.set("modifytime", new Date());
                // On success the upload result and status "2" are stored; on failure the error
                // text and status "3" are stored.
                if (downloadAtom.get()) {
                    downloadMag.set("eafc_downloadurl", tmpFileZip);
                    downloadMag.set("eafc_taskstatus", "2");
                    downloadMag.set("eafc_des_status", ResManager.loadKDString("文件已生成", "VoucherViewExportTask_2", "eafc-fr"));
                } else {
                    // Messages longer than 2000 characters are cut to their first 1900, e.g. 2500
                    // characters become 1900, while a message of exactly 2000 characters is stored
                    // whole.
                    downloadMag.set("eafc_errmsg", errMsg.length() > 2000 ? errMsg.substring(0, 1900) : errMsg);
                    downloadMag.set("eafc_taskstatus", "3");
                    downloadMag.set("eafc_des_status", ResManager.loadKDString("文件生成失败", "VoucherViewExportTask_3", "eafc-fr"));
                }
                // Errors while updating the log row are only logged with their stack text, so a
                // problem here never hides the export result.
                SaveServiceHelper.save(new DynamicObject[]{downloadMag});
            } catch (Exception e) {
                String eMsg = EafcUtil.collectExceptionStackMsg(e);
                logger.info(eMsg);
            }
        }
    }

    /**
     * 生成树形压缩包
     *
     * @param root
     * @param exportType
     * @return
     * @throws Exception
     */
    private String saveFile(TreeNode root, List<String> checkIds, Integer exportType, String rootName) throws Exception {
        // Lays out the checked files under a temporary directory, zips them, checks the size limit
        // and uploads the zip, returning the upload result. The temporary tree is deleted on every
        // path.
        String uuid = UUID.randomUUID().toString();
        // A random directory per run keeps concurrent exports from sharing files; the whole
        // directory is removed when the file tree fails, or else in the finally block below.
        String tmpDirPath = APP_NUMBERPATH + File.separator + uuid;
        // Every run's working folders and zip live under this UUID directory, which is the unit
        // that removeChildrenSafe deletes.
        File tmpDir = FileUtils.createNewFile(tmpDirPath);
        tmpDir.mkdirs();
        InputStream zipIn = null;
        // Two sibling folders keep the file tree apart from the zip output, so the zip is never
        // written inside the folder being compressed.
        String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH;
        String tempZipPath = tmpDirPath + File.separator + TEMP_ZIP_PATH;
        //zip文件 整体目录
        File tmpFileDir = FileUtils.createNewFile(tempFilePath);
        tmpFileDir.mkdir();
        try {
            // The export mode is chosen from the root node's text: if it contains the bill-cover
            // or voucher-cover name, createFileByTree groups files per archive record; otherwise
            // it follows the other layout rules.
            boolean ifVoucherOrBill = false;
            if (root.getText().contains(FileViewTreeEnum.BILL_COVER.getName()) || root.getText().contains(FileViewTreeEnum.VOUCHER_COVER.getName())) {
                ifVoucherOrBill = true;
            }
            //生成最终文件
            createFileByTree(tempFilePath, root, checkIds, exportType, ifVoucherOrBill);
        } catch (Exception e) {
            // Tree failures are wrapped in EafcFileException with the localized prefix and the
            // original message, which execute then stores as the error text.
            logger.error("生成下载压缩包异常", e);
            FileUtils.removeChildrenSafe(APP_NUMBERPATH, tmpDir);
            throw new EafcFileException(ResManager.loadKDString("下载文件失败，原因：", "VoucherViewExportTask_4", "eafc-fr") + e.getMessage());
        }
        try {
            // The zip step needs the file folder to exist; if it is missing, the localized
            // temporary-file error with its path is thrown instead.
            if (tmpFileDir.exists()) {
                File zipDir = FileUtils.createNewFile(tempZipPath);
                zipDir.mkdirs();
                // The zip is named after the root name, for example a root name R gives R.zip
                // under the zip folder.
                String rootNameZipPath = tempZipPath + File.separator + rootName + ".zip";
                //把要打包的文件获取到压缩包存放的地址
                logger.info("saveFile:" + tmpFileDir.getAbsolutePath());
                ZipUtils.zipFiles(tmpFileDir.getAbsolutePath(), rootNameZipPath);
                File zipFile = FileUtils.createNewFile(rootNameZipPath);
                // The zip is compared against the file service's upload limit before uploading; a
                // larger zip fails the run with a message showing the limit in bytes.
                long maxUploadSize = fileService.maxUploadSize();
                if (!zipFile.exists()) {
                    throw new EafcFileException(ResManager.loadKDString("zip 生成失败", "VoucherViewExportTask_5", "eafc-fr"));
                }

                if (zipFile.length() > maxUploadSize) {
                    throw new EafcFileException(ResManager.loadKDString("最大上传文件大小为:", "VoucherViewExportTask_6", "eafc-fr") + maxUploadSize
                            + ResManager.loadKDString(" b,不能超过该大小,建议分批上传!", "VoucherViewExportTask_7", "eafc-fr"));
                }

                zipIn = Files.newInputStream(zipFile.toPath());
                // A fresh UUID folder on the file server keeps zips with equal names apart.
                String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();
                FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
                // Asks the file service to store a new file when one with the same path already
                // exists.
                fileItem.setCreateNewFileWhenExists(true);
                return fileService.upload(fileItem);
            } else {
                throw new EafcFileException(ResManager.loadKDString("临时文件生成失败,路径:", "VoucherViewExportTask_8", "eafc-fr") + tmpFileDir.getAbsolutePath());
            }
        } finally {
            // The stream is closed before the temporary directory is removed, because the zip file
            // being deleted is the one this stream reads.
            if (zipIn != null) {
                zipIn.close();
            }
            if (tmpDir.exists()) {
                FileUtils.removeChildrenSafe(APP_NUMBERPATH, tmpDir);
            }
        }
    }

    /**
     * Walks the tree depth first and mirrors checked nodes as folders and downloaded files under
     * tempFilePath. The node's type, whether it or any descendant is checked, exportType and
     * ifVoucherOrBill decide whether a node creates a folder, downloads files, only recurses or is
     * skipped. currentPath carries the folder that the children of the node are placed in.
     */
    private void createFileByTree(String tempFilePath, TreeNode node, List<String> checkIds, Integer exportType, boolean ifVoucherOrBill) throws Exception {
        if (null == node) {
            return;
        }
        List<TreeNode> children = node.getChildren();

        String currentPath = tempFilePath;

        // In voucher or bill mode a node whose id ends with "root" is handled only here and
        // returns early, so the general child loop at the end never runs for it. In the other mode
        // such a node falls through to that loop with the unchanged path.
        if (node.getId().endsWith("root") && ifVoucherOrBill) {//端点
            // For exportType 1 or 3, checked names are made unique before any folder is created,
            // with a separate counter per top-level child, so duplicates are only renumbered
            // inside one archive record.
            if (exportType == 1 || exportType == 3) {
                for (TreeNode child : children) {
                    Map<String, Integer> nameCount = new HashMap<>();
                    checkDuplicateAndRename(child, checkIds, nameCount);
                }
            }

            // Each top-level child that is checked itself or has a checked descendant becomes one
            // folder; the rest are skipped.
            for (TreeNode child : children) {
                boolean ifCheckAnyChild = ifCheckAnyChild(child, checkIds);
                if (ifCheckAnyChild || (!ifCheckAnyChild && checkIds.contains(child.getId()))) {

                    // The record key is the text after the first "_" of the child id, e.g. an id
                    // "x_123" gives 123, which then looks up the bill whose entry row has that id.
                    long primaKey = Long.parseLong(child.getId().substring(child.getId().indexOf("_") + 1));
                    QFilter qFilter = new QFilter("eafc_entryfile.id", "=", primaKey);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id,eafc_arcorg.name,eafc_file_sign,eafc_file_code", qFilter.toArray());

                    // The folder is named from organisation name, file code and file sign joined
                    // with "_"; generateSafePath then removes characters the pattern rejects.
                    String name = dynamicObject.get("eafc_arcorg.name") + "_" + dynamicObject.get("eafc_file_code") + "_" + dynamicObject.get("eafc_file_sign");
                    //以组织名称、档案编号和档案标识拼接文件夹名
                    currentPath = generateSafePath(tempFilePath, name);
                    File file = FileUtils.createNewFile(currentPath);
                    file.mkdirs();
                    // The child is recursed with its own record folder as base, so each archive
                    // record's files stay apart.
                    createFileByTree(currentPath, child, checkIds, exportType, ifVoucherOrBill);
                }
            }
            return;
        } else if (!node.getId().endsWith("root")) {
            // A node without a type acts as a grouping node and never downloads files itself.
            if (null == node.getType()) {
                //判断子节点是不是有被选中的 如果有的话创建 不然直接跳过
                if (ifCheckAnyChild(node, checkIds) && ifVoucherOrBill && (exportType == 2 || exportType == 4)) {
                    // For exportType 2 or 4 in voucher or bill mode, the count of directly checked
                    // children is computed, and duplicate child names are renumbered in the same
                    // pass.
                    int count = 0;
                    Map<String, Integer> nameCount = new HashMap<>();
                    count = getCount(node, checkIds, count, nameCount);

                    //找到文件夹名称(\\d+) 中括号里选择数量替换
                    String originalText = node.getText();
                    // Every "(digits)" group in the label is replaced with the checked count, e.g.
                    // "Invoices (5)" with 2 checked children becomes "Invoices (2)".
                    String processedText = originalText.replaceAll("\\(\\d+\\)", "(" + count + ")");
                    //创建相应文件夹
                    currentPath = generateSafePath(tempFilePath, processedText);
                    File file = FileUtils.createNewFile(currentPath);
                    file.mkdirs();

                    // This branch recurses into the children itself and returns, so they are not
                    // visited a second time by the loop at the end.
                    for (TreeNode child : node.getChildren()) {
                        createFileByTree(currentPath, child, checkIds, exportType, ifVoucherOrBill);
                    }
                    return;
                } else if (exportType == 2 && !ifVoucherOrBill) {
                    //取节点文本中空格前的部分作为文件夹名
                    currentPath = generateSafePath(tempFilePath, node.getText().split(" ")[0]);
                    File file = FileUtils.createNewFile(currentPath);
                    file.mkdirs();
                }
            } else {
                //该节点未被选中
                if (!checkIds.contains(node.getId())) {
                    // An unchecked typed node is only a path to checked descendants; when none
                    // exist, the whole subtree is skipped by the return below.
                    if (ifCheckAnyChild(node, checkIds)) {//该节点未被选中 且有被选中的子节点
                        // Only a bill-cover node that does not sit directly under a root, with
                        // exportType 2 or 4 in voucher or bill mode, gets its own folder here;
                        // other unchecked nodes pass their parent path to the children.
                        if (FileViewTreeEnum.BILL_COVER.getType().equals(node.getType()) && !node.getParentid().endsWith("root") && (exportType == 2 || exportType == 4) && ifVoucherOrBill) {
                            currentPath = generateSafePath(tempFilePath, node.getText());
                            File file = FileUtils.createNewFile(currentPath);
                            file.mkdirs();
                        }
                        // Children are recursed here and the method then returns, which keeps the
                        // final child loop from visiting them a second time.
                        for (TreeNode child : node.getChildren()) {
                            createFileByTree(currentPath, child, checkIds, exportType, ifVoucherOrBill);
                        }
                    }
                    return;
                } else {//该节点被选中
                    // In voucher or bill mode with exportType 2 or 4, a checked cover, invoice or
                    // image node that does not sit directly under a root gets its own folder named
                    // after its text.
                    if ((FileViewTreeEnum.BILL_COVER.getType().equals(node.getType()) || FileViewTreeEnum.BILL_INVOICE.getType().equals(node.getType()) || FileViewTreeEnum.VOUCHER_INVOICE.getType().equals(node.getType()) || FileViewTreeEnum.BILL_Image.getType().equals(node.getType()) || FileViewTreeEnum.VOUCHER_IMAGE.getType().equals(node.getType())) && !node.getParentid().endsWith("root") && (exportType == 2 || exportType == 4) && ifVoucherOrBill) {
                        currentPath = generateSafePath(tempFilePath, node.getText());
                        File file = FileUtils.createNewFile(currentPath);
                        file.mkdirs();
                    }
                    //档案封面
                    if (FileViewTreeEnum.VOUCHER_COVER.getType().equals(node.getType()) && !ifVoucherOrBill) {
                        // Outside voucher or bill mode a checked voucher cover always gets a
                        // folder named after its text.
                        currentPath = generateSafePath(tempFilePath, node.getText());
                        File file = FileUtils.createNewFile(currentPath);
                        file.mkdirs();
                    } else if (!(FileViewTreeEnum.BILL_COVER.getType().equals(node.getType()) || FileViewTreeEnum.ROOT_BANK.getType().equals(node.getType())) ||
                            exportType != 2 || ifVoucherOrBill) {
                        //凭证账簿子账簿资产卡片日记账发票等文件夹创建 以及进行被选中文件操作
                        if ((FileViewTreeEnum.LEDGE.getType().equals(node.getType())
                                || FileViewTreeEnum.SUBLEDGER.getType().equals(node.getType())
                                || FileViewTreeEnum.ASSETSCARD.getType().equals(node.getType())
                                || FileViewTreeEnum.JOURNAL_DEPOSIT.getType().equals(node.getType())
                                || FileViewTreeEnum.JOURNAL_CASH.getType().equals(node.getType())
                                || FileViewTreeEnum.ROOT_INVOICE.getType().equals(node.getType())
                                || FileViewTreeEnum.ASSETSCARD_LIST.getType().equals(node.getType()))
                                && exportType == 2 && !ifVoucherOrBill) {
                            // The three type groups below create a folder only for exportType 2
                            // outside voucher or bill mode; the final else creates one for a
                            // bill-cover or bank node under those same two conditions.
                            currentPath = generateSafePath(tempFilePath, node.getText());
                            File file = FileUtils.createNewFile(currentPath);
                            file.mkdirs();
                        } else if ((FileViewTreeEnum.REPORT_MONTH.getType().equals(node.getType())
                                || FileViewTreeEnum.REPORT_YEAR.getType().equals(node.getType())
                                || FileViewTreeEnum.REPORT_HALF_YEAR.getType().equals(node.getType())
                                || FileViewTreeEnum.REPORT_QUARTER.getType().equals(node.getType()))
                                && exportType == 2 && !ifVoucherOrBill) {
                            currentPath = generateSafePath(tempFilePath, node.getText());
                            File file = FileUtils.createNewFile(currentPath);
                            file.mkdirs();
                        } else if ((FileViewTreeEnum.TAX_DECLARATION.getType().equals(node.getType())
                                || FileViewTreeEnum.BANK_RECONCILIATIO.getType().equals(node.getType())
                                || FileViewTreeEnum.BANK_STATEMENT.getType().equals(node.getType())
                                || FileViewTreeEnum.APPRAISE_OPINION.getType().equals(node.getType())
                                || FileViewTreeEnum.ARCHIVED_LIST.getType().equals(node.getType())
                                || FileViewTreeEnum.DELIVER_LIST.getType().equals(node.getType())
                                || FileViewTreeEnum.DESTROY_LIST.getType().equals(node.getType())
                                || FileViewTreeEnum.CUSBUS.getType().equals(node.getType()))
                                && exportType == 2 && !ifVoucherOrBill) {
                            currentPath = generateSafePath(tempFilePath, node.getText());
                            File file = FileUtils.createNewFile(currentPath);
                            file.mkdirs();
                        }
                    } else {
                        // Reached only when the node is a bill cover or bank node, exportType is 2
                        // and the mode is not voucher or bill.
                        currentPath = generateSafePath(tempFilePath, node.getText());
                        File file = FileUtils.createNewFile(currentPath);
                        file.mkdirs();
                    }

                    // Same key rule as for root children: the text after the first "_" in the id
                    // is parsed as a Long and used as the record id.
                    Long primaKey = Long.valueOf(node.getId().substring(node.getId().indexOf("_") + 1));
                    String fileUrl = "";
                    String taxPdfUrl = "";
                    String taxOfdUrl = "";
                    String taxXmlUrl = "";
                    String fileName = "";
                    //PDF路径
                    String pdfFileUrl = "";
                    //PDF文件名称
                    String pdfFileName = "";

                    // Invoice-type nodes read the main, PDF and tax PDF/OFD/XML addresses from
                    // eafc_invoice by the key; every other type reads only the main and PDF file
                    // from the matching entry row of eafc_base_bill.
                    FileViewTreeEnum enumByType = FileViewTreeEnum.getEnumByType(node.getType());
                    if (FileViewTreeEnum.VOUCHER_INVOICE == enumByType ||
                            FileViewTreeEnum.BILL_INVOICE == enumByType
                            || FileViewTreeEnum.ROOT_INVOICE == enumByType) {

                        // The tax URLs are only filled in this branch, so the tax-file downloads
                        // below happen only for invoice nodes.
                        DynamicObject fileObject = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
                        fileUrl = fileObject.getString("download_url");
                        taxPdfUrl = fileObject.getString("eafc_tax_pdf_url");
                        taxOfdUrl = fileObject.getString("eafc_tax_ofd_url");
                        taxXmlUrl = fileObject.getString("eafc_tax_xml_url");
                        fileName = fileObject.getString("file_name");
                        pdfFileUrl = fileObject.getString("pdf_download_url");
                        pdfFileName = fileObject.getString("pdf_file_name");

                    } else {
                        QFilter qFilter = new QFilter("eafc_entryfile.id", "=", primaKey);
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_pdf_fileurl,eafc_entryfile.eafc_pdf_filename", qFilter.toArray());

                        DynamicObjectCollection eafcEntryfile = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                        // The bill loads every entry row, so the row whose id equals the key is
                        // picked out; if none matches, an empty DynamicObject is used instead.
                        DynamicObject fileObject = eafcEntryfile.stream()
                                .filter(file -> primaKey.equals(file.getLong("id")))
                                .findFirst()
                                .orElseGet(DynamicObject::new);

                        fileUrl = fileObject.getString("eafc_fileurl");
                        fileName = fileObject.getString("eafc_filename");
                        pdfFileUrl = fileObject.getString("eafc_pdf_fileurl");
                        pdfFileName = fileObject.getString("eafc_pdf_filename");
                    }
                    // An IOException for this node, including a file name rejected by
                    // checkFileInDir, is logged and skips this node's remaining files while the
                    // export goes on.
                    try {
                        // The type code decides the name prefix: an empty prefix keeps the bare
                        // node text, while the invoice name adds "_downloadUrl_".
                        String fileType = convertFileType(node.getType());

                        String finalFileName = "";

                        // The extension comes from the resolved file URL, not from the node text,
                        // e.g. text "scan.jpg" with a URL ending ".png" and no prefix gives
                        // "scan.png".
                        fileUrl = FileUtils.getRealPath(fileUrl);
                        if (StringUtils.isBlank(fileType)) {
                            finalFileName = removeFileExtension(node.getText()) + getFileExtension(fileUrl);
                        } else if (fileType.equals(FileViewTreeEnum.ROOT_INVOICE.getName())) {
                            finalFileName = fileType + "_downloadUrl_" + removeFileExtension(node.getText()) + getFileExtension(fileUrl);
                        } else {
                            finalFileName = fileType + "_" + removeFileExtension(node.getText()) + getFileExtension(fileUrl);
                        }
                        /*树节点水印*/
                        NodeFileInfo fileInfo = new NodeFileInfo(fileService, markHelper, fileUrl, finalFileName);
                        // Each file name is checked to resolve directly inside currentPath before
                        // the file is created and written.
                        checkFileInDir(currentPath, finalFileName);
                        File busfile = FileUtils.createNewFile(currentPath + File.separator + finalFileName);
                        busfile.createNewFile();
                        // NodeFileInfo downloads the stored file into the prepared local file,
                        // using markHelper when a watermark is set.
                        fileInfo.downloadFile(busfile, false);
                        // The PDF copy takes its extension from the PDF file name and gets no type
                        // prefix, so it sits beside the main file with the same base name.
                        if (StringUtil.isNotEmpty(pdfFileUrl) && StringUtil.isNotEmpty(pdfFileName)) {
                            String finalPdfFileName = removeFileExtension(node.getText()) + getFileExtension(pdfFileName);
                            NodeFileInfo pdfFileInfo = new NodeFileInfo(fileService, markHelper, pdfFileUrl, finalPdfFileName);
                            checkFileInDir(currentPath, finalPdfFileName);
                            File pdfBusfile = FileUtils.createNewFile(currentPath + File.separator + finalPdfFileName);
                            pdfBusfile.createNewFile();
                            pdfFileInfo.downloadFile(pdfBusfile, false);
                        }
                        // Tax PDF, OFD and XML copies are written only when their URLs are
                        // non-blank; each is named with the type prefix, a tag naming its source
                        // field, the base name and its own extension.
                        if (StringUtil.isNotBlank(taxPdfUrl)) {
                            taxPdfUrl = FileUtils.getRealPath(taxPdfUrl);
                            String taxPdfFileName = fileType + "_tax_pdf_url_" + removeFileExtension(node.getText()) + getFileExtension(taxPdfUrl);
                            NodeFileInfo taxPdfFileInfo = new NodeFileInfo(fileService, markHelper, taxPdfUrl, taxPdfFileName);
                            checkFileInDir(currentPath, taxPdfFileName);
                            File taxPdfFile = FileUtils.createNewFile(currentPath + File.separator + taxPdfFileName);
                            taxPdfFile.createNewFile();
                            taxPdfFileInfo.downloadFile(taxPdfFile, false);
                        }
                        if (StringUtil.isNotBlank(taxOfdUrl)) {
                            taxOfdUrl = FileUtils.getRealPath(taxOfdUrl);
                            String taxOfdFileName = fileType + "_tax_ofd_url_" + removeFileExtension(node.getText()) + getFileExtension(taxOfdUrl);
                            NodeFileInfo taxOfdFileInfo = new NodeFileInfo(fileService, markHelper, taxOfdUrl, taxOfdFileName);
                            checkFileInDir(currentPath, taxOfdFileName);
                            File taxOfdFile = FileUtils.createNewFile(currentPath + File.separator + taxOfdFileName);
                            taxOfdFile.createNewFile();
                            taxOfdFileInfo.downloadFile(taxOfdFile, false);
                        }
                        if (StringUtil.isNotBlank(taxXmlUrl)) {
                            taxXmlUrl = FileUtils.getRealPath(taxXmlUrl);
                            String taxXmlFileName = fileType + "_tax_xml_url_" + removeFileExtension(node.getText()) + getFileExtension(taxXmlUrl);
                            NodeFileInfo taxXmlFileInfo = new NodeFileInfo(fileService, markHelper, taxXmlUrl, taxXmlFileName);
                            checkFileInDir(currentPath, taxXmlFileName);
                            File taxXmlFile = FileUtils.createNewFile(currentPath + File.separator + taxXmlFileName);
                            taxXmlFile.createNewFile();
                            taxXmlFileInfo.downloadFile(taxXmlFile, false);
                        }
                    } catch (IOException e) {
                        // The failure is logged and printed, and the method goes on to this node's
                        // children in the loop below.
                        logger.info(ResManager.loadKDString("文件处理失败：", "VoucherViewExportTask_9", "eafc-fr"), e);
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached by grouping nodes without an early return, by checked typed nodes and by root
        // nodes outside voucher or bill mode; children use currentPath, which may be a folder made
        // above.
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                createFileByTree(currentPath, child, checkIds, exportType, ifVoucherOrBill);
            }
        }
    }

    /**
     * Returns the number of direct children whose ids are checked, starting from the given count.
     * In the same pass it renames direct children that are checked or have checked descendants
     * when their text repeats, sharing nameCount across the loop.
     */
    private int getCount(TreeNode node, List<String> checkIds, int count, Map<String, Integer> nameCount) {
        for (TreeNode child : node.getChildren()) {
            // Only direct children are counted; checked grandchildren do not raise the number.
            if (checkIds.contains(child.getId())) {
                ++count;
            }

            // This condition reduces to: the child has a checked descendant or is checked itself.
            if (ifCheckAnyChild(child, checkIds) || (!ifCheckAnyChild(child, checkIds) && checkIds.contains(child.getId()))) {
                // The first occurrence of a text stores 0 and keeps its name; each later one
                // raises the stored number by one.
                if (!nameCount.containsKey(child.getText())) {
                    //nameCount 设为零表示 目前只存在一个
                    nameCount.put(child.getText(), 0);
                } else {
                    nameCount.put(child.getText(), nameCount.getOrDefault(child.getText(), 0) + 1);
                }
                //重名更改;
                int number = nameCount.get(child.getText());
                // A number above zero means a duplicate, e.g. the third "a.pdf" gets number 2 and
                // becomes "a(2).pdf".
                if (number > 0) {
                    // 重名时在名称后追加序号
                    // 检查后缀名是否合法
                    boolean hasValidExtension = false;
                    String prefix = "";
                    String suffix = "";

                    //通过名称获取后缀
                    int lastDotIndex = child.getText().lastIndexOf('.');
                    // The dot must be neither the first nor the last character, and the part after
                    // it must be at most five characters and pass isValidExtension, before the
                    // number is placed in front of it.
                    if (lastDotIndex > 0 && lastDotIndex < child.getText().length() - 1) {
                        int extensionLength = child.getText().length() - lastDotIndex - 1;
                        if (extensionLength <= 5) {
                            String extPart = child.getText().substring(lastDotIndex + 1);
                            if (isValidExtension(extPart)) {
                                hasValidExtension = true;
                            }
                        }
                    }

                    if (hasValidExtension) {
                        prefix = child.getText().substring(0, lastDotIndex);
                        suffix = child.getText().substring(lastDotIndex);
                    } else {
                        prefix = child.getText();
                        suffix = "";
                    }
                    // Without a valid extension the number is appended at the end, e.g. a second
                    // "Report.12345" becomes "Report.12345(1)".
                    child.setText(prefix + "(" + number + ")" + suffix);

                }
            }
        }
        // The renamed texts stay on the nodes, so the folder and file names created later use
        // them.
        return count;
    }

    /**
     * Maps a node type code to the name prefix used for downloaded files: code "1" gives the
     * voucher-cover name, "2" the bill-cover name, and "7", "10" and "25" the bank name. Codes
     * "3", "4", "6", "9" and "22" give the invoice name, "5" and "8" the localized attachment
     * label, and any other code or null gives "".
     */
    public String convertFileType(String fileType) {
        List<String> voucherList = Collections.singletonList("1");
        List<String> billList = Collections.singletonList("2");
        List<String> bankList = new ArrayList<>(Arrays.asList("7", "10", "25"));
        List<String> invoiceList = new ArrayList<>(Arrays.asList("3", "4", "6", "9", "22"));
        List<String> attachmentList = new ArrayList<>(Arrays.asList("5", "8"));

        if (voucherList.contains(fileType)) {
            return FileViewTreeEnum.VOUCHER_COVER.getName();
        } else if (billList.contains(fileType)) {
            return FileViewTreeEnum.BILL_COVER.getName();
        } else if (bankList.contains(fileType)) {
            return FileViewTreeEnum.ROOT_BANK.getName();
        } else if (invoiceList.contains(fileType)) {
            return FileViewTreeEnum.ROOT_INVOICE.getName();
        } else if (attachmentList.contains(fileType)) {
            return ResManager.loadKDString("附件", "VoucherViewExportTask_10", "eafc-fr");
        } else {
            return "";
        }
    }

    /**
     * Returns the text from the last dot onward, e.g. "x.tar.gz" gives ".gz"; null, empty, no dot
     * or a trailing dot give "".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }

        int lastDotIndex = fileName.lastIndexOf('.');

        if (lastDotIndex == -1 || lastDotIndex == fileName.length() - 1) {
            // 没有扩展名或扩展名为空
            return "";
        }

        return fileName.substring(lastDotIndex);
    }


    // 判断该节点的子树中是否有被选中的节点
    public boolean ifCheckAnyChild(TreeNode node, List<String> checkIds) {
        // Checks descendants only, not the node itself; a node without children always gives
        // false.
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return false;
        }
        // Searches depth first and stops at the first checked descendant found.
        for (TreeNode child : node.getChildren()) {
            if (checkIds.contains(child.getId())) {
                return true;
            }
            if (ifCheckAnyChild(child, checkIds)) {
                return true;
            }
        }
        return false;
    }

    // 递归遍历树并处理重复名称
    public void checkDuplicateAndRename(TreeNode node, List<String> checkIds, Map<String, Integer> nameCount) {
        // Walks the subtree in post-order and renames checked nodes whose text has already been
        // seen in nameCount, sharing one map across the whole subtree.
        if (node == null) {
            return;
        }

        // Children are processed before their parent, so in a subtree the deeper nodes claim a
        // name first and keep it.
        if (!CollectionUtils.isEmpty(node.getChildren())) {
            for (TreeNode child : node.getChildren()) {
                checkDuplicateAndRename(child, checkIds, nameCount);
            }
        }

        // Unchecked nodes neither count toward duplicates nor get renamed.
        if (checkIds.contains(node.getId())) {
            // 检查名称是否已存在于 nameCount 中
            if (!nameCount.containsKey(node.getText())) {
                //nameCount 设为零表示 目前只存在一个
                nameCount.put(node.getText(), 0);
            } else {
                nameCount.put(node.getText(), nameCount.getOrDefault(node.getText(), 0) + 1);
            }

            //重名更改;
            int number = nameCount.get(node.getText());
            // For example, two checked leaves named "a.pdf" become "a.pdf" and "a(1).pdf", while
            // two named "notes" become "notes" and "notes(1)".
            if (number > 0) {
                // 重名时在名称后追加序号
                // 检查后缀名是否合法
                boolean hasValidExtension = false;
                //将名称分割成前缀和后缀
                String prefix = "";
                String suffix = "";

                //通过名称获取后缀
                int lastDotIndex = node.getText().lastIndexOf('.');
                if (lastDotIndex > 0 && lastDotIndex < node.getText().length() - 1) {
                    int extensionLength = node.getText().length() - lastDotIndex - 1;
                    if (extensionLength <= 5) {
                        String extPart = node.getText().substring(lastDotIndex + 1);
                        if (isValidExtension(extPart)) {
                            hasValidExtension = true;
                        }
                    }
                }

                if (hasValidExtension) {
                    prefix = node.getText().substring(0, lastDotIndex);
                    suffix = node.getText().substring(lastDotIndex);
                } else {
                    prefix = node.getText();
                    suffix = "";
                }
                // The new text is not put back into nameCount, so a later node whose text equals
                // an earlier renamed text is counted separately.
                node.setText(prefix + "(" + number + ")" + suffix);
            }
        }
    }

    /**
     * Accepts one to five ASCII letters or digits that are not all digits and appear, ignoring
     * case, in the fixed list below; e.g. "PDF" passes, while "123", "ab-c" and "abcdef" fail.
     */
    private boolean isValidExtension(String extPart) {
        if (extPart == null || extPart.isEmpty() || extPart.length() > 5 || extPart.length() < 1) {
            return false;
        }

        // 1. 不能包含特殊字符
        if (!extPart.matches("^[a-zA-Z0-9]+$")) {
            // Any character outside ASCII letters and digits fails, e.g. "tar.gz" as a whole is
            // rejected.
            return false;
        }

        // 2. 避免使用纯数字
        if (extPart.matches("^\\d+$")) {
            // An all-digit part such as "2023" is rejected, so numbered names are not split at
            // that dot.
            return false;
        }

        // The set is rebuilt on every call; entries longer than five characters, such as "jsonld",
        // can never match because of the length check above.
        Set<String> validExtensions = new HashSet<>(Arrays.asList(
                "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt",
                "jpg", "jpeg", "png", "gif", "bmp", "tiff", "mp3", "mp4",
                "avi", "mov", "zip", "rar", "7z", "xml", "html", "htm",
                "ofd", "wps", "md", "psd", "ai", "indd", "wav", "wmv",
                "tar", "iso", "class", "java", "py", "js", "css", "php",
                "c", "cpp", "h", "cs", "go", "rb", "json", "yaml", "yml",
                "exe", "msi", "log", "csv", "odp", "odt", "otf", "ttf",
                "vsd", "rtf", "tif", "tiff", "aac", "abw", "arc", "ogv",
                "ogx", "opus", "ts", "weba", "webm", "webp", "3gp", "3g2",
                "dwg", "azw", "bin", "bz", "bz2", "csh", "eot", "epub", "gz",
                "ics", "jar", "jsonld", "midi", "mjs", "msg", "ods", "sh",
                "woff", "woff2", "xhtml", "xul", "swf", "svg"
        ));

        // 3. 检查后缀名是否在常见后缀名列表中
        return validExtensions.contains(extPart.toLowerCase());
    }

    /**
     * Cuts from the last dot, e.g. "a.b.pdf" gives "a.b"; names with no dot or only a leading dot
     * such as ".hidden" come back unchanged, and null gives null.
     */
    public static String removeFileExtension(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        int lastDotIndex = text.lastIndexOf('.');
        // A dot at index 0 is treated as part of the name and not as an extension.
        if (lastDotIndex <= 0) {
            return text;
        }
        return text.substring(0, lastDotIndex);
    }

    /**
     * 生成安全的目录路径，避免目录遍历攻击
     */
    private String generateSafePath(String basePath, String folderName) {
        // 替换所有特殊字符为空
        String safeFolderName = SPECIAL_CHAR_PATTERN.matcher(folderName).replaceAll("");
        // 使用File.separator确保跨平台兼容性
        return basePath + File.separator + safeFolderName;
    }

    /**
     * 校验文件名解析后直接位于指定目录下
     */
    private void checkFileInDir(String dirPath, String fileName) throws IOException {
        // Canonical forms resolve "." and ".." and symbolic links, so the comparison below is
        // between real locations.
        File dir = new File(dirPath).getCanonicalFile();
        // The file name is resolved against the canonical directory, e.g. "../x" ends up in the
        // directory's parent.
        File target = new File(dir, fileName).getCanonicalFile();
        // Only a file whose direct parent is exactly the directory passes; a name with a separator
        // or ".." throws an IOException, which the caller catches and logs, skipping that node's
        // remaining files.
        if (!dir.equals(target.getParentFile())) {
            throw new IOException("Invalid file name: " + fileName);
        }
    }
}
