package work.stanton.mcheyne;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import work.stanton.mcheyne.stubs.MediaStoreStub;

/**
 * The app's start under Robolectric, its host: launches MainActivity as the launcher does, prints
 * the texts the screen shows and writes a screenshot to target/start.png.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric's main thread never ends by itself.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        // The device's media provider, which the notes CSV's default location goes through.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("work.stanton.mcheyne", MainActivity.class.getName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = a.getWindow().getDecorView();
        MainActivityTest.texts(a).stream().filter(t -> !t.isEmpty()).forEach(System.out::println);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
