/*
 * Tap-to-choose field backed by a dictionary dialog. The visible text holds the chosen names,
 * while factValue holds the matching codes and is reported under a second key, factName. A click
 * builds a DialogBuilder for dictionary type code in single or multi choice, and the listener
 * writes names through TriggerField's setRawValue and codes into factValue. getFieldValue and
 * setFieldValue extend the parent's key with this second pair, so one form map carries both the
 * display text and the codes.
 */
package com.meltavan.ahjbt.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.cmp.dialog.DialogBuilder;
import com.meltavan.ahjbt.cmp.dialog.listener.OnMultiSelectedListener;
import com.meltavan.ahjbt.cmp.dialog.listener.OnSingleSelectedListener;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DictField extends TriggerField{

    /**
     * Dictionary type handed to the dialog through setDicType.
     */
    protected String code;

    protected String factName;
    protected String factValue;

    protected boolean multiChoice; //是否多选？默认不多选

    /**
     * Separator between codes in factValue, also used to split factValue back into codes that
     * preselect items in the dialog.
     */
    protected String factValueSplit;
    /**
     * Separator between names in the displayed text.
     */
    protected String textSplit;


    /**
     * The factName pair is added only when both factName and factValue are non-empty, so a field
     * with no chosen code reports only the parent's entries.
     */
    @Override
    public Map<String, Object> getFieldValue() {
        Map<String, Object> map = super.getFieldValue();
        if(factName == null || "".equals(factName))
        {
            return map;
        }
        if(factValue == null || "".equals(factValue))
        {
            return map;
        }
        map.put(factName,factValue);
        return map;
    }

    /**
     * size counts the keys to look for, one for name and one for factName, and the scan stops once
     * that many have matched. For example, with name and factName both set and a map holding both
     * keys plus others, the loop breaks after the second match. A null value under factName
     * becomes an empty string.
     */
    @Override
    public void setFieldValue(Map<String, Object> fmap) {
        if(fmap == null || fmap.isEmpty())
        {
            return ;
        }
        int size = 0;
        if(name != null && !"".equals(name))
        {
            size++;
        }

        if(factName != null && !"".equals(factName))
        {
            size++;
        }
        if(size <= 0)
        {
            return ;
        }

        int found = 0;
        for(String key : fmap.keySet())
        {
            if(name != null && name.equals(key))
            {
                setRawValue(fmap.get(key));
                found++;
            }else if(factName != null && factName.equals(key))
            {
                Object val = fmap.get(key);
                if(val == null)
                {
                    factValue = "";
                }else {
                    factValue = String.valueOf(val);
                }
                found++;
            }

            if(found >= size)
            {
                break;
            }
        }
    }


    public DictField(Context context) {
        super(context);
        init(context, null);
    }

    public DictField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DictField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    @Override
    public void onClick(View v) {
        DialogBuilder dialog = new DialogBuilder(context).setType(DialogBuilder.TYPE_DICT).setDicType(code);
        if(multiChoice)
        {
            String[] codes = null;
            if(factValue != null && !"".equals(factValue))
            {
                // split reads factValueSplit as plain text. The parts preselect items in the dialog.
                codes = factValue.split(Pattern.quote(factValueSplit));
            }
            dialog.setListener(new OnMultiSelectedListener() {
                @Override
                public void onSelected(List<Map<String, String>> results) {
                    // An empty selection clears both the text and the codes.
                    if(results == null || results.isEmpty())
                    {
                        DictField.super.setRawValue("");
                        factValue = "";
                    }else {
                        // Each name and code is followed by its separator, then the trailing
                        // separator is cut off. Results A/1 and B/2 with comma separators give the
                        // text A,B and the factValue 1,2.
                        StringBuilder texts = new StringBuilder();
                        StringBuilder vals = new StringBuilder();
                        for(Map<String,String> result : results)
                        {
                            texts.append(result.get("dic_name")).append(textSplit);
                            vals.append(result.get("dic_code")).append(factValueSplit);
                        }
                        DictField.super.setRawValue(texts.subSequence(0,texts.length() - textSplit.length()));
                        factValue = vals.substring(0,vals.length() - factValueSplit.length());
                    }
                }
            },codes);
        }else {
            dialog.setListener(new OnSingleSelectedListener() {
                @Override
                public void onSelected(Map<String, String> result) {
                    // Single choice replaces both the text and the code with the chosen entry's
                    // dic_name and dic_code.
                    DictField.super.setRawValue(result.get("dic_name"));
                    factValue = result.get("dic_code");
                }
            });
        }

        dialog.show();
    }

    private void init(Context context, AttributeSet attrs) {
        // In layout preview init returns at once, so the separators stay null.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DictField);
        code = a.getString(R.styleable.DictField_code);
        factName = a.getString(R.styleable.DictField_factName);
        factValue = a.getString(R.styleable.DictField_factValue);

        multiChoice = a.getBoolean(R.styleable.DictField_multiChoice,false);

        factValueSplit = a.getString(R.styleable.DictField_factValueSplit);
        textSplit = a.getString(R.styleable.DictField_textSplit);

        a.recycle();

        // Only a missing attribute gets the comma default. An empty string is kept as it is.
        if(factValueSplit == null)
        {
            factValueSplit = ",";
        }

        if(textSplit == null)
        {
            textSplit = ",";
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFactName() {
        return factName;
    }

    public void setFactName(String factName) {
        this.factName = factName;
    }

    public String getFactValue() {
        return factValue;
    }

    public void setFactValue(String factValue) {
        this.factValue = factValue;
    }
}
