/*
 * Runs the voucher and bill export end to end as Play scripts on voucher.json. A script opens the
 * voucher report, queries and selects rows, and presses eafc_output_file. It then fills the export
 * dialog's kinds (a comma list in eafc_mulcombofield) and layout (fpy_radiogroupfield), and runs
 * export. A final downloads step lists the download record and the zip's entries. Those lines are
 * normalised so dates, task numbers, zip urls and the period don't vary between runs. The tests
 * cover the folder and flat layouts, no kinds chosen, bills exported directly, a missing file, the
 * rules on selection size, and watermarking.
 */
package kd.eafc.fr.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Play;

class VoucherDownloadTaskTest {
    /**
     * The vouchers' period as it shows in entry names; downloads() writes it as "M" so the
     * expected lists need no period.
     */
    private static final String M = "2024-01";

    /** Downloads vouchers 1001 and 1002 from the voucher report with the chosen kinds of file and layout. */
    private static Play download(String kinds, String layout) {
        // The steps run in this order: open the report, query, select rows 2 and 3, press the
        // output button, enter the dialog, set kinds and layout, export.
        return Play.on("voucher.json", "{\"open\":\"eafc_fr_voucher\"}", "{\"query\":{}}", "{\"select\":[2,3]}",
                "{\"click\":\"eafc_output_file\"}", "{\"enter\":\"eafc_export_document\"}",
                "{\"change\":{\"eafc_mulcombofield\":\"" + kinds + "\",\"fpy_radiogroupfield\":\"" + layout + "\"}}",
                "{\"operation\":\"export\"}");
    }

    /** The download record line, then the zip's entries with the vouchers' period written as M. */
    private static List<String> downloads(Play play) {
        // The date-and-number suffix "_yyyy-MM-dd_n" becomes "_D" before the period is replaced.
        // If the period went first, the date would start with "M" and the suffix pattern would no
        // longer match. The zip url becomes "url Z" and "record taskN" becomes "record".
        return play.then("{\"downloads\":true}").last().stream()
                .map(l -> l.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d+", "_D").replace(M, "M").replaceAll("url .*\\.zip", "url Z")
                        .replaceAll("record task\\d+", "record"))
                .collect(Collectors.toList());
    }

    @Test
    void categoryFoldersHoldEachKindOfRelatedFileAndTheCustomBusiness() {
        Play play = download("1,2,3,4,5,6,7", "2");
        // last() holds the lines of the most recent step; the whole list is the failure message.
        assertTrue(play.last().contains("success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看"), play.last().toString());
        String v1 = "  zip 记/记_M/记_M_0001/";
        String bill = v1 + "凭证-单据(1)/DJ-2024-0001_B1/";
        // Entries come parent first, each folder before its contents. Each category folder names
        // its count, as "凭证-单据(1)". Bill B1 gets its own folder inside the voucher, and its
        // invoice with no number sits in "未知发票号". The contract shows up only as folders, with no
        // file in them.
        assertEquals(Arrays.asList("download record: status 2 文件已生成 100%, 凭证导出_D, url Z",
                "  zip 记/", "  zip 记/记_M/", v1,
                v1 + "凭证-单据(1)/", bill,
                bill + "单据-发票(1)/", bill + "单据-发票(1)/未知发票号/", bill + "单据-发票(1)/未知发票号/发票_downloadUrl_FP-2024-0002_I2.pdf",
                bill + "单据-回单(1)/", bill + "单据-回单(1)/回单_HD-2024-0002_R2.pdf",
                bill + "单据-附件(1)/", bill + "单据-附件(1)/附件_粘贴单.jpg", bill + "单据_DJ-2024-0001_B1.pdf",
                v1 + "凭证-发票(1)/", v1 + "凭证-发票(1)/FP-2024-0001_I1/", v1 + "凭证-发票(1)/FP-2024-0001_I1/发票_downloadUrl_FP-2024-0001_I1.pdf",
                v1 + "凭证-发票(1)/FP-2024-0001_I1/发票_tax_xml_url_FP-2024-0001_I1.xml",
                v1 + "凭证-回单(1)/", v1 + "凭证-回单(1)/回单_HD-2024-0001_R1.pdf",
                v1 + "凭证-附件(1)/", v1 + "凭证-附件(1)/附件_附件说明.png",
                v1 + "凭证_总部_PZ-2024-0001_S1.pdf",
                v1 + "合同(1)/", v1 + "合同(1)/采购合同-HT-001/",
                "  zip 记/记_M/记_M_0002/", "  zip 记/记_M/记_M_0002/凭证-单据(1)/", "  zip 记/记_M/记_M_0002/凭证-单据(1)/DJ-2024-0002_B2/",
                "  zip 记/记_M/记_M_0002/凭证-单据(1)/DJ-2024-0002_B2/单据_DJ-2024-0002_B2.pdf",
                "  zip 记/记_M/记_M_0002/凭证_总部_PZ-2024-0002_S2.pdf"), downloads(play));
    }

