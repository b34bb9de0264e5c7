/*
 * Widget provider for the schedule list: onUpdate binds each widget's list to
 * ScheduleWidgetService and wires up the item-click template and the refresh button. The
 * DATA_UPDATED action, sent by the refresh button or by sendUpdateIntent, and the system's
 * user-present broadcast make onReceive mark the list data as changed and then rerun onUpdate.
 * Item clicks come back as SCHEDULE_CLICKED with a URL filled in by the list rows, and that URL is
 * opened only when its scheme and host match the course site.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import cl.lanrimex.ing.adi.ucursos.R;

public class ScheduleWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the click template; each row's fill-in intent supplies the EXTRA_CURSO_URL_ID
     * value.
     */
    protected static final String SCHEDULE_CLICKED = "UMCE_WIDGET_SCHEDULE_CLICKED";
    protected static final String DATA_UPDATED = "UMCE_WIDGET_UPDATE";
    protected static final String EXTRA_CURSO_URL_ID = "UMCE_WIDGET_CURSO_ID";

    private static final String COURSE_URL_SCHEME = "https";
    private static final String COURSE_URL_HOST = "courses.example";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // All widgets share this intent, so it carries the ids of every widget, not only these.
        PendingIntent pendingIntent = getPendingSelfIntent(context, DATA_UPDATED,
                appWidgetManager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class)));

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = updateWidgetListView(context, appWidgetId);

            Intent clickIntentTemplate = new Intent(context, ScheduleWidgetProvider.class)
                    .setAction(SCHEDULE_CLICKED);

            // Request code 0 and an identical intent for every widget, so all widgets share one
            // click template.
            PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntentTemplate,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            views.setPendingIntentTemplate(R.id.schedule_list_view, clickPendingIntentTemplate);
            // The refresh button broadcasts DATA_UPDATED carrying the ids of every widget.
            views.setOnClickPendingIntent(R.id.widget_refresh_button, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first routes the standard widget broadcasts, such as APPWIDGET_UPDATE, to
        // onUpdate; the custom actions are checked after that.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (SCHEDULE_CLICKED.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_CURSO_URL_ID);
            Uri uri = url == null ? null : Uri.parse(url);
            if (isCourseUri(uri)) {
                Intent intentWeb = new Intent(Intent.ACTION_VIEW, uri);
                // Needed because the activity is started from a receiver context, not from an
                // activity.
                intentWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentWeb);
            }
        }
        else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || DATA_UPDATED.equals(intent.getAction())) {

            int[] appWidgetIds = intent.getIntArrayExtra("ids");
            // El broadcast del sistema no trae los ids de los widgets
            if (appWidgetIds == null) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class));
            }

            // Makes each list's factory run onDataSetChanged and reload its rows.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.schedule_list_view);

            Toast.makeText(context, "Widget de Horario actualizado.", Toast.LENGTH_SHORT).show();

            // Also rebuilds the widget views, so the adapter, the click template and the refresh
            // button are set again.
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    private static boolean isCourseUri(Uri uri) {
        return uri != null
                && COURSE_URL_SCHEME.equalsIgnoreCase(uri.getScheme())
                && COURSE_URL_HOST.equalsIgnoreCase(uri.getHost());
    }

    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);

        Intent svcIntent = new Intent(context, ScheduleWidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching ignores extras, so the widget id is folded into the data URI to keep
        // each widget's adapter intent distinct.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(R.id.schedule_list_view, svcIntent);

        return views;
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action, int[] appWidgetIds) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra("ids", appWidgetIds);
        // FLAG_UPDATE_CURRENT puts the new ids into an intent made before.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Lets code outside the widget request a refresh of every placed widget through the same
     * DATA_UPDATED path that onReceive handles.
     */
    public static void sendUpdateIntent(Context context) {
        ComponentName componentName = new ComponentName(context, ScheduleWidgetProvider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        Intent intent = new Intent(context, ScheduleWidgetProvider.class);
        intent.setAction(ScheduleWidgetProvider.DATA_UPDATED);
        intent.putExtra("ids", appWidgetIds);
        // The intent names this provider, so the system delivers it to the receiver of the manifest.
        context.sendBroadcast(intent);
    }
}
