/*
 * Checks that every drawer section with a screen shows the right fragment and the right action-bar
 * title, starting from the local screen that opens first. current returns whichever fragment sits
 * in the main content frame.
 */
package com.briravo.clarityn;

import android.support.v4.app.Fragment;

import com.briravo.clarityn.fragments.AdviceFragment;
import com.briravo.clarityn.fragments.LocalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest extends AppRun {

    @Test
    public void everyDrawerSectionShowsItsScreen() throws Exception {
        MainWindow window = AppRun.start();
        assertTrue(current(window) instanceof LocalFragment);

        for (MainWindow.Section section : MainWindow.Section.values()) {
            // Sections without a fragment class are skipped, except Advice: it has no class of its
            // own yet shows AdviceFragment.
            if (section.fragment_class == null && section != MainWindow.Section.Advice) continue;
            AppRun.open(window, section);
            Fragment shown = current(window);
            assertEquals(section.name(), section == MainWindow.Section.Advice ? AdviceFragment.class : section.fragment_class, shown.getClass());
            assertTrue(section.name(), shown.getView().isShown());
            // PollenNotifications is titled "Pollen Alerts" rather than with its drawer string.
            String title = section == MainWindow.Section.PollenNotifications ? "Pollen Alerts" : section.localized_string;
            assertEquals(title, window.getSupportActionBar().getTitle().toString());
        }
    }

    private static Fragment current(MainWindow window) {
        return window.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }
}
