package cl.lanrimex.ing.adi.ucursos.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands each schedule widget the factory of its list rows.
 */
public class ScheduleWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BlockWidgetFactory(getApplicationContext(), intent);
    }
}
