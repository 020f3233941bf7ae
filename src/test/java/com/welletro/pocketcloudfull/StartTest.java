/*
 * Checks where MainActivity sends the user on start: the new-features page and then the phone or
 * tablet intro, or the connection list once a connection exists. It also checks the stats upload
 * that runs when stats are enabled. Tests set CommonDb flags first, build MainActivity and read
 * the next started intent. SHOW_FEATURES set to 1, which is what the page's don't-show-again
 * checkbox stores, skips the features page. The upload test runs a local HTTP server that records
 * the decoded request body.
 */
package com.welletro.pocketcloudfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfull.stats.Counters;
import com.welletro.pocketcloudfull.stats.Logs;
import com.welletro.pocketcloudfull.stats.StatsFacade;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
    }

    private Intent next(android.app.Activity activity) {
        // Returns the next intent the activity started, and each call consumes that intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsNewFeaturesThenThePhoneIntro() {
        // With nothing stored, main opens the features page and passes it the bundled asset URL.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent features = next(main);
        assertEquals("com.welletro.pocketcloudfull.CancelableWebViewActivity", features.getAction());
        assertEquals("file:///android_asset/new_features.html", features.getStringExtra("com.welletro.pocketcloudfull.url"));

        CancelableWebViewActivity page = Robolectric.buildActivity(CancelableWebViewActivity.class, features).setup().get();
        ((CheckBox) page.findViewById(R.id.show_features_again_checkbox)).performClick();
        // Ticking the checkbox and then closing the page stores SHOW_FEATURES as 1 and moves on to
        // the phone intro.
        page.findViewById(R.id.cancel_web_view_btn).performClick();
        assertEquals("com.welletro.pocketcloudfull.IntroOneActivity", next(page).getAction());
        assertEquals(1, (int) CommonDb.getKeyValueInt(context, CommonDb.SHOW_FEATURES));

        // "don't show again": the next start goes straight to the intro
        assertEquals("com.welletro.pocketcloudfull.IntroOneActivity", next(Robolectric.buildActivity(MainActivity.class).setup().get()).getAction());
    }

    @Test
    public void startWithAConnectionOpensTheListAndAWizardResultToo() throws Exception {
        // The features page is skipped, and with one saved RDP connection the start goes straight
        // to the list.
        CommonDb.setKeyValueInt(context, CommonDb.SHOW_FEATURES, 1);
        RdpConnection rdp = RdpDaoFactory.getDefaultDao(context).newImpl();
        rdp.setAddress("10.0.0.5");
        RdpDaoFactory.getDefaultDao(context).save(rdp);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent list = next(controller.get());
        assertEquals("com.welletro.pocketcloudfull.ConnectionListActivity", list.getAction());

        // Result 1 from the list makes main open the list again, and result 0 makes it finish.
        shadowOf(controller.get()).receiveResult(list, 1, null);
        assertEquals("com.welletro.pocketcloudfull.ConnectionListActivity", next(controller.get()).getAction());
        shadowOf(controller.get()).receiveResult(list, 0, null);
        assertEquals(true, controller.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletStartRoutesToTheTabletIntro() {
        CommonDb.setKeyValueInt(context, CommonDb.SHOW_FEATURES, 1);
        // On this tablet configuration the tablet intro is chosen, and ANDROID_DEVICE_TYPE reads 0
        // afterwards.
        assertEquals("com.welletro.pocketcloudfull.TabletIntroOneActivity", next(Robolectric.buildActivity(MainActivity.class).setup().get()).getAction());
        assertEquals(0, Aux.ANDROID_DEVICE_TYPE);
    }

    @Test
    public void statsEnabledUploadsTheCountersAndEmptiesThem() throws Exception {
        final StringBuilder posted = new StringBuilder();
        // Port 0 lets the system pick a free port, which then goes into STATS_URL. The handler
        // runs on the server's own thread, so it appends the URL-decoded body under a lock on
        // posted.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            synchronized (posted) {
                posted.append(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            CommonDb.setKeyValueInt(context, CommonDb.SHOW_FEATURES, 1);
            CommonDb.setKeyValueString(context, StatsFacade.STATS_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            // init comes before increment so that the counter is kept. Stats are enabled last, and
            // building MainActivity then sends the upload.
            StatsFacade.init(context);
            Counters.increment("app.start");
            Logs.append("a");
            CommonDb.setKeyValueBool(context, CommonDb.STATS_ENABLED, true);
            Robolectric.buildActivity(MainActivity.class).setup();
            TestSupport.idleUntil(() -> { synchronized (posted) { return posted.length() > 0; } }, 10000);
            // The body is a data= form field holding JSON with compressed set to false and counter
            // keys that carry a suffix after "app.start.".
            assertTrue(posted.toString(), posted.toString().startsWith("data={\"compressed\":false,\"counters\":{\"app.start."));
            assertTrue(posted.toString(), posted.toString().contains("\"logs\":[\"a\"]"));
            // emptied once the upload went through
            TestSupport.idleUntil(() -> Counters.retrieve().isEmpty() && Logs.retrieve().isEmpty(), 10000);
        } finally {
            // The server is stopped even when an assertion or a wait fails.
            server.stop(0);
        }
    }
}
