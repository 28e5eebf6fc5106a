// Stand-in for the runtime's WeChat sign-in and share callback, which no registry serves: it takes
// WeChat's intent, answers that nothing was done and finishes. It signs nobody in.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
