/*
 * Binds a list of Action entries to grid cells, each with an icon, a name and a number badge.
 * getView uses the icon's drawable resource when one is set. Otherwise it starts a background
 * thread that downloads the icon URL, scales it to 150 by 184, and hands it back through a Handler
 * created on the calling thread. saveAndRefreshIf lets callers change an item's number and update
 * its visible badge in place. The isLoaded flag is raised whenever an icon is applied by either
 * path.
 */
package com.meltavan.ahjbt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavan.ahjbt.Action;
import com.meltavan.ahjbt.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * [功能]Grid类型的适配器，只需要继承本类，重载getView方法即可
 *
 */
public class MainAdapter extends BaseAdapter {
    /**
     * Protected so subclasses can inflate their own cell layouts from the same list.
     */
    protected LayoutInflater inflater;
    /**
     * Overwritten on every getView call, so it holds only the most recently bound item. The async
     * loader is passed the item as a parameter instead of reading this field.
     */
    private Action action;
    protected List<Action> actions;
    private boolean isLoaded = false;
    private ImageView img;
    public MainAdapter(Context context, List<Action> actions) {
        this.inflater = LayoutInflater.from(context);
        this.actions = actions;
    }
    @Override
    public int getCount() {
        return actions.size();
    }
    @Override
    public Action getItem(int position) {
        return actions.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.activity_main_item, parent, false);
        }
        action = actions.get(position);
        img = (ImageView) convertView.findViewById(R.id.itemImage);
        // A non-zero resource id takes precedence over any icon URL, so resource icons cause no
        // network work.
        if(action.getIconRes() != 0) {
            img.setImageResource(action.getIconRes());
            isLoaded = true;
        } else if(action.getIconUrl() != null || !"".equals(action.getIconUrl())) {
            asyncloadImage(img, action);
        }
        ((TextView)convertView.findViewById(R.id.itemText)).setText(action.getName());

        int number = action.getNumber();
        TextView tv_new = (TextView) convertView.findViewById(R.id.tv_new);
        tv_new.setText(String.valueOf(number));
        // Zero or negative counts hide the badge. For example, 3 shows "3" and 0 hides it.
        tv_new.setVisibility(number > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Updates the model first so a later getView rebinds the same count. The view update is
     * skipped when the caller passes null, as it does for a cell that is scrolled out.
     */
    public void saveAndRefreshIf(View convertView, int position, int number) {
        getItem(position).setNumber(number);
        if(convertView != null) {
            TextView tv_new = (TextView) convertView.findViewById(R.id.tv_new);
            tv_new.setText(String.valueOf(number));
            tv_new.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the whole response into memory, decodes it and scales it. An IOException is only
     * printed and yields null.
     */
    public Bitmap getNetBitmap(String urlpath){
        Bitmap bitmap=null;
        try {
            if(urlpath != null) {
                URL url=new URL(urlpath);
                InputStream in = new BufferedInputStream(url.openStream(), 2048);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(b, 2048);
                byte[] buffer = new byte[1024];
                int len;
                while((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.flush();
                byte[] data = b.toByteArray();
                bitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
                bitmap=zoomImage(bitmap,150,184);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Width and height are scaled independently, so the aspect ratio is not kept. A 300 by 368
     * source gives factors 0.5 and 0.5 and a 150 by 184 result, while a 300 by 300 source gives
     * 0.5 and about 0.613.
     */
    public Bitmap zoomImage(Bitmap bitmap ,double newWidth , double newHeight){
        // 获取这个图片的宽和高
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }

    private void asyncloadImage(final ImageView imageView, final Action action) {

        final String uri = action.getIconUrl();
        // Bound to the looper of the thread that calls getView, so handleMessage runs there and
        // can touch the ImageView.
        final Handler mHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A what of 1 carries the scaled bitmap in obj. Any other value falls back to the
                // item's placeholder from getNullPic.
                if(msg.what==1)
                {

                        Bitmap bitmap=(Bitmap)msg.obj;
                        if(imageView!=null && uri!=null)
                        {
                            imageView.setImageBitmap(bitmap);
                            isLoaded = true;
                        }
                }else{
                    imageView.setImageResource(action.getNullPic());
                    isLoaded = true;

                }
            }
        };

        //定义线程
        Runnable rb=new Runnable() {
            @Override
            public void run() {
                try {
                    if(uri!=null) {
                        // Runs on the worker thread because it opens a network stream. An
                        // exception here is only printed, so no message is sent and the view keeps
                        // its previous image.
                        Bitmap bitmap =getNetBitmap(uri);
                        if(bitmap!=null)
                        {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj=bitmap;

                            mHandler.sendMessage(msg);
                        }else{
                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        //开启线程
        new Thread(rb).start();
    }


    /**
     * True once any cell has had an icon applied; only setLoaded clears it.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

}