    @Test
    void theFlatLayoutPutsEveryFileInTheVoucherFolder() {
        String v1 = "  zip 记/记_M/记_M_0001/";
        // With layout "1" every file lies directly in the voucher folder, but the contract still
        // keeps its two folder levels.
        assertEquals(Arrays.asList("download record: status 2 文件已生成 100%, 凭证导出_D, url Z",
                "  zip 记/", "  zip 记/记_M/", v1,
                v1 + "凭证_总部_PZ-2024-0001_S1.pdf", v1 + "单据_DJ-2024-0001_B1.pdf",
                v1 + "发票_downloadUrl_FP-2024-0001_I1.pdf", v1 + "发票_downloadUrl_FP-2024-0002_I2.pdf",
                v1 + "发票_tax_xml_url_FP-2024-0001_I1.xml", v1 + "合同(1)/", v1 + "合同(1)/采购合同-HT-001/",
                v1 + "回单_HD-2024-0001_R1.pdf", v1 + "回单_HD-2024-0002_R2.pdf", v1 + "附件_粘贴单.jpg", v1 + "附件_附件说明.png",
                "  zip 记/记_M/记_M_0002/", "  zip 记/记_M/记_M_0002/凭证_总部_PZ-2024-0002_S2.pdf", "  zip 记/记_M/记_M_0002/单据_DJ-2024-0002_B2.pdf"),
                downloads(download("1,2,3,4,5,6,7", "1")));
    }

    @Test
    void withNoKindChosenOnlyTheVouchersOwnFilesAreDownloaded() {
        // An empty kinds string leaves each voucher with only its own pdf.
        assertEquals(Arrays.asList("download record: status 2 文件已生成 100%, 凭证导出_D, url Z",
                "  zip 记/", "  zip 记/记_M/", "  zip 记/记_M/记_M_0001/", "  zip 记/记_M/记_M_0001/凭证_总部_PZ-2024-0001_S1.pdf",
                "  zip 记/记_M/记_M_0002/", "  zip 记/记_M/记_M_0002/凭证_总部_PZ-2024-0002_S2.pdf"), downloads(download("", "2")));
    }

    @Test
    void billsGetOneFolderEachWithTheirCategoryFolders() {
        // The export form opens directly with pkIds and type DY. Its kinds field is
        // eafc_mulcombofield1, not the voucher field, the record is named 单据导出, and each bill is a
        // top-level folder of the zip.
        Play play = Play.on("voucher.json", "{\"open\":{\"form\":\"eafc_export_document\",\"params\":{\"pkIds\":[2001,2002],\"type\":\"DY\"}}}",
                "{\"change\":{\"eafc_mulcombofield1\":\"5,6,7\",\"fpy_radiogroupfield\":\"2\"}}", "{\"operation\":\"export\"}");
        String b1 = "  zip DJ-2024-0001_B1/";
        assertEquals(Arrays.asList("download record: status 2 文件已生成 100%, 单据导出_D, url Z",
                b1, b1 + "单据-发票(1)/", b1 + "单据-发票(1)/未知发票号/", b1 + "单据-发票(1)/未知发票号/发票_downloadUrl_FP-2024-0002_I2.pdf",
                b1 + "单据-回单(1)/", b1 + "单据-回单(1)/回单_HD-2024-0002_R2.pdf", b1 + "单据-附件(1)/", b1 + "单据-附件(1)/附件_粘贴单.jpg",
                b1 + "单据_DJ-2024-0001_B1.pdf", "  zip DJ-2024-0002_B2/", "  zip DJ-2024-0002_B2/单据_DJ-2024-0002_B2.pdf"), downloads(play));
    }

