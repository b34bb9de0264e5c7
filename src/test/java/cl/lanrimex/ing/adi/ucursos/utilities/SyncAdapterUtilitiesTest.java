/*
 * Checks SyncAdapterUtilities against Robolectric's AccountManager and ContentResolver shadows,
 * reading the outcome as per-account, per-authority sync state. Before signIn registers the
 * account, the utilities are expected to schedule nothing. After it, they set periodic syncs and
 * turn updates queued in shared preferences into sync requests. Forced syncs are recognised by
 * their extras, and JSON arrays are parsed into ContentValues that must insert cleanly into the
 * events table.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Sync scheduling, pending updates and JSON to rows, for the account that sign-in stores.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterUtilitiesTest {

    /**
     * Sync state is kept per authority, so a mistyped string here would assert against an
     * untouched authority.
     */
    private static final String EVENTS = "cl.ucampus.umce.providers.events";
    private static final String AUTHENTICATED_EVENTS = "cl.ucampus.umce.providers.authenticatedevents";
    private static final String FEEDS = "cl.ucampus.umce.providers.feeds";
    private static final String MENU = "cl.ucampus.umce.providers.menuelements";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only a value until signIn registers it; the first test reads sync state for it without ever
     * adding it.
     */
    private final Account account = new Account("alumno", "cl.ucampus.umce.account");

    private void signIn() {
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
    }

    @Test
    public void withoutAnAccountNothingIsScheduled() {
        // With no account, none of these calls may enable sync, and forceStart must report that it
        // requested nothing.
        SyncAdapterUtilities.checkEventsPeriodicity(context);
        assertFalse(SyncAdapterUtilities.forceStart(context, EVENTS));
        assertFalse(SyncAdapterUtilities.isSyncActive(context, EVENTS));
        assertFalse(ContentResolver.getSyncAutomatically(account, EVENTS));
    }

    @Test
    public void periodicity() {
        signIn();
        SyncAdapterUtilities.checkEventsPeriodicity(context);
        assertTrue(ContentResolver.getSyncAutomatically(account, EVENTS));
        // Periods are in seconds, as addPeriodicSync takes them; assertPeriod also demands exactly
        // one entry, so a repeated check must not add a duplicate.
        assertPeriod(86400, EVENTS);

        // A period of another length is replaced.
        ContentResolver.removePeriodicSync(account, EVENTS, new Bundle());
        // After the removal this leaves a single 3600-second period, so the 86400 read below
        // proves the check replaced it rather than keeping it or adding a second one.
        ContentResolver.addPeriodicSync(account, EVENTS, new Bundle(), 3600);
        SyncAdapterUtilities.checkEventsPeriodicity(context);
        assertPeriod(86400, EVENTS);

        SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(context);
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHENTICATED_EVENTS));
        assertPeriod(180000, AUTHENTICATED_EVENTS);

        // Feeds and menu are scheduled by hand, not by the utilities, so cancelPeriodicity is
        // checked to clear both the automatic flag and the periods for authorities it did not set
        // up.
        for (String authority : new String[]{FEEDS, MENU}) {
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), 3600);
        }
        SyncAdapterUtilities.cancelPeriodicity(context);
        for (String authority : new String[]{FEEDS, MENU}) {
            assertFalse(ContentResolver.getSyncAutomatically(account, authority));
            assertTrue(ContentResolver.getPeriodicSyncs(account, authority).isEmpty());
        }
    }

    @Test
    public void forcedSyncsAndUpdates() {
        signIn();
        // setUpdate queues FEEDS under the SYNCADAPTERS_UPDATES_RESOLVER preferences;
        // resolveUpdates must request exactly one sync for it, leave EVENTS untouched (its status
        // stays null) and drop the queued key.
        SyncAdapterUtilities.setUpdate(context, FEEDS);
        SyncAdapterUtilities.resolveUpdates(context);
        assertEquals(1, ShadowContentResolver.getStatus(account, FEEDS).syncRequests);
        assertNull(ShadowContentResolver.getStatus(account, EVENTS));
        assertFalse(context.getSharedPreferences("SYNCADAPTERS_UPDATES_RESOLVER", Context.MODE_PRIVATE).contains(FEEDS));

        // forceStart returns true only when it issues a request, and the extras of that request
        // are what isSyncForced must recognise; an empty Bundle must not count as forced.
        assertTrue(SyncAdapterUtilities.forceStart(context, EVENTS));
        assertTrue(SyncAdapterUtilities.isSyncForced(ShadowContentResolver.getStatus(account, EVENTS).syncExtras));
        assertFalse(SyncAdapterUtilities.isSyncForced(new Bundle()));
        // A sync still running is not requested again.
        assertTrue(SyncAdapterUtilities.isSyncActive(context, EVENTS));
        assertFalse(SyncAdapterUtilities.forceStart(context, EVENTS));
        // The request count staying at 1 shows that the refused second forceStart issued no
        // request.
        assertEquals(1, ShadowContentResolver.getStatus(account, EVENTS).syncRequests);
    }

    @Test
    public void jsonToRows() throws Exception {
        String json = "[{\"date\": \"2026-12-17\", \"start_time_str\": \"08:30\", \"end_time_str\": \"10:00\","
                + " \"day_of_week\": 5, \"title\": \"Cálculo\", \"channel\": \"mat.101.1\", \"type\": \"Cátedra\","
                + " \"code\": \"MAT101\", \"rooms\": \"A-12\"},"
                + " {\"date\": \"2026-12-18\", \"start_time_str\": \"10:15\", \"end_time_str\": \"11:45\","
                + " \"day_of_week\": 6, \"title\": \"Física\", \"channel\": \"fis.110.2\", \"type\": \"Ayudantía\","
                + " \"code\": \"FIS110\", \"rooms\": \"B-3\"}]";
        // One ContentValues per array element; insertOrThrow below fails if any key is not a
        // column of events, so the parsed keys must match the table.
        ContentValues[] rows = SyncAdapterUtilities.jacksonParseJson(context, json.getBytes(StandardCharsets.UTF_8), Event.class);
        assertEquals(2, rows.length);
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        for (ContentValues row : rows) {
            db.insertOrThrow("events", null, row);
        }
        // The row is looked up by its date, and the concatenation checks four fields at once,
        // including day_of_week stored as 5.
        assertEquals("MAT101 5 08:30 A-12", DatabaseUtils.stringForQuery(db,
                "SELECT code || ' ' || day_of_week || ' ' || start_time_str || ' ' || rooms FROM events WHERE date = ?",
                new String[]{"2026-12-17"}));

        // An empty array gives an empty result, not null.
        assertEquals(0, SyncAdapterUtilities.jacksonParseJson(context, "[]".getBytes(), Event.class).length);
        try {
            // Truncated JSON must surface as IOException; fail() throws an AssertionError, which
            // the catch does not take, so a silent return fails the test.
            SyncAdapterUtilities.jacksonParseJson(context, "[{\"date\": ".getBytes(), Event.class);
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Exactly one periodic sync must exist for the authority, with the given period in seconds.
     */
    private void assertPeriod(long seconds, String authority) {
        List<PeriodicSync> periods = ContentResolver.getPeriodicSyncs(account, authority);
        assertEquals(1, periods.size());
        assertEquals(seconds, periods.get(0).period);
    }
}
