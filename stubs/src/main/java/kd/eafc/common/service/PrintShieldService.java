// Stand-in for the print shield (打印盾), a print client device: it records each print job it is handed in the transcript.
package kd.eafc.common.service;

import java.util.List;

public class PrintShieldService {
    private final String jobId;
    private final List<String> urls;

    public PrintShieldService(String jobId, List<String> urls) {
        this.jobId = jobId;
        this.urls = urls;
    }

    public void print() {
        host.Host.say("print shield job " + jobId + ": " + String.join(", ", urls));
    }
}
