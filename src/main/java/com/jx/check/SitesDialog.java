/*
 * Shows a list of SiteBean entries, each with a checkbox, and reports the chosen site through
 * onHttpCallBack. The constructor stores the list and activity in static fields before calling
 * showNoticeDialog, and the adapter reads those same statics. Selection is kept in each bean's
 * isCheck flag rather than in the views. The dialog stores the caller's list reference, so flags
 * changed here stay on the caller's beans after the dialog closes. The choose button scans the
 * flags, passes on the first checked bean and dismisses, or shows a toast when none is checked.
 */
package com.jx.check;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jx.bean.SiteBean;

import java.util.ArrayList;

public class SitesDialog {

    private static Dialog mWaitingDialog;
    private static Activity activity;
    private static TextView tvChose;
    private static ListView listView;
    private static EditText text;
    private static TextView cancle;
    private static TextView sure;
    private static TextView ticketInfo;
    private static ArrayList<SiteBean> beans;
    private static LinearLayout llSites;
    private static ImageView ivCheckReduce;
    private static ImageView ivCheckAdd;

    public SitesDialog(ArrayList<SiteBean> beans, Activity activity,onHttpCallBack callBack){

        this.activity=activity;
        this.beans=beans;
        showNoticeDialog(callBack);
    }


    public static void showNoticeDialog(final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_sites, null);
        llSites = (LinearLayout) view.findViewById(R.id.ll_site);
        listView = (ListView) view.findViewById(R.id.lv_data);
        // The adapter count comes from beans, so the list must be set before this line.
        listView.setAdapter(new myadapter());

        tvChose = (TextView) view.findViewById(R.id.tv_site_chose);


        tvChose.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Returns the first checked bean in list order, and the callback runs before
                // dismissal.
                for (SiteBean bean:beans){
                    if(bean.getIsCheck()){
                        callBack.onClick(bean);
                        mWaitingDialog.dismiss();

                        return;
                    }
                }
                // When nothing is checked, the dialog stays open.
                Toast.makeText(activity, "请选择站点",Toast.LENGTH_SHORT).show();

            }
        });

        mWaitingDialog.setContentView(view);

        // 获得当前窗体
        final Window window = mWaitingDialog.getWindow();
        // 获得窗体的属性
        WindowManager.LayoutParams params = window.getAttributes();

        Display display = activity.getWindowManager().getDefaultDisplay();
        // 设置窗体宽度为屏幕宽度的80%
        params.gravity = Gravity.CENTER;
        params.width = (int) (display.getWidth() * 0.80);
        // 将属性设置给窗体
        window.setAttributes(params);

        window.setBackgroundDrawableResource(R.color.transparent);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        // The back key closes the dialog without calling either callback method.
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing())
            mWaitingDialog.show();
    }

    /**
     * This assumes a dialog was shown before; mWaitingDialog starts null.
     */
    public static void dissmissNoticeDialog() {

        if (mWaitingDialog.isShowing())
            mWaitingDialog.dismiss();
    }

    public interface onHttpCallBack {
        void onCancle();

        void onClick(SiteBean bean);
    }
    private static class myadapter extends BaseAdapter {

        @Override
        public int getCount() {

            return beans.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view=activity.getLayoutInflater().inflate(R.layout.item_site,null);
            TextView tv=((TextView)view.findViewById(R.id.tv_site_name));
            tv.setText(beans.get(position).getName());
            CheckBox cb=( (CheckBox)view.findViewById(R.id.cb_check));
            // The initial state is set before the listener is attached, so binding a row does not
            // fire onCheckedChanged.
            cb.setChecked(beans.get(position).getIsCheck());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // only one site can be checked at a time
                    for (SiteBean bean:beans){
                        bean.setIsCheck(false);
                    }
                    // For example, with A checked, ticking B clears A and sets B; unticking B
                    // clears everything, leaving no selection.
                    beans.get(position).setIsCheck(isChecked);
                    // Redraws every row so that the boxes of cleared beans show unchecked.
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }

}
