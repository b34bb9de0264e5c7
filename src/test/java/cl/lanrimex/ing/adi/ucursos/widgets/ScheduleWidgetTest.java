/*
 * Reads BlockWidgetFactory's rows from events inserted straight into the database, applying each
 * RemoteViews into a real view to read its text and colour. It then sends click and refresh
 * broadcasts to ScheduleWidgetProvider, using Robolectric's AppWidgetManager shadow to create
 * widgets. Rows are dated from the current clock, so what is expected depends on the weekday the
 * test runs, and one test branches on Saturday.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule widget: its rows from the events table, a click on a class, and its reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rowsRunFromTodayToSaturdayInTimeOrder() {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Inserted out of order: the factory is expected to list Taller (23:40) before MAT1
        // (23:50), while the 00:00 row ends at 00:01, is already over and must not appear.
        insert(today, "23:50", "MAT1", "Cálculo", "mat.101.1");
        insert(today, "23:40", "", "Taller", "tal.1.1");
        insert(today, "00:00", "OLD", "Terminada", "old.1.1");
        insert(tomorrow, "08:30", "FIS1", "Física", "fis.110.2");

        BlockWidgetFactory factory = new BlockWidgetFactory(context, new Intent());
        factory.onCreate();
        SimpleDateFormat weekday = new SimpleDateFormat("EEEE", new Locale("es", "ES"));
        // Position 0 is a day header with the weekday in Spanish; class rows follow it.
        assertEquals(weekday.format(today.getTime()), text(factory, 0, R.id.schedule_day));
        // An empty code leaves just the title, with no " - " separator.
        assertEquals("Taller", text(factory, 1, R.id.schedule_code_and_name));
        assertEquals("MAT1 - Cálculo", text(factory, 2, R.id.schedule_code_and_name));
        // Joins the type and the start and end times written by insert.
        assertEquals("Cátedra de 23:50 a 23:59", text(factory, 2, R.id.schedule_type_and_time));
        assertEquals("A-12", text(factory, 2, R.id.schedule_where));
        // OR-ing 0xFF000000 sets full alpha, so a channel colour of 0x336699 is expected as
        // 0xFF336699.
        assertEquals(0xFF000000 | Event.getChannelColor(context, "mat.101.1"),
                ((ColorDrawable) row(factory, 2).findViewById(R.id.schedule_color).getBackground()).getColor());
        // The coming Saturday ends the list: on a Saturday, tomorrow's class is left out.
        if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            // On a Saturday, only the header and today's two live classes are listed; on other
            // days tomorrow's header and FIS1 add two more rows, giving 5.
            assertEquals(3, factory.getCount());
        } else {
            assertEquals(5, factory.getCount());
            assertEquals(weekday.format(tomorrow.getTime()), text(factory, 3, R.id.schedule_day));
            assertEquals("FIS1 - Física", text(factory, 4, R.id.schedule_code_and_name));
        }
    }

    @Test
    public void clickOnAClassOpensItsCoursePage() {
        insert(Calendar.getInstance(), "23:50", "MAT1", "Cálculo", "mat.101.1");
        BlockWidgetFactory factory = new BlockWidgetFactory(context, new Intent());
        factory.onCreate();
        // As the widget host does: a collection's row keeps its fill-in in a tag of its root.
        RemoteViews rows = factory.getViewAt(1);
        // With this flag, apply stores the row's click as a RemoteResponse under the fillInIntent
        // tag instead of setting a listener; getLaunchOptions(row).first is that fill-in Intent.
        rows.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rows.apply(context, new FrameLayout(context));
        Intent fillIn = ((RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent))
                .getLaunchOptions(row).first;

        Intent click = new Intent(context, ScheduleWidgetProvider.class).setAction(ScheduleWidgetProvider.SCHEDULE_CLICKED);
        // The fill-in extras are merged into a SCHEDULE_CLICKED intent as the host would; the
        // channel mat.101.1 is expected to open a course URL whose path is mat/101/1.
        new ScheduleWidgetProvider().onReceive(context, new Intent(click).putExtras(fillIn));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://courses.example/mat/101/1", opened.getDataString());

        // A URL on another host passed directly as EXTRA_CURSO_URL_ID must open nothing.
        new ScheduleWidgetProvider().onReceive(context, new Intent(click)
                .putExtra(ScheduleWidgetProvider.EXTRA_CURSO_URL_ID, "https://other.example/mat/101/1"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refreshButtonUnlockAndSendUpdateIntentReloadTheList() {
        // Two widgets are created; the refresh button of the second is clicked, and the
        // broadcast's ids must list both in creation order.
        int first = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);
        // A second widget, added after the refresh button's intent was first made.
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);

        widget.findViewById(R.id.widget_refresh_button).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertArrayEquals(new int[]{first, id}, sent.get(sent.size() - 1).getIntArrayExtra("ids"));
        assertReloaded();
        // Unlocking the device, sent as a broadcast, must reload the list as well.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertReloaded();
        ScheduleWidgetProvider.sendUpdateIntent(context);
        assertReloaded();
    }

    /**
     * Idles so the delivered broadcasts and any posted work run, then resets the toasts so the
     * next check cannot pass on an old one.
     */
    private void assertReloaded() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Widget de Horario actualizado.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * Dates use yyyy-MM-dd and day_of_week uses Calendar's numbering; a 00:00 start ends at 00:01
     * and any other start ends at 23:59, which is why the 00:00 row is already over.
     */
    private void insert(Calendar day, String start, String code, String title, String channel) {
        ContentValues row = new ContentValues();
        row.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime()));
        row.put("start_time_str", start);
        row.put("end_time_str", start.equals("00:00") ? "00:01" : "23:59");
        row.put("day_of_week", day.get(Calendar.DAY_OF_WEEK));
        row.put("title", title);
        row.put("channel", channel);
        row.put("type", "Cátedra");
        row.put("code", code);
        row.put("rooms", "A-12");
        DBHelper.getInstance(context).getWritableDatabase().insertOrThrow("events", null, row);
    }

    /**
     * Applies the RemoteViews into a throwaway FrameLayout parent so real views can be searched by
     * id.
     */
    private View row(BlockWidgetFactory factory, int position) {
        return factory.getViewAt(position).apply(context, new FrameLayout(context));
    }

    private String text(BlockWidgetFactory factory, int position, int id) {
        return ((TextView) row(factory, position).findViewById(id)).getText().toString();
    }
}
