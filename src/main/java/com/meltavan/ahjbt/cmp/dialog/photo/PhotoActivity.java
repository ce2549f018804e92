/*
 * Lets the user take a photo with the camera or pick one from the gallery, optionally recompresses
 * it, and returns the File to the caller along with the caller's own extras. The two click
 * handlers start the external activity. onActivityResult routes by request code to
 * execPhotoAndFinish, which reads the compression extras, calls compressPhoto and finishes with
 * RESULT_OK. photoFile carries the camera's target path from xjClickHandler to the camera result.
 * Compression first downsamples by a sample size computed against the screen, capped at 480×800,
 * then lowers JPEG quality until the bytes fit the size limit.
 */
package com.meltavan.ahjbt.cmp.dialog.photo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.util.DateUtil;
import com.meltavan.ahjbt.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * 照片获取
 */
public class PhotoActivity extends Activity {
	/**
	 * 是否需要压缩照片。默认：true
	 */
	public static final String PARAM_COMPRESS = "compress";
	
	/**
	 * 照片大小。默认：100K
	 */
	public static final String PARAM_COMPRESS_SIZE = "compress_size";
	
	/**
	 * 返回时File的key。
	 */
	public static final String KEY_FILE = "file";
	
	/**
	 * 返回时传递参数的key
	 */
	protected static final String NAME_EXTRA_PHOTO = "photoCode";
	
