/*
 * Text field whose tap opens a date picker and writes the chosen day back as text formatted with
 * format_d. The picker starts from the current text, parsed with the same pattern, or from now, so
 * format_d must match the text the field holds for that round trip to work.
 */
package com.meltavan.ahjbt.form;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class DateField extends TriggerField {
    /**
     * Pattern used both to format and to parse. init sets it to yyyy-MM-dd when the attribute is
     * missing or empty, but it stays null in layout preview.
     */
    protected String format_d;

    public DateField(Context context) {
        super(context);
        init(context, null);
    }

    public DateField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DateField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * A Date is formatted with format_d and null clears the text. Any other value is shown as its
     * String.valueOf text without being parsed.
     */
    @Override
    public void setRawValue(Object value) {
        if(value == null)
        {
            this.setText("");
        }else if(value instanceof Date)
        {
            this.setText(DateUtil.format((Date)value,format_d));
        }else {
            this.setText(String.valueOf(value));
        }
    }

    @Override
    public void onClick(View v) {
        final Calendar c = Calendar.getInstance();
        c.setTime(getDateFrom());
        DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // clear() zeroes the time fields, so the stored date is midnight of the picked
                // day. monthOfYear is zero-based like Calendar.MONTH, so it goes in unchanged.
                c.clear();
                c.set(Calendar.YEAR,year);
                c.set(Calendar.MONTH,monthOfYear);
                c.set(Calendar.DAY_OF_MONTH,dayOfMonth);

                DateField.this.setText(DateUtil.format(c.getTime(),format_d));
            }
        },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE));
        dpd.show();
    }


    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateField);
        format_d = a.getString(R.styleable.DateField_format_d);
        a.recycle();
        if(format_d == null || "".equals(format_d))
        {
            format_d = "yyyy-MM-dd";
        }
    }

    /**
     * If DateUtil.from yields null for the current text, the picker opens on today.
     */
    private Date getDateFrom() {
        Date d = DateUtil.from(getRawValue(), format_d);
        if(d == null)
        {
            d = new Date();
        }
        return d;
    }


    public String getFormat_d() {
        return format_d;
    }

    /**
     * Changing the pattern does not reformat text already shown.
     */
    public void setFormat_d(String format_d) {
        this.format_d = format_d;
    }
}
