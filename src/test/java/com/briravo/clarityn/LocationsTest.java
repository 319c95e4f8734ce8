/*
 * Robolectric tests of location handling: adding and deleting favourite regions, choosing the
 * alerts location, the search suggestion provider, how the current region is chosen, and the
 * toasts shown when adding fails. Tests reset state with AppRun.fresh and build
 * SelectRegionActivity directly or from the intent MainWindow started. They read favourites from
 * PollenRegions, which is a singleton. The helpers imitate a search: type fetches the suggestion
 * cursor from the provider and hands it to the SearchView, and tapFirst fires the click for row 0.
 * Server answers come from LocalServers, whose data some tests edit to make lookups fail.
 */
package com.briravo.clarityn;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;

import com.briravo.clarityn.activities.SelectRegionActivity;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.model.CurrentPollenLocation;
import com.briravo.clarityn.model.PollenLocation;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.rest.googleplaces.GooglePlacesSingleton;
import com.briravo.clarityn.rest.googleplaces.api.GooglePlacesAPIService;
import com.briravo.clarityn.utils.LocationSearchProvider;

import org.xmlpull.v1.XmlPullParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import replacement.LocalServers;
import retrofit.RestAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest extends AppRun {


    @Test
    public void addAFavouriteFromTheSearch() throws Exception {
        // Fresh state means only the current location exists before Leeds is added.
        AppRun.fresh();
        ActivityController<MainWindow> app = AppRun.controller();
        final MainWindow window = app.get();
        window.findViewById(R.id.add_region).performClick();
        // The add button starts SelectRegionActivity. The test builds the activity from that same
        // intent, so it sees whatever extras MainWindow set.
        Intent intent = shadowOf(window).getNextStartedActivity();
        ActivityController<SelectRegionActivity> select = Robolectric.buildActivity(SelectRegionActivity.class, intent).setup();
        choose(select.get(), "lee");
        // Adding finishes asynchronously, so waitFor polls until Leeds is stored as a favourite.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PollenRegions.getInstance(window).isFavouriteLocation(new PollenLocation("Leeds, West Yorkshire", "Leeds"));
            }
        }));
        // Tearing down the select activity and pausing and resuming the main window makes the
        // pager rebuild. Its two pages are the current location and Leeds.
        select.pause().stop().destroy();
        app.pause().resume();
        AppRun.settle(300);
        assertEquals(2, ((ViewPager) window.findViewById(R.id.pager)).getAdapter().getCount());

        // Still there when the app starts again.
        AppRun.clear(PollenRegions.class, "static_instance");
        MainWindow again = AppRun.controller().get();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void deleteFavouritesButNotTheCurrentLocation() throws Exception {
        AppRun.fresh();
        Application app = RuntimeEnvironment.getApplication();
        PollenRegions.getInstance(app).addFavouriteLocation("Leeds, West Yorkshire", "Leeds");
        PollenRegions.getInstance(app).addFavouriteLocation("Bristol, City of Bristol", "South West");
        SelectRegionActivity select = Robolectric.buildActivity(SelectRegionActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.ListView01);
        // Three rows: the current location plus the two favourites.
        assertEquals(3, list.getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Row 0 is the current location; the list refuses to check it, so only row 1 stays
        // checked.
        assertTrue(!list.isItemChecked(0)); // the current location can't be chosen for deleting
        // The delete button of the action mode that checking rows started
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callback.setAccessible(true);
        ((AbsListView.MultiChoiceModeListener) callback.get(list)).onActionItemClicked(null, new RoboMenuItem(R.id.delete));
        // Only row 1 was checked, so 3 rows become 2, the current location stays first, and one
        // favourite remains stored.
        assertEquals(2, list.getCount());
        assertEquals(CurrentPollenLocation.getInstance(), list.getItemAtPosition(0));
        assertEquals(1, PollenRegions.getInstance(app).getFavouriteLocations().size());
    }

    @Test
    public void chooseTheAlertsLocation() throws Exception {
        AppRun.fresh();
        PollenRegions.getInstance(RuntimeEnvironment.getApplication()).addFavouriteLocation("Leeds, West Yorkshire", "Leeds");
        // In SELECTION_MODE_SETTING, tapping a row finishes with RESULT_OK and the row's name and
        // region code as extras. Row 1 is Leeds because row 0 is the current location.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectRegionActivity.class)
                .putExtra(SelectRegionActivity.SELECTION_MODE, SelectRegionActivity.SELECTION_MODE_SETTING);
        SelectRegionActivity select = Robolectric.buildActivity(SelectRegionActivity.class, intent).setup().get();
        ListView list = (ListView) select.findViewById(R.id.ListView01);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("Leeds, West Yorkshire", result.getStringExtra(SelectRegionActivity.EXTRA_LOCATION_NAME));
        assertEquals("Leeds", result.getStringExtra(SelectRegionActivity.EXTRA_REGION_CODE));
    }

    @Test
    public void theSearchProviderAnswersSuggestionsOrNone() throws Exception {
        AppRun.fresh();
        // The URI has the shape the search manager builds: the provider's authority, the
        // suggest-query path, then the typed text "Ca".
        Uri query = Uri.parse("content://" + LocationSearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Ca");
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(query, null, null, null, null);
        assertEquals(2, cursor.getCount()); // Cambridge and Cardiff; no city of another country
        cursor.moveToFirst();
        assertEquals("Cambridge, UK", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("place-cambridge", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));

        // Changing the key that the Places replacement expects makes it refuse the app. The
        // provider then answers with an empty cursor rather than failing.
        LocalServers.places().data.addProperty("key", "another-key"); // Places refuses the app
        assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver().query(query, null, null, null, null).getCount());
    }

    @Test
    public void theCurrentRegionComesFromTheFixElseAFavouriteElseCambridge() throws Exception {
        AppRun.fresh();
        Application app = RuntimeEnvironment.getApplication();
        PollenRegions regions = PollenRegions.getInstance(app);
        // With no fix and no favourites the region is Cambridge. Adding a favourite makes it that
        // favourite's region.
        assertEquals("Cambridge", CurrentPollenLocation.getInstance().getRegionName(app));
        regions.addFavouriteLocation("Bristol, City of Bristol", "South West");
        assertEquals("South West", CurrentPollenLocation.getInstance().getRegionName(app));

        // The gms.location property supplies the fix that loadLocation(true) picks up, and a fix
        // outranks the favourite.
        System.setProperty("gms.location", "55.95,-3.19"); // Edinburgh
        LocationManager.getInstance(app).loadLocation(true);
        AppRun.settle(300);
        assertEquals("Glasgow & Edinburgh", CurrentPollenLocation.getInstance().getRegionName(app));
    }

    @Test
    public void addingFailsWithoutNetworkOrWithAnUnknownPlace() throws Exception {
        AppRun.fresh();
        SelectRegionActivity select = Robolectric.buildActivity(SelectRegionActivity.class).setup().get();
        SearchView search = type(select, "camb");
        // Once the suggestions are loaded, Cambridge is dropped from the Places data, so looking
        // up the tapped suggestion fails with the unknown-error toast.
        LocalServers.places().data.getAsJsonArray("places").remove(0); // Places no longer knows Cambridge
        tapFirst(search);
        assertTrue(AppRun.waitFor(toast("Could not add location - an unknown error occurred")));

        AppRun.fresh();
        select = Robolectric.buildActivity(SelectRegionActivity.class).setup().get();
        search = type(select, "camb");
        // The network goes before the suggestion is tapped.
        Field service = GooglePlacesSingleton.class.getDeclaredField("placesApiService");
        service.setAccessible(true);
        service.set(GooglePlacesSingleton.getInstance(select), new RestAdapter.Builder()
                .setEndpoint("http://127.0.0.1:9/maps/api/place").build().create(GooglePlacesAPIService.class));
        tapFirst(search);
        assertTrue(AppRun.waitFor(toast("Could not add location - no network!")));
    }

    /**
     * Builds a waitFor condition that becomes true once the latest toast has exactly this text.
     */
    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** Types into the search and taps the first suggestion, as the user would. */
    static void choose(SelectRegionActivity select, String typed) throws Exception {
        tapFirst(type(select, typed));
    }

    /**
     * Types into the search and gives it the suggestions the search provider answers for the text.
     * The host's search manager has no searchable info, so the search view can't ask for them
     * itself: it is given the provider's cursor, as Android's search manager would fetch it.
     */
    static SearchView type(SelectRegionActivity select, String typed) throws Exception {
        // The SearchView lives in the action bar's menu, so the menu must be built before find can
        // reach it.
        AppRun.settle(100); // the action bar builds its menu
        SearchView search = find(select.getWindow().getDecorView(), SearchView.class);
        // getActivityMetaData is a hidden static method of SearchableInfo, invoked by reflection
        // with a null receiver to parse res/xml/searchable for this activity.
        Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
        read.setAccessible(true);
        SearchableInfo searchable = (SearchableInfo) read.invoke(null, select, select.getResources().getXml(R.xml.searchable), select.getComponentName());
        search.setSearchableInfo(searchable);
        search.setQuery(typed, false);
        // Uri.encode keeps spaces or slashes in the typed text from breaking the last path
        // segment.
        Uri uri = Uri.parse("content://" + searchable.getSuggestAuthority() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed));
        Cursor suggestions = select.getContentResolver().query(uri, null, null, null, null);
        // At least one suggestion must exist, or tapFirst would have no row 0 to tap.
        assertTrue(suggestions.getCount() > 0);
        // changeCursor replaces the adapter's cursor and closes the previous one.
        search.getSuggestionsAdapter().changeCursor(suggestions);
        return search;
    }

    /**
     * Depth-first, parent before children: returns the view itself if it has the type, else the
     * first match among its children in child order, and null if nothing matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapFirst(SearchView search) {
        // The query field has a framework id, so it is looked up by its name rather than through
        // the app's R.
        AutoCompleteTextView text = (AutoCompleteTextView) search.findViewById(
                search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        // Calls the field's item-click listener directly for position 0, with a null parent and
        // view, as a tap on the first suggestion would.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }
}