	/**
	 * Default limit in bytes (102400) when the caller passes no PARAM_COMPRESS_SIZE.
	 */
	private static final int COMPRESS_SIZE = 100 * 1024;	// 100K
	private static final int COMPRESS_WIDTH = 480;			// 480宽
	private static final int COMPRESS_HEIGHT = 800;			// 800高
	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	
	/**
	 * Set when a capture starts and read when the camera returns; the result is ignored if this
	 * file is null or absent.
	 */
	private File photoFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_photo);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// 这几项照片只能实时拍摄，隐藏“相册”按钮
		int photoCode = (int) super.getIntent().getExtras().get(NAME_EXTRA_PHOTO);
		if (photoCode == R.id.if_jdjc_photo1 || photoCode == R.id.if_jdjc_photo2 ||
			photoCode == R.id.if_jdjc_photo3 || photoCode == R.id.if_jdjc_photo4) {
			((Button) super.findViewById(R.id.btn_photo_xc)).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			// An empty gallery result or an unresolved Uri returns without finishing, which leaves
			// this screen open for another try.
			if (data == null) {
				return;
			}
			
			Uri uri = data.getData();
			Map<String, File> photos = FileUtil.uriImg2File(uri);
			if (photos == null || photos.isEmpty()) {
				return;
			}
			
			// Only the first file in the map FileUtil returns is used.
			String key = photos.keySet().iterator().next();
			File file = photos.get(key);
			
			// Gallery images are compressed into a new file in the app's photo folder rather than
			// overwriting the picked image.
			execPhotoAndFinish(file, false);
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
			// resultCode is not checked; a cancelled capture is detected only because the target
			// file was never written.
			if (photoFile == null || !photoFile.exists()) {
				return;
			}
			
			execPhotoAndFinish(photoFile, true);
		}
	}
	
	/**
	 * 从相册获取照片
	 */
	public void xcClickHandler(View v) {
		if (FileUtil.sdcardReady()) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			
			super.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		} else {
			Toast.makeText(this, R.string.message_confirm_sdcard, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 照相
	 */
	public void xjClickHandler(View v) {
		// Cleared first so that a capture that fails to start cannot leave a stale file to be
		// picked up by a later result.
		photoFile = null;
		
		if (FileUtil.sdcardReady()) {
			photoFile = getPhotoSaveFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Android 7.0 及以上通过 MediaStore 生成输出 Uri
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Images.Media.DATA,photoFile.getAbsolutePath());
				// Without storage permission the method returns after a toast and no capture
				// starts, although photoFile is already set.
				if (ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED ) {
					Toast.makeText(PhotoActivity.this, "请开启存储权限", Toast.LENGTH_SHORT).show();
					return;
				}
				Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			}
			
			super.startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(this, R.string.message_confirm_sdcard, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void execPhotoAndFinish(File photoFile, boolean isCamera) {
		Bundle ext = super.getIntent().getExtras();
		// Compression defaults to on when there are no extras or the key is absent.
		boolean compress = (ext == null || !ext.containsKey(PARAM_COMPRESS)) ? true : ext.getBoolean(PARAM_COMPRESS);
		
		if (compress) {
			int compress_size = (ext == null || !ext.containsKey(PARAM_COMPRESS_SIZE)) ? COMPRESS_SIZE : ext.getInt(PARAM_COMPRESS_SIZE);
			
			try {
				// A camera photo is overwritten in place. Any exception is swallowed, and
				// photoFile then keeps the uncompressed input.
				photoFile = compressPhoto(photoFile, isCamera ? photoFile : getPhotoSaveFile(), compress_size);
			} catch (Exception e) {
			}
		}
		
		Intent intent = new Intent();
		intent.putExtras(ext);
		// File is Serializable, so it travels in the result intent under KEY_FILE.
		intent.putExtra(KEY_FILE, photoFile);
		
		super.setResult(RESULT_OK, intent);
		super.finish();
	}
	
	/**
	 * 获取照片保存文件
	 */
	private File getPhotoSaveFile() {
		String path = FileUtil.getAbsolutePathSdcard("/ahjbt/photo/");
		
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// The millisecond timestamp keeps successive captures in distinct files.
		String timestamp = DateUtil.format(new Date(), "yyyy-MM-dd-HH-mm-ss-SSS");
		return new File(path + "plsuper-" + timestamp + ".jpg");
	}
	
	/**
	 * 图片压缩
	 */
	private File compressPhoto(File input, File output, int compress_size) throws IOException {
		// Returns output without writing to it, so the caller may receive a path that does not
		// exist.
		if (input == null || !input.exists() || output == null) {
			return output;
		}
		
		// 获取屏幕的支持的最大尺寸
		DisplayMetrics metrics = new DisplayMetrics();
		super.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Each target is the smaller of the screen and the cap. A 720×1280 screen gives 480×800; a
		// 320×480 screen gives 320×480.
		int reqWidth = metrics.widthPixels < COMPRESS_WIDTH ? metrics.widthPixels : COMPRESS_WIDTH;
		int reqHeight = metrics.heightPixels < COMPRESS_HEIGHT ? metrics.heightPixels : COMPRESS_HEIGHT;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = calculateSampleSize(input, reqWidth, reqHeight);
		
		// Decodes with the sample size so that large images are shrunk while loading rather than
		// afterwards.
		Bitmap bitmap = BitmapFactory.decodeFile(input.getPath(), options);
		byte[] data = doCompress(bitmap, compress_size);
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(output);
			fos.write(data);
			fos.flush();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		
		return output;
	}
	
	private int calculateSampleSize(File input, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(input.getPath(), options);
		
		if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
			// The integer division happens before Math.round, so ratios are floored. A 3000×4000
			// image against 480×800 gives 6 and 5, and the smaller, 5, keeps both sides at least
			// the target size. When only one side exceeds its target, the other ratio can be 0,
			// and a sample size below 1 decodes at full size.
			int widthRatio = Math.round(options.outWidth / reqWidth);
			int heightRatio = Math.round(options.outHeight / reqHeight);
			
			sampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
		}
		
		return sampleSize;
	}
	
	/**
	 * 压缩质量以达到就近的压缩大小
	 */
	private byte[] doCompress(Bitmap bitmap, int compress_size) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		
		// Quality steps 100, 90, … 0 until the JPEG fits. If quality 0 is still too large, the
		// loop breaks at -10 and that last output is returned, even though it exceeds the limit.
		while (baos.toByteArray().length > compress_size) {
			quality -= 10;
			if (quality < 0) {
				break;
			}
			
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		
		return baos.toByteArray();
	}
}
