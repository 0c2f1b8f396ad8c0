/*
 * Shows a centered dialog that lists face entries with name, ticket number and photo, and handles
 * taking, saving and uploading each entry's photo. Tapping a photo creates an empty timestamped
 * DCIM file, passes the entry and its Uri to onHttpCallBack.onClick, then opens the camera with
 * request code 1111. upPhoto Base64-encodes a file, uploads it on a background thread, and through
 * a Handler stores the returned URL on the entry and refreshes the list. The submit button calls
 * onClickData only when some entry has a URL. Constructing an instance shows the dialog at once,
 * and the static activity and dialog fields are shared by all instances.
 */
package com.pridavan.android_verify_app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.FaceBean;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.view.MyListView;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 提交弹窗
 */
public class UpFaceDialog {

    /**
     * Static, so every instance uses the activity from the most recent constructor call for the
     * adapter, toasts and the camera launch.
     */
    private static Activity activity;
    /**
     * Static too: each new dialog replaces the one that earlier instances' buttons dismiss.
     */
    private static Dialog mWaitingDialog;
    private TextView dialog_face_zhuce;
    private ImageView ivBace;
    private MyListView listView;
    /**
     * The same list drives the adapter rows and the submit check, and upPhoto changes its entries
     * in place.
     */
    private ArrayList<FaceBean> data = new ArrayList<>();
    private MyFaceAdapter adapter = new MyFaceAdapter();
    private onHttpCallBack callBack;

    /**
     * The fields are set before showNoticeDialog because the adapter and listeners read data and
     * callBack as soon as the dialog is built.
     */
    public UpFaceDialog(Activity activity, onHttpCallBack callBack, ArrayList<FaceBean> data) {
        this.activity = activity;
        this.data = data;
        this.callBack = callBack;
        showNoticeDialog(callBack);
    }

    /**
     * Must run on the UI thread; upPhoto calls it from its Handler.
     */
    public void adapterNotify() {
        adapter.notifyDataSetChanged();
    }

