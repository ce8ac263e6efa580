package stub;

import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.ixtatec.josdk.ServerConfig;
import com.ixtatec.josdk.plugin.activity.TestActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's start: does the host's part for TestActivity and nothing more. It starts the backend
 * stand-in, points the SDK at it, launches TestActivity and saves each window on screen to
 * target/screens/. Run it with: mvn -q test -Dtest=RunTestActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunTestActivity {

    @Test
    public void run() throws Exception {
        Backend backend = Backend.start();
        ServerConfig.baseUrl = backend.url();
        Robolectric.buildActivity(TestActivity.class).create().start().resume().visible();
        shadowOf(getMainLooper()).idle();
        System.out.println("TestActivity is running against the backend stand-in at " + backend.url());

        File dir = new File("target/screens");
        dir.mkdirs();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name);
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new android.graphics.Canvas(bitmap));
            File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        }
    }
}
