/*
 * Saves a PNG of each screen a first start passes through. show builds an activity, lays its
 * window out and draws it into a bitmap written under target/start, while next reads the intent an
 * activity started for a result and screen turns that intent's action into the class to show.
 * firstStart chains these steps: the main screen, the features page, the intro reached through the
 * page's close button, and finally the list that main starts after sign-in once two connections
 * exist. A companion is started before the first screen and stopped in finally.
 */
package com.welletro.pocketcloudfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import companion.Companion;

/**
 * What a person sees on a first start (-Dstart.device=phone or tablet): the launcher, the
 * new-features page, the intro once it is closed, and, after signing in with a companion up, the
 * connection list. Run by StartDriver, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private final File out = new File("target/start");
    /**
     * Counts the screenshots so that the file names keep their order.
     */
    private int shot = 0;

    private Activity show(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, new Intent(intent)).setup().get();
        TestSupport.idleUntil(() -> true, 0);
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out reports 0, so 480 by 800 is used instead, and EXACTLY forces
        // the measured size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Names join a two-digit step number and the class name, for example 01-MainActivity.png
        // for the first shot.
        File png = new File(out, String.format("%02d-%s.png", ++shot, type.getSimpleName()));
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("START showed " + type.getSimpleName() + " -> " + png);
        return activity;
    }

    private Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("START " + activity.getClass().getSimpleName() + " started " + intent.getAction());
        return intent;
    }

    private Class<? extends Activity> screen(Intent intent) throws ClassNotFoundException {
        // The actions used here are full class names, so forName loads the screen directly, and
        // asSubclass throws if the class is not an Activity.
        return Class.forName(intent.getAction()).asSubclass(Activity.class);
    }

    @Test
    public void firstStart() throws Exception {
        out.mkdirs();
        // The tablet qualifiers are set before TestSupport.reset() and before any activity is
        // built.
        if ("tablet".equals(System.getProperty("start.device"))) {
            RuntimeEnvironment.setQualifiers("xlarge-land");
        }
        Context context = TestSupport.reset();
        Companion companion = TestSupport.companion("office-pc", "Office PC", "00:11:22:33:44:55", new File("."), "");
        try {
            Activity main = show(MainActivity.class, new Intent());
            Intent features = next(main);
            Activity page = show(screen(features), features);
            page.findViewById(R.id.cancel_web_view_btn).performClick();
            Intent intro = next(page);
            show(screen(intro), intro);

            // the wizard's sign-in, then the list the wizard ends on
            TestSupport.signIn(context);
            TestSupport.idleUntil(() -> com.welletro.pocketcloudfull.helper.ConnectionManager.getConnections(context).size() == 2, 10000);
            // Delivering result 1 to main for the features request leads it to start the
            // connection list.
            shadowOf(main).receiveResult(features, 1, null);
            Intent list = next(main);
            show(screen(list), list);
        } finally {
            // The companion is stopped even when one of the steps throws.
            companion.stop();
        }
    }
}
