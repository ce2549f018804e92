/*
 * Image view that acts as a form field whose value is a local image file. A file set through
 * setImage or setFieldValue is decoded, shown and kept in imgFile, and getFieldValue reports it
 * under name while the file exists. The field owns that file: it is deleted when the image is
 * replaced or removed, when a tap removes it with tapRemove on, and when the view is detached from
 * its window. Validation treats a missing file as empty unless allowEmpty is set, and the red
 * error background is drawn only while the view is shown.
 */
package com.meltavan.ahjbt.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.cfg.Cfg;
import com.meltavan.ahjbt.util.CommUtil;
import com.meltavan.ahjbt.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageField extends AppCompatImageView implements IField{

    protected String name;

    /**
     * When true, emptyCheck passes with no image.
     */
    protected boolean allowEmpty = false;
    protected boolean tapRemove = false; //是否点击即可删除
    /**
     * Taken from the autoLoadUrl attribute, or looked up through Cfg with autoLoadUrlKey when that
     * attribute is missing or empty.
     */
    protected String autoLoadUrl;
    protected boolean saveDownLoad = false;
    protected boolean autoHeight = true; //是否自动更新高度

    private Map<String,Object> params;

    /**
     * Current image file. Every path that clears it also deletes it from storage through
     * delImgFile.
     */
    protected File imgFile;

    public ImageField(Context context) {
        super(context);
        init(context,null);
    }

    public ImageField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ImageField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }

    /**
     * Detaching deletes the image file, so the value must be collected before the view leaves the
     * window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        delImgFile();
    }

    /**
     * The result ignores visibility, but marking happens only while the view is shown. A hidden
     * required field with no image returns false without a red background.
     */
    @Override
    public boolean isValid() {
        boolean valid = emptyCheck();
        if(isShow())
        {
            if(!valid)
            {
                markInvalid();
            }else {
                clearInvalid();
            }
        }
        return valid;
    }

    @Override
    public void markInvalid() {
        setBackgroundResource(R.drawable.bg_et_error);
    }

    @Override
    public void clearInvalid() {
        setBackgroundResource(0);
    }

    /**
     * Returns an empty map when the field has no name or the file is gone, and FormActivity then
     * skips the field.
     */
    @Override
    public Map<String, Object> getFieldValue() {
        Map<String,Object> kvs = new HashMap<String,Object>();

        if(name == null || "".equals(name)) {
            return kvs;
        }

        if(imgFile == null || !imgFile.exists())
        {
            return kvs;
        }
        kvs.put(name,imgFile);

        return kvs;
    }

    /**
     * Only the first key equal to name is used. updateImage clears the image on null, loads a File
     * and ignores any other type.
     */
    @Override
    public void setFieldValue(Map<String, Object> kvs) {
        if(kvs == null || kvs.isEmpty())
        {
            return ;
        }

        if(name == null || "".equals(name))
        {
            return ;
        }

        for(String key : kvs.keySet())
        {
            if(name.equals(key))
            {
                Object val = kvs.get(key);
                updateImage(val);
                break;
            }
        }
    }


    public void setImage(File f)
    {
        // The previous image and its file are removed first, so a null, missing or undecodable f
        // still clears the view.
        removeImage();
        if(f == null || !f.exists())
        {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        if(bitmap == null)
        {
            return;
        }

        super.setImageBitmap(bitmap);
        imgFile = f;

        if(autoHeight) {
            // Height is fixed at 160 dp and width follows the bitmap's aspect ratio. An 800 by 600
            // bitmap at a density where 160 dp is 320 px gives a width of 800 * 320 / 600 = 426
            // px. The long cast keeps the product from overflowing int.
            int height = CommUtil.dp2px(160.0f);

            // scale the width by the same factor as the height
            int width = (int) ((long) bitmap.getWidth() * height / bitmap.getHeight());

            // getLayoutParams must be non-null here, which holds once a parent or layout has given
            // the view its params.
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            this.setLayoutParams(layoutParams);
        }
    }

    protected void updateImage(Object val)
    {
        if(val == null)
        {
            removeImage();
            return;
        }

        if(val instanceof File)
        {
            setImage((File)val);
            return;
        }
    }

    /**
     * When autoHeight is on, the size goes back to wrap_content, which undoes the fixed size set
     * by setImage.
     */
    protected void removeImage()
    {
        super.setImageDrawable(null);
        delImgFile();

        if(autoHeight) {
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.setLayoutParams(layoutParams);
        }
    }

    /**
     * imgFile is cleared even when the file was already gone.
     */
    protected void delImgFile()
    {
        if(imgFile != null && imgFile.exists())
        {
            FileUtil.delFileOrDirSdcard(imgFile);
        }
        imgFile = null;
    }

    protected boolean emptyCheck()
    {
        if(allowEmpty)
        {
            return true;
        }
        return imgFile != null && imgFile.exists();
    }


    protected void init(Context context,AttributeSet attrs)
    {
        initProp(context,attrs);
        setStyle();

        //点击即可删除图片？
        if(tapRemove)
        {
            // A tap clears the image and deletes its file.
            this.setClickable(true);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeImage();
                }
            });
        }

    }

    protected void initProp(Context context,AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageField);

        name = a.getString(R.styleable.ImageField_name);

        allowEmpty = a.getBoolean(R.styleable.ImageField_allowEmpty,false);

        tapRemove = a.getBoolean(R.styleable.ImageField_tapRemove,false);

        autoLoadUrl = a.getString(R.styleable.ImageField_autoLoadUrl);
        if(autoLoadUrl == null || "".equals(autoLoadUrl))
        {
            String key = a.getString(R.styleable.ImageField_autoLoadUrlKey);
            if(key != null && !"".equals(key))
            {
                autoLoadUrl = Cfg.getCfg(key);
            }
        }
        params = CommUtil.getParamsFrom(a.getString(R.styleable.ImageField_params));
        saveDownLoad = a.getBoolean(R.styleable.ImageField_saveDownLoad,false);
        autoHeight = a.getBoolean(R.styleable.ImageField_autoHeight,true);


        a.recycle();
    }

    protected void setStyle()
    {
        this.setContentDescription(super.getResources().getString(R.string.app_name));
        // FIT_CENTER keeps the whole image visible at its aspect ratio inside the view bounds.
        this.setScaleType(ScaleType.FIT_CENTER);
    }

    protected boolean isShow()
    {
        // isShown already requires this view and its ancestors to be visible, and the extra check
        // repeats that test for this view alone.
        return super.isShown() && super.getVisibility() == View.VISIBLE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public boolean isSaveDownLoad() {
        return saveDownLoad;
    }

    public void setSaveDownLoad(boolean saveDownLoad) {
        this.saveDownLoad = saveDownLoad;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }
}
