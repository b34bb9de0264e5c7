package cl.lanrimex.ing.adi.ucursos;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the real MainActivity on Robolectric, the Android host here, and prints what its screen
 * shows. Run by the README's start command; its name keeps surefire from taking it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean ok = new JUnitCore().run(MainActivityLauncher.class).wasSuccessful();
        // Robolectric leaves threads running that would keep the JVM alive.
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        // -Dserver_url=http://127.0.0.1:PORT points the app at the portal's stand-in.
        String serverUrl = System.getProperty("server_url");
        if (serverUrl != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("server_url", serverUrl).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.getWindow().getDecorView(), "");
        // The update prompt, when the published version is newer, comes over the form.
        for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowDialog.getLatestDialog() != null) {
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" text=\"").append(text.getText()).append('"');
            if (text.getHint() != null) {
                line.append(" hint=\"").append(text.getHint()).append('"');
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
