/*
 * Drives the dynamic report workbench through Play over lists.json. It checks the menu tree the
 * form sends on opening, then selects tree nodes and enters the embedded report, to see which form
 * each node opens and which saved filter goes with it.
 */
package kd.eafc.fr.formplugin.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Play;
import kd.bos.form.FormShowParameter;

class FrReportDyFormPluginTest {
    /**
     * Builds a custom event step on the menu tree control, with the node id as its argument, as if
     * the user had picked that node.
     */
    private static String select(String menuId) {
        return "{\"custom\":{\"control\":\"eafc_menutreeap\",\"event\":\"getSelectedId\",\"args\":\"" + menuId + "\"}}";
    }

    @Test
    void workbenchOpensEachCategoryReportWithItsSavedFilter() {
        // The third transcript entry is the data the form sends to the menu tree right after
        // opening.
        Play play = Play.on("lists.json", "{\"open\":\"fpy_fr_report_dy_form\"}");
        // business types without a report or without permission are left out, and so is the category they leave empty
        assertEquals("control eafc_menutreeap data {\"menus\":[{\"busId\":41,\"busNum\":\"KJ\",\"busType\":\"eafc_category\",\"children\":["
                + "{\"busId\":4,\"busNum\":\"ZZ\",\"busType\":\"eafc_business_type\",\"code\":\"0103\",\"id\":\"37\",\"title\":\"总账\"},"
                + "{\"busId\":5,\"busNum\":\"MX\",\"busType\":\"eafc_business_type\",\"code\":\"0104\",\"id\":\"38\",\"title\":\"明细分类账\"}],"
                + "\"code\":\"01\",\"id\":\"31\",\"title\":\"会计资料\"}]}", play.transcript().get(2));

        // Querying the ledger with org 100 saves that filter; picking 38 and then 37 again must
        // reopen the ledger with it.
        play.then(select("37"), "{\"enter\":\"eafc_fr_ledger\"}", "{\"query\":{\"filter\":{\"eafc_arcorg.id\":[100]}}}", "{\"back\":true}",
                select("38"), select("37"));
        // Index 0 is the first ledger, 1 the subledger for node 38 and 2 the ledger reopened for
        // node 37.
        List<FormShowParameter> shown = play.view().shown();
        assertEquals("eafc_fr_subledger", shown.get(1).getFormId());
        assertEquals("eafc_fr_ledger", shown.get(2).getFormId());
        assertTrue(shown.get(2).<String>getCustomParam("filter").contains("\"eafc_arcorg.id\":[100]"));

        play.then("{\"enter\":\"eafc_fr_ledger\"}", "{\"query\":{}}");
        assertTrue(play.last().contains("  1 | 总部 | 2024-01 | 总账 | ZZ-111 |  | 1 | 6"), play.last().toString());
        assertEquals("rows: 1", play.last().get(0));

        // the category 会计资料 shares its number with business type KJ, which is outside the scheme
        play.then("{\"back\":true}", select("31"));
        // Index 3 is the form shown for category node 31; its filter cache key ends in the
        // category number.
        assertEquals("FR_REPORT_DY_FORM_KJ", play.view().shown().get(3).<String>getCustomParam("FILTER_UNIQUE_ID_CACHE"));
    }
}
