package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;
import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.R;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class of the user's schedule, a row of the events table. The JSON keys are the table's
 * columns.
 */
public class Event implements BaseModel {

    /** yyyy-MM-dd */
    @JsonProperty("date")
    private String date;
    /** HH:mm */
    @JsonProperty("start_time_str")
    private String startTimeStr;
    @JsonProperty("end_time_str")
    private String endTimeStr;
    /** As java.util.Calendar counts: 1 = Sunday ... 7 = Saturday */
    @JsonProperty("day_of_week")
    private int dayOfWeek;
    @JsonProperty("title")
    private String title;
    /** The course's channel, as "dept.course.section" */
    @JsonProperty("channel")
    private String channel;
    @JsonProperty("type")
    private String type;
    @JsonProperty("code")
    private String code;
    @JsonProperty("rooms")
    private String rooms;

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("start_time_str", startTimeStr);
        values.put("end_time_str", endTimeStr);
        values.put("day_of_week", dayOfWeek);
        values.put("title", title);
        values.put("channel", channel);
        values.put("type", type);
        values.put("code", code);
        values.put("rooms", rooms);
        return values;
    }

    /**
     * The same channel always gets the same colour (RGB, without alpha) of the channel_colors array.
     */
    public static int getChannelColor(Context context, String channel) {
        int[] colors = context.getResources().getIntArray(R.array.channel_colors);
        return colors[(channel.hashCode() & Integer.MAX_VALUE) % colors.length];
    }
}
