/*
 * Detail screen for one record passed in as a Serializable map. onPostCreate fills four text
 * fields from its name, case type, publish time and remark, then adds one centred ImageView per
 * attachment and loads each picture on its own thread. getNetBitmap downloads and decodes an image
 * and zoomImage resizes it to 150 by 184 pixels. asyncloadImage hands the result back to the UI
 * thread through a Handler, which shows the picture or a question-mark placeholder and sets
 * isLoaded. The report button forwards the same map to ZtjbActivity.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.form.TextField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZtryActivity extends AppCompatActivity {
    TextField tf_ztry_ztryxm;
    TextField tf_ztry_ajlx;
    TextField tf_ztry_fbsj;
    TextField tf_ztry_jj;
    LinearLayout ll_ztryzp;
    Button btn_ztryjb;

    HashMap<String, Object> ztry = new HashMap<String, Object>();
    private boolean isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ztry);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The four keys read below go through toString, so each must be present and non-null or a
        // NullPointerException ends onPostCreate.
        ztry = (HashMap<String, Object>) getIntent().getExtras().get("map");
        tf_ztry_ztryxm = (TextField) super.findViewById(R.id.tf_ztry_ztryxm);
        tf_ztry_ajlx = (TextField) super.findViewById(R.id.tf_ztry_ajlx);
        tf_ztry_fbsj = (TextField) super.findViewById(R.id.tf_ztry_fbsj);
        tf_ztry_jj = (TextField) super.findViewById(R.id.tf_ztry_jj);
        ll_ztryzp = (LinearLayout) super.findViewById(R.id.ll_ztryzp);
        btn_ztryjb = (Button) super.findViewById(R.id.btn_ztryjb);
        btn_ztryjb.setOnClickListener(new JbClickListener());

        tf_ztry_ztryxm.setText(ztry.get("name").toString());
        tf_ztry_ajlx.setText(ztry.get("caseTypeStr").toString());
        tf_ztry_fbsj.setText(ztry.get("publishTimeStr").toString());
        tf_ztry_jj.setText(ztry.get("remark").toString());
        if (ztry.containsKey("attachmentList")) {
            if (ztry.get("attachmentList") != null) {
                try {
                    // attachmentList holds JSON array text; wrapping it in an object lets the
                    // lenient org.json parser, which accepts the unquoted key, return it as a
                    // JSONArray. For [{"path":"/a.jpg"}] there is one element, and "/a.jpg" is
                    // appended to the file base address.
                    JSONArray jsonArray = new JSONObject("{attachmentList:" + ztry.get("attachmentList").toString() + "}").getJSONArray("attachmentList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ImageView iv = new ImageView(this);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        iv.setLayoutParams(layoutParams);
                        // Loading starts before the view is added; the bitmap arrives later on the
                        // UI thread, so each view is empty at first.
                        asyncloadImage(iv, "http://files.example/updown" + ((JSONObject) jsonArray.get(i)).getString("path"));
                        layoutParams.gravity = Gravity.CENTER;
                        ll_ztryzp.addView(iv);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private class JbClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClassName(ZtryActivity.this, "com.meltavan.ahjbt.activity.ZtjbActivity");
            Bundle mBundle = new Bundle();
            // The whole map is forwarded so ZtjbActivity can send its id as the report's object
            // id.
            mBundle.putSerializable("map", ztry);
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

    /**
     * Does network I/O, so it must run off the main thread, as asyncloadImage's worker does.
     * Returns null when the path is null, the download throws an IOException or the bytes do not
     * decode.
     */
    public Bitmap getNetBitmap(String storeImagePath) {
        Bitmap bitmap = null;
        if (storeImagePath != null) {
            try {
                URL url = new URL(storeImagePath);
                // The streams use 2048-byte buffers and reads go 1024 bytes at a time; the whole
                // image is held in memory before decoding.
                InputStream is = new BufferedInputStream(url.openStream(), 2048);
                ByteArrayOutputStream byteout = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(byteout, 2048);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
                is.close();
                byte[] bytes = byteout.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    // Every decoded image is resized to a fixed 150 by 184 box.
                    bitmap = zoomImage(bitmap, 150, 184);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Each axis is scaled on its own, so aspect ratio is not kept: 300x368 gets factors 0.5 and
     * 0.5, but 300x300 gets 0.5 and about 0.613, ending at 150x184 and stretched vertically.
     */
    public Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
    }

    private void asyncloadImage(ImageView imageView, String uri) {
        // Created on the calling thread, the UI thread during onPostCreate, so handleMessage runs
        // there and may change the ImageView.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 1 carries the decoded bitmap in obj; what 0 means getNetBitmap returned
                // null.
                if (msg.what == 1) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (imageView != null && uri != null) {
                        imageView.setImageBitmap(bitmap);
                        // isLoaded turns true as soon as any one image finishes, even while others
                        // are still loading.
                        setLoaded(true);
                    }
                } else { // image could not be loaded: show placeholder
                    imageView.setImageResource(R.drawable.questionmark);
                    setLoaded(true);
                }
            }
        };
        Runnable loadPic = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null uri sends no message, so the view stays empty and isLoaded is not
                    // set; any exception here is only printed.
                    if (uri != null) {
                        Bitmap bitmap = getNetBitmap(uri);
                        if (bitmap != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = bitmap;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Each call starts its own thread, one per attachment.
        Thread thread = new Thread(loadPic);
        thread.start();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }
}