    @Test
    void aMissingFileFailsTheDownloadRecord() {
        // 凭证 1003 的文件不在文件服务器上
        Play play = Play.on("voucher.json", "{\"open\":\"eafc_fr_voucher\"}", "{\"query\":{}}", "{\"select\":[1]}",
                "{\"click\":\"eafc_output_file\"}", "{\"enter\":\"eafc_export_document\"}", "{\"operation\":\"export\"}");
        // The record ends in status 3 with an error text, and no zip lines follow it.
        assertEquals(Arrays.asList("download record: status 3 文件生成失败 100%, 凭证导出_D, error 其他错误,情况错误日志"), downloads(play));
    }

    @Test
    void downloadNeedsASelectionOfAtMostAThousandRows() throws Exception {
        // Pressing the output button with nothing selected gives a tip.
        Play play = Play.on("voucher.json", "{\"open\":\"eafc_fr_voucher\"}", "{\"query\":{}}", "{\"click\":\"eafc_output_file\"}");
        assertEquals(Arrays.asList("tip: 请勾选要下载的数据"), play.last());

        // A copy of the data gets 1001 vouchers and a configured page size of 2000, above that
        // count, and is written under target. Play.on accepts this absolute path.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/data/voucher.json")), "UTF-8"));
        JSONArray vouchers = new JSONArray();
        for (int i = 1; i <= 1001; i++) {
            JSONObject v = new JSONObject();
            v.put("id", 10000 + i);
            v.put("eafc_period", "2024-01-01");
            v.put("eafc_data_stauts", "5");
            vouchers.add(v);
        }
        data.getJSONObject("data").put("eafc_voucher", vouchers);
        data.getJSONObject("data").put("eafc_global_params", JSON.parseArray("[{\"eafc_configkey\":\"voucher-report-query-page-size\",\"eafc_configvalue\":\"2000\"}]"));
        Path many = Paths.get("target", "vouchers1001.json").toAbsolutePath();
        Files.write(many, data.toJSONString().getBytes("UTF-8"));
        play = Play.on(many.toString(), "{\"open\":\"eafc_fr_voucher\"}", "{\"query\":{}}", "{\"click\":\"selectall\"}",
                "{\"click\":\"eafc_output_file\"}");
        // selectall takes all 1001 rows, one over the limit of 1000, which gives the second tip.
        assertEquals(Arrays.asList("tip: 选择数据不能超过1000行"), play.last());
    }

    @Test
    void anOrganisationWithSystemWatermarkingGetsMarkedFiles() throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/data/voucher.json")), "UTF-8"));
        // The same data with orgId set to 200 is the organisation the test expects to watermark.
        data.getJSONObject("context").put("orgId", 200);
        Path marked = Paths.get("target", "voucher-watermark.json").toAbsolutePath();
        Files.write(marked, data.toJSONString().getBytes("UTF-8"));
        Play play = Play.on(marked.toString(), "{\"open\":{\"form\":\"eafc_export_document\",\"params\":{\"pkIds\":[1001],\"type\":\"PZ\"}}}",
                "{\"change\":{\"eafc_mulcombofield\":\"4\",\"fpy_radiogroupfield\":\"2\"}}", "{\"operation\":\"export\"}");
        // Takes the zip url from the record line and opens the zip below
        // target/test-classes/files.
        String url = play.then("{\"downloads\":true}").last().get(0).replaceAll(".*url (.*\\.zip)", "$1");
        byte[] original = Files.readAllBytes(Paths.get("target/test-classes/files/arc/1001-att.png"));
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(Paths.get("target/test-classes/files" + url).toFile())) {
            // The first png entry must differ from the source image's bytes; the content of the
            // mark is not checked.
            byte[] exported = zip.getInputStream(zip.stream().filter(e -> e.getName().endsWith(".png")).findFirst().get()).readAllBytes();
            assertTrue(!Arrays.equals(original, exported), "the attachment image is watermarked");
        }
    }
}
