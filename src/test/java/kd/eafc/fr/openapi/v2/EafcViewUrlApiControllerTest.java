/*
 * Calls the getEafcViewUrl API through the Play host and checks the JSON result, the link it
 * returns and what the link caches for the viewer. The helpers build the API step, read the
 * printed result and look up the cache entry named by the link's eafcdetailviewId. The tests cover
 * partial success with listed failures, opening the link, link expiry, one error code per invalid
 * request and the code for all items failing. One test loads a separate data file in which the
 * user has no permitted archive org.
 */
package kd.eafc.fr.openapi.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Play;
import kd.bos.form.control.TreeView;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;

public class EafcViewUrlApiControllerTest {
    private static final String DATA = "viewurl.json";

    static String call(String body) {
        // The body is inserted as raw JSON text.
        return "{\"api\":{\"class\":\"kd.eafc.fr.openapi.v2.EafcViewUrlApiController\",\"method\":\"getEafcViewUrl\",\"body\":" + body + "}}";
    }

    /** The JSON the last api step printed. */
    public static JSONObject result(Play play) {
        // Takes the first "result " line of the last step; orElseThrow throws if the step printed
        // none.
        String line = play.last().stream().filter(l -> l.startsWith("result ")).findFirst().orElseThrow();
        return JSON.parseObject(line.substring("result ".length()));
    }

    /** What the link with this eafcdetailviewId caches for the viewer. */
    public static JSONObject cached(String url) {
        // Everything after "eafcdetailviewId=" is taken as the id, so it must be the last
        // parameter of the link.
        String id = url.substring(url.indexOf("eafcdetailviewId=") + "eafcdetailviewId=".length());
        // The entry is keyed by the detail-view cache constant, an underscore and the id, in the
        // EAFC cache database.
        return JSON.parseObject(CacheHelper.get(CacheDbEnum.EAFC, CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + id));
    }

    private static List<String> statuses(JSONObject data) {
        // Lists the status of each failed item in the order they come back.
        return data.getJSONArray("failedItems").stream().map(o -> ((JSONObject) o).getString("status")).collect(Collectors.toList());
    }

    @Test
    void voucherItemsByIdAndByOrgAndNumberGiveOneLinkAndListTheFailures() {
        // Nine items, including a repeated V-001. Two succeed: V-001 and the 总部 item with number
        // 0005 and period 2024-02-15. Six fail, so the repeat counts in totalCount but in neither
        // successCount nor the failures.
        JSONObject r = result(Play.on(DATA, call("{\"expireMinutes\":10,\"items\":["
                + "{\"businessType\":1,\"voucherId\":\"V-001\"},"
                + "{\"businessType\":1,\"orgName\":\"总部\",\"voucherNum\":\"0005\",\"period\":\"2024-02-15\",\"voucherType\":\"记\"},"
                + "{\"businessType\":1,\"voucherId\":\"V-002\"},{\"businessType\":1,\"voucherId\":\"V-003\"},"
                + "{\"businessType\":1,\"voucherId\":\"V-004\"},{\"businessType\":1,\"voucherId\":\"V-999\"},"
                + "{\"businessType\":1,\"orgName\":\"华东\",\"voucherNum\":\"0002\"},"
                + "{\"businessType\":1,\"orgName\":\"总部\",\"voucherNum\":\"0005\",\"period\":\"2024-03\"},"
                + "{\"businessType\":1,\"voucherId\":\"V-001\"}]}")));
        assertTrue(r.getBooleanValue("status"), r.toJSONString());
        JSONObject data = r.getJSONObject("data");
        assertEquals(9, data.getIntValue("totalCount"));
        assertEquals(2, data.getIntValue("successCount"));
        assertEquals(Arrays.asList("no_permission", "not_found", "archived_expired", "not_found", "no_permission", "not_found"), statuses(data));
        // The second failure, a not_found, carries the message that the archive was removed.
        assertEquals("档案已被移除", data.getJSONArray("failedItems").getJSONObject(1).getString("message"));
        String url = data.getString("viewUrl");
        // The link carries the viewer form, account, user and a fresh detail-view id.
        assertTrue(url.startsWith("https://erp.example.test/erp/?formId=eafc_voucher_details&accountId=acct01&userId=1&eafcdetailviewId="), url);
        // Voucher items sent with businessType 1 are cached with businessType "2".
        assertEquals("2", cached(url).getString("businessType"));
        // The two archive ids are sorted because their cached order is not asserted.
        assertEquals(Arrays.asList("21", "25"), cached(url).getJSONArray("billIds").stream().sorted().collect(Collectors.toList()));
        // expireTime is a local date-time about ten minutes ahead; a little time passes before the
        // check, so 9 whole minutes is also accepted.
        long minutes = Duration.between(LocalDateTime.now(), LocalDateTime.parse(data.getString("expireTime"))).toMinutes();
        assertTrue(minutes >= 9 && minutes <= 10, data.getString("expireTime"));
    }

    @Test
    void openingTheReturnedLinkShowsTheViewerOnThoseArchives() {
        // The link step follows the returned URL in the viewer data set.
        Play play = Play.on("viewer.json", call("{\"items\":[{\"businessType\":1,\"voucherId\":\"V-1001\"},"
                + "{\"businessType\":1,\"orgName\":\"总部\",\"voucherNum\":\"0002\"}]}"), "{\"link\":true}");
        assertEquals("eafc_voucher_details", play.view().getFormId());
        // The viewer root counts the two archives from the cached link.
        assertEquals("记账凭证 (2)", play.view().<TreeView>getControl("eafc_treeviewap").roots().get(0).getText());
    }

