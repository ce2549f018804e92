/*
 * Builds an AlertDialog that lists dictionary (Dic) or national-standard (Gb) entries and reports
 * the chosen entry maps through a single-select or multi-select listener. The setters only store
 * settings. create loads the data and fixes which keys hold the display text and the fact value,
 * so setType and setDicType must be called before create or show. In multi-choice mode, one
 * boolean array shared by the item and button callbacks records the checks, seeded from the
 * checked fact values.
 */
package com.meltavan.ahjbt.cmp.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.cfg.Dic;
import com.meltavan.ahjbt.base.cfg.Gb;
import com.meltavan.ahjbt.cmp.dialog.listener.OnMultiSelectedListener;
import com.meltavan.ahjbt.cmp.dialog.listener.OnSingleSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 弹出框构建者
 */
public final class DialogBuilder {
	public static final int TYPE_DICT = 1;
	public static final int TYPE_GB = 2;
	
	private Context mContext;
	private int mType;
	private String mDicType;
	private String mDisplayName;
	private String mFactName;
	private boolean mMultiChoice = false;
	
	private OnSingleSelectedListener mSingleListener;
	private OnMultiSelectedListener mMultiListener;
	
	private List<Map<String, String>> mDatas;
	private String[] mCheckedItems;
	
	public DialogBuilder(Context context) {
		this.mContext = context;
	}
	
	public AlertDialog create() {
		
		// Any other type, including the default 0, leaves mDatas and the key names unchanged, so a
		// first create shows an empty list.
		switch (mType) {
			case TYPE_DICT:
				mDisplayName = Dic.NAME;
				mFactName = Dic.CODE;
				mDatas = Dic.getAll(mDicType);
				break;
			case TYPE_GB:
				mDisplayName = Gb.NAME;
				mFactName = Gb.VALUE;
				mDatas = Gb.getAll(mDicType);
				break;
			default:
				break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.title_select);
		builder.setIcon(0);
		builder.setCancelable(true);
		
		if (mMultiChoice) {
			// Indexes of selecteds match mDatas because both are built from the same list in the
			// same order.
			final boolean[] selecteds = getSelectedItems();
			
			builder.setMultiChoiceItems(getDisplayValues(), selecteds, new DialogInterface.OnMultiChoiceClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (which >= 0) {
						selecteds[which] = isChecked;
					}
				}
			});
			// Passes the entries whose flag is set, in list order. For example, flags [true,
			// false, true] report items 0 and 2. Nothing is reported when the list was empty or no
			// multi listener is set.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selecteds != null && selecteds.length > 0 && mMultiListener != null) {
						List<Map<String, String>> list = new ArrayList<>();
						
						int i = 0, l = selecteds.length;
						while (i < l) {
							if (selecteds[i]) {
								list.add(mDatas.get(i));
							}
							i++;
						}
						
						mMultiListener.onSelected(list);
					}
				}
			});
			// Reports every entry regardless of which boxes are ticked.
			builder.setNeutralButton("全选", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selecteds != null && selecteds.length > 0 && mMultiListener != null) {
						List<Map<String, String>> list = new ArrayList<>();
						list.addAll(mDatas);
						
						mMultiListener.onSelected(list);
					}
				}
			});
			builder.setNegativeButton("取消", null);
		} else {
			// A tap reports the entry at the tapped index, and AlertDialog dismisses the list
			// after the click.
			builder.setItems(getDisplayValues(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (which >= 0 && mSingleListener != null) {
						mSingleListener.onSelected(mDatas.get(which));
					}
				}
			});
		}
		
		return builder.create();
	}
	
	public void show() {
		create().show();
	}
	
	public DialogBuilder setDicType(String type) {
		this.mDicType = type;
		
		return this;
	}
	
	/**
	 * Each setListener overload also switches the mode, so the last call to setListener or
	 * setMultiChoice decides which kind of dialog create builds.
	 */
	public DialogBuilder setListener(OnSingleSelectedListener listener) {
		this.mSingleListener = listener;
		
		this.mMultiChoice = false;
		
		return this;
	}
	
	public DialogBuilder setListener(OnMultiSelectedListener listener, String[] checkedItems) {
		this.mMultiListener = listener;
		this.mCheckedItems = checkedItems;
		
		this.mMultiChoice = true;
		
		return this;
	}
	
	public DialogBuilder setType(int type) {
		this.mType = type;
		
		return this;
	}
	
	/**
	 * Enabling multi choice without a multi listener gives a dialog whose buttons report nothing.
	 */
	public DialogBuilder setMultiChoice(boolean multiChoice) {
		this.mMultiChoice = multiChoice;
		
		return this;
	}
	
	/**
	 * An entry without the display key produces a null label at its position.
	 */
	private String[] getDisplayValues() {
		if (mDatas == null || mDatas.isEmpty()) {
			return new String[0];
		}

		String[] values = new String[mDatas.size()];
		int i = 0, l = values.length;
		
		while (i < l) {
			Map<String, String> item = mDatas.get(i);
			
			values[i] = item.get(mDisplayName);
			
			i++;
		}
		
		return values;
	}
	
	/**
	 * A flag is true when the entry's fact value equals any checked item. For example, checked
	 * {"02"} against entries "01", "02", "03" gives [false, true, false]. An entry with a null
	 * fact value throws when checked items are given.
	 */
	private boolean[] getSelectedItems() {
		if (mDatas == null || mDatas.isEmpty()) {
			return new boolean[0];
		}
		boolean[] selecteds = new boolean[mDatas.size()];
		
		if (mCheckedItems == null) {
			int i = 0, l = selecteds.length;
			while (i < l) {
				selecteds[i] = false;
				
				i++;
			}
		} else {
			int i = 0, l = selecteds.length;
			while (i < l) {
				Map<String, String> item = mDatas.get(i);
				
				String factValue = item.get(mFactName);
				selecteds[i] = false;		// 默认未选中
				
				int p = 0, pl = mCheckedItems.length;
				while (p < pl) {
					
					if (factValue.equals(mCheckedItems[p])) {
						selecteds[i] = true;
						break;
					}
					
					p++;
				}
				
				i++;
			}
		}
		
		return selecteds;
	}
	
}
