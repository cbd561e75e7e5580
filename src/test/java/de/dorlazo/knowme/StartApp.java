/*
 * Builds the launcher activity under Robolectric and runs the main looper until idle. It then
 * walks the window's decor view depth first, printing each shown text view's text indented by two
 * spaces.
 */
package de.dorlazo.knowme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dorlazo.knowme.SessionTVC.SessionTVC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's example: the host's part only. It starts SessionTVC as the launcher does, on the
 * stand-ins in stubs/, and prints the texts its screen shows. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SessionTVC activity = Robolectric.buildActivity(SessionTVC.class).setup().get();
        // Idling lets work posted to the main looper, such as data deliveries, fill the screen
        // before it is printed.
        shadowOf(getMainLooper()).idle();
        System.out.println("SessionTVC shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also needs every ancestor to be visible, so texts in hidden containers are
        // skipped while the walk still descends into them.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
