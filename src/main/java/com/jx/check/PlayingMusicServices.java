package com.jx.check;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

/**
 * 播放语音提示：type 1播放、2暂停、3停止；sound为语音服务器(MyApplication.voice)上的语音名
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
                stop();
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource("http://" + MyApplication.getAppContext().voice + "/" + Uri.encode(intent.getStringExtra("sound")));
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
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
