/*
 * Hosts a two-tab screen: a footer RadioGroup swaps a VerifyFragment or a SettingFragment into
 * R.id.content, and onCreate picks the layout by orientation. In landscape the activity goes
 * fullscreen and also drives a header TextView and a history link whose visibility follows the
 * selected tab. isPortrait is checked again on each tab change, so it decides both which layout is
 * inflated and whether the landscape-only views are touched. The back key goes to
 * DoubleClickExitHelper, and the menu and search keys are swallowed.
 */
package com.pridavan.android_verify_app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;

public class Main2 extends BaseActivity {

    private RadioGroup radioGroup;
    private FragmentManager fragmentManager;
    private RadioButton rbVerify;
    private DoubleClickExitHelper mDoubleClickExitHelper;
    private TextView tvHistory;
    private TextView verifyPoiselect;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, because the framework
        // rejects window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 竖屏使用 main 布局，横屏全屏并使用 main3 布局
        if (isPortrait()) {
            setContentView(R.layout.main);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.main3);
        }
        mDoubleClickExitHelper = new DoubleClickExitHelper(this);
        fragmentManager = getSupportFragmentManager();
        radioGroup = (RadioGroup) findViewById(R.id.verify_main_footer);
        tvHistory = (TextView) findViewById(R.id.verify_history);
        verifyPoiselect = (TextView) findViewById(R.id.verify_poiselect);
        // The history link gets a click handler only in landscape; in portrait tvHistory is looked
        // up but left without one.
        if (!isPortrait()) {
            tvHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(Main2.this, VerifyHistoryActivity.class);
                    startActivity(in);
                }
            });
        }

        // Each selection builds a new fragment instance and replaces whatever is in R.id.content,
        // so tab state is not kept across switches. An unknown id falls back to VerifyFragment and
        // leaves the landscape header unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment fragment = null;
                switch (checkedId) {
                    case R.id.verify_footer_left:
                        fragment = new VerifyFragment();
                        if (!isPortrait()) {
                            tvHistory.setVisibility(View.VISIBLE);
                            verifyPoiselect.setText("验证");
                        }

                        break;
                    case R.id.verify_footer_setting:
                        fragment = new SettingFragment();
                        if (!isPortrait()) {
                            tvHistory.setVisibility(View.GONE);
                            verifyPoiselect.setText("设置");
                        }
                        break;
                    default:
                        fragment = new VerifyFragment();
                        break;
                }
                transaction.replace(R.id.content, fragment);
                transaction.commit();
            }
        });
        // If checking the verify button changes the selection, the listener above also commits a
        // VerifyFragment. The transaction below commits one in every case, so the first tab is
        // shown either way.
        rbVerify = (RadioButton) findViewById(R.id.verify_footer_left);
        rbVerify.setChecked(true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment f = new VerifyFragment();
        transaction.replace(R.id.content, f);
        transaction.commit();
    }

    /**
     * Returns false only for ORIENTATION_LANDSCAPE, so portrait, square and undefined orientations
     * all count as portrait. The log calls do not affect the result.
     */
    public boolean isPortrait() {

        boolean portrait = true;

        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

            Log.i("info", "landscape");

            portrait = false;

        } else if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {

            Log.i("info", "portrait");

        }

        return portrait;
    }

    /**
     * Returning true for the menu and search keys consumes them, so their default handling never
     * runs. Every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return mDoubleClickExitHelper.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
