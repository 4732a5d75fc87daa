/*
 * The start command (README): starts the stand-in server, opens MainActivity under Robolectric as a
 * user would, prints the texts on screen and writes target/screen.png. Not one of the tests: run it with
 * mvn -q test -Dtest=StartApp
 */
package fr.ixtedor.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.BoxServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        BoxServer server = Box.connected("Alice");
        server.store.mkdirs(server.account("Alice"), "Photos");
        server.store.put(server.account("Alice"), "", "Bienvenue.md", "# Bonjour".getBytes(), "private");
        System.out.println("Stand-in server: " + server.url() + ", connected as Alice");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Box.until(() -> MainScreenTest.texts(root, new java.util.ArrayList<>()).contains("Photos"));
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (String t : MainScreenTest.texts(root, new java.util.ArrayList<>())) System.out.println("screen> " + t);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }
}
