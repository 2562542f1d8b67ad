// The start: hosts the app in Robolectric as a phone would. It starts the stand-ins (the update and
// weather servers on this machine, two lights in range), does the phone's part (Bluetooth LE on,
// permissions granted, BleService bound, a location fix, each activity the app starts brought up),
// launches MainActivity from the launcher intent, runs the main looper for a few seconds, then
// saves a PNG of the top screen as target/start/screen.png and prints its class and visible texts.
// Run it with: mvn -B -Pstart test
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnera.smarttravel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        UpdateServer updateServer = UpdateServer.start();
        WeatherServer.start();
        try {
            Phone.start();
            Phone.grantPermissions();
            new Lamp("00:11:22:33:44:01", "Smart travel 01", Lamp.OLD_MODEL);
            new Lamp("00:11:22:33:44:02", "Smart travel 02", Lamp.OLD_MODEL);

            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity top = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            Phone.locate(LocationManager.NETWORK_PROVIDER, 31.23, 121.47);
            for (int second = 0; second < 5; second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                top = bringUpStarted(top);
            }
            View root = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder texts = new StringBuilder();
            visibleTexts(root, texts);
            System.out.println("Top screen: " + top.getClass().getName());
            System.out.println("Visible texts:" + texts);
            System.out.println("Picture: " + png.getPath());
        } finally {
            updateServer.stop();
            WeatherServer.stop();
        }
    }

    /** Brings up, in order, each activity of this app that was started; returns the newest. */
    private static Activity bringUpStarted(Activity top) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                top = Robolectric.buildActivity(cls, intent).setup().get();
            }
        }
        return top;
    }

    private static void visibleTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
