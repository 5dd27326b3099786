/*
 * Uploads voucher query workbooks built from the shipped template and checks how the Excel query
 * form matches, rejects or returns rows. The filled helper writes a temporary workbook and returns
 * the upload step for it. The main test enters the query from the voucher report, and the result
 * filters the report until a new query is run. The other tests cover a missing cell, an unreadable
 * period, a file with no data rows, the row limit and the template download.
 */
package kd.eafc.fr.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Play;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.eafc.common.util.DateUtils;

class EafcVoucherImportQueryTest {
    private static final String OPEN = "{\"open\":\"eafc_voucher_excelquery\"}";

    /** A filled-in copy of the shipped template: rows of {period "yyyy-MM-dd" (other text stays text), type, number}, a null leaves the cell empty. */
    static String filled(String name, int times, String[]... rows) throws Exception {
        // Files go under target/xlsx, and the folder is created if it is missing.
        Path file = Paths.get("target", "xlsx", name).toAbsolutePath();
        Files.createDirectories(file.getParent());
        try (InputStream in = EafcVoucherImportQueryTest.class.getClassLoader().getResourceAsStream("templates/voucherExcelQuery.xlsx");
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Only the first sheet is filled.
            Sheet sheet = book.getSheetAt(0);
            // Data rows start at index 4, the fifth sheet row. The second data row is therefore
            // sheet row 6, the row number the missing-cell error reports.
            int r = 4;
            // The whole row set is repeated times times; 5001 repeats of one row give 5001 data
            // rows, and 0 writes none.
            for (int t = 0; t < times; t++) {
                for (String[] cells : rows) {
                    Row row = sheet.createRow(r++);
                    // A null parse result means the text is not a yyyy-MM-dd date, so it is
                    // written as a string cell, as "一月" is. Other text is stored as a date cell,
                    // and a null leaves the cell unset.
                    if (cells[0] != null && DateUtils.parseDateTime(cells[0], "yyyy-MM-dd") == null) {
                        row.createCell(0).setCellValue(cells[0]);
                    } else if (cells[0] != null) {
                        row.createCell(0).setCellValue(DateUtils.parseDateTime(cells[0], "yyyy-MM-dd"));
                    }
                    // Columns 1 and 2 hold the type and the number; a null skips the cell.
                    for (int c = 1; c < 3; c++) {
                        if (cells[c] != null) {
                            row.createCell(c).setCellValue(cells[c]);
                        }
                    }
                }
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
        }
        // Backslashes become forward slashes because a backslash inside the JSON string would be
        // read as an escape.
        return "{\"upload\":{\"control\":\"upload\",\"file\":\"" + file.toString().replace("\\", "/") + "\"}}";
    }

    @Test
    void theReportShowsOnlyTheVouchersMatchingOnTypeNumberAndMonthForOneQuery() throws Exception {
        // The voucher report is opened and queried, then the Excel query operation and form are
        // entered before the upload. The four rows combine each of two periods with two type and
        // number pairs.
        Play play = Play.on("voucher.json", "{\"open\":\"eafc_fr_voucher\"}", "{\"query\":{}}",
                "{\"operation\":\"donothing_excelquery\"}", "{\"enter\":\"eafc_voucher_excelquery\"}",
                filled("match.xlsx", 1, new String[]{"2024-01-20", "记", "0002"}, new String[]{"2024-02-03", "收", "0001"},
                        new String[]{"2024-02-03", "记", "0002"}, new String[]{"2024-01-20", "收", "0002"}));
        // Only vouchers 1002 and 1003 match on type, number and month; the query form returns them
        // to its parent and closes.
        assertEquals(Arrays.asList("return to parent: [1002,1003]", "closed eafc_voucher_excelquery"), play.last().subList(0, 2));
        // Back on the report, only those two vouchers are listed, with 1003 first.
        assertEquals(Arrays.asList(1003L, 1002L), ids(play.then("{\"back\":true}")));

        play.then("{\"query\":{}}");
        // A new query no longer carries the uploaded filter and lists all four vouchers.
        assertEquals(Arrays.asList(1003L, 1001L, 1002L, 1004L), ids(play));
    }

    private static List<Object> ids(Play play) {
        ReportList grid = play.<ReportView>view().getControl("reportlistap");
        // Reads the bill id column from the report grid rows in display order.
        return Arrays.asList(grid.rows().stream().map(r -> r.get("eafc_bill_fid_c")).toArray());
    }

    @Test
    void aRowWithAMissingCellIsRejected() throws Exception {
        Play play = Play.on("voucher.json", OPEN, filled("missing.xlsx", 1,
                new String[]{"2024-01-20", "记", "0002"}, new String[]{null, "记", null}));
        // The second row has only a type. The error names row 6 and lists the number before the
        // period, and the form stays open.
        assertEquals("error: 第 6 行，必填字段缺失：凭证号,属期", play.last().get(0).trim());
        assertFalse(play.view().isClosed());
    }

    @Test
    void aReadStoppedByAnUnreadableCellLeavesNothingForTheNextUpload() throws Exception {
        Play play = Play.on("voucher.json", OPEN, filled("stopped.xlsx", 1,
                new String[]{"2024-01-20", "记", "0002"}, new String[]{"一月", "记", "0001"}));
        assertFalse(play.view().isClosed());
        play.then(filled("next.xlsx", 1, new String[]{"2024-02-03", "收", "0001"}));
        // The next upload returns only its own match, 1003, so nothing from the stopped read
        // carries over.
        assertEquals("return to parent: [1003]", play.last().get(0));
    }

    @Test
    void aFileWithoutDataRowsDoesNotMatchTheTemplate() throws Exception {
        // With no data rows, the file is reported as not matching the template.
        Play play = Play.on("voucher.json", OPEN, filled("empty.xlsx", 0));
        assertEquals(Arrays.asList("error: 模板不匹配！请上传正确的模板数据"), play.last());
    }

    @Test
    void moreThanFiveThousandRowsAreRejected() throws Exception {
        // 5001 rows go one over the 5000-row limit.
        Play play = Play.on("voucher.json", OPEN, filled("over.xlsx", 5001, new String[]{"2024-01-20", "记", "0002"}));
        assertEquals(Arrays.asList("error: 单次导入限制不超过5000行"), play.last());
    }

    @Test
    void theTemplateIsServedForDownload() {
        Play play = Play.on("voucher.json", OPEN, "{\"operation\":\"donothing_download\"}");
        // The download operation serves the template from the same resource path the helper reads.
        assertEquals(Arrays.asList("download attachment/download.do?path=templates/voucherExcelQuery.xlsx"), play.last());
    }
}
