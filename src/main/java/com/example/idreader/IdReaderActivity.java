/*
 * Activity that powers on the serial ID-card reader, opens it, and shows a card's fields and
 * photo, read once per button press or continuously by a background task. Each decoded photo is
 * also saved to a file. onCreate powers the reader up, binds the views and then opens the reader,
 * and bopen, set only after a successful open, gates both ways of reading. A single read is
 * refused while continuous reading runs (myTask non-null) or when presses come too fast. Stop
 * cancels the task. Exit and onDestroy close the reader and cancel the task, and onDestroy also
 * cuts power.
 */
package com.example.idreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daqsoft.ds_alpspda.R;
import com.example.idreader.util.FileUtils;
import com.example.idreader.util.PowerUtil;
import com.example.idreader.util.TimeUtils;
import com.example.idreader.util.ToastUtils;
import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.IDCardReaderFactory;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

import java.util.HashMap;
import java.util.Map;

public class IdReaderActivity extends Activity implements View.OnClickListener {

	private TextView textViewName;
	private TextView textViewSex;
	private TextView textViewNation;
	private TextView textViewBirthday;
	private TextView textViewAddress;
	private TextView textViewPIDNo;
	private TextView textViewGrantDept;
	private TextView textViewUserLife;
	private TextView textViewStatus;

	private ImageView imageViewPhoto;
	private Button btn_clear;

	private Button buttonReadCard;
	private Button buttonExit;
	private IDCardReader idCardReader = null;
	private MediaPlayer player;
	private Button buttonCycleReadCard; // 连续开始读卡
	private Button buttonStopCycle; // 停止连读

