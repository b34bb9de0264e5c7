package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;

/**
 * A model decoded from the portal's JSON that becomes one row of its table.
 */
public interface BaseModel {

    ContentValues getContentValues();
}
