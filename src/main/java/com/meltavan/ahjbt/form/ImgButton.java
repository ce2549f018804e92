/*
 * Button that sends a tap to FormActivity.selectPhoto for the first listed ImageView that has no
 * image yet. Target ids come from the imgIds attribute as pipe-separated id names and are resolved
 * once at construction. Ids that no longer point at an ImageView are dropped on each click.
 */
package com.meltavan.ahjbt.form;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meltavan.ahjbt.R;

import java.util.ArrayList;
import java.util.List;

public class ImgButton extends AppCompatButton implements View.OnClickListener{
    /**
     * Resolved view ids in attribute order. This order decides which empty ImageView is filled
     * first.
     */
    private List<Integer> imgIds;

    public ImgButton(Context context) {
        super(context);
        init(context,null);
    }

    public ImgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ImgButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }


    @Override
    public void onClick(View view) {

        // The cast holds because init registers this listener only when the context is a
        // FormActivity.
        FormActivity activity = (FormActivity)getContext();


        int id = getImageViewFor();

        // 0 means no listed ImageView remains, so nothing is opened.
        if(id != 0) {
            activity.selectPhoto(id);
        }
    }

    protected void init(Context context,AttributeSet attrs)
    {
        // The list is created before initProp because prepareImgIds adds to it.
        imgIds = new ArrayList<Integer>();

        initProp(context,attrs);

        Context ctx = super.getContext();

        if(imgIds.isEmpty() || !(ctx instanceof FormActivity))
        {
            return ;
        }

        setOnClickListener(this);
    }


    protected void initProp(Context context,AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImgButton);

        String val = a.getString(R.styleable.ImgButton_imgIds);

        a.recycle();

        prepareImgIds(val);
    }


    /**
     * 解析以 | 分隔的控件id名称
     */
    private void prepareImgIds(String idStr)
    {
        if(idStr == null || "".equals(idStr))
        {
            return ;
        }

        Resources resources = super.getContext().getResources();
        String packageName = super.getContext().getPackageName();

        // For example, photo1 | photo2 is split on the literal pipe, and each name is trimmed and
        // looked up as an id in the app package. Names that do not resolve (identifier 0) are
        // skipped.
        String[] names = idStr.split("\\|");
        for(String n : names)
        {
            int d = resources.getIdentifier(n.trim(),"id",packageName);
            if(d != 0)
            {
                imgIds.add(d);
            }
        }


    }

    private int getImageViewFor()
    {
        if(imgIds.isEmpty())
        {
            return 0;
        }

        //获取root
        View root = getRootView();
        int size = imgIds.size();

        int cur = 0;
        for(int i = 0;i < size;i++)
        {
            Integer id = imgIds.get(i);
            View v = root.findViewById(id);
            if(!(v instanceof ImageView))
            {
                // Ids that no longer find an ImageView under the root are removed from imgIds for
                // good. i and size step back, so the next entry, now at index i, is not skipped.
                imgIds.remove(i);
                i--;
                size--;
                continue;
            }
            cur = id;
            if(((ImageView)v).getDrawable() == null)
            {
                return id;
            }
        }

        // When every image is filled, the last ImageView id is returned. For example, with [a, b]
        // both holding drawables, b gets replaced.
        return cur;
    }

}
