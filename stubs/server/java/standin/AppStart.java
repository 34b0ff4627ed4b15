// The start command (README): runs one activity of the app in Robolectric, its host here, with the
// stand-in servers up. -Dactivity=<class> (default: MainActivity, the launcher), -Dextras=k=v;k2=v2,
// -Dwait=<seconds> the main looper idles for. Prints the visible texts, toasts and dialogs, and
// writes the window to target/start.png.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs as a JUnit test so that Robolectric supplies the Android classes; native graphics mode lets
 * root.draw paint real pixels into the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandIns.start();
        String name = System.getProperty("activity", "com.cylelor.hao.xjsya.MainActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> cls;
        // A class name that does not load ends the run with a message and no failure.
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("NOT BUILT YET: " + name + " is not in the build.");
            return;
        }
        // Each extra is split at its first '=' only, so "url=a=b" gives key url and value "a=b".
        // Entries with no '=', or with '=' first, are skipped; this includes the "" that the
        // default empty property gives. Every value is put as a String.
        for (String kv : System.getProperty("extras", "").split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out with sizes before they are printed and drawn.
        Activity activity = Robolectric.buildActivity(cls, intent.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
        // The wait is in seconds and may be fractional: "1.5" gives 1500 ms.
        long end = System.currentTimeMillis() + (long) (1000 * Double.parseDouble(System.getProperty("wait", "3")));
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        // Dialogs shown earlier but since dismissed are left out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        // Each side is at least 1 because createBitmap rejects a zero size, which a root that was
        // never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png");
    }

    private static void printTexts(View view) {
        // An unshown view hides its whole subtree, so this check comes before the recursion.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
