// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): the payment service is not rebuilt,
// so every payment answers unpaid, resultStatus 6001 (user cancelled), unless a test has set the
// next answer with answerNextWith().
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus;

    public PayTask(Activity activity) {
    }

    // For tests only: the next payV2 answers this resultStatus, once.
    public static synchronized void answerNextWith(String resultStatus) {
        nextStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextStatus != null ? nextStatus : "6001";
            nextStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", status.equals("6001") ? "用户取消" : "");
        return result;
    }
}