    @Test
    void billItemsExpireAfterThirtyMinutesByDefaultAndNeverWithZero() {
        Play play = Play.on(DATA, call("{\"items\":[{\"businessType\":3,\"orgName\":\"集团\",\"billNo\":\"BX-001\",\"billType\":\"报销单\"}]}"));
        JSONObject data = result(play).getJSONObject("data");
        // The bill found by org, number and type is cached as archive 31 with businessType "3".
        assertEquals(Collections.singletonList("31"), cached(data.getString("viewUrl")).getJSONArray("billIds"));
        assertEquals("3", cached(data.getString("viewUrl")).getString("businessType"));
        long minutes = Duration.between(LocalDateTime.now(), LocalDateTime.parse(data.getString("expireTime"))).toMinutes();
        // With no expireMinutes, the link lasts 30 minutes, and 29 is accepted for the same reason
        // as above.
        assertTrue(minutes >= 29 && minutes <= 30, data.getString("expireTime"));
        String first = data.getString("viewUrl");

        // expireMinutes 0 gives a link with no expiry. The result still has the expireTime key,
        // but its value is null.
        play.then(call("{\"expireMinutes\":0,\"items\":[{\"businessType\":3,\"billId\":\"B-001\"}]}"));
        data = result(play).getJSONObject("data");
        assertTrue(data.containsKey("expireTime"));
        assertNull(data.getString("expireTime"));
        // B-001 looked up by id resolves to the same archive 31 as BX-001.
        assertEquals(Collections.singletonList("31"), cached(data.getString("viewUrl")).getJSONArray("billIds"));
        // The same archive still gets a new link id on each call.
        assertTrue(!first.equals(data.getString("viewUrl")), "each call gets its own link");
    }

    @Test
    void eachInvalidRequestGetsItsCode() {
        // 51 identical items go one over the item limit and give 100002.
        String fiftyOne = String.join(",", Collections.nCopies(51, "{\"businessType\":1,\"voucherId\":\"V-001\"}"));
        // Each request is paired with its code. A missing or empty items list, or an item without
        // businessType, gives 100001; a negative expireMinutes gives 100003. A businessType of 2,
        // or mixed types in one request, gives 100004. Codes 100005 to 100008 cover a voucher
        // number or bill number without an org, and an org without a number.
        String[][] cases = {
                {"{}", "100001"},
                {"{\"items\":[]}", "100001"},
                {"{\"items\":[{\"voucherId\":\"V-001\"}]}", "100001"},
                {"{\"items\":[" + fiftyOne + "]}", "100002"},
                {"{\"expireMinutes\":-1,\"items\":[{\"businessType\":1,\"voucherId\":\"V-001\"}]}", "100003"},
                {"{\"items\":[{\"businessType\":2,\"voucherId\":\"V-001\"}]}", "100004"},
                {"{\"items\":[{\"businessType\":1,\"voucherId\":\"V-001\"},{\"businessType\":3,\"billId\":\"B-001\"}]}", "100004"},
                {"{\"items\":[{\"businessType\":1,\"voucherNum\":\"0001\"}]}", "100005"},
                {"{\"items\":[{\"businessType\":1,\"orgName\":\"总部\"}]}", "100006"},
                {"{\"items\":[{\"businessType\":3,\"billNo\":\"BX-001\"}]}", "100007"},
                {"{\"items\":[{\"businessType\":3,\"orgName\":\"总部\"}]}", "100008"},
        };
        // One Play is reused, and each then step replaces the output that result reads.
        Play play = Play.on(DATA);
        for (String[] c : cases) {
            JSONObject r = result(play.then(call(c[0])));
            assertEquals(c[1], r.getString("errorCode"), c[0]);
            // Every rejection has status false, a non-empty message and no data.
            assertTrue(!r.getBooleanValue("status") && !r.getString("message").isEmpty() && r.get("data") == null, r.toJSONString());
        }
    }

    @Test
    void allItemsFailingGivesCode300001WithTheFailures() {
        Play play = Play.on(DATA, call("{\"items\":[{\"businessType\":1,\"voucherId\":\"V-003\"},{\"businessType\":1,\"voucherId\":\"V-002\"}]}"));
        // When no item succeeds, the code is 300001, but data still lists the failures and has no
        // viewUrl.
        JSONObject r = result(play);
        assertEquals("300001", r.getString("errorCode"));
        assertEquals(Arrays.asList("not_found", "no_permission"), statuses(r.getJSONObject("data")));
        assertNull(r.getJSONObject("data").getString("viewUrl"));

        // without any permitted archive org every item fails as no_permission
        Play other = Play.on("viewurl-noperm.json", call("{\"items\":[{\"businessType\":1,\"voucherId\":\"V-001\"}]}"));
        // This run uses the data file in which the user has no permitted archive org.
        r = result(other);
        assertEquals("300001", r.getString("errorCode"));
        assertEquals(Collections.singletonList("no_permission"), statuses(r.getJSONObject("data")));
    }
}
