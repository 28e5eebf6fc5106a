// Stand-in for the runtime's WeChat payment callback, which no registry serves: it takes WeChat's
// intent, always answers unpaid (RESULT_CANCELED) and finishes. It never reports a payment as made.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
