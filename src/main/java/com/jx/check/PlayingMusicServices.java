/*
 * Started service that plays one voice prompt at a time from res/raw. Each start command carries a
 * type and a sound name. The single MediaPlayer field holds the current prompt, which is released
 * before a new one is made and again when the service is destroyed.
 */
package com.jx.check;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * 播放语音提示：type 1播放、2暂停、3停止；sound为语音名，对应res/raw下的语音
 */
public class PlayingMusicServices extends Service {

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch (intent.getIntExtra("type", 0)) {
            case 1:
                // The previous prompt is released first, so a new one cuts it off instead of
                // overlapping and no player is left behind. This also happens for an unknown name,
                // which then plays nothing.
                stop();
                int sound = sound(intent.getStringExtra("sound"));
                if (sound != 0) {
                    mediaPlayer = MediaPlayer.create(this, sound);
                    // MediaPlayer.create returns null when the resource cannot be prepared.
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }
                break;
            case 2:
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    mediaPlayer.pause();
                break;
            case 3:
                stop();
                break;
        }
        return START_NOT_STICKY;
    }

    /** 语音名对应的raw资源，没有的语音为0 */
    private static int sound(String name) {
        if ("免费区间车票.avi".equals(name)) return R.raw.mfqjcp;
        if ("使用中".equals(name)) return R.raw.syz;
        if ("无效票".equals(name)) return R.raw.wxp;
        if ("验票通过".equals(name)) return R.raw.yptg;
        return 0;
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
