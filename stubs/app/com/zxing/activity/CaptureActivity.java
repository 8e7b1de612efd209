// 外部库的替身（stand-in）：二维码扫描界面 com.zxing.activity.CaptureActivity（原为摄像头取景扫描）。
// 替身不打开摄像头，而是读取一张图片代替摄像头画面：
//   <外部存储的应用文件目录>/scan.png（getExternalFilesDir(null)），没有外部存储时用 <应用文件目录>/scan.png（getFilesDir()）。
// 用 zxing core 解码，成功后按 WebActivity 的读取方式打开 ui.WebActivity（Bundle "result"，
// 文本的 UTF-8 字节按 ISO-8859-1 存放，WebActivity 会再转回）；图片里没有码时提示并留在本页，点击页面重试。
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrivo.app.R;
import com.fenrivo.ui.WebActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

	public static final String SCAN_FILE_NAME = "scan.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView hint = new TextView(this);
		hint.setText(R.string.td_code_title);
		hint.setGravity(Gravity.CENTER);
		hint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan();
			}
		});
		setContentView(hint);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A camera scanner would start its preview here; this stub instead rescans the image file
		// on every resume. Without the file or a readable code, it only shows the toast and stays
		// open.
		scan();
	}

	/** 代替摄像头画面的图片 */
	public File getScanFile() {
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		return new File(dir, SCAN_FILE_NAME);
	}

	private void scan() {
		String text = decode(getScanFile());
		if (text == null) {
			Toast.makeText(this, R.string.td_code_message, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Bundle bundle = new Bundle();
			bundle.putString("result", new String(text.getBytes("UTF-8"), "ISO-8859-1"));
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解码图片中的条码/二维码，没有图片或没有码时返回 null
	 */
	private String decode(File file) {
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
			return result.getText();
		} catch (Exception e) {
			Log.d("CaptureActivity", "未识别到条码: " + e);
			return null;
		}
	}
}
