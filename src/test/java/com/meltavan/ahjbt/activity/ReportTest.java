package com.meltavan.ahjbt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.form.ImageField;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class ReportTest extends AppTest {

    @Test
    public void jdjbGoesUpWithTextAndPhoto() throws Exception {
        signInGuard();
        JdjbActivity form = start(JdjbActivity.class);
        ((EditText) form.findViewById(R.id.tf_jdjb_jbnr)).setText("仓库门锁被撬");
        takePhoto(form);
        assertNotNull(((ImageField) form.findViewById(R.id.if_jdjb_photo1)).getDrawable());
        form.findViewById(R.id.btn_jdjb).performClick();
        waitFor(form::isFinishing);

        List<Map<String, String>> jb = backend.rows("jb");
        Map<String, String> stored = jb.get(jb.size() - 1);
        assertEquals("仓库门锁被撬", stored.get("content"));
        assertEquals(GUARD_IDCARD, stored.get("idcard"));
        assertTrue(stored.containsKey("jdjb.photo.1"));
    }
}
