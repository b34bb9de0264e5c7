package cl.lanrimex.ing.adi.ucursos.utilities;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncInfo;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos.models.BaseModel;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SyncAdapterUtilities provides many useful methods to handle the syncadapter implications
 */
public class SyncAdapterUtilities {
    // Sync periods, in seconds
    private static final long HOURS_24 = 86400L;
    /**
     * 50 hours is 50 * 3600 = 180000 seconds, just as HOURS_24 is 24 * 3600 = 86400.
     */
    private static final long HOURS_50 = 180000L;

    /**
     * For managing with the Sync Adapters
     * AUTHORITIES is a list of the content providers whose pending updates are resolved
     */
    private static final String[] AUTHORITIES = {
            "cl.ucampus.umce.providers.feeds",
            "cl.ucampus.umce.providers.events"
    };
    // Name of the shared preference that will contain the updates flags
    private static final String UPDATES_PREFERENCES_NAME = "SYNCADAPTERS_UPDATES_RESOLVER";

    /**
     * To resolve pending updates
     */
    private static final Object updatesLock = new Object();

    /**
     * To check if Event Provider is in a valid periodicity.
     * We have a periodicity of 24 hrs
     *
     * @param context The Application Context
     */
    public static void checkEventsPeriodicity(Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            // Account is not present yet
            return;
        }

        // If automatic sync was off, any listed period is not trusted. isBrokenPeriod forces a
        // fresh 24-hour period below even when one already exists.
        boolean isBrokenPeriod = false;
        boolean isActive = ContentResolver.getSyncAutomatically(account, "cl.ucampus.umce.providers.events");

        // Check all periods for the events provider
        if (!isActive) {
            ContentResolver.setSyncAutomatically(account, "cl.ucampus.umce.providers.events", true);
            isBrokenPeriod = true;
        } else {
            // Any listed period other than 86400 seconds is removed and replaced. A matching
            // period is left alone.
            // A copy, as removePeriodicSync below may change the list that getPeriodicSyncs returned.
            List<PeriodicSync> periods = new ArrayList<>(ContentResolver.getPeriodicSyncs(account, "cl.ucampus.umce.providers.events"));
            for (PeriodicSync period : periods) {
                if (period.authority.equals("cl.ucampus.umce.providers.events")) {
                    if (period.period != HOURS_24) {
                        // Periods are always added with an empty Bundle, so removing with an empty
                        // Bundle targets that same entry.
                        ContentResolver.removePeriodicSync(account, "cl.ucampus.umce.providers.events", new Bundle());
                        isBrokenPeriod = true;
                    }
                }
            }
        }

