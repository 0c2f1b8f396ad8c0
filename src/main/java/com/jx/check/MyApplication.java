/*
 * Application object that initializes xUtils, the ZXing display settings and SpFile at startup. It
 * holds process-wide settings, namely server address, port, device id and voice, loaded from
 * ShareCookie. It also runs a TcpClient on a cached thread pool, with a main-thread Handler that
 * reconnects or sends a heartbeat when it receives message 3. It can also report whether the
 * ringer is in normal mode.
 */
package com.jx.check;

import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jx.util.SpFile;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.x;

public class MyApplication extends Application {
    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static MyApplication mInstance = null;

    public static MyApplication getAppContext() {
        return mInstance;
    }
    public String serviceIP="" ;

    public Integer servicePort=0;

    public static TcpClient tcpClient =null;
    public String device="";

    /**
     * Default voice, replaced in onCreate by the stored value.
     */
    public String voice = "audio.cloud.example";

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        ZXingLibrary.initDisplayOpinion(this);
        SpFile.initSpFile(this, "android_jx_zj");
        mInstance = this;
        serviceIP=ShareCookie.getIp();
        device = ShareCookie.getDevice();
        // The default is written only when no voice key exists yet, so a saved choice survives
        // restarts.
        if (!getSharedPreferences(ShareCookie.COOKIE_FILE, MODE_PRIVATE).contains("voice")) {
            ShareCookie.saveVoice("audio.cloud.example");
        }
        voice = ShareCookie.getVoice();
    }

    /**
     * Creates a new TcpClient for the current serviceIP and servicePort and runs it on the pool.
     * With startDialog it also reports the connection state after one second.
     */
    public void startService(boolean startDialog){
        tcpClient =new TcpClient(serviceIP,servicePort);

        exec.execute(tcpClient);
        if(startDialog){
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        //1秒后判断连接情况
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Toasts are posted to handler, which belongs to the main thread because it is
                    // created in a field initializer of the Application.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(tcpClient.isServiceConnect){
                                Toast.makeText(getAppContext(), "连接成功", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getAppContext(), "通信失败，请检测IP、端口、网络问题", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }
    ExecutorService exec= Executors.newCachedThreadPool();


    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    if (tcpClient!=null)
                    {
                        //心跳包
                        if(TcpClient.isServiceConnect){
                            // A failed heartbeat send, or a disconnected client, resubmits
                            // tcpClient to the pool to reconnect.
                            boolean b=tcpClient.send("Test,,,");
                            if(!b) {
                                exec.execute(tcpClient);
                            }
                        }else{
                            exec.execute(tcpClient);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     *
     * @return  true : 铃声. false：静音
     */
    public boolean isAudioNormal(){
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate modes both return false.
        return mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }


    public boolean isAppSound() {

//        有声音模式  true 继续播放提示音 ，  false ，不继续播放
        return isAudioNormal();


    }
}
