/*
 * Shows the details of one checked ticket. On creation it inflates the layout, then initView
 * splits the "data" intent extra on commas and writes each field into its own labelled TextView;
 * the back row just finishes the activity.
 */
package com.jx.check;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 类描述：检票详情
 */
public class CheckInfoActivity extends Activity {
    private TextView tv_tiket_name,tv_ticket_code,tv_id_name,tv_id_number,tv_ticket_incount,tv_ticket_time,
        tv_ticket_message;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_info);
        initView();
    }

    private void initView(){
        String[] result;
        // Fields are positional: 0 name, 1 code, 2 holder name, 3 ID number, 4 allowed entries, 5
        // valid-until, 6 message. String.split drops trailing empty fields, so "Park,T1,,,2,end,"
        // yields only six items.
        result = getIntent().getStringExtra("data").split(",");
        findViewById(R.id.ll_ticket_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_tiket_name = (TextView)findViewById(R.id.tv_tiket_name);
        tv_ticket_code = (TextView)findViewById(R.id.tv_ticket_code);
        tv_id_name = (TextView)findViewById(R.id.tv_id_name);
        tv_id_number = (TextView)findViewById(R.id.tv_id_number);
        tv_ticket_incount = (TextView)findViewById(R.id.tv_ticket_incount);
        tv_ticket_time = (TextView)findViewById(R.id.tv_ticket_time);
        tv_ticket_message = (TextView)findViewById(R.id.tv_ticket_message);
        // A missing index throws and is caught here, so views filled before it keep their text and
        // the rest keep their layout defaults.
        try {
        tv_tiket_name.setText("名称:"+result[0]);
        tv_ticket_code.setText("编码:"+result[1]);
        // An empty holder name or ID number hides that row instead of showing a bare label.
        if (result[2].equals(""))
            tv_id_name.setVisibility(View.GONE);
        else
            tv_id_name.setText("姓名:"+result[2]);
        if (result[3].equals(""))
            tv_id_number.setVisibility(View.GONE);
        else
            tv_id_number.setText("证件号:"+result[3]);
        tv_ticket_incount.setText("可入人数:"+result[4]);
        tv_ticket_time.setText("有效期至:"+result[5]);
        tv_ticket_message.setText(result[6]);
        } catch (Exception e) {
            e.printStackTrace();
            }
    }
}
