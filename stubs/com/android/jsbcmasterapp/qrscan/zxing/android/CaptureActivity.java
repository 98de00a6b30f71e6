// Stand-in for the zxing QR scanner screen (camera scanning is outside code that cannot be had here).
// It says so and returns RESULT_CANCELED, which is what a scan closed without a code gives the caller.
package com.android.jsbcmasterapp.qrscan.zxing.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("QR scanner not available in this build");
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
