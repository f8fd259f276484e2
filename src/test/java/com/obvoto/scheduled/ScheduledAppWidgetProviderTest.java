/*
 * Drives ScheduledAppWidgetProvider through real broadcasts under Robolectric and checks what it
 * renders and logs. The update helper binds widget ids to the provider, sends an update broadcast,
 * idles the main looper, then reads the six title and description texts of each widget. Tests seed
 * or break the goods database through DatabaseHelper before calling it. Another test calls
 * onReceive directly to check that the database field is cleared afterwards, and the last collects
 * tagged log lines to check the order of the lifecycle callbacks.
 */
package com.obvoto.scheduled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import scheduled.local.data.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ScheduledAppWidgetProviderTest {
    /**
     * Milliseconds in one day, used to place expiry times a whole number of days from now.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(context, ScheduledAppWidgetProvider.class);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * The explicit component means only the provider receives the broadcast. Idling the main
     * looper runs the queued onReceive before the caller reads any results.
     */
    private void broadcast(String action, Intent intent) {
        context.sendBroadcast(intent.setAction(action).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids are bound before the broadcast so that getViewFor has views to return for them. The
     * returned lists keep the order of the ids passed in.
     */
    private List<List<String>> update(int... ids) {
        for (int id : ids) {
            widgets.bindAppWidgetId(id, provider);
        }
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        List<List<String>> widgetTexts = new ArrayList<>();
        for (int id : ids) {
            List<String> texts = new ArrayList<>();
            widgetTexts.add(texts);
            for (int view : new int[] {R.id.firstTitle, R.id.firstDesc, R.id.secondTitle, R.id.secondDesc, R.id.thirdTitle, R.id.thirdDesc}) {
                texts.add(((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString());
            }
        }
        return widgetTexts;
    }

    @Test
    public void updateCountsGoodsExpiringWithinEachWindowOnEveryWidget() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        long now = System.currentTimeMillis();
        // Expected counts: within 7 days, the goods at 1 and 6 give 2. Within 15 days, 10 is added
        // for 3. Within 30 days, 20 and 29 are added for 5. The good at -1 has already passed, and
        // those at 31 and 40 fall outside every window.
        for (long days : new long[] {-1, 1, 6, 10, 20, 29, 31, 40}) {
            ContentValues values = new ContentValues();
            values.put("expired_time", now + days * DAY);
            db.insert("goods", null, values);
        }
        List<String> widget = List.of("2", "7天内过期", "3", "15天内过期", "5", "30天内过期");
        assertEquals(List.of(widget, widget), update(1, 2));
    }

    @Test
    public void updateShowsNullWhenTheDatabaseCannotBeOpened() {
        // A directory at the database file's path makes opening fail, so each count renders as
        // null.
        context.getDatabasePath(new DatabaseHelper(context).getDatabaseName()).mkdirs();
        assertEquals(List.of(List.of("null", "7天内过期", "null", "15天内过期", "null", "30天内过期")), update(3));
    }

    @Test
    public void receiveReleasesTheDatabaseItOpened() {
        ScheduledAppWidgetProvider receiver = new ScheduledAppWidgetProvider();
        receiver.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertNull(receiver.database);
    }

    @Test
    public void lifecycleBroadcastsReachTheirCallbacks() {
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, new Intent());
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, new Intent());
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScheduledProvider")) {
            // Skipping the onReceive entries leaves only the lifecycle callbacks, in the order
            // their broadcasts were sent.
            if (item.msg.startsWith(" call fun on") && !item.msg.startsWith(" call fun onReceive")) {
                calls.add(item.msg);
            }
        }
        assertEquals(List.of(" call fun onEnabled", " call fun onDeleted", " call fun onDisabled"), calls);
    }
}
