/*
 * Drives MainWindow's images and tips screens against the local replacement API, and checks the
 * time-travel setting. The pager and share-intent checks compare what is shown with the "shares"
 * and "tips" arrays in LocalServers.api().data, so expected values follow whatever data that
 * server holds. shareIntent reads the private mShareIntent field of ClaritynActivity by
 * reflection. It serves both MainWindow and ImagesActivity.
 */
package com.briravo.clarityn;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.briravo.clarityn.activities.ClaritynActivity;
import com.briravo.clarityn.activities.ImagesActivity;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.TimeTravel;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import replacement.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharesAndTipsTest extends AppRun {


    @Test
    public void imagesPageThroughTheSharesAndShareTheirLink() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.MyResults);
        // Choosing menu_images from My Results should start ImagesActivity; Robolectric records
        // the intent instead of launching it, so the test reads it next.
        window.onOptionsItemSelected(shadowOf(window).getOptionsMenu().findItem(R.id.menu_images));
        Intent started = shadowOf(window).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the recorded intent so it gets exactly the extras MainWindow
        // put there.
        final ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, started).setup().get();
        final ViewPager pager = (ViewPager) images.findViewById(R.id.pager);
        final int shares = LocalServers.api().data.getAsJsonArray("shares").size();
        // The adapter count matching the server's share count marks the list as loaded; reading
        // the current item earlier could index a shorter list.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == shares;
            }
        }));
        // The expected link is the server base from LocalServers.SETTING plus "shares/" plus the
        // share at the pager's current index; for example index 0 holding "abc" gives base +
        // "shares/abc".
        String shown = LocalServers.api().data.getAsJsonArray("shares").get(pager.getCurrentItem()).getAsString();
        Intent share = shareIntent(images);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(System.getProperty(LocalServers.SETTING) + "shares/" + shown, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTipsTabShowsTheServersTipsOneOfN() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.Advice);
        final ViewPager pager = (ViewPager) window.findViewById(R.id.pager);
        final int count = LocalServers.api().data.getAsJsonArray("tips").size();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == count;
            }
        }));
        int page = pager.getCurrentItem();
        // Titles are one-based: with 5 tips, page 0 is titled "1 of 5".
        assertEquals((page + 1) + " of " + count, pager.getAdapter().getPageTitle(page).toString());
        JsonElement tip = LocalServers.api().data.getAsJsonArray("tips").get(page);
        // The share text is the tip's "tip" string, one space, then base + "tips/" + its "image"
        // string.
        assertEquals(tip.getAsJsonObject().get("tip").getAsString() + " " + System.getProperty(LocalServers.SETTING)
                + "tips/" + tip.getAsJsonObject().get("image").getAsString(), shareIntent(window).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timeTravelShiftsTheSeasonAndTheHistory() throws Exception {
        // Set before AppRun.start, since the test then clicks time_travel_button on the window
        // that start returns.
        System.setProperty(ClaritynApplication.TIME_TRAVEL_PROPERTY, "true");
        final MainWindow window = AppRun.start();
        window.findViewById(R.id.time_travel_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);

        assertEquals(30, TimeTravel.getInstance(window).getInt());
        // 30 days is 2,592,000,000 ms, which exceeds Integer.MAX_VALUE (2,147,483,647); the 30L
        // makes the product long so it does not wrap.
        final long in30Days = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        // The 48-hour tolerance lets the published time sit up to two days either side of the
        // target.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The history now runs to the day 30 days ahead.
                return Math.abs(HistoricalData.getInstance(window).getPublished() - in30Days) < 48L * 3600 * 1000;
            }
        }));
    }

    /**
     * getDeclaredField is looked up on ClaritynActivity, where the private field is declared, so
     * it also reads the field from subclass instances; setAccessible is needed because the field
     * is private.
     */
    static Intent shareIntent(ClaritynActivity activity) throws Exception {
        Field field = ClaritynActivity.class.getDeclaredField("mShareIntent");
        field.setAccessible(true);
        return (Intent) field.get(activity);
    }
}
