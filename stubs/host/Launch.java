/*
 * The host's part of starting the app, in place of an Android device: starts the replacement
 * servers, then launches the app under Robolectric as Android does (ClaritynApplication, then
 * MainWindow from the launcher intent), opens the drawer section -Dlaunch.section names, if any,
 * prints what the screen shows (and what the app put on a map, which the map stand-in does not
 * draw) and saves a PNG of the window to target/launch.png.
 * Run it with: mvn -q test -Dtest=Launch [-Dlaunch.section="My Results"] [-Dgms.location=lat,lon]
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.briravo.clarityn.MainWindow;
import com.briravo.clarityn.utils.StorageUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import replacement.LocalServers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        System.out.println("Servers at " + LocalServers.start());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainWindow.class, intent).setup().get();
        settle(3000);

        String section = System.getProperty("launch.section");
        if (section != null) {
            ListView drawer = (ListView) activity.findViewById(com.briravo.clarityn.R.id.drawer_list);
            for (MainWindow.Section s : MainWindow.Section.values()) {
                if (s.localized_string.equalsIgnoreCase(section)) {
                    drawer.performItemClick(null, s.ordinal(), s.ordinal());
                }
            }
            settle(3000);
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("Title: " + ((MainWindow) activity).getSupportActionBar().getTitle());
        System.out.println("Drawer:");
        ListView drawer = (ListView) activity.findViewById(com.briravo.clarityn.R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("  " + ((MainWindow.Section) drawer.getAdapter().getItem(i)).localized_string);
        }
        System.out.println("Screen:");
        print(activity.findViewById(com.briravo.clarityn.R.id.main_content_frame));
        printMaps(((MainWindow) activity).getSupportFragmentManager());

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // No frame has run the views' animations here, so the views a fragment swap removed
        // would still be drawn.
        clearDisappearing(window);
        window.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/launch.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/launch.png");
    }

    private static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The map stand-in draws nothing, so what the app put on a map is printed instead. */
    private static void printMaps(FragmentManager fragments) {
        if (fragments.getFragments() == null) return; // support 25 gives null for none
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment == null) continue;
            if (fragment instanceof SupportMapFragment) {
                ((SupportMapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        int shown = 0;
                        for (Polygon polygon : map.getPolygons()) if (polygon.isVisible()) shown++;
                        System.out.println("Map: " + shown + " of " + map.getPolygons().size() + " regions coloured, "
                                + map.getMarkers().size() + " markers");
                        Map<LatLng, String> cities = cityNames();
                        for (Marker marker : map.getMarkers()) {
                            // A city label has no title: its name is drawn into its icon.
                            System.out.println("  " + (marker.getTitle() != null ? marker.getTitle() + " / " + marker.getSnippet()
                                    : "city label " + cities.get(marker.getPosition()) + (marker.isVisible() ? "" : " (hidden at this zoom)")));
                        }
                    }
                });
                shadowOf(Looper.getMainLooper()).idle();
            }
            printMaps(fragment.getChildFragmentManager());
        }
    }

    /** The names res/raw/city_list gives the cities, by position. */
    private static Map<LatLng, String> cityNames() {
        try {
            JSONArray cities = new JSONArray(StorageUtils.getRawUTF8Resource(RuntimeEnvironment.getApplication(), com.briravo.clarityn.R.raw.city_list));
            Map<LatLng, String> names = new HashMap<LatLng, String>();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                names.put(new LatLng(city.getDouble("latitude"), city.getDouble("longitude")), city.getString("name"));
            }
            return names;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void clearDisappearing(View view) {
        if (!(view instanceof ViewGroup)) return;
        ((ViewGroup) view).clearDisappearingChildren();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clearDisappearing(((ViewGroup) view).getChildAt(i));
    }

    private static void print(View view) {
        if (view == null || !view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
