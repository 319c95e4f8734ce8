/*
 * Checks that the app's observable managers tell registered java.util.Observer objects about
 * changes. The first test registers an observer on the LocationManager singleton and expects a
 * Location carrying the gms.location coordinates; once the observer is deleted, a second load must
 * not reach it. The second test makes a ResourceListManager whose request fails on the spot and
 * expects exactly FETCHING then IDLE, with the error kept afterwards. Each test collects every
 * notification's data into a list and asserts on that list.
 */
package com.briravo.clarityn;

import android.location.Location;

import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.model.ResourceListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObservableSubjectsTest extends AppRun {


    @Test
    public void observersHearOfEachChangeUntilDeleted() throws Exception {
        AppRun.fresh();
        // The property is set before loadLocation runs, and the checks below expect its two
        // numbers back as latitude 53.8 and longitude -1.55.
        System.setProperty("gms.location", "53.8,-1.55");
        final List<Object> heard = new ArrayList<Object>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                heard.add(data);
            }
        };
        LocationManager manager = LocationManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addObserver(observer);
        manager.loadLocation(true);
        // The condition turns true only once the observer has added at least one item, so the read
        // of heard.get(0) below relies on this assertion passing.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !heard.isEmpty();
            }
        }));
        // The cast holds only if the first notification's data is a Location; the 1e-9 tolerance
        // absorbs floating-point parsing of "53.8" and "-1.55".
        Location location = (Location) heard.get(0);
        assertEquals(53.8, location.getLatitude(), 1e-9);
        assertEquals(-1.55, location.getLongitude(), 1e-9);

        manager.deleteObserver(observer);
        // Clearing first means any notification from the second load would show up in the list.
        heard.clear();
        manager.loadLocation(false);
        // Nothing arrives to wait on here, so a fixed 300 ms pause stands in, and an empty list
        // afterwards shows the deleted observer was skipped.
        AppRun.settle(300);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aListFetchMayFailAtOnce() throws Exception {
        final List<Object> heard = new ArrayList<Object>();
        // The override calls failure synchronously inside the request, so the whole fetch cycle
        // ends before fetchResources returns and the assertions need no waiting.
        ResourceListManager<String> unavailable = new ResourceListManager<String>() {
            @Override
            protected void requestListAsynchronously() {
                failure(RetrofitError.networkError("http://127.0.0.1:9/", new IOException("unavailable")));
            }
        };
        unavailable.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                heard.add(data);
            }
        });
        unavailable.fetchResources();
        // List equality demands exactly two notifications in this order; an extra or missing state
        // change fails the test.
        assertEquals(Arrays.<Object>asList(ResourceListManager.State.FETCHING, ResourceListManager.State.IDLE), heard);
        assertNotNull(unavailable.getErrorOrNull());
    }
}
