/*
 * Shows a logout confirmation naming the current site, with an optional control for switching to
 * another site. The constructor stores content and activity, parses the site list from SpFile key
 * "sites" through SiteBean.setSiteBean, and only then calls showNoticeDialog, which reads all
 * three static fields. Confirm dismisses and calls onClick; cancel only dismisses. The site
 * control closes this dialog and opens SitesDialog with the same list. Picking a site there writes
 * the login flag and the site's id, code and name into SpFile, and this dialog is not reopened.
 */
package com.jx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jx.bean.SiteBean;
import com.jx.check.R;
import com.jx.check.SitesDialog;
import com.jx.util.SpFile;

import java.util.ArrayList;

public class ExitDialog2 {

    private static Dialog mWaitingDialog;
    private static Activity activity;
    private static TextView text;
    private static TextView cancle;
    private static TextView text_msg;
    private static TextView sure;
    private static TextView text_site;
    private static String content;

    private static ArrayList<SiteBean> beans;

    public ExitDialog2(String content, Activity activity, onHttpCallBack callBack){
        this.content=content;
        this.activity=activity;
        // The list is loaded before showNoticeDialog because the site control's visibility depends
        // on beans.size().
        beans = SiteBean.setSiteBean(SpFile.getString("sites"));
        showNoticeDialog(callBack);
    }

    public static void showNoticeDialog(final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notice_site, null);
        text = (TextView) view.findViewById(R.id.dialog_notice_content);
        text_msg = (TextView) view.findViewById(R.id.dialog_notice_msg);
        text_site = (TextView) view.findViewById(R.id.dialog_site_msg);
        cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
        sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
        if (content.equals("终端IP无效")) {
            text.setText("请检查终端IP");
        }
        // The content is wrapped in parentheses, so "North" shows as "(North)".
        text_site.setText("("+content+")");
        text.setVisibility(View.GONE);
        // The message is fixed here; the caller's text only appears in the site line.
        text_msg.setText("是否退出登录?");
        cancle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mWaitingDialog.dismiss();

            }
        });
        sure.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mWaitingDialog.dismiss();

                callBack.onClick();

            }
        });

        // switching sites only makes sense with more than one site
        if(beans.size()<=1)
            view.findViewById(R.id.dialog_site_img).setVisibility(View.GONE);
        // The listener is attached even when the control is hidden; a GONE view receives no
        // clicks.
        view.findViewById(R.id.dialog_site_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        mWaitingDialog.dismiss();
                        // Passing the same list means a site ticked in SitesDialog stays ticked in
                        // beans.
                        new SitesDialog(beans, activity, new SitesDialog.onHttpCallBack() {
                            @Override
                            public void onCancle() {

                            }

                            @Override
                            public void onClick(SiteBean site) {
                                // These writes happen only on a site pick; closing SitesDialog any
                                // other way leaves SpFile unchanged.
                                SpFile.putBoolean("login", true);
                                SpFile.putString("id", site.getSiteid());
                                // The site path is stored with a leading slash, so sitecode "A01"
                                // becomes "/A01".
                                SpFile.putString("site", "/" + site.getSitecode());
                                SpFile.putString("sitename",site.getName());
                            }
                        });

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
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing())
            mWaitingDialog.show();
    }

    public static void dissmissNoticeDialog() {

        // This needs a prior showNoticeDialog; mWaitingDialog starts null.
        if (mWaitingDialog.isShowing())
            mWaitingDialog.dismiss();
    }

    public interface onHttpCallBack {

        void onClick();
    }

}
