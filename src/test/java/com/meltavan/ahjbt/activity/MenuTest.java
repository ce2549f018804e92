/*
 * Opens home menu entries and checks what each one leads to: the wanted-person and case lists with
 * their report forms, the external service page opened in a browser, the knowledge web page, and
 * the police certificate lookup. openFromHome starts a fresh MainActivity, taps one grid item and
 * returns the screen it opened. Pages shown in a WebView are checked by fetching the last loaded
 * URL through Http.get. Filed reports are checked through the stored row that file returns,
 * including kind, content, the chosen object id and the photo key.
 */
package com.meltavan.ahjbt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.Http;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MenuTest extends AppTest {

    @Test
    public void wantedPersonShowsAndTakesAReport() throws Exception {
        signInGuard();
        // Item 3 of gv_jhyj opens the wanted-person list, whose entries read as a name followed by
        // the case type in full-width brackets.
        ZtrylbActivity list = openFromHome(R.id.gv_jhyj, 3, ZtrylbActivity.class);
        ListView lv = list.findViewById(R.id.lv_result);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("孙某某（盗窃）", lv.getAdapter().getItem(0));
        // A null view is passed because the list's listener uses only the position; position 1 is
        // the second person.
        lv.performItemClick(null, 1, 1);
        ZtryActivity ztry = next(list, ZtryActivity.class);
        assertEquals("周某", text(ztry, R.id.tf_ztry_ztryxm));
        assertEquals("诈骗", text(ztry, R.id.tf_ztry_ajlx));
        assertEquals("2024-03-01", text(ztry, R.id.tf_ztry_fbsj));
        assertEquals("女，28岁，操本地口音。", text(ztry, R.id.tf_ztry_jj));
        // The photo loads asynchronously, so the test waits for isLoaded before reading its size
        // of 150 by 184.
        waitFor(ztry::isLoaded);
        ImageView pic = (ImageView) ((LinearLayout) ztry.findViewById(R.id.ll_ztryzp)).getChildAt(0);
        Bitmap loaded = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        assertEquals(150, loaded.getWidth());
        assertEquals(184, loaded.getHeight());

        ztry.findViewById(R.id.btn_ztryjb).performClick();
        // The report is tied to the person opened, so objectid is 2 for the second entry.
        Map<String, String> stored = file(next(ztry, ZtjbActivity.class), R.id.tf_ztjb_jbnr, R.id.btn_ztjb, "在菜市场见到此人", 1);
        assertEquals("ztjb", stored.get("kind"));
        assertEquals("在菜市场见到此人", stored.get("content"));
        assertEquals("2", stored.get("ztjb.objectid"));
        assertTrue(stored.containsKey("ztjb.photo.1"));
    }

    @Test
    public void caseTakesAReport() throws Exception {
        signInGuard();
        // Item 4 opens the case list, and picking the second case goes straight to its report
        // form.
        AjlbActivity list = openFromHome(R.id.gv_jhyj, 4, AjlbActivity.class);
        ListView lv = list.findViewById(R.id.lv_result);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("望湖小区入室盗窃案（入室盗窃）", lv.getAdapter().getItem(1));
        lv.performItemClick(null, 1, 1);
        Map<String, String> stored = file(next(list, PajbActivity.class), R.id.tf_pajb_jbnr, R.id.btn_pajb, "案发当晚见到两名男子", 1);
        assertEquals("pajb", stored.get("kind"));
        assertEquals("案发当晚见到两名男子", stored.get("content"));
        assertEquals("2", stored.get("pajb.objectid"));
        assertTrue(stored.containsKey("pajb.photo.1"));
    }

    @Test
    public void ewtOpensTheServicePageInTheBrowser() {
        // No sign-in is needed; BsdtActivity hands the page to a browser through an ACTION_VIEW
        // intent.
        BsdtActivity bsdt = openFromHome(R.id.gv_ewt, 0, BsdtActivity.class);
        Intent browser = shadowOf(bsdt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/wjewt/h5/share.do", browser.getDataString());
    }

    @Test
    public void knowledgePageHoldsTheEntries() throws Exception {
        signInGuard();
        // Item 2 of gv_ba shows the knowledge entries from the server page loaded into its
        // WebView.
        BaywzsActivity page = openFromHome(R.id.gv_ba, 2, BaywzsActivity.class);
        String html = Http.get(shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertTrue(html, html.contains("发现火情怎么办") && html.contains("盘查可疑人员要点"));
    }

    @Test
    public void certificateLookupShowsTheGuardAndRefusesBadNumbers() throws Exception {
        signInPolice();
        MainGAActivity main = start(MainGAActivity.class);
        AdapterView<?> grid = main.findViewById(R.id.gv_jdjc);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        BayzCxActivity query = next(main, BayzCxActivity.class);
        WebView web = query.findViewById(R.id.wv_content);

        ((EditText) query.findViewById(R.id.edt_idcard)).setText("340104198512122316");
        query.findViewById(R.id.btn_query).performClick();
        waitForToast("请输入正确的身份证号码");
        assertNull(shadowOf(web).getLastLoadedUrl());

        ((EditText) query.findViewById(R.id.edt_idcard)).setText("3401 0419 8512 123");
        query.findViewById(R.id.btn_query).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(web).getLastLoadedUrl());

        ((EditText) query.findViewById(R.id.edt_idcard)).setText("340104198512122315");
        query.findViewById(R.id.btn_query).performClick();
        String url = shadowOf(web).getLastLoadedUrl();
        // A valid number loads the certificate page for that identity, and the page names the
        // guard.
        assertTrue(url, url.endsWith("/AHPLSuper/app/showCert.action?secper.idcard=340104198512122315"));
        assertTrue(Http.get(url).contains("赵保安"));
    }
    /**
     * Each call starts a new MainActivity, so earlier taps leave no state behind.
     */
    private <T extends Activity> T openFromHome(int gridId, int i, Class<T> type) {
        MainActivity main = start(MainActivity.class);
        AdapterView<?> grid = main.findViewById(gridId);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        return next(main, type);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
