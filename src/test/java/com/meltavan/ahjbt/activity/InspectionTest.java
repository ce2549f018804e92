/*
 * Drives the police inspection flow from MainGAActivity: unit types, a searchable unit list, then
 * the JdjcActivity form prefilled with the unit's data and a recheck flag (sffc). The form is
 * filled through dictionary dialogs, text and photos and then submitted, and the test checks the
 * row it adds to supervise. A unit with open fix orders shows a count badge in the list and
 * prompts for a recheck when opened. Accepting sets sffc to 1 and links the new row to the fix
 * order's id, which clears the badge. Helpers chain grid taps, read the list, pick dictionary
 * items and press dialog buttons.
 */
package com.meltavan.ahjbt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.form.DictField;
import com.meltavan.ahjbt.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InspectionTest extends AppTest {
    /**
     * The name of the only unit under type 0 in the seeded data.
     */
    private static final String UNIT = "安徽金盾保安服务有限公司";

    @Test
    public void policeRecordsAnInspectionOfAUnit() throws Exception {
        signInPolice();
        MainGAActivity main = start(MainGAActivity.class);
        // tap returns the same activity, so next can pick up the screen it started.
        BjcdwlxActivity types = next(tap(main, R.id.gv_jdjc, 0), BjcdwlxActivity.class);
        BjcdwlbActivity list = next(tap(types, R.id.gv_bjcdwlx, 0), BjcdwlbActivity.class);
        waitFor(() -> names(list).size() == 1);
        assertEquals(UNIT, names(list).get(0));
        // One search filter empties the list and another brings the unit back, so the list is
        // refiltered by the server on each search.
        search(list, "医院");
        waitFor(() -> names(list).isEmpty());
        search(list, "金盾");
        waitFor(() -> names(list).size() == 1);

        JdjcActivity form = next(tap(list, R.id.gv_bjcdwlb, 0), JdjcActivity.class);
        // The form has finished loading its unit once sffc reads 0, which means no recheck is
        // pending.
        waitFor(() -> "0".equals(text(form, R.id.tf_jdjc_sffc)));
        assertEquals("保安服务公司", text(form, R.id.dict_jdjc_bjcdwlx));
        assertEquals(UNIT, text(form, R.id.tf_jdjc_bjcdwmc));
        assertEquals("合肥市瑶海区长江东路88号", text(form, R.id.tf_jdjc_bjcdwdz));
        // jczl item 1 is stored as 2. jcnr items 0 and 1 show their labels joined by 、 and are
        // stored as 1、2.
        pick(form, R.id.dict_jdjc_jczl, 1);
        pick(form, R.id.dict_jdjc_jcnr, 0, 1);
        assertEquals("保安服务许可证及备案情况、保安员持证上岗情况", text(form, R.id.dict_jdjc_jcnr));
        ((EditText) form.findViewById(R.id.tf_jdjc_czwt)).setText("两名保安员未持证上岗");
        // cllx item 0 makes tf_jdjc_zgts visible and is stored as 101.
        pick(form, R.id.dict_jdjc_cllx, 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.tf_jdjc_zgts).getVisibility());
        ((EditText) form.findViewById(R.id.tf_jdjc_zgts)).setText("15");
        ((EditText) form.findViewById(R.id.tf_jdjc_jcry2)).setText("jc002");
        // One photo is refused with a toast, and nothing reaches supervise; the second photo lets
        // the submit through.
        takePhoto(form);
        form.findViewById(R.id.btn_jdjc).performClick();
        waitForToast("请至少上传两张照片！");
        assertTrue(backend.rows("supervise").isEmpty());
        takePhoto(form);
        form.findViewById(R.id.btn_jdjc).performClick();
        waitFor(form::isFinishing);
        waitForToast("检查记录提交成功");

        Map<String, String> s = backend.rows("supervise").get(0);
        assertEquals("1", s.get("supervise.corpid"));
        assertEquals(UNIT, s.get("supervise.corpname"));
        assertEquals("101", s.get("supervise.corptype"));
        // The form dates the check with today's date in yyyy-MM-dd form.
        assertEquals(DateUtil.format(new Date(), "yyyy-MM-dd"), s.get("supervise.sdate"));
        assertEquals("2", s.get("supervise.jczl"));
        assertEquals("1、2", s.get("supervise.jcnr"));
        assertEquals("101", s.get("supervise.cllx"));
        assertEquals("15", s.get("supervise.zgts"));
        // jcry1 comes from the signed-in police username, and only jcry2 is typed.
        assertEquals("jc001", s.get("supervise.jcry1"));
        assertEquals("jc002", s.get("supervise.jcry2"));
        assertEquals("0", s.get("supervise.sffc"));
        assertTrue(s.containsKey("supervise.photo.2"));
    }

    @Test
    public void recheckPromptClosesTheFixOrderOnlyWhenAccepted() throws Exception {
        signInPolice();
        BjcdwlxActivity types = start(BjcdwlxActivity.class);
        // The first inspection uses cllx 0, so it opens a fix order; its row id is kept to check
        // the link made by the later recheck.
        inspect(visit(types, 0), 0);
        String fixId = backend.rows("supervise").get(0).get("id");

        // The declined visit's inspection uses cllx 1 and opens no new order, so the badge still
        // reads 1 on the next visit.
        JdjcActivity declined = visit(types, 1);
        press(prompt(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", text(declined, R.id.tf_jdjc_sffc));
        inspect(declined, 1);
        assertEquals("0", backend.rows("supervise").get(1).get("supervise.sffc"));
        // Declining leaves the fix order row without fcid.
        assertNull(backend.rows("supervise").get(0).get("fcid"));

        JdjcActivity recheck = visit(types, 1);
        press(prompt(), DialogInterface.BUTTON_POSITIVE);
        // The accepted recheck is the third supervise row, with sffc 1 and fcsjyid set to the fix
        // order's id.
        inspect(recheck, 2);
        Map<String, String> s = backend.rows("supervise").get(2);
        assertEquals("1", s.get("supervise.sffc"));
        assertEquals(fixId, s.get("supervise.fcsjyid"));

        // After the recheck, the badge is gone and opening the unit no longer prompts.
        JdjcActivity after = visit(types, 0);
        assertEquals("0", text(after, R.id.tf_jdjc_sffc));
        assertFalse(prompting());
    }

    @Test
    public void formPicksAnotherUnitThroughTheUnitList() {
        signInPolice();
        JdjcActivity form = visit(start(BjcdwlxActivity.class), 0);
        // Choosing unit type item 2 in the form makes the unit-name field open BjcdwActivity for a
        // result.
        pick(form, R.id.dict_jdjc_bjcdwlx, 2);
        form.findViewById(R.id.tf_jdjc_bjcdwmc).performClick();
        Intent pickIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        BjcdwActivity units = Robolectric.buildActivity(BjcdwActivity.class, pickIntent).setup().get();
        // Searching with the field left empty lists two units, and the first one fills name,
        // address and the last of the three fields checked below.
        units.findViewById(R.id.tv_search).performClick();
        ListView lv = units.findViewById(R.id.lv_result);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        lv.getAdapter().getView(0, null, lv).performClick();
        shadowOf(form).receiveResult(pickIntent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
        assertEquals("合肥市第一人民医院", text(form, R.id.tf_jdjc_bjcdwmc));
        assertEquals("合肥市蜀山区淮河路390号", text(form, R.id.tf_jdjc_bjcdwdz));
        assertEquals("刘明", text(form, R.id.tf_jdjc_bjcdwfzr));
    }

    /** Opens unit 1 from the unit types, checking its badge of open fix orders, and waits for checZlzg. */
    private JdjcActivity visit(Activity types, int openFixes) {
        BjcdwlbActivity list = next(tap(types, R.id.gv_bjcdwlx, 0), BjcdwlbActivity.class);
        waitFor(() -> names(list).size() == 1);
        GridView grid = list.findViewById(R.id.gv_bjcdwlb);
        TextView badge = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_new);
        // A hidden badge compares as the empty string, so 0 open fixes expects no visible count
        // and n expects the text n.
        assertEquals(openFixes > 0 ? String.valueOf(openFixes) : "", badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
        JdjcActivity form = next(tap(list, R.id.gv_bjcdwlb, 0), JdjcActivity.class);
        // With open fixes, the form shows a prompt instead of settling sffc, so the wait target
        // depends on openFixes.
        waitFor(() -> openFixes > 0 ? prompting() : "0".equals(text(form, R.id.tf_jdjc_sffc)));
        return form;
    }

    /** Full check (contents filled by the rule), handling type cllx (0 = 责令限期整改), two photos, submit. */
    private void inspect(JdjcActivity form, int cllx) throws Exception {
        pick(form, R.id.dict_jdjc_jczl, 0);
        // Choosing jczl item 0 fills jcnr with all four items by itself.
        assertEquals("1、2、3、4", ((DictField) form.findViewById(R.id.dict_jdjc_jcnr)).getFactValue());
        ((EditText) form.findViewById(R.id.tf_jdjc_czwt)).setText("值班记录不全");
        pick(form, R.id.dict_jdjc_cllx, cllx);
        // Days are typed only for cllx 0, the choice that showed the field in the first test.
        if (cllx == 0) {
            ((EditText) form.findViewById(R.id.tf_jdjc_zgts)).setText("10");
        }
        ((EditText) form.findViewById(R.id.tf_jdjc_jcry2)).setText("jc002");
        takePhoto(form);
        takePhoto(form);
        form.findViewById(R.id.btn_jdjc).performClick();
        waitFor(form::isFinishing);
    }

    private static Activity tap(Activity activity, int gridId, int i) {
        GridView grid = activity.findViewById(gridId);
        // The item view comes from the adapter, and position and id are both i.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        return activity;
    }

    private static List<String> names(Activity list) {
        GridView grid = list.findViewById(R.id.gv_bjcdwlb);
        List<String> names = new ArrayList<>();
        // Returns an empty list while the grid has no adapter yet, so waits can poll it before the
        // list loads.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemText);
            // Line breaks are removed so that a name shown over several lines compares as one
            // string.
            names.add(name.getText().toString().replace("\n", ""));
        }
        return names;
    }

    private static void search(Activity list, String name) {
        ((EditText) list.findViewById(R.id.edt_bjcdwlb_corpname)).setText(name);
        list.findViewById(R.id.tv_bjcdwlb_search).performClick();
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Taps a dictionary field and picks the items; several items are confirmed with 确定. */
    private static void pick(Activity form, int id, int... items) {
        form.findViewById(id).performClick();
        // The latest dialog is the one the click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = dialog.getListView();
        for (int i : items) {
            lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        }
        if (items.length > 1) {
            press(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Dialog buttons answer through a posted message. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without this idle, the button's listener would not have run when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean prompting() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Pick dialogs are AlertDialogs too, so this means a recheck prompt only when no pick
        // dialog is still open.
        return d instanceof AlertDialog && d.isShowing();
    }

    private static AlertDialog prompt() {
        assertTrue(prompting());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
