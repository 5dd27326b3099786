/*
 * Tests the export from the archive viewer eafc_voucher_details, opened on the voucher or bill ids
 * given. export() switches the view with eafc_bar_switch and ticks tree nodes by their text. It
 * then runs exportfilezip, picks a type in the eafc_view_export dialog and exports, returning the
 * zip entries. Types 1 and 2 are used for a voucher and 3 and 4 for bills; the odd type gives a
 * flat folder and the even type category folders.
 */
package kd.eafc.fr.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Play;

public class VoucherViewExportTaskTest {

    /** Exports the ticked files of the viewer opened on the archives through the export dialog with the given type; returns the zip's entries. */
    static List<String> export(String ids, String exportType, String... ticked) {
        // The steps go in a list because the number of ticked nodes varies.
        List<String> steps = new ArrayList<>(Arrays.asList("{\"open\":{\"form\":\"eafc_voucher_details\",\"params\":{\"voucherId\":" + ids + "}}}",
                "{\"click\":\"eafc_bar_switch\"}"));
        for (String text : ticked) {
            steps.add("{\"treecheck\":{\"control\":\"eafc_treeviewap\",\"text\":\"" + text + "\"}}");
        }
        steps.addAll(Arrays.asList("{\"operation\":\"exportfilezip\"}", "{\"enter\":\"eafc_view_export\"}",
                "{\"change\":{\"eafc_radiogroupfield\":\"" + exportType + "\"}}", "{\"operation\":\"export\"}"));
        return zip(Play.on("viewer.json", steps.toArray(new String[0])));
    }

    /** The entries of the zips the download records point at. */
    public static List<String> zip(Play play) {
        // Keeps only the zip entry lines and cuts the six-character "  zip " prefix, so the
        // download record line is dropped. This method is public and static so other tests can
        // read zips the same way.
        return play.then("{\"downloads\":true}").last().stream().filter(l -> l.startsWith("  zip ")).map(l -> l.substring(6)).collect(Collectors.toList());
    }

    @Test
    void aVoucherExportIsFlatForTypeOneAndFoldersTheFilesForTypeTwo() {
        String[] ticked = {"记-1 封面", "报销单-1", "行程单", "电子普通发票_00000001", "附件_扫描件"};
        String v = "总部_JZ_记-1/";
        assertEquals(Arrays.asList(v, v + "凭证_记-1 封面.pdf", v + "单据_报销单-1.pdf", v + "发票_downloadUrl_电子普通发票_00000001.pdf",
                v + "发票_tax_pdf_url_电子普通发票_00000001.pdf", v + "附件_行程单.pdf", v + "附件_附件_扫描件.jpg"), export("[1001]", "1", ticked));
        String bill = v + "凭证-单据(1)/报销单-1/";
        String invoice = v + "凭证-发票(1)/电子普通发票_00000001/";
        // In type 2 that same file moves under the bill's 单据-附件 folder, and 附件_扫描件 goes into
        // 凭证-影像.
        assertEquals(Arrays.asList(v, v + "凭证-单据(1)/", bill, bill + "单据-附件(1)/", bill + "单据-附件(1)/附件_行程单.pdf", bill + "单据_报销单-1.pdf",
                v + "凭证-发票(1)/", invoice, invoice + "发票_downloadUrl_电子普通发票_00000001.pdf", invoice + "发票_tax_pdf_url_电子普通发票_00000001.pdf",
                v + "凭证-影像(1)/", v + "凭证-影像(1)/附件_附件_扫描件.jpg", v + "凭证_记-1 封面.pdf"), export("[1001]", "2", ticked));
    }

    @Test
    void aBillExportIsFlatForTypeThreeAndFoldersTheFilesForTypeFour() {
        String[] ticked = {"报销单-1 【关联】", "行程单", "铁路电子客票_00000002", "报销单-2"};
        String b1 = "总部_BX_报-1/";
        String b2 = "总部_BX_报-2/";
        assertEquals(Arrays.asList(b1, b1 + "单据_报销单-1 【关联】.pdf", b1 + "发票_downloadUrl_铁路电子客票_00000002.pdf", b1 + "附件_行程单.pdf",
                b2, b2 + "单据_报销单-2.pdf"), export("[2001,2002]", "3", ticked));
        String invoice = b1 + "单据-发票(1)/铁路电子客票_00000002/";
        // In type 4 bill 1's invoice gets a folder named after the invoice, inside 单据-发票.
        assertEquals(Arrays.asList(b1, b1 + "单据-发票(1)/", invoice, invoice + "发票_downloadUrl_铁路电子客票_00000002.pdf",
                b1 + "单据-附件(1)/", b1 + "单据-附件(1)/附件_行程单.pdf", b1 + "单据_报销单-1 【关联】.pdf",
                b2, b2 + "单据_报销单-2.pdf"), export("[2001,2002]", "4", ticked));
    }
}
