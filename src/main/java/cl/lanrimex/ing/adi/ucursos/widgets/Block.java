/*
 * Holds one widget row and orders rows through compareTo; separators carry only their start and
 * day name, classes carry the rest.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A row of the schedule widget: a class, or the separator that names the day of the classes after
 * it. Rows sort by time; a separator stands at its day's midnight, before that day's classes.
 */
public class Block implements Comparable<Block> {

    private final boolean separator;
    private final Date start;
    /**
     * Null for separators, which set only start and dayOfWeek.
     */
    private Date end;
    private String dayOfWeek;
    private String name;
    private String type;
    private String code;
    private String where;
    private String channel;

    public Block(Date startDay, String dayOfWeek) {
        this.separator = true;
        this.start = startDay;
        this.dayOfWeek = dayOfWeek;
    }

    public Block(Date start, Date end, String name, String type, String code, String where, String channel) {
        this.separator = false;
        this.start = start;
        this.end = end;
        this.name = name;
        this.type = type;
        this.code = code;
        this.where = where;
        this.channel = channel;
    }

    public boolean isSeparator() {
        return separator;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getWhere() {
        return where;
    }

    public String getChannel() {
        return channel;
    }

    public String getStartHour() {
        // Formats in the default time zone, so a class starting at 14:05 local time gives "14:05".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(start);
    }

    public String getEndHour() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(end);
    }

    @Override
    public int compareTo(Block other) {
        int byTime = start.compareTo(other.start);
        // Different times order by time; at equal times, two rows of the same kind compare as
        // equal.
        if (byTime != 0 || separator == other.separator) {
            return byTime;
        }
        // Example: a Monday separator at 00:00 and a class starting at 00:00 that day tie on time,
        // and the separator gives -1 so it comes first.
        return separator ? -1 : 1;
    }
}
