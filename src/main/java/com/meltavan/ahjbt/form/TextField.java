/*
 * An EditText form field that carries a name, validates itself, and moves its text into and out of
 * a name-to-value map. Layout attributes set the name and the allowEmpty and idcard flags once
 * during construction, and setters can change them later. isValid runs the empty check and then
 * the ID card check, and it repaints the background only while the view is visible. getFieldValue
 * and setFieldValue both do nothing without a name, so an unnamed field is skipped when a form
 * collects or fills values.
 */
package com.meltavan.ahjbt.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.util.IdCardUtil;

import java.util.HashMap;
import java.util.Map;

public class TextField extends AppCompatEditText implements IField {

    protected Context context;
    protected String name;
    protected boolean allowEmpty = false;
    protected boolean idcard = false;

    public TextField(Context context) {
        super(context);
        init(context, null);
    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public boolean isValid() {
        // Both checks run whatever the visibility, so a hidden field that fails still returns
        // false. Because of &&, the ID card check is skipped once the empty check fails.
        boolean valid = emptyCheck() && idcardCheck();
        // A GONE or INVISIBLE field keeps its current background.
        if (getVisibility() == View.VISIBLE) {
            if (valid) {
                clearInvalid();
            } else {
                markInvalid();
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
        setBackgroundResource(R.drawable.bg_et);
    }

    @Override
    public Map<String, Object> getFieldValue() {
        Map<String, Object> result = new HashMap<>();

        // 必须有name才能收集
        if (name == null || "".equals(name)){
            return result;
        }

        String rawValue = getRawValue();
        // Empty text leaves the key out of the map entirely, while whitespace-only text such as "
        // " is still put in.
        if (rawValue != null && !"".equals(rawValue)) {
            result.put(name, rawValue);
        }

        return result;
    }

    @Override
    public void setFieldValue(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        // 必须有name才能赋值
        if (name == null || "".equals(name)) {
            return;
        }

        // Only the entry whose key equals name is applied. A key that is present but mapped to
        // null clears the text through setRawValue.
        for (String key : data.keySet()) {
            if (name.equals(key)) {
                setRawValue(data.get(key));
                break;
            }
        }
    }

    public String getRawValue() {
        return getText().toString();
    }

    /**
     * Null becomes empty text, a CharSequence is set as is, and other objects go through
     * String.valueOf, so Integer 42 shows as "42".
     */
    public void setRawValue(Object value) {
        CharSequence text = "";

        if (value == null) {
            text = "";
        } else if (value instanceof CharSequence) {
            text = (CharSequence) value;
        } else {
            text = String.valueOf(value);
        }

        setText(text);
    }

    protected boolean emptyCheck() {
        if (allowEmpty) {
            return true;
        }

        String text = getRawValue();
        // Trimming makes whitespace-only input count as empty, so "   " fails unless allowEmpty is
        // true.
        if (text == null || "".equals(text) || "".equals(text.trim())) {
            return false;
        } else {
            return true;
        }
    }

    protected boolean idcardCheck() {
        if(!idcard){
            return true;
        }

        String text = getRawValue();
        // Empty text passes here, so emptiness is judged only by emptyCheck.
        if(text == null || "".equals(text)){
            return true;
        }

        return IdCardUtil.isValid(text);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor preview nothing is read, which leaves name null, both flags false
        // and context unset.
        if (isInEditMode()) {
            return;
        }

        this.context = context;
        initProp(context, attrs);
    }

    private void initProp(Context context, AttributeSet attrs) {
        // Null attrs, as passed by the one-argument constructor, yields the defaults: no name and
        // both flags false.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextField);

        name = ta.getString(R.styleable.TextField_name);
        allowEmpty = ta.getBoolean(R.styleable.TextField_allowEmpty, false);
        idcard = ta.getBoolean(R.styleable.TextField_idcard, false);

        ta.recycle();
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

    public boolean isIdcard() {
        return idcard;
    }

    public void setIdcard(boolean idcard) {
        this.idcard = idcard;
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Only focus is turned off, so typing is blocked but click listeners, as on trigger fields,
     * still fire.
     */
    public void setReadOnly(boolean ro) {
        setFocusable(!ro);
        setFocusableInTouchMode(!ro);
    }

}
