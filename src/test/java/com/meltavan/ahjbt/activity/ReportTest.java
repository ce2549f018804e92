/*
 * Exercises the guard's report forms and the pages that list the reports. Each home menu report
 * uploads its text, its kind, the guard's identity and a JPEG photo. A form opens even when
 * storage permission is missing and asks for location once storage is granted. Incomplete forms
 * are refused without posting. Other tests cover the list of the guard's own reports with their
 * detail screens, and the monthly ranking counted from stored reports. Helpers tap grid items,
 * unwrap list adapters that carry headers, and check that uploaded photos are JPEG data.
 */
package com.meltavan.ahjbt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class ReportTest extends AppTest {

    @Test
    public void everyHomeMenuReportGoesUpWithTextTypeAndPhoto() throws Exception {
        signInGuard();
        MainActivity main = start(MainActivity.class);
        // Menu items 0, 1, 2 and 5 each open a form. Item 5, ZqbgActivity, reuses the qtjb view
        // ids but files kind shqkbg.
        reportFromMenu(main, 0, JdjbActivity.class, R.id.tf_jdjb_jbnr, R.id.btn_jdjb, "jdjb");
        reportFromMenu(main, 1, FkjbActivity.class, R.id.tf_fkjb_jbnr, R.id.btn_fkjb, "fkjb");
        reportFromMenu(main, 2, QtjbActivity.class, R.id.tf_qtjb_jbnr, R.id.btn_qtjb, "qtjb");
        reportFromMenu(main, 5, ZqbgActivity.class, R.id.tf_qtjb_jbnr, R.id.btn_qtjb, "shqkbg");
    }

    @Test
    public void aNewInstallOpensTheFormAndAsksForLocationOnceStorageIsGranted() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        ShadowApplication app = shadowOf(MyApplication.getInstance());
        // Storage and location both start denied, as on a fresh install.
        app.denyPermissions(storage);
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signInGuard();
        MainActivity main = start(MainActivity.class);
        tap(main.findViewById(R.id.gv_jhyj), 2);
        QtjbActivity form = next(main, QtjbActivity.class);
        // With storage denied, the form's first request for a result carries code 100, and the
        // form still files a report without a photo.
        assertEquals(100, shadowOf(form).getNextStartedActivityForResult().requestCode);
        assertEquals("楼道堆放杂物", file(form, R.id.tf_qtjb_jbnr, R.id.btn_qtjb, "楼道堆放杂物", 0).get("content"));

        app.grantPermissions(storage);
        tap(main.findViewById(R.id.gv_jhyj), 2);
        QtjbActivity asked = next(main, QtjbActivity.class);
        // Once storage is granted, the form asks instead with code 999; the test answers it as a
        // location request that was denied.
        assertEquals(999, shadowOf(asked).getNextStartedActivityForResult().requestCode);
        asked.onRequestPermissionsResult(999, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("为了能够及时有效处理您的举报，系统需要获取定位权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gswfjbGoesUpWithTwoPhotos() throws Exception {
        signInGuard();
        GswfjbActivity form = start(GswfjbActivity.class);
        // As on a device, bytes that are no picture decode to null; the retaken photos replace them.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // These bytes are not a picture; the two photos that file then takes must replace them, so
        // both stored photos are JPEG.
        takePhoto(form, "不是图片".getBytes(StandardCharsets.UTF_8));
        Map<String, String> stored = file(form, R.id.tf_gswfjb_wfssms, R.id.btn_gswfjb, "可疑人员徘徊", 2);
        assertEquals("gswfjb", stored.get("kind"));
        assertEquals("可疑人员徘徊", stored.get("content"));
        assertJpeg(stored.get("gswfjb.photo.1"));
        assertJpeg(stored.get("gswfjb.photo.2"));
    }

    @Test
    public void incompleteFormsShowTheMessageAndSendNothing() throws Exception {
        signInGuard();
        // An empty form shows the red-field message, and a form with one photo asks for two;
        // neither form closes.
        JdjbActivity empty = start(JdjbActivity.class);
        empty.findViewById(R.id.btn_jdjb).performClick();
        waitForToast("请检查并填写标红的内容");

        GswfjbActivity onePhoto = start(GswfjbActivity.class);
        ((EditText) onePhoto.findViewById(R.id.tf_gswfjb_wfssms)).setText("可疑人员徘徊");
        takePhoto(onePhoto);
        onePhoto.findViewById(R.id.btn_gswfjb).performClick();
        waitForToast("请上传两张举报图片");
        assertFalse(empty.isFinishing() || onePhoto.isFinishing());
        // Only the one seeded report row remains, so neither refused form posted anything.
        assertEquals(1, backend.rows("jb").size());
    }

    @Test
    public void myReportsListThemAndOpenEach() throws Exception {
        signInGuard();
        file(start(QtjbActivity.class), R.id.tf_qtjb_jbnr, R.id.btn_qtjb, "楼道堆放杂物", 0);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_center).performClick();
        main.findViewById(R.id.tv_myjb).performClick();
        MyjbfkActivity list = next(main, MyjbfkActivity.class);
        // The list carries header or footer views, so rows are read from the wrapped adapter.
        ListAdapter rows = items(list.findViewById(R.id.lv_result_task));
        // The report just filed comes first and the seeded report second.
        waitFor(() -> rows.getCount() == 2);
        View mine = rows.getView(0, null, null);
        assertEquals("楼道堆放杂物", text(mine, R.id.tv_jb_nr));
        assertEquals("其他举报", text(mine, R.id.tv_jb_lx));
        assertEquals("已上报", text(mine, R.id.tv_fk_state));

        mine.performClick();
        JbInfoActivity info = next(list, JbInfoActivity.class);
        waitFor(() -> "楼道堆放杂物".equals(text(info.getWindow().getDecorView(), R.id.tvjbnr)));
        assertEquals("已上报", text(info.getWindow().getDecorView(), R.id.tvjbzt));

        rows.getView(1, null, null).performClick();
        JbInfoActivity seeded = next(list, JbInfoActivity.class);
        View v = seeded.getWindow().getDecorView();
        waitFor(() -> "已转交市场监管部门处理。".equals(text(v, R.id.tvfknr)));
        assertEquals("小区门口有人兜售假烟。", text(v, R.id.tvjbnr));
        assertEquals("合肥市瑶海区明光路派出所", text(v, R.id.tvfkdw));

        // A report gone from the server since the list loaded opens an empty screen.
        backend.rows("jb").removeIf(jb -> "楼道堆放杂物".equals(jb.get("content")));
        mine.performClick();
        JbInfoActivity gone = next(list, JbInfoActivity.class);
        // Lets the detail request for the removed report finish, so the empty fields are its
        // result and not a screen still loading.
        waitForCalls();
        assertEquals("", text(gone.getWindow().getDecorView(), R.id.tvjbnr));

        JbfkActivity jbfk = start(JbfkActivity.class);
        AdapterView<?> grid = jbfk.findViewById(R.id.gv_jbfk);
        // Every item of the feedback grid opens MyjbfkActivity.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            tap(grid, i);
            next(jbfk, MyjbfkActivity.class);
        }
    }

    @Test
    public void rankingCountsTheStoredReports() throws Exception {
        signInGuard();
        file(start(QtjbActivity.class), R.id.tf_qtjb_jbnr, R.id.btn_qtjb, "楼道堆放杂物", 0);
        file(start(FkjbActivity.class), R.id.tf_fkjb_jbnr, R.id.btn_fkjb, "抓获小偷一名", 0);
        // The second guard's report is filed under the same unit, yet the ranking gets neither a
        // row for it nor a higher count in the first guard's row.
        signInGuard("340104198512122315", "赵保安", 1L, "101");
        file(start(QtjbActivity.class), R.id.tf_qtjb_jbnr, R.id.btn_qtjb, "门口有可疑车辆", 0);
        signInGuard();
        MainActivity main = start(MainActivity.class);
        tap(main.findViewById(R.id.gv_ba), 3);
        MyzxActivity ranking = next(main, MyzxActivity.class);
        ListAdapter rows = items(ranking.findViewById(R.id.lv_result_myzx));
        waitFor(() -> rows.getCount() == 2);
        // Row 1 of jb is the first report filed in this test. Its year is the first four
        // characters and its month comes from characters 5 to 7 parsed as a number, so 03 is shown
        // as 3.
        String month = backend.rows("jb").get(1).get("addtime");
        View first = rows.getView(0, null, null);
        assertEquals(GUARD_NAME, text(first, R.id.tv_myzx_xm));
        assertEquals(month.substring(0, 4) + "年" + Integer.parseInt(month.substring(5, 7)) + "月", text(first, R.id.tv_myzx_sj));
        // The first row counts the two reports this guard filed in this test; the seeded report
        // forms a row of its own with a count of 1.
        assertEquals("上报线索2条", text(first, R.id.tv_myzx_nr));
        View seeded = rows.getView(1, null, null);
        assertEquals("2024年3月", text(seeded, R.id.tv_myzx_sj));
        assertEquals("上报线索1条", text(seeded, R.id.tv_myzx_nr));
    }

    private void reportFromMenu(MainActivity main, int i, Class<? extends Activity> type, int textId, int buttonId, String kind) throws Exception {
        tap(main.findViewById(R.id.gv_jhyj), i);
        // The content text includes the kind, so each form's stored row can be told apart.
        Map<String, String> stored = file(next(main, type), textId, buttonId, "报告" + kind, 1);
        assertEquals(kind, stored.get("kind"));
        assertEquals("报告" + kind, stored.get("content"));
        assertEquals(GUARD_IDCARD, stored.get("idcard"));
        assertJpeg(stored.get(kind + ".photo.1"));
    }

    private static void tap(AdapterView<?> grid, int i) {
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
    }

    private static ListAdapter items(ListView lv) {
        // Assumes the list wraps its adapter in a HeaderViewListAdapter; the cast fails otherwise.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertJpeg(String base64) {
        byte[] img = Base64.getDecoder().decode(base64);
        // JPEG data starts with the bytes FF D8, so checking those two bytes shows the upload was
        // encoded as a picture and not passed through raw.
        assertTrue(img.length > 2 && img[0] == (byte) 0xFF && img[1] == (byte) 0xD8);
    }
}
