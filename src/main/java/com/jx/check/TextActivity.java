/*
 * Starts a barcode scan with ScanDecoder as soon as the activity is created and keeps the last
 * decoded string in qrCode. When a result for request 1001 arrives, it releases the decoder and
 * returns qrCode to its caller under the extra "number" with result code 1. The activity finishes
 * on restart and releases the decoder again on destroy.
 */
package com.jx.check;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.landicorp.android.scan.scanDecoder.ScanDecoder;

import java.util.HashMap;
import java.util.Map;

public class TextActivity extends Activity implements ScanDecoder.ResultCallback {
    private ScanDecoder mScanDecoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScanDecoder = new ScanDecoder(this);
        openScanQR();
    }

    public void openScanQR() {
        int cameraID = 0;
        if (cameraID == 0)
            cameraID = 0;
        else
            cameraID = 1;
        // Create must return 0 before startScanDecode is tried; the activity is also passed as the
        // result callback.
        int ret = mScanDecoder.Create(cameraID, this);
        if (ret != 0) {
            switch (ret) {
                default:
                    break;
            }
        } else {
            // The scan starts with an empty parameter map.
            Map<String, String> par = new HashMap<String, String>();
            int ret_code = mScanDecoder.startScanDecode(this, par);
            if (ret_code != 0) {
                switch (ret_code) {
                    default:
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                closeScanQR();
                Intent intent = new Intent();
                intent.putExtra("number", qrCode);
                setResult(1, intent);
                break;
            case 1212:
                if (data != null) {
                    data.getExtras();
                }
                break;
        }
    }
    private String qrCode = "";
    @Override
    public void onResult(String s) {
            // Each result overwrites the previous one; until a scan succeeds, qrCode stays "".
            qrCode = s;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onTimeout() {
    }

    public void closeScanQR() {
        mScanDecoder.Destroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeScanQR();
    }
    protected void onRestart() {
        super.onRestart();
        this.finish();
    }
}
