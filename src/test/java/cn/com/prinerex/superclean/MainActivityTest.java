/*
 * Checks MainActivity under Robolectric: the scan result in the status line and list, the clean
 * button, row taps, the five-item title menu and its dialogs, and the back key's rating prompt.
 * Each test installs packages with Launch.install before start, because the scan runs as the
 * activity is set up. A rescan is detected by waiting for a new adapter object. Preferences are
 * seeded before start wherever a test needs a stored threshold or launch count.
 */
package cn.com.prinerex.superclean;

import static cn.com.prinerex.superclean.Launch.idleUntil;
import static cn.com.prinerex.superclean.Launch.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 1048576 bytes. The int product fits before it is widened to long, and multiples such as 3 *
     * MB are then computed in long.
     */
    private static final long MB = 1024 * 1024;
    private MainActivity activity;
    private ListView list;

    /**
     * Builds the activity through resume and waits for the first scan to set the list adapter.
     */
    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.lv_clean_cache);
        idleUntil(() -> list.getAdapter() != null);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void selectMenuItem(int item) {
        activity.findViewById(R.id.btn_title_popmenu).performClick();
        // The shadow application returns the most recently shown popup, which is the title menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, item, 0);
        // The helper dismisses before calling its listener, so the popup is already closed here.
        assertFalse(popup.isShowing());
    }

    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_clean_cache_status)).getText().toString();
    }

    @Test
    public void scanListsOnlyAppsWithCacheAndTheirTotal() throws Exception {
        install("com.example.big", "Big", 3 * MB);
        install("com.example.none", "None", 0);
        install("com.example.small", "Small", MB);
        start();

        // Big's 3 MB plus Small's 1 MB gives 4 MB; None has no cache, so it neither counts nor
        // appears.
        String total = Formatter.formatFileSize(activity, 4 * MB);
        assertEquals(activity.getString(R.string.clear_app) + 2 + activity.getString(R.string.release_memory) + total,
                status());
        // The same formatted total also goes into the result intent under count.
        assertEquals(total, shadowOf(activity).getResultIntent().getStringExtra("count"));
        // Compared as sets, since the test fixes no row order.
        Set<String> rows = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_clean_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_clean_item_mem)).getText());
        }
        // Each row's size text is cache_size_value followed by the formatted size.
        String cache = activity.getString(R.string.cache_size_value);
        Set<String> expected = new HashSet<String>();
        expected.add("Big " + cache + Formatter.formatFileSize(activity, 3 * MB));
        expected.add("Small " + cache + Formatter.formatFileSize(activity, MB));
        assertEquals(expected, rows);
    }

    @Test
    public void withNothingCachedTheButtonSpinsAndRescans() throws Exception {
        install("com.example.none", "None", 0);
        start();
        // With only a zero-cache app, the status reads very_clean then no_cache.
        assertEquals(activity.getString(R.string.very_clean) + activity.getString(R.string.no_cache), status());

        install("com.example.big", "Big", 3 * MB);
        // Each scan sets a new adapter, so a change of object marks the rescan as done.
        ListAdapter before = list.getAdapter();
        View button = activity.findViewById(R.id.iv_clean_it_cache);
        // With nothing to clean, the click starts an animation on the button and rescans; Big,
        // installed after launch, is then the single row.
        button.performClick();
        assertNotNull(button.getAnimation());
        idleUntil(() -> list.getAdapter() != before);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void cleanFreesCacheToastsRescansAndRemovesTheNotification() throws Exception {
        install("com.example.big", "Big", 3 * MB);
        start();
        // Posts a notification under the id the app uses, so the test can see the clean remove it.
        Launch.notificationManager().notify(20130812, new Notification());

        ListAdapter before = list.getAdapter();
        activity.findViewById(R.id.iv_clean_it_cache).performClick();
        idleUntil(() -> list.getAdapter() != before);
        assertEquals(activity.getString(R.string.deleted_cache), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Launch.notificationManager()).getNotification(20130812));
        // Big's 3 MB is still reported on the rescan, so it remains the one row.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tappingARowOpensThatAppsDetails() throws Exception {
        install("com.example.big", "Big", 3 * MB);
        start();

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tapped row's package goes into a package: URI on the app details action.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.example.big", intent.getDataString());
    }

    @Test
    public void titleButtonAndMenuKeyShowTheFiveItemMenu() throws Exception {
        start();
        activity.findViewById(R.id.btn_title_popmenu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(5, ((ListView) popup.getContentView()).getAdapter().getCount());
        // Dismissed here so that the menu key has to show it again.
        popup.dismiss();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The earlier reference shows again, so the title button and the menu key open the same
        // PopupWindow.
        assertTrue(popup.isShowing());
    }

    @Test
    public void menuItemsRateSearchShareAndExit() throws Exception {
        start();
        // Menu positions are 0 notification dialog, 1 rate, 2 search, 3 share and 4 exit. The rate
        // dialog's negative button closes it and keeps the activity running.
        selectMenuItem(1);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        clickButton(rate, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rate.isShowing());
        assertFalse(activity.isFinishing());

        selectMenuItem(2);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market://search?q=pub:Example+Developer", search.getDataString());

        selectMenuItem(3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser; the actual share intent sits in EXTRA_INTENT and carries
        // the store link as text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=cn.com.prinerex.superclean",
                share.getStringExtra(Intent.EXTRA_TEXT));

        selectMenuItem(4);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationDialogPreselectsStoresAndTurnsTheServiceOnAndOff() throws Exception {
        // A stored threshold of 80 makes the dialog preselect position 5.
        prefs("menuIsShowNotification").edit().putInt("isShowNotification", 80).commit();
        start();
        Application application = RuntimeEnvironment.getApplication();
        // Forgets services started during launch, so the next checks see only the one the dialog
        // starts.
        shadowOf(application).clearStartedServices();

        selectMenuItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, dialog.getListView().getCheckedItemPosition());
        // Position 3 stores 40, starts NotifyingService and toasts ">40MB" with
        // dialog_statusnotify; the dialog then closes.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(40, activity.getNotifyThreshold());
        assertEquals(NotifyingService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertEquals(">40MB" + activity.getString(R.string.dialog_statusnotify), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        Launch.notificationManager().notify(20130812, new Notification());
        selectMenuItem(0);
        // Position 7 stores -1, which removes the posted notification and stops the service.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        assertEquals(-1, activity.getNotifyThreshold());
        assertNull(shadowOf(Launch.notificationManager()).getNotification(20130812));
        assertEquals(NotifyingService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backKeyAsksForARatingOnEveryTwentiethLaunchWhileUnrated() throws Exception {
        // With 19 stored under startTimeValue before launch, back opens a rating dialog instead of
        // finishing.
        prefs("startTime").edit().putInt("startTimeValue", 19).commit();
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // The positive button opens the store page, stores "1" as the assess flag and then
        // finishes.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=cn.com.prinerex.superclean",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("1", activity.getAssessFlag());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyFinishesOnOtherLaunches() throws Exception {
        // Without a stored launch count, back finishes at once and no dialog appears.
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }
}
