/*
 * Wraps the native barcode decoder behind a single lazily created instance. init queries the
 * library ID, JNI version and beep mode, then initializes the decoder. decode passes one image to
 * the decoder and records the barcode type in a static field, and exit shuts the decoder down.
 * init must succeed before decode or exit do any native work. isInited lets init run again only
 * after exit or after a failed attempt.
 */
package com.landicorp.android.scan.decode;

import android.util.Log;

import com.landicorp.android.scan.scanDecoder.ScanDecoder;
import com.landicorp.android.scan.scanDecoder.ScanDecoderParameter;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

public class DecodeEngine
{
    private static final String TAG = "DecodeEngine";
    private static DecodeEngine instance = null;
    private boolean isInited = false;
    private nativeMethod mNativeMethod = null;

    public static DecodeEngine getInstance()
    {
        if (instance == null)
        {
            instance = new DecodeEngine();
        }
        return instance;
    }

    // return: 0=success 1=failed 2=already inited 3=license activation failed
    public int init()
    {
        int ret = 0;

        Log.i(TAG, Util.getMethodLine() + "DecodeEngine-ScanDecoder Version=" + ScanDecoder.version);
        Log.i(TAG, Util.getMethodLine() + "DecodeEngine-init");
        if (isInited == true)
        {
            Log.i(TAG, Util.getMethodLine() + "you has inited once");
            ret = 2;
        }
        else
        {
            ScanDecoderParameter.setMaxDecodeCounts(100);

            // 通过GetDecodeLibID获取当前so对应的libID

            mNativeMethod = nativeMethod.getInstance();
            int authID = 0;
            try
            {
                // If the native library lacks this function, authID stays 0, which also enables
                // the code order below.
                authID = mNativeMethod.GetDecodeLibID(0);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetDecodeLibID");
            }
            ScanDecoderParameter.setLibID(authID);
            // A library ID of 0 loads the configured code order into the native decoder before
            // initialization.
            if(ScanDecoderParameter.getLibID() == 0)
            {
                EnableCodeOrder();
            }

            // Returns 0 when the native function is missing, which then counts as older than both
            // version thresholds in this class.
            int jniLibVersion = GetJniLibVersion();
            Log.i(TAG, Util.getMethodLine() + "jniLibVer=" + jniLibVersion);
            ScanDecoderParameter.setJniLibVersion(jniLibVersion);


            // Libraries below this version are queried with argument 1 and newer ones with 0; the
            // returned mode is stored in ScanDecoderParameter either way.
            if(jniLibVersion < 1130225)
            {
                int mode = mNativeMethod.GetBeepMode(1);
                ScanDecoderParameter.setBeepMode(mode);
            }
            else
            {
                int mode = mNativeMethod.GetBeepMode(0);
                ScanDecoderParameter.setBeepMode(mode);
            }

            // 用libID初始化解码库并激活授权
            ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(),ScanDecoderParameter.getMaxDecodeCounts(), null);
            Log.i(TAG, Util.getMethodLine() + "NativeInitDecoder ret=" + ret);
            // Native code 4 is reported as 3 (no license) and any other nonzero code as 1;
            // isInited stays false so a later call can retry.
            if (ret != 0)
            {
                if (ret == 4)   // 设备无授权
                {
                    Log.i(TAG, Util.getMethodLine() + "activate license failed");
                    ret = 3;
                }
                else
                {
                    Log.i(TAG, Util.getMethodLine() + "mNativeMethod.InitDecoder failed");
                    ret = 1;
                }
            }
            else
            {
                isInited = true;
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * 调用解码前必须调用init()
     * 调用jni的解码接口
     *
     * @param imgBuffer
     * @param imgWidth
     * @param imgHeight
     * @return 字符串表示解码结果
     */
    public String decode(byte[] imgBuffer, int imgWidth, int imgHeight)
    {
        int recognizeType = 1;  // 1表示条码识别
        String decodeResult = null;

        if (isInited == false)
        {
            Log.i(TAG, Util.getMethodLine() + "DecodeEngine no init");
        }
        else
        {
            // The type is reset for each decode, so after a failed decode getCodeType returns 0;
            // when the engine is not initialized, the previous value is kept.
            mCodeType = 0;
            Result result = mNativeMethod.Decode(ScanDecoderParameter.getLibID(),imgBuffer, imgWidth, imgHeight, recognizeType);
            if (result != null)
            {
                LogUtils.w(TAG, Util.getMethodLine() + "decode successful");
                decodeResult = result.getmBarcodeText().toString();

                // For example, a library reporting version 1140000 gives -1, while 1140511 or
                // later gives the type stored in the Result.
                if( ScanDecoderParameter.getJniLibVersion() < 1140511 )
                {
                    // 旧版so库没有codeType(统一用-1来表示)
                    mCodeType = -1;
                }
                else
                {
                    // 新版本：返回Result对象中包含条码类型，codeTYpe赋值为相应的条码类型
                    mCodeType = result.getCodeType();
                }
            }
            else
            {
                LogUtils.w(TAG, Util.getMethodLine() + "decode failed");
            }
        }

        return decodeResult;
    }


    public void exit()
    {
        Log.i(TAG, Util.getMethodLine() + "DecodeEngine-exit");
        if (isInited)
        {
            mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());
        }
        else
        {
            Log.i(TAG, Util.getMethodLine() + "DecodeEngine no init");
        }
        // Cleared even when not initialized, so init can always run again afterwards.
        isInited = false;
    }

    /**
     * 得到jni库版本号
     * @return
     */
    private int GetJniLibVersion()
    {
        int jniLibVer = 0;
        try
        {
            jniLibVer = nativeMethod.getInstance().GetJniLibVersion(0);
        }
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion");
        }
        return jniLibVer;
    }

    private void EnableCodeOrder()
    {
        mNativeMethod = nativeMethod.getInstance();
        // Reads the order from ScanDecoderParameter at call time, so changes made after init are
        // not applied by this path.
        mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
    }

    /**
     * 获取条码类型
     * @return
     */
    public static int getCodeType()
    {
        return mCodeType;
    }

    /**
     * Static, so it is shared by all callers and holds the type from the latest decode through any
     * instance.
     */
    private static int mCodeType;
}
