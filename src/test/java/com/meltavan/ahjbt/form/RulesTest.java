/*
 * Robolectric tests of pieces that run without the fake backend: asset-backed config and
 * dictionary lookups, the form's empty and ID-card field checks, and the local message table
 * created by DBHelper.
 */
package com.meltavan.ahjbt.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.view.ViewGroup;

import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.activity.JdjbActivity;
import com.meltavan.ahjbt.base.cfg.Cfg;
import com.meltavan.ahjbt.base.cfg.Dic;
import com.meltavan.ahjbt.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Rules the jobs rest on that need no backend.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cfgAndDicReadTheirSectionsFromAssets() {
        assertEquals("http://203.0.113.10:6060/AHPLSuper/jhyj/addJdjb.action", Cfg.getCfg("url.jdjb.add"));
        // A missing key falls back to the given default instead of failing.
        assertEquals("none", Cfg.getCfg("missing", "none"));
        assertEquals(9, Dic.getAll("PL_107").size());
        assertEquals("保安服务公司", Dic.getName("PL_107", "101"));
        assertEquals("全面检查", Dic.getName("PL_103", "1"));
        assertEquals("责令限期整改", Dic.getName("PL_037", "101"));
        // An unknown dictionary section gives null. An unknown code in a known section gives the
        // supplied default.
        assertNull(Dic.getAll("PL_999"));
        assertEquals("?", Dic.getName("PL_107", "999", "?"));
    }

    @Test
    public void textFieldEmptyAndIdCardChecksDecideTheForm() {
        // The permissions are granted first so the report form can be set up.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JdjbActivity form = Robolectric.buildActivity(JdjbActivity.class).setup().get();
        TextField content = (TextField) form.findViewById(R.id.tf_jdjb_jbnr);
        // Text of only spaces counts as empty, so the required content field makes the form
        // invalid.
        content.setText("  ");
        assertFalse(form.isValid());
        content.setText("有人翻越围墙");
        assertTrue(form.isValid());

        TextField idcard = new TextField(form);
        idcard.setIdcard(true);
        // With empty input allowed, the added ID field passes while blank and is checked only once
        // text is entered.
        idcard.setAllowEmpty(true);
        ((ViewGroup) content.getParent()).addView(idcard);
        assertTrue(form.isValid());
        // These two numbers differ only in their last character, so the ID-card check alone
        // rejects the first.
        idcard.setText("111111111111111111");
        assertFalse(form.isValid());
        idcard.setText("111111111111111110");
        assertTrue(form.isValid());
    }

    @Test
    public void dbHelperCreatesTMsgFromTheScript() {
        DBHelper helper = new DBHelper(MyApplication.getInstance());
        ContentValues cv = new ContentValues();
        cv.put("fuser", "a");
        cv.put("tuser", "b");
        cv.put("audio", new byte[]{1, 2, 3});
        cv.put("audiosec", 3);
        cv.put("ltsj", 1000L);
        long id = helper.add(DBHelper.T_MSG, cv);

        // The inserted row never sets flag, so this match shows the created table gives new rows
        // flag 0.
        List<ContentValues> rows = helper.query("select * from t_msg where tuser=? and flag=0", "b");
        assertEquals(1, rows.size());
        assertEquals(id, (long) rows.get(0).getAsLong("id"));
        // Three bytes went in, and the row loaded back by id returns all three.
        assertEquals(3, helper.load(DBHelper.T_MSG, (int) id).getAsByteArray("audio").length);
    }
}
