package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * An activity that work finishing on another thread can ask whether it is still on screen.
 */
public interface ActivityRunningInterface {

    Activity getActivity();

    /**
     * True between onResume and onPause.
     */
    boolean isActivityRunning();

    /**
     * Keeps the dialog so that it is dismissed when the activity goes away.
     */
    void putDialog(AlertDialog dialog);
}
