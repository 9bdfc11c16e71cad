/*
 * Stand-in for UnionPay's UPPayAssistEx (billing stand-in, see README "Stand-ins"). It opens the
 * pay screen for a result, as the real client does; the host (stubs/host) answers that screen with
 * pay_result "cancel" unless a test's own call sets another answer.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    public static final String PAY_ACTION = "com.unionpay.uppay.PAY";
    private static final int REQUEST_CODE = 10;

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(PAY_ACTION);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }
}
