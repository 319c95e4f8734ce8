/*
 * Robolectric tests of the information screens: the Advice tabs, the product range, the buy-online
 * links, the about page, the web pages, the contact e-mail and the vouchers coupon. Each test
 * starts the main window through AppRun, opens a drawer section with AppRun.open, then drives
 * views and checks three things: what the screen shows, which intents the window started, and
 * which events AppRun.events recorded. The tab helper switches the Advice tab host and lets the UI
 * settle. chooseShareTarget plays the part of a user picking a share target, so that the app's own
 * share listener runs.
 */
package com.briravo.clarityn;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.utils.StorageUtils;
import com.briravo.clarityn.widgets.ClaritynActionProvider;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationTest extends AppRun {

    @Test
    public void allergiesAndFaqsOpenOneAnswerAtATime() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.Advice);
        tab(window, "Allergies");
        ListView list = (ListView) window.findViewById(R.id.content_frame);
        AbstractSlideExpandableListAdapter adapter = (AbstractSlideExpandableListAdapter) list.getAdapter();
        // Clicking a row opens its expandable part. Clicking row 1 afterwards must close row 0, so
        // only one answer is open at a time.
        list.getChildAt(0).performClick();
        assertTrue(adapter.isOpen(0));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.expandable).getVisibility());
        list.getChildAt(1).performClick();
        assertFalse(adapter.isOpen(0));
        assertTrue(adapter.isOpen(1));
        // The closed row must also hide its view with GONE, not only be marked closed in the
        // adapter.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.expandable).getVisibility());

        // Switching tabs builds a new list, so the ListView is looked up again below; the old
        // reference belongs to the Allergies tab.
        tab(window, "FAQs");
        list = (ListView) window.findViewById(R.id.content_frame);
        list.getChildAt(2).performClick();
        assertTrue(((AbstractSlideExpandableListAdapter) list.getAdapter()).isOpen(2));
    }

    @Test
    public void theCalendarIsSharedAsAPng() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.Advice);
        tab(window, "Calendar");
        // The calendar is the first ImageView found in a depth-first walk of the tab content.
        // shadowOf reports which drawable resource the image was created from.
        ImageView calendar = LocationsTest.find(window.findViewById(android.R.id.tabcontent), ImageView.class);
        assertEquals(R.drawable.calendar, shadowOf(calendar.getDrawable()).getCreatedFromResId());

        Intent share = SharesAndTipsTest.shareIntent(window);
        assertEquals("image/png", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://play.google.com/store/apps/details?id=com.briravo.clarityn"));
        // The PNG is shared through its external-storage URI, so the file has to exist there by
        // the time a target reads it.
        assertEquals(StorageUtils.getPNGExternalURI(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Picking a target makes the app log the event and write the file, which must match the
        // calendar resource byte for byte.
        chooseShareTarget(window, share);
        assertTrue(AppRun.events(window).contains("Calendar shared"));
        InputStream png = window.getResources().openRawResource(R.drawable.calendar);
        // available() is taken as the whole length of the raw resource stream, and a single read
        // fills the array.
        byte[] expected = new byte[png.available()];
        png.read(expected);
        assertArrayEquals(expected, Files.readAllBytes(StorageUtils.getPNGExternalFile().toPath()));
    }

    @Test
    public void theProductRangeListsThreeExpandableProducts() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.ProductRange);
        ListView list = (ListView) window.findViewById(R.id.content_frame);
        // Three products are expected. The loop opens row i on each pass and checks that its image
        // becomes visible.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            list.getChildAt(i).performClick();
            assertTrue(((AbstractSlideExpandableListAdapter) list.getAdapter()).isOpen(i));
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.image).getVisibility());
        }
    }

    @Test
    public void buyOnlineOpensEachShopsLink() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.BuyOnline);
        ListView list = (ListView) window.findViewById(R.id.ListView01);
        // Clicks the third row (position 2, id 2). The window should then start a VIEW intent
        // carrying that shop's link.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent opened = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://3.app-server.example/permalink/m/buy/lloydspharmacy?app=pollen-android", opened.getDataString());
        assertTrue(AppRun.events(window).contains("Buy Online Clicked"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.AboutAllergyData);
        assertTrue(AppRun.texts(window.findViewById(R.id.main_content_frame)).contains("Version: 1.0"));
    }

    @Test
    public void theInformationPagesLoadOrSayTheyCouldNot() throws Exception {
        MainWindow window = AppRun.start();
        MainWindow.Section[] pages = {MainWindow.Section.Support, MainWindow.Section.ConditionsOfUse,
                MainWindow.Section.Privacy, MainWindow.Section.Imprint};
        String[] titles = {"Support", "Conditions", "Privacy", "Imprint"};
        for (int i = 0; i < pages.length; i++) {
            AppRun.open(window, pages[i]);
            // waitFor polls until the web page shows an h1 with the page's title. The titles array
            // lines up with pages by index.
            assertTrue(AppRun.waitFor(ForecastTest.pageShows(window, "<h1>" + titles[i] + "</h1>")));
        }
        // Moving the secure base URL to a local address where requests fail makes the Privacy page
        // show its error text instead. The field is static, so the change outlives this call.
        WebService.secureServerBaseUrl = "http://127.0.0.1:9/";
        AppRun.open(window, MainWindow.Section.Privacy);
        assertTrue(AppRun.waitFor(ForecastTest.screenSays(window, "Unfortunately the privacy policy page could not be displayed.")));
    }

    @Test
    public void contactWritesAnEmail() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.Contact);
        // Opening Contact starts the mail activity straight away, so the next started activity is
        // the SENDTO intent.
        Intent email = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(Arrays.asList("contact@mail.example"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Clarityn for Android", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theVouchersButtonSharesTheCoupon() throws Exception {
        MainWindow window = AppRun.start();
        // The vouchers button sits in the account row, which AccountTest.accountRow finds.
        AccountTest.accountRow(window).findViewById(R.id.vouchers_button).performClick();
        Intent share = shadowOf(window).getNextStartedActivity();
        assertEquals("application/pdf", share.getType());
        Uri coupon = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.briravo.clarityn/coupon.pdf", coupon.toString());
        assertEquals("application/pdf", window.getContentResolver().getType(coupon));
        InputStream pdf = window.getContentResolver().openInputStream(coupon);
        assertNotNull(pdf);
        // Every PDF starts with the five-byte header checked below. Reading it shows that the
        // content provider serves the coupon file itself, not just its type.
        byte[] head = new byte[5];
        pdf.read(head);
        assertEquals("%PDF-", new String(head, "US-ASCII"));
    }

    /**
     * Selects the Advice tab with the given tag, then lets the UI settle so the tab's fragment has
     * built its views before the caller looks them up.
     */
    static void tab(MainWindow window, String tag) throws Exception {
        ((FragmentTabHost) window.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        AppRun.settle(300);
    }

    /** The user picks a target in the share button's list: the provider tells the app. */
    static void chooseShareTarget(MainWindow window, Intent share) throws Exception {
        ClaritynActionProvider provider = (ClaritynActionProvider) MenuItemCompat.getActionProvider(
                shadowOf(window).getOptionsMenu().findItem(R.id.menu_share));
        // ShareActionProvider keeps its selection listener in a private field, so it is read by
        // reflection. Calling it with the share intent runs the same code as a real pick, which
        // logs the "Calendar shared" event.
        Field listener = ShareActionProvider.class.getDeclaredField("mOnShareTargetSelectedListener");
        listener.setAccessible(true);
        ((ShareActionProvider.OnShareTargetSelectedListener) listener.get(provider)).onShareTargetSelected(provider, share);
    }
}
