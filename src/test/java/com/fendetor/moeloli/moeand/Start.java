package com.fendetor.moeloli.moeand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendetor.moeloli.controller.PhotosController;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run as Android runs it: the launcher activity of the manifest under Robolectric,
 * with the stub server. Prints what the home screen shows and writes target/screenshot.png.
 * Kept out of the test run; the README gives its command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_photos);
        waitFor("the home feed", () -> grid.getAdapter().getItemCount() > 1);
        idle(1000);  // the thumbnails
        int photos = PhotosController.getInstance().getPhotosData(PhotosController.getPhotosUriByType(1)).getPhotos().size();
        View footer = grid.getLayoutManager().findViewByPosition(grid.getAdapter().getItemCount() - 1);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Photos in the grid: " + photos + ", thumbnails shown: " + grid.getChildCount());
        System.out.println("Footer: " + (footer == null ? "(below the screen)" : ((TextView) footer).getText()));

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        grid.setLayoutAnimation(null);  // one frame is drawn: its fade-in would not have begun
        window.draw(new Canvas(screenshot));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
