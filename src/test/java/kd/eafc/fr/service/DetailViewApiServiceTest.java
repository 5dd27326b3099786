/*
 * Tests accessUrlByBillIds of DetailViewApiService by sending a JSON api step to a Play run on
 * viewurl.json. For a match it checks the answer code "0000", the prefix of the url it returns,
 * and the bill ids and business type that cached() finds behind that url. The first test reuses
 * one Play for three calls, under business types 3, 99 and 2. The second test checks that ids
 * matching nothing give code 1002, its message and no data.
 */
package kd.eafc.fr.service;

import static kd.eafc.fr.openapi.v2.EafcViewUrlApiControllerTest.cached;
import static kd.eafc.fr.openapi.v2.EafcViewUrlApiControllerTest.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Play;

class DetailViewApiServiceTest {

    /**
     * billIds is spliced in unquoted, so callers pass a JSON array literal such as ["V-001"];
     * businessType is quoted as a string.
     */
    private static String call(String businessType, String billIds) {
        return "{\"api\":{\"class\":\"kd.eafc.fr.service.DetailViewApiService\",\"method\":\"accessUrlByBillIds\","
                + "\"body\":{\"businessType\":\"" + businessType + "\",\"billIds\":" + billIds + "}}}";
    }

    @Test
    void billInvoiceAndVoucherIdsGiveALinkToTheCachedArchives() {
        Play play = Play.on("viewurl.json", call("3", "[\"B-001\",\"V-001\"]"));
        JSONObject r = result(play);
        assertEquals("0000", r.getString("code"));
        String url = r.getJSONObject("data").getString("url");
        // Only the prefix is compared because the eafcdetailviewId value after it changes from run
        // to run.
        assertTrue(url.startsWith("https://erp.example.test/erp/?formId=eafc_voucher_details&accountId=acct01&userId=1&eafcdetailviewId="), url);
        // Two ids go in but the cached list holds only "31".
        assertEquals(Collections.singletonList("31"), cached(url).getJSONArray("billIds"));
        assertEquals("3", cached(url).getString("businessType"));

        // then() sends a further call within the same run, so each call gets its own url and
        // cached entry.
        play.then(call("99", "[\"INV-001\"]"));
        url = result(play).getJSONObject("data").getString("url");
        assertEquals(Collections.singletonList("41"), cached(url).getJSONArray("billIds"));
        assertEquals("99", cached(url).getString("businessType"));

        // any other type reads voucher archives; removed ones are left out
        play.then(call("2", "[\"V-001\",\"V-003\",\"V-005\"]"));
        url = result(play).getJSONObject("data").getString("url");
        // Three ids give two archive ids. They are sorted before comparing, so the order the
        // service lists them in is not tested.
        assertEquals(Arrays.asList("21", "25"), cached(url).getJSONArray("billIds").stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void idsMatchingNothingGiveCode1002() {
        JSONObject r = result(Play.on("viewurl.json", call("3", "[\"V-001\"]")));
        assertEquals("1002", r.getString("code"));
        assertEquals("billIds错误，未找到对应数据", r.getString("name"));
        // A failed lookup carries no data key at all, not an empty one.
        assertFalse(r.containsKey("data"));
    }
}
