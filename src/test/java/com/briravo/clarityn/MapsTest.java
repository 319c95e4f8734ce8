/*
 * Robolectric tests of the national pollen map, the store locator, store details and the
 * nearest-store database query. Tests get a GoogleMap through map, which registers a callback and
 * lets the UI settle, then inspect polygons, markers and the camera. Expected levels come from the
 * LocalServers API data, which one test edits so that one region has no forecast. cities matches
 * markers to res/raw/city_list by index, and center and inUk check where the camera points.
 */
package com.briravo.clarityn;

import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.briravo.clarityn.activities.StoreDetailActivity;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.fragments.NationalMaps2Fragment;
import com.briravo.clarityn.fragments.StoreLocatorFragment;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.model.Store;
import com.briravo.clarityn.utils.DatabaseHelper;
import com.briravo.clarityn.utils.StorageUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsTest extends AppRun {


    @Test
    public void theNationalMapColoursEachRegionByTheDaysLevel() throws Exception {
        AppRun.fresh();
        // Belfast loses its forecast before the window starts, so its polygon must end up hidden.
        LocalServers.api().data.getAsJsonObject("regions").remove("Belfast"); // no forecast there
        MainWindow window = AppRun.controller().get();
        AppRun.open(window, MainWindow.Section.National);
        AppRun.settle(300);
        NationalMaps2Fragment national = (NationalMaps2Fragment) window.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        GoogleMap map = map((SupportMapFragment) national.getChildFragmentManager().findFragmentById(R.id.national_map));
        // The first check uses today's levels. Tab index 2 is expected to show the next day's
        // levels.
        checkLevels(window, map, LocalDate.now());
        ((TabHost) national.getView().findViewById(R.id.tabHost)).setCurrentTab(2);
        checkLevels(window, map, LocalDate.now().plusDays(1));

        // The camera shows the UK, with the large city labels only; closer in, smaller ones show.
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(inUk(center(shown)));
        // At the opening zoom only London's label is visible.
        assertEquals("[London]", cities(window, map).toString());
        // Fitting bounds of 50 to 54 north and 2 west to 2 east, with padding 10, zooms in far
        // enough that six labels show.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(50, -2), new LatLng(54, 2)), 10));
        AppRun.settle(300);
        assertEquals("[London, Cambridge, Edinburgh, Manchester, Cardiff, Belfast]", cities(window, map).toString());
        // Moved far off, it comes back, and at that zoom every label shows.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(40, 20), new LatLng(41, 21)), 10));
        AppRun.settle(300);
        assertTrue(inUk(center(map.getProjection().getVisibleRegion().latLngBounds)));
        assertEquals("[London, Cambridge, Edinburgh, Oxford, York, Manchester, Cardiff, Belfast]", cities(window, map).toString());

        national.getView().findViewById(R.id.locator).performClick();
        AppRun.settle(500);
        assertTrue(window.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof StoreLocatorFragment);
    }

    /**
     * Matches each polygon to a region by comparing its points with the first polygon of that
     * region's set, so a region is matched only through its first polygon. All 13 regions must
     * match. Belfast must be hidden, and every other region must be visible and filled with the
     * colour of the PollenLevel parsed from that day's forecast.
     */
    private static void checkLevels(MainWindow window, GoogleMap map, LocalDate day) throws Exception {
        PollenRegions regions = PollenRegions.getInstance(window);
        int checked = 0;
        for (Polygon polygon : map.getPolygons()) {
            for (java.util.Map.Entry<String, ?> entry : LocalServers.data("forecast.json").getAsJsonObject("regions").entrySet()) {
                String region = entry.getKey();
                if (!regions.polygonSetForRegion(region).get(0).equals(polygon.getPoints())) continue;
                checked++;
                if (region.equals("Belfast")) {
                    assertFalse(polygon.isVisible());
                } else {
                    String level = LocalServers.api().forecast(region, day).get("pollenLevel").getAsString();
                    assertTrue(region, polygon.isVisible());
                    assertEquals(region, PollenLevel.fromStringOrNull(level).colorCode(), polygon.getFillColor());
                }
            }
        }
        assertEquals(13, checked);
    }

    @Test
    public void theStoreLocatorShowsTheNearestStoresAndOpensOne() throws Exception {
        // The fix is set before the window starts, so the locator centres on it.
        System.setProperty("gms.location", "52.2053,0.1218"); // Cambridge
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.StoreLocator);
        StoreLocatorFragment locator = (StoreLocatorFragment) window.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        final GoogleMap map = map(locator);
        // The test expects 20 markers once the stores near the fix have loaded.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() == 20;
            }
        }));
        assertEquals(52.2053, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(0.1218, map.getCameraPosition().target.longitude, 1e-6);
        assertTrue(titles(map).contains("Market Hill Pharmacy"));
        assertFalse(titles(map).contains("High Street Pharmacy")); // Inverness is too far

        // Moved to Glasgow, the map reloads the stores nearest there.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8642, -4.2518), 14));
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(map).contains("High Street Pharmacy");
            }
        }));
        Marker marker = null;
        // Keeps the last marker with that title; if none has it, marker stays null and getSnippet
        // throws.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals("Buchanan Street Chemist")) marker = m;
        assertEquals("200 Buchanan Street, Glasgow, G1 2JZ", marker.getSnippet());
        // Clicking the info window starts StoreDetailActivity with the serialised Store under
        // "store_extra".
        map.clickInfoWindow(marker);
        Intent detail = shadowOf(window).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Buchanan Street Chemist", ((Store) detail.getSerializableExtra("store_extra")).getName());
    }

    @Test
    public void storeDetailsShowTheNameTheAddressLinesAndTheMap() throws Exception {
        AppRun.fresh();
        // The address is one comma-separated string. The detail screen puts its first four parts
        // on four lines, and the fifth part is not shown.
        Store store = new Store("Briggate Pharmacy", "19 Briggate, Leeds, West Yorkshire, LS1 6HD, UK", 53.7966, -1.5418);
        StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class).putExtra("store_extra", store)).setup().get();
        assertEquals("Briggate Pharmacy", text(detail, R.id.store_name));
        assertEquals("19 Briggate", text(detail, R.id.store_address_line1));
        assertEquals("Leeds", text(detail, R.id.store_address_line2));
        assertEquals("West Yorkshire", text(detail, R.id.store_address_line3));
        assertEquals("LS1 6HD", text(detail, R.id.store_address_line4));
        GoogleMap map = map((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.store_map));
        AppRun.settle(100);
        assertEquals(53.7966, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-1.5418, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void getStoresGivesTheNearestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // createDataBase is called before openDataBase, the order the helper needs before it can
        // query.
        DatabaseHelper db = new DatabaseHelper(app);
        db.createDataBase();
        db.openDataBase();
        // Asks for the 3 stores nearest to the given latitude and longitude, ordered nearest
        // first.
        List<Store> stores = db.getStores(51.5074, -0.1278, 3); // Charing Cross
        db.close();
        assertEquals(3, stores.size());
        assertEquals("Strand Chemist", stores.get(0).getName());
        assertEquals("Victoria Chemist", stores.get(1).getName());
        assertEquals("Oxford Street Pharmacy", stores.get(2).getName());
    }

    static GoogleMap map(SupportMapFragment fragment) throws Exception {
        // A one-element array lets the anonymous callback hand back the map, because it can only
        // capture final locals.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback runs later on the main looper, so settling comes first; assertNotNull fails
        // if no map was ever delivered.
        AppRun.settle(100);
        assertNotNull(map[0]);
        return map[0];
    }

    /** The cities of res/raw/city_list whose label shows; each label is an untitled marker at the city. */
    private static List<String> cities(MainWindow window, GoogleMap map) throws Exception {
        JSONArray cities = new JSONArray(StorageUtils.getRawUTF8Resource(window, R.raw.city_list));
        // Requires exactly one marker per city, in file order, so marker i is city i; the position
        // check confirms the pairing.
        assertEquals(cities.length(), map.getMarkers().size());
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < cities.length(); i++) {
            Marker marker = map.getMarkers().get(i);
            assertEquals(new LatLng(cities.getJSONObject(i).getDouble("latitude"), cities.getJSONObject(i).getDouble("longitude")), marker.getPosition());
            if (marker.isVisible()) shown.add(cities.getJSONObject(i).getString("name"));
        }
        return shown;
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    static LatLng center(LatLngBounds b) {
        // Midpoint of the corners. For example, bounds of 50 to 54 and -2 to 2 give (52, 0).
        return new LatLng((b.southwest.latitude + b.northeast.latitude) / 2, (b.southwest.longitude + b.northeast.longitude) / 2);
    }

    static boolean inUk(LatLng p) {
        // A fixed latitude and longitude box taken as the UK, with inclusive limits.
        return p.latitude >= 50.17 && p.latitude <= 59.74 && p.longitude >= -8.17 && p.longitude <= 1.84;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
