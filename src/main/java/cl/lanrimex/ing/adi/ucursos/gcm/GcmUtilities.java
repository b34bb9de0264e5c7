package cl.lanrimex.ing.adi.ucursos.gcm;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The push registration key that the app keeps in its preferences.
 */
public class GcmUtilities {

    private static final String PROPERTY_REG_ID = "gcm_registration_id";

    /**
     * Forgets the key, so that no notification is tied to an account that left the device.
     */
    public static void unregisterKey(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PROPERTY_REG_ID).apply();
    }
}
