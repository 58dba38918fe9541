/*
 * Refreshes the today-cards home-screen widget. For each widget instance it sets a tap action that
 * opens TodayCardsActivity and shows a badge with the number of due cards read from BookDatabase.
 * A database failure is logged and the widget is still updated, with the badge left as the layout
 * defines it.
 */
package com.dordario.eew.view.todayCards;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.util.AppUtils;

import net.sqlcipher.database.SQLiteException;

/**
 * Implementation of App Widget functionality.
 */
public class TodayCardsWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, TodayCardsActivity.class);
            // Every instance gets an equivalent PendingIntent, since the request code and intent
            // are identical.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.today_card_widget_icon);
            views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);

            try {
                BookDatabase bookDatabase = BookDatabase.getInstance(context);
                Cursor dueCardsCursor = bookDatabase.queryDueCards(context);
                // The cursor is used only for its row count. For example, 3 due cards give the
                // badge text "3", and 0 hides the badge.
                String widgetText = String.valueOf(dueCardsCursor.getCount());
                dueCardsCursor.close();
                views.setViewVisibility(R.id.widget_badge, View.VISIBLE);
                if (Integer.parseInt(widgetText) > 0) {
                    views.setTextViewText(R.id.widget_badge, widgetText);
                } else {
                    views.setViewVisibility(R.id.widget_badge, View.GONE);
                }
            } catch (SQLiteException exception) {
                AppUtils.logException(exception);
            }

            // This runs even after a caught exception, so the tap action is still installed.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
