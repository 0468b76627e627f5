/*
 * Launches the app under Robolectric with native graphics so the first screen can be drawn into a
 * real bitmap. The launcher only forwards to another activity, so the test reads the intent it
 * started and builds that activity from it. The main looper is idled before drawing so work posted
 * during start-up shows in the image, and the server is stopped in finally so a failure still
 * frees its port.
 */
package com.cylerix.econversation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.cylerix.econversation.activity.StartActivity;
import com.cylerix.econversation.controller.LanguageController;
import com.cylerix.econversation.entry.Language;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import poroserver.PoroServer;

/**
 * Not a test: the README's start command. It runs the app's server stand-in, launches the
 * launcher, follows it to the first screen and saves that screen as target/start-screen.png.
 * -Dstart.language=CODE stores a language first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // poro.port must be set: Integer.getInteger gives null otherwise, and unboxing null for
        // the int port throws NullPointerException.
        PoroServer server = new PoroServer(new File("stubs/server-data"), Integer.getInteger("poro.port")).start();
        try {
            String code = System.getProperty("start.language", "");
            for (Language language : Language.values()) {
                // A code that matches no Language stores nothing, so the launcher sees whatever
                // was stored before.
                if (language.getCode().equals(code)) LanguageController.Companion.selected(RuntimeEnvironment.getApplication(), language);
            }
            Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
            // Robolectric records started intents instead of opening them; if the launcher started
            // nothing this is null and the next line throws.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // Passing the same intent gives the screen the extras the launcher put in it.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            // The size comes from the layout done in setup; createBitmap throws if either side is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target folder must exist, or FileOutputStream throws FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("First screen: " + screen.getClass().getSimpleName() + ", saved to target/start-screen.png");
        } finally {
            server.stop();
        }
    }
}