    // 提交弹窗
    public void showNoticeDialog(final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_up_face, null);
        listView = view.findViewById(R.id.dialog_face_list);
        listView.setAdapter(adapter);
        view.findViewById(R.id.dialog_face_zhuce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit needs at least one entry with a non-empty image URL: three entries with
                // one uploaded photo give curdata size 1, so the dialog closes and the full data
                // list, not curdata, goes to onClickData.
                ArrayList<FaceBean> curdata = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getIDCardImageUrl() != null && !data.get(i).getIDCardImageUrl().equals("")) {
                        curdata.add(data.get(i));
                    }
                }
                if (curdata.size() > 0) {
                    mWaitingDialog.dismiss();
                    callBack.onClickData(data);
                }else{
                    Toast.makeText(activity, "请拍照注册人脸", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 取消
        view.findViewById(R.id.dialog_face_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWaitingDialog.dismiss();
            }
        });
        //设置内容区域
        mWaitingDialog.setContentView(view);
        Window window = mWaitingDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Display d = activity.getWindowManager().getDefaultDisplay();
        params.gravity = Gravity.CENTER;
        // 80% of the display width: a 1080-pixel-wide display gives 864.
        params.width = (int) (d.getWidth() * 0.8);
        window.setAttributes(params);
        //设置背景样式
        window.setBackgroundDrawableResource(R.color.transparent);
        //设置点击外部不可取消
        mWaitingDialog.setCanceledOnTouchOutside(false);
        //设置手机返回键可取消
        mWaitingDialog.setCancelable(true);
        //显示前判断是否已在显示
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    //在相册目录下新建以时间命名的文件，得到其Uri
    public static Uri getFileUri(Context mContext, String suffix) {
        // Names have one-second resolution, so two calls in the same second reuse the name and the
        // earlier file is deleted and recreated empty.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        // Public DCIM directory, which the camera app can write to through EXTRA_OUTPUT.
        File PATH_PROCESSED = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        File outputImage = new File(PATH_PROCESSED, str + suffix);
        try {
            if (outputImage.exists()) {
                outputImage.delete();
            }
            // A failure here is only logged, and the Uri is returned anyway.
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(outputImage);
    }

    /**
     * Creates the folder and file as needed, then writes bm as a quality-100 JPEG to
     * mCameraSavePath + "/" + picName. On IOException the trace is printed and the File is still
     * returned.
     */
    public File saveFile(Bitmap bm, String picName, String mCameraSavePath) {
        File myCaptureFile = null;
        String subForder = mCameraSavePath;
        try {
            File foder = new File(subForder);
            if (!foder.exists()) {
                foder.mkdirs();
            }

            myCaptureFile = new File(subForder, picName);
            if (!myCaptureFile.exists()) {
                myCaptureFile.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mCameraSavePath + "/" + picName));
            // 采用压缩转档方法
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // 调用flush()方法，更新BufferStream
            bos.flush();
            // 结束OutputStream
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myCaptureFile;
    }


    /**
     * 上传为某张票所拍的照片,成功后作为该票的人脸显示
     */
    public void upPhoto(final FaceBean face, File file) throws FileNotFoundException {
        // A missing or zero-length file is rejected before any encoding or network work.
        if (!file.exists() || file.length() == 0) {
            throw new FileNotFoundException(file.getPath());
        }
        final String base64 = getImageStr(file.getPath());
        if (base64 == null) {
            throw new FileNotFoundException(file.getPath());
        }
        // Handler() with no Looper binds to the calling thread's looper, so upPhoto must be called
        // from a thread that has one, usually the main thread, where these UI updates then run.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 1 carries the returned data string, which becomes the entry's image URL.
                // what 0 carries the server's errmsg. what -1 carries the exception, and a fixed
                // message is shown for it.
                if (msg.what == 1) {
                    face.setIDCardImageUrl(msg.obj.toString());
                    adapterNotify();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(activity, msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(activity, "照片上传失败");
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = AppContext.getAppContext();
                    // The upload runs here, off the UI thread. The reply is parsed as JSON and
                    // counts as success only when errcode equals "00000".
                    JSONObject json = new JSONObject(ac.upBitmap(base64));
                    if (json.getString("errcode").equals("00000")) {
                        msg.what = 1;
                        msg.obj = json.getString("data");
                    } else {
                        msg.what = 0;
                        msg.obj = json.getString("errmsg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                // A message is sent on every path, so the handler always gets an outcome.
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 将图片转换成Base64编码的字符串,读不出时为 null
     */
    public static String getImageStr(String imgFile) {
        InputStream inputStream = null;
        byte[] data = null;
        try {
            inputStream = new FileInputStream(imgFile);
            // available() serves as the file length, and the whole file is read in one call.
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 编码
        return data == null ? null : Base64.encodeToString(data, Base64.DEFAULT);
    }

    private class MyFaceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and ignores convertView.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_face, null);
            TextView name = view.findViewById(R.id.item_face_name);
            TextView ticket = view.findViewById(R.id.item_face_ticket);
            ImageView image = view.findViewById(R.id.item_face_photo);

            name.setText(data.get(position).getP_Name());
            ticket.setText("票号:" + data.get(position).getSST_TicketBar());
            // With no URL, Glide is not called and the row keeps the layout's default image.
            if (data.get(position).getIDCardImageUrl() != null && !data.get(position).getIDCardImageUrl().equals("")) {
                //加载图片
                Glide.with(activity)
                        .load(data.get(position).getIDCardImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.app_takephoto)
                        .dontAnimate()
                        .into(image);
            }

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap creates a new empty DCIM file for the camera to fill.
                    Uri imageUri = getFileUri(activity, ".jpg");
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    intent.putExtra("ticket", data.get(position).getSST_TicketBar());
                    // The callback gets the entry and its Uri before the camera starts, so the
                    // caller can link the request-1111 result to this entry.
                    callBack.onClick(data.get(position), imageUri);
                    activity.startActivityForResult(intent, 1111);
                }
            });
            return view;
        }
    }

    /**
     * onClick fires on each photo tap before the camera opens; onClickData fires on a successful
     * submit.
     */
    public interface onHttpCallBack {
        public void onClick(FaceBean faceBean, Uri imageUri);

        public void onClickData(ArrayList<FaceBean> data);
    }
}