	/**
	 * Non-null exactly while continuous reading is active; single reads and a second cycle start
	 * are refused while it is set.
	 */
	private MyTask myTask;
	private String tag="devuser";
	private final String idSerialName = "/dev/ttyS2";
	private final int idBaudrate = 115200;
	/**
	 * Becomes true only after open(0) succeeds and the 500 ms pause finishes; both reading paths
	 * check it.
	 */
	private boolean bopen = false;
	private static final long TIME_INTERVAL = 1000L;
	private static boolean thread_flag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdtdemo_main);
		PowerUtil.power("1");// 上电

		initView();

		// onCreate already runs on the UI thread, so the Runnable runs at once: the open,
		// including its 500 ms pause, finishes before onCreate returns.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OnBnOpen(); // 打开读卡器
			}
		});
	}

	/**
	 * Must run before OnBnOpen, which writes to textViewStatus.
	 */
	public void initView() {
		player = MediaPlayer.create(this, R.raw.success); // 初始化音频播放器

		buttonExit = (Button) findViewById(R.id.buttonExit);
		buttonReadCard = (Button) findViewById(R.id.buttonReadCard);
		buttonCycleReadCard = (Button) findViewById(R.id.buttonCycleReadCard);
		buttonStopCycle = (Button) findViewById(R.id.buttonStopCycle);
		btn_clear = (Button) findViewById(R.id.btn_clear);

		textViewName = (TextView) findViewById(R.id.textViewName);
		textViewSex = (TextView) findViewById(R.id.textViewSex);
		textViewNation = (TextView) findViewById(R.id.textViewNation);
		textViewBirthday = (TextView) findViewById(R.id.textViewBirthday);
		textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		textViewPIDNo = (TextView) findViewById(R.id.textViewPIDNo);
		textViewGrantDept = (TextView) findViewById(R.id.textViewGrantDept);
		textViewUserLife = (TextView) findViewById(R.id.textViewUserLife);
		textViewStatus = (TextView) findViewById(R.id.textViewStatus);

		imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);

		buttonReadCard.setOnClickListener(this);
		buttonExit.setOnClickListener(this);
		buttonCycleReadCard.setOnClickListener(this);
		buttonStopCycle.setOnClickListener(this);
		btn_clear.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buttonReadCard) {
			// Checked first so a manual read cannot overlap the background loop on the same
			// reader.
			if (myTask != null) {
				ToastUtils.showToastShort(IdReaderActivity.this,
						getString(R.string.toast_cycle_info));
				return;
			}
			if (TimeUtils.isFastClick()) {
				ToastUtils.showToastShort(IdReaderActivity.this,
						getString(R.string.toast_operation_info));
				return;
			}
			// If the open failed, a press just returns without any message.
			if (!bopen)
				return;
			// The result is ignored; only ret from readCardEx decides whether the fields are
			// shown.
			Authenticate();
			try {
				// This read runs on the UI thread, so the screen waits for it to finish.
				int ret = idCardReader.readCardEx(0, 1);
				IDCardInfo idCardInfo = idCardReader.getLastIDCardInfo();
				OnBnRead(idCardInfo, ret);
			} catch (IDCardReaderException e) {
				e.printStackTrace();
			}
		}
		// 连续读卡
		else if (id == R.id.buttonCycleReadCard) {
			if (myTask != null) {
				ToastUtils.showToastShort(IdReaderActivity.this,
						getString(R.string.toast_cycle_info));
				return;
			}
			if (myTask == null) {
				myTask = new MyTask();
				myTask.execute(0);
			}
		} else if (id == R.id.buttonStopCycle) { // 停止读卡
			cancelTask();
		} else if (id == R.id.buttonExit) {
			// finish() later triggers onDestroy, which closes the reader again, cancels the
			// already cleared task and cuts power.
			OnBnClose();
			cancelTask(); // 停止读卡功能
			finish();
		} else if (id == R.id.btn_clear) { // 清空
			// Clearing resets the photo to the default drawable and empties every text field,
			// including the status line.
			imageViewPhoto.setImageResource(R.drawable.photo);
			textViewName.setText("");
			textViewSex.setText("");
			textViewNation.setText("");
			textViewBirthday.setText("");
			textViewAddress.setText("");
			textViewPIDNo.setText("");
			textViewGrantDept.setText("");
			textViewUserLife.setText("");
			textViewStatus.setText("");
		}
	}

	private class MyTask extends AsyncTask<Integer, Integer, Void> {

		/**
		 * Set on the worker thread and read by onProgressUpdate on the UI thread for the same
		 * pass.
		 */
		IDCardInfo idCardInfo = null; // 身份证信息类
		int ret = 0;

		@Override
		protected Void doInBackground(Integer... params) {
			while (true) {
				Log.e("Task","doInBackground: 1");
				// Because bopen is checked each pass, starting a cycle before a successful open
				// makes the task end at once.
				if (!bopen || myTask == null || myTask.isCancelled()) { // 读卡器未打开，或任务为null或已取消
					return null;
				}
				try {
					Authenticate();
					// If readCardEx throws, the loop still pauses 200 ms before it retries, so it
					// does not busy-loop while no card is present.
					ret = idCardReader.readCardEx(0, 1);
					idCardInfo = idCardReader.getLastIDCardInfo(); // 获取读卡器上次读的信息
					// Published after every read that does not throw, whatever ret is; OnBnRead
					// ignores results other than 1.
					publishProgress(0); // 读出信息后，开始执行回调
				} catch (IDCardReaderException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.e("Task","onProgressUpdate: ");
			// Runs on the UI thread, so updating the views here is allowed.
			OnBnRead(idCardInfo, ret);
		}
	}

	private void cancelTask() {
		if (myTask != null) {
			// cancel(true) interrupts the worker: an interrupt during the sleep is caught, and the
			// next pass sees myTask null and returns.
			myTask.cancel(true); // 取消线程
			myTask = null;
		}
	}

	public void OnBnOpen() {
		try {
			LogHelper.setLevel(2);
			Map idrparams = new HashMap(); // 创建HashMap对象
			idrparams.put("param.key.serialname", idSerialName);
			idrparams.put("param.key.baudrate", idBaudrate);
			idCardReader = IDCardReaderFactory.createIDCardReader(this, TransportType.SERIALPORT, idrparams);
			if (null != idCardReader) {
				idCardReader.open(0);
				Thread.sleep(500);
				// Reached only when open(0) did not throw; a failure leaves the status text
				// unchanged and only logs the error codes.
				textViewStatus.setText(getString(R.string.idreader_state));
				bopen = true;
			}
		} catch (IDCardReaderException e) {
			LogHelper.d(getString(R.string.connect_fail) + ": "
					+ e.getErrorCode() + "\n" + getString(R.string.error_info) + ": " + e.getMessage() + "\n" + getString(R.string.error_code)
					+ e.getInternalErrorCode());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds and then selects a card, and reports a reader exception as false instead of throwing
	 * it.
	 */
	public boolean Authenticate() {
		try {
			idCardReader.findCard(0);
			idCardReader.selectCard(0);
			return true;
		} catch (final IDCardReaderException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void OnBnRead(IDCardInfo idCardInfo, int ret) {
		// Only a ret of 1 fills the views; for other values the previous card's data stays on
		// screen.
		if (ret == 1) {
			// 设置对应Textview的信息
			textViewName.setText(getString(R.string.sdtname) + idCardInfo.getName());
			textViewSex.setText(getString(R.string.sdtsex) + idCardInfo.getSex());
			textViewNation.setText(getString(R.string.sdtnation) + idCardInfo.getNation());
			textViewBirthday.setText(getString(R.string.sdtbirthday) + idCardInfo.getBirth());
			textViewAddress.setText(getString(R.string.sdtaddress) + idCardInfo.getAddress());
			textViewPIDNo.setText(getString(R.string.sdtpidno) + idCardInfo.getId());
			textViewGrantDept.setText(getString(R.string.sdtgrantdept) + idCardInfo.getDepart());
			textViewUserLife.setText(getString(R.string.sdtuserlife) + idCardInfo.getValidityTime());
			if (idCardInfo.getPhotolength() > 0) {
				byte[] buf = new byte[WLTService.imgLength];
				// wlt2Bmp fills buf, sized WLTService.imgLength, and returns 1 on success;
				// otherwise the old photo stays shown.
				if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
					Bitmap bitmap;
					bitmap = IDPhotoHelper.Bgr2Bitmap(buf);  // 将Bgr图像转换为Bitmap
					imageViewPhoto.setImageBitmap(bitmap);

					// Saving happens on the UI thread for every decoded photo, in both single and
					// continuous modes, and the returned path is only logged.
					String imgpath =FileUtils.saveImg(bitmap,IdReaderActivity.this);

					LogHelper.d("save_path: "+imgpath);
				}
			}

			// The sound plays for every read with ret 1, even when no photo was decoded.
			player.start(); // 播放音频
		}
	}

	public void OnBnClose() {
		try {
			// Nothing to close if the factory returned null.
			if (idCardReader != null)
				idCardReader.close(0);
		} catch (IDCardReaderException e) {
			LogHelper.d(getString(R.string.close_fail)+ ": " + e.getErrorCode() + "\n" + getString(R.string.error_info) + ": " + e.getMessage()
					+ "\n" + getString(R.string.error_code) + e.getInternalErrorCode());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the reader before the task is cancelled and power is cut.
		OnBnClose(); // 关闭读卡器
		cancelTask(); // 取消读卡任务
		PowerUtil.power("0"); // 掉电
	}

}
