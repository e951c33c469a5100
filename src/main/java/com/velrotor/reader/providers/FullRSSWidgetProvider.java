/*
 * Builds every instance of the feed widget. Each instance gets a remote list backed by
 * FullRSSUpdateService and a click template. The template opens either the feed list activity with
 * the feed URL or the kiosk activity, depending on a boolean resource.
 */
package com.velrotor.reader.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.velrotor.reader.FullRSSListActivity;
import com.velrotor.reader.KioskActivity;
import com.velrotor.reader.R;

/**
 * Full RSS widget provider.
 */
public class FullRSSWidgetProvider extends AppWidgetProvider {
  private static final String TAG = FullRSSWidgetProvider.class.toString();

  @Override
  public void onUpdate(Context context, AppWidgetManager manager,
      int[] appWidgetIds) {
    final ComponentName widget = new ComponentName(context,
        FullRSSWidgetProvider.class);
    // Asks the manager for all ids of this provider rather than using appWidgetIds, so every
    // placed instance is rebuilt on each update.
    int[] appWidgets = manager.getAppWidgetIds(widget);

    String url = context.getString(R.string.url_full_rss);

    for (int appWidget : appWidgets) {
      final Intent intent = createIntent(context, appWidget, url);
      final PendingIntent clickPI = createPendingIntent(context, url);

      final RemoteViews widgetView = createWidget(context, intent, clickPI);
      manager.updateAppWidget(appWidget, widgetView);
    }

    super.onUpdate(context, manager, appWidgetIds);
  }

  private RemoteViews createWidget(Context context, Intent intent, PendingIntent clickPI) {
    RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.full_rss_widget);
    // The adapter intent names the service that supplies the rows, and the template is later
    // completed by each row's fill-in intent.
    widget.setRemoteAdapter(R.id.items, intent);
    widget.setPendingIntentTemplate(R.id.items, clickPI);
    return widget;
  }

  private Intent createIntent(Context context, int appWidget, String url) {
    final Intent intent = new Intent(context, FullRSSUpdateService.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidget);
    // Setting the data to the intent's own URI form, which includes the widget id extra, makes
    // intents for different widgets unequal. Without it, intent equality ignores extras and
    // widgets could share one factory.
    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
    intent.putExtra("com.velrotor.reader.url", url);
    return intent;
  }

  private PendingIntent createPendingIntent(Context context, String url) {
    Intent intent = new Intent(context, KioskActivity.class);
    if (context.getResources().getBoolean(R.bool.full_rss_enabled)) {
      intent = new Intent(context, FullRSSListActivity.class);
      intent.putExtra("com.velrotor.reader.url", url);
    }
    // With request code 0 and FLAG_UPDATE_CURRENT, every widget shares one PendingIntent whose
    // extras are replaced on each call.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
