/*
 * Builds the rows of the schedule widget list from the events table: getData runs on onCreate and
 * on each onDataSetChanged, refills the shared blocks list, and the host reads that list through
 * getCount and getViewAt. Rows that are incomplete, malformed or already finished are dropped, and
 * a day-name separator is inserted whenever day_of_week rises. getViewAt draws separators and
 * blocks with different layouts and gives each block a URL that the provider's click template
 * sends back.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class BlockWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Rebuilt from scratch by each getData call; a block's position in this list is also its view
     * position and item id.
     */
    private final ArrayList<Block> blocks = new ArrayList<>();

    private Context context;

    public BlockWidgetFactory(Context context, Intent intent) {
        this.context = context;
    }

    /**
     * SQLite 'weekday 6' moves forward to the next Saturday, or stays on today if today is
     * Saturday, so the window runs from today to that Saturday inclusive.
     */
    private void getData() {
        blocks.clear();
        //Retornamos solo hasta el sábado que viene
        String selectQuery = String.format(Locale.getDefault(),
                "SELECT * FROM %s AS e " +
                        "WHERE DATE(e.%s) BETWEEN DATE('now', 'localtime') AND DATE('now', 'localtime', 'weekday 6') " +
                        "ORDER BY DATE(e.%s) ASC",
                "events",
                "date",
                "date");

        Cursor data = null;
        // The widget host calls this factory over Binder, so the caller's identity is cleared
        // while the database is read and is restored in finally even if the query throws.
        long token = Binder.clearCallingIdentity();
        try {
            data = DBHelper.getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat sdfday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdfdiaSemana = new SimpleDateFormat("EEEE", new Locale("es", "ES"));
        Date currentTime = new Date();
        // Starts below every accepted day_of_week, since rows under 1 are skipped, so the first
        // kept row always opens a separator.
        int currentDay = -1;

        while (data.moveToNext()) {

            //Obtenemos el día, la hora de inicio y de término
            String startDayStr = data.getString(data.getColumnIndex("date"));
            String startTimeStr = data.getString(data.getColumnIndex("start_time_str"));
            String endTimeStr = data.getString(data.getColumnIndex("end_time_str"));
            int dayOfWeek = data.getInt(data.getColumnIndex("day_of_week"));

            if (startDayStr == null || startTimeStr == null || endTimeStr == null || dayOfWeek < 1){
                continue;
            }
            if (TextUtils.isEmpty(startDayStr) || TextUtils.isEmpty(startTimeStr) || TextUtils.isEmpty(endTimeStr)){
                continue;
            }

            //Transformamos la hora a un objeto y le pedimos que verifique que esté bien formateado
            String startTimeWithDayStr = startDayStr + " " + startTimeStr;
            String endTimeWithDayStr = startDayStr + " " + endTimeStr;

            Date startDay = null, day = null, startTime = null, endTime = null;
            try {
                day = sdfday.parse(startDayStr);
                startTime = sdfdate.parse(startTimeWithDayStr);
                endTime = sdfdate.parse(endTimeWithDayStr);
                // Midnight of the event's day gives the separator a time no later than any block
                // that starts on that day.
                startDay = sdfdate.parse(startDayStr + " 00:00");
            } catch (ParseException e) {
                continue;
            }

            //Nos aseguramos de que no se haya cerrado la ventana de oportunidad para esta actividad
            if (currentTime.compareTo(endTime) > 0) {
                continue;
            }

            // Comprobamos si este bloque es de una clase que nos transforma en un nuevo día
            // Al detectar una clase de un nuevo día se agrega un separador con el nombre del día
            if (dayOfWeek > currentDay) {
                currentDay = dayOfWeek;
                String diaSemana = sdfdiaSemana.format(day);
                blocks.add(new Block(startDay, diaSemana));
            }

            //Cargamos el resto de elementos del evento
            String title = data.getString(data.getColumnIndex("title"));
            String channel = data.getString(data.getColumnIndex("channel"));
            String type = data.getString(data.getColumnIndex("type"));
            String code = data.getString(data.getColumnIndex("code"));
            String rooms = data.getString(data.getColumnIndex("rooms"));

            //Agregamos el bloque a la lista
            blocks.add(new Block(startTime, endTime, title, type, code, rooms, channel));
        }
        data.close();

        Collections.sort(blocks);
    }

    @Override
    public void onCreate() {
        getData();
    }

    @Override
    public void onDataSetChanged() {
        // Runs when the provider calls notifyAppWidgetViewDataChanged for this list.
        getData();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        Block block;

        try {
            // A position past the end, for example after a refresh shrank the list, yields null
            // instead of an exception.
            block = blocks.get(position);
        } catch(Exception error) {
            return null;
        }

        RemoteViews row;

        if (!block.isSeparator()) {
            row = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_block);
            row.setTextViewText(R.id.schedule_where, block.getWhere());

            // With code "X1" and name "Y" the text is "X1 - Y"; with an empty code it is just "Y".
            String separator = block.getCode().length() == 0 ? "" : " - ";
            row.setTextViewText(R.id.schedule_code_and_name, block.getCode() + separator + block.getName());
            row.setTextViewText(R.id.schedule_type_and_time, block.getType() + " de " + block.getStartHour() + " a " + block.getEndHour());

            row.setTextColor(R.id.schedule_code_and_name, context.getResources().getColor(R.color.widget_course_text));

            // Setting the alpha byte to 0xFF makes the channel color opaque whatever its top byte
            // held.
            row.setInt(R.id.schedule_color, "setBackgroundColor", 0xFF000000 | Event.getChannelColor(context, block.getChannel()));

            String id = block.getChannel().replace(".", "/");
            Log.d("id", "Id en " + block.getCode() + " es " + id);

            id = "https://courses.example/" + id;
            // This extra is merged into the provider's SCHEDULE_CLICKED template, and onReceive
            // opens it only for the expected scheme and host.
            row.setOnClickFillInIntent(R.id.widget_block,
                    new Intent().putExtra(ScheduleWidgetProvider.EXTRA_CURSO_URL_ID, id));
        } else {
            // Separators use their own layout, which is why getViewTypeCount returns 2.
            row = new RemoteViews(context.getPackageName(), R.layout.list_day);
            row.setTextViewText(R.id.schedule_day, block.getDayOfWeek());
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
