/*
 * Shows, on each home-screen widget instance, how many rows of the goods table have an
 * expired_time from now up to 7, 15 and 30 days ahead. onReceive runs the base dispatch first,
 * which calls onUpdate for update broadcasts. onUpdate fills the shared helper and database
 * fields, runs three count queries and pushes the results into a RemoteViews layout for each
 * widget id. Control then returns to onReceive, which closes the helper and clears the database
 * field.
 */
package com.obvoto.scheduled;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.RemoteViews;

import scheduled.local.data.db.DatabaseHelper;

public final class ScheduledAppWidgetProvider extends AppWidgetProvider {
    public SQLiteDatabase database;
    public DatabaseHelper dbHelper;

    public final void log(String message) {
        Log.d("ScheduledProvider", message);
    }

    /**
     * Returns null instead of throwing when the helper is missing or opening fails, so callers
     * must treat a null database as having no counts.
     */
    public final SQLiteDatabase openReadableDatabase() {
        try {
            return this.dbHelper != null ? this.dbHelper.getReadableDatabase() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        log(" call fun onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log(" call fun onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log(" call fun onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call dispatches to onUpdate, onEnabled and the other callbacks, so by the next
        // check the fields may already have been filled by onUpdate.
        super.onReceive(context, intent);
        log(" call fun onReceive action 111 : [" + intent.getAction() + "], flags: [" + intent.getFlags() + ']');
        if (this.dbHelper == null || this.database == null) {
            this.dbHelper = new DatabaseHelper(context);
            this.database = openReadableDatabase();
        }
        log(" call fun onReceive action 222 : [" + (this.dbHelper == null) + "], flags: [" + (this.database == null) + ']');
        // Each broadcast gets a new provider, so close the database once it is handled.
        this.dbHelper.close();
        this.database = null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The database field is cleared at the end of each onReceive, so an update that follows
        // one builds a new helper here.
        if (this.dbHelper == null || this.database == null) {
            this.dbHelper = new DatabaseHelper(context);
            this.database = openReadableDatabase();
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Offsets are milliseconds: 604800000 is 7 × 86,400,000, 1296000000 is 15 days, and
        // 2592000000L is 30 days, which needs the long suffix because it exceeds
        // Integer.MAX_VALUE.
        long sevenDaysLater = System.currentTimeMillis() + 604800000;
        long fifteenDaysLater = System.currentTimeMillis() + 1296000000;
        long thirtyDaysLater = System.currentTimeMillis() + 2592000000L;
        // The windows share their lower bound and are nested, so the 15-day count includes the
        // 7-day count and the 30-day count includes both; an item expiring in 10 days adds only to
        // the second and third.
        String firstQuery = "select count(*) from goods where (expired_time>=" + currentTimeMillis + " and expired_time<" + sevenDaysLater + ")";
        String secondQuery = "select count(*) from goods where (expired_time>=" + currentTimeMillis + " and expired_time<" + fifteenDaysLater + ")";
        String thirdQuery = "select count(*) from goods where (expired_time>=" + currentTimeMillis + " and expired_time<" + thirtyDaysLater + ")";
        Cursor firstCursor = this.database != null ? this.database.rawQuery(firstQuery, null) : null;
        log("appWidgetIds db " + (this.database != null) + ", cursor is " + (firstCursor != null));
        if (firstCursor != null) {
            // count(*) yields exactly one row, so moving to it makes column 0 readable.
            firstCursor.moveToFirst();
        }
        // With no database the count stays null, and String.valueOf later shows it as the text
        // "null".
        Long firstCount = firstCursor != null ? Long.valueOf(firstCursor.getLong(0)) : null;
        Cursor secondCursor = this.database != null ? this.database.rawQuery(secondQuery, null) : null;
        if (secondCursor != null) {
            secondCursor.moveToFirst();
        }
        Long secondCount = secondCursor != null ? Long.valueOf(secondCursor.getLong(0)) : null;
        Cursor thirdCursor = this.database != null ? this.database.rawQuery(thirdQuery, null) : null;
        if (thirdCursor != null) {
            thirdCursor.moveToFirst();
        }
        Long thirdCount = thirdCursor != null ? Long.valueOf(thirdCursor.getLong(0)) : null;
        // Cursors are closed only after all three counts are read; the database itself stays open
        // until onReceive closes the helper.
        if (firstCursor != null) {
            firstCursor.close();
        }
        if (secondCursor != null) {
            secondCursor.close();
        }
        if (thirdCursor != null) {
            thirdCursor.close();
        }
        log("appWidgetIds is " + appWidgetIds + ", firstCount is " + firstCount + ", secondCount is " + secondCount + ", thirdCount is " + thirdCount);
        // An empty id array skips the loop, though the queries have already run.
        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews is built for each widget; each title/desc pair gets a count and
            // the label for its window.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.scheduled_appwidget_temp1);
            remoteViews.setTextViewText(R.id.firstTitle, String.valueOf(firstCount));
            remoteViews.setTextViewText(R.id.firstDesc, "7天内过期");
            remoteViews.setTextViewText(R.id.secondTitle, String.valueOf(secondCount));
            remoteViews.setTextViewText(R.id.secondDesc, "15天内过期");
            remoteViews.setTextViewText(R.id.thirdTitle, String.valueOf(thirdCount));
            remoteViews.setTextViewText(R.id.thirdDesc, "30天内过期");
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
