package kd.eafc.common.service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.eafc.common.helper.ConfigHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 打印盾：把待打印文件的下载地址作为一个打印作业提交给打印盾服务（地址取全局参数 printShieldUrl）
 */
public class PrintShieldService {

    private static final String PRINT_SHIELD_URL = "printShieldUrl";

    private final String jobId;
    private final List<String> urls;

    public PrintShieldService(String jobId, List<String> urls) {
        this.jobId = jobId;
        this.urls = urls;
    }

    /**
     * 以 JSON {jobID, urls} POST 提交；未配置地址或服务未接受时抛出 IOException
     */
    public void print() throws IOException {
        String address = ConfigHelper.getValue(PRINT_SHIELD_URL);
        if (StringUtils.isBlank(address)) {
            throw new IOException(ResManager.loadKDString("未配置打印盾地址", "PrintShieldService_0", "eafc-common"));
        }
        JSONObject job = new JSONObject();
        job.put("jobID", jobId);
        job.put("urls", urls);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(job.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new IOException(ResManager.loadKDString("打印盾未接受打印作业，状态码：", "PrintShieldService_1", "eafc-common") + code);
        }
    }
}
