/*
 * Grid adapter that inflates a horizontal cell layout and binds only each Action's icon resource
 * and name, reusing the parent's list and inflater. Icon URLs and the number badge are ignored, so
 * no download thread is started.
 */
package com.meltavan.ahjbt.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavan.ahjbt.Action;
import com.meltavan.ahjbt.R;

import java.util.List;

/**
 * [功能]横向类型的Grid适配器
 * <br>
 *
 */
public class MainAdapterH extends MainAdapter {
    public MainAdapterH(Context context, List<Action> actions) {
        super(context, actions);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.activity_main_item_h, parent, false);
        }
        Action action = actions.get(position);
        ((ImageView)convertView.findViewById(R.id.itemImage)).setImageResource(action.getIconRes());
        ((TextView)convertView.findViewById(R.id.itemText)).setText(action.getName());
        return convertView;
    }
}
