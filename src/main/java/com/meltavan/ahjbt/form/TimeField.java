/*
 * A tap-to-pick field for a time of day, kept as text in a configurable pattern that defaults to
 * "HH:mm:ss". Clicking parses the current text with that pattern to seed a 24-hour
 * TimePickerDialog, falling back to the current time. The chosen hour and minute are then
 * formatted back into the text. Date values passed in through setFieldValue are formatted with the
 * same pattern.
 */
package com.meltavan.ahjbt.form;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class TimeField extends TriggerField {

    protected String format_t;

    public TimeField(Context context) {
        super(context);
        init(context, null);
    }

    public TimeField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimeField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void setRawValue(Object value) {
        if (value == null) {
            setText("");
        } else if (value instanceof Date) {
            setText(DateUtil.format((Date) value, format_t));
        } else {
            setText(String.valueOf(value));
        }
    }

    @Override
    public void onClick(View view) {
        final Calendar cal = Calendar.getInstance();
        // getDateFrom never returns null, so the picker always has a starting hour and minute.
        cal.setTime(getDateFrom());
        (new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Clearing first leaves only hour and minute set, so seconds and date fields from
                // the earlier value do not carry into the formatted text.
                cal.clear();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                setText(DateUtil.format(cal.getTime(), format_t));
            }

        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true)).show();
    }

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimeField);
        format_t = ta.getString(R.styleable.TimeField_format_t);
        ta.recycle();

        // A missing or empty attribute falls back to the default pattern. In edit mode this step
        // is skipped and format_t stays null.
        if (format_t == null || "".equals(format_t)) {
            format_t = "HH:mm:ss";
        }
    }

    private Date getDateFrom() {
        // When DateUtil.from gives null, the picker opens at the current time instead.
        Date result = DateUtil.from(getRawValue(), format_t);
        return result == null ? new Date() : result;
    }

    public String getFormat_t() {
        return format_t;
    }

    /**
     * Changing the pattern does not reformat text already shown; later parsing and formatting use
     * the new pattern.
     */
    public void setFormat_t(String format) {
        this.format_t = format;
    }

}
