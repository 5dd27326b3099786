/*
 * Opens the unified voucher view and checks the iframe address it builds. Once the global
 * parameters are cleared, the same step reports that the address is not configured.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Play;
import host.Store;

class FormVoucherViewFormPluginTest {
    /**
     * The voucher ids are passed as strings, unlike the numeric ids the details tests use.
     */
    private static final String OPEN = "{\"open\":{\"form\":\"eafc_voucher_view\",\"params\":{\"voucherId\":[\"11\",\"12\"]}}}";

    @Test
    void viewerLoadsTheUnifiedAccessPageOfTheVouchers() {
        Play play = Play.on("lists.json", OPEN);
        // The bizNo parameter joins one key per voucher with a comma, in the order of the ids.
        assertEquals("iframe eafc_iframeap src http://view.local/m22/imageReview?appID=archive&user=t1&bizNo=A1_PZ-2024-001,A2_PZ-2024-002",
                play.last().get(1));

        // Clearing every global parameter row removes the configured address before the same form
        // is opened again.
        Store.get().rows("eafc_global_params").clear();
        play.then(OPEN);
        assertEquals("error: 未配置统一调阅地址", play.last().get(1));
    }
}