        // No periods - get a new one
        if (ContentResolver.getPeriodicSyncs(account, "cl.ucampus.umce.providers.events").size() == 0 || isBrokenPeriod) {
            Bundle bundle = new Bundle();
            // addPeriodicSync with the same account, authority and extras updates the existing
            // period instead of adding a second one. Re-adding after a removal or a disabled sync
            // therefore leaves one entry.
            ContentResolver.addPeriodicSync(account, "cl.ucampus.umce.providers.events", bundle, HOURS_24);
        }
    }

    /**
     * To check if Authenticated Event Provider is in a valid periodicity.
     * We have a periodicity of 50 hrs
     *
     * @param context The Application Context
     */
    public static void checkAuthenticatedEventsPeriodicity(Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            // Account is not present yet
            return;
        }

        // Unlike the events check, an existing period is never compared with HOURS_50. It is only
        // added when the list is empty or automatic sync had to be turned back on.
        boolean isBrokenPeriod = false;
        boolean isActive = ContentResolver.getSyncAutomatically(account, "cl.ucampus.umce.providers.authenticatedevents");

        // Enable automatic sync for the authenticated events provider
        if (!isActive) {
            ContentResolver.setSyncAutomatically(account, "cl.ucampus.umce.providers.authenticatedevents", true);
            isBrokenPeriod = true;
        }

        // No periods - get a new one
        if (ContentResolver.getPeriodicSyncs(account, "cl.ucampus.umce.providers.authenticatedevents").size() == 0 || isBrokenPeriod) {
            Bundle bundle = new Bundle();
            ContentResolver.addPeriodicSync(account, "cl.ucampus.umce.providers.authenticatedevents", bundle, HOURS_50);
        }
    }

    /**
     * To cancel the syncadapter periodicity
     *
     * @param context The Application Context
     */
    public static void cancelPeriodicity(Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            // Account is not present yet
            return;
        }

        // The authorities we want to disable
        String[] authorities = new String[2];
        // Only feeds and menuelements are stopped. The events and authenticated events schedules
        // keep running.
        authorities[0] = "cl.ucampus.umce.providers.feeds";
        authorities[1] = "cl.ucampus.umce.providers.menuelements";

        // Disable service on all authorities
        for (String authority : authorities) {
            // Turn off automatic sync, cancel any pending or running sync, then drop the periodic
            // entry added with empty extras.
            ContentResolver.setSyncAutomatically(account, authority, false);
            ContentResolver.cancelSync(account, authority);
            ContentResolver.removePeriodicSync(account, authority, new Bundle());
        }
    }

    /**
     * To know if a sync is forced or not
     *
     * @param extras Extras bundle
     * @return True if is forced, otherwise False
     */
    public static boolean isSyncForced(Bundle extras) {
        // Both flags must be set. The default bundles built by forceStart and resolveUpdates set
        // both, so syncs they request count as forced. extras must not be null.
        return (extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)
                && extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false));
    }

    /**
     * To verify if a given authority has an active sync
     *
     * @param context   The Application Context
     * @param authority The authority
     * @return True if was active, otherwise False
     */
    public static boolean isSyncActive(Context context, String authority) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            // Account is not present yet
            return false;
        }
        return isSyncActive(account, authority);
    }

    /**
     * Check whether the authority has an active sync for this account
     *
     * @param account   Upasaporte account
     * @param authority The sync authority
     * @return True if was active, otherwise False
     */
    private static boolean isSyncActive(Account account, String authority) {
        return isSyncActiveHoneycomb(account, authority);
    }

    /**
     * Are we syncing this account?
     *
     * @param account   The account
     * @param authority The authority
     * @return True if is currently syncing, otherwise False
     */
    private static boolean isSyncActiveHoneycomb(Account account, String authority) {
        // Only a sync for this exact account and authority counts. getCurrentSyncs needs the
        // READ_SYNC_STATS permission.
        for (SyncInfo syncInfo : ContentResolver.getCurrentSyncs()) {
            if (syncInfo.account.equals(account) && syncInfo.authority.equals(authority)) {
                return true;
            }
        }

        return false;
    }

    /**
     * To request with default extras a Sync to a given authority
     *
     * @param context   The Application Context
     * @param authority The authority
     * @return True if was started, otherwise False
     */
    public static boolean forceStart(Context context, String authority) {
        return forceStart(context, authority, null);
    }

    /**
     * To request a sync to a given authority with specific bundle extras
     *
     * @param context   The Application Context
     * @param authority The authority
     * @param bundle    Bundle with extras. If null, default extras will be used
     * @return True if was started,otherwise False
     */
    private static boolean forceStart(Context context, String authority, Bundle bundle) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            // Account is not present yet
            return false;
        }

        // A sync already running for this account and authority is not requested again, and the
        // call returns false.
        if (!isSyncActive(account, authority)) {
            if (bundle == null) {
                // Default extras mark the request expedited and manual, which isSyncForced reads
                // as forced.
                bundle = new Bundle();
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            }
            ContentResolver.requestSync(account, authority, bundle);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the fact that an update has occurred for a specific authority.
     *
     * @param context   The Application context
     * @param authority The authority to flag as updated
     */
    public static void setUpdate(Context context, String authority) {
        // Without a context the flag is dropped, not deferred.
        if (context == null) {
            return;
        }

        // Shares the lock with resolveUpdates, so a flag set while resolveUpdates reads and clears
        // flags cannot be erased by its remove.
        synchronized (updatesLock) {
            final SharedPreferences.Editor editPrefs =
                    context.getSharedPreferences(UPDATES_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            // The authority string is the preference key. Only keys listed in AUTHORITIES are ever
            // read back and cleared.
            editPrefs.putBoolean(
                    authority,
                    true);
            editPrefs.apply();
        }
    }

    /**
     * Looks at the stored update flags and forces a sync if any update has occurred.
     *
     * @param context The Application context
     */
    public static void resolveUpdates(Context context) {
        synchronized (updatesLock) {
            final SharedPreferences updatesPref = context.getSharedPreferences(UPDATES_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = updatesPref.edit();

            // One bundle is reused for every flagged authority.
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            for (String authority : AUTHORITIES) {
                boolean updates = updatesPref.getBoolean(authority, false);
                if (updates) {
                    // The flag is cleared whatever forceStart returns. An update found while a
                    // sync is already running, or with no account, is not retried later.
                    forceStart(context, authority, bundle);
                    editor.remove(authority);
                }
            }
            // All removals are committed together in one asynchronous apply.
            editor.apply();
        }
    }

    /**
     * A JSON parser Jackson ObjectMapper implementation
     * Convert a byte array in JSON type to Content Values
     *
     * @param context Caller context
     * @param data    byte array of JSON data
     * @param type    BaseModel derived type to decode into. Type must implement BaseModel to get ContentValues
     * @return ContentValues Array, or null if context or data is null
     * @throws AuthenticatorException
     * @throws UpasaporteSecretTokenExpiredException
     * @throws UpasaporteAccountNotPresentException
     * @throws OperationCanceledException
     * @throws IOException
     */
    public static ContentValues[] jacksonParseJson(
            Context context,
            byte[] data,
            Class<? extends BaseModel> type
    ) throws AuthenticatorException, UpasaporteSecretTokenExpiredException, UpasaporteAccountNotPresentException, OperationCanceledException, IOException {
        if (context == null || data == null) {
            return null;
        }

        // Use Jackson ObjectMapper to deserialize JSON data into our datatype
        ObjectMapper mapper = new ObjectMapper();
        // The payload must be a top-level JSON array of type. For example, "[{...},{...}]" gives
        // two ContentValues, and "[]" gives a zero-length array, not null.
        JavaType javaType = mapper.getTypeFactory().constructCollectionType(List.class, type);
        // Malformed JSON or fields that do not map surface as IOException, since Jackson's
        // processing exceptions extend it.
        List<? extends BaseModel> objectList = mapper.readValue(data, javaType);
        ContentValues[] contentValues = new ContentValues[objectList.size()];
        for (int i = 0; i < objectList.size(); i++) {
            contentValues[i] = objectList.get(i).getContentValues();
        }

        objectList.clear();
        return contentValues;
    }
}
