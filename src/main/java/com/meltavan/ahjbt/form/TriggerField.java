/*
 * A text field that responds to taps: it registers itself as its own click listener, and its
 * onClick does nothing, so subclasses override onClick to open a picker or similar.
 */
package com.meltavan.ahjbt.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TriggerField extends TextField implements View.OnClickListener {

    public TriggerField(Context context) {
        super(context);
        init(context, null);
    }

    public TriggerField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TriggerField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void onClick(View view) {
    }

    private void init(Context context, AttributeSet attrs) {
        // Skipped in the layout editor preview, so no listener is set there.
        if (isInEditMode()) {
            return;
        }

        setClickable(true);
        setOnClickListener(this);
    }

}
