/*
 * Asks the package manager which activity in this package answers the launcher intent and starts
 * exactly that one with the intent. It then checks that the sign-in views are visible and draws
 * the window into a PNG file.
 */
package com.welridex.bonbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Starts the app as a launcher does and saves a screenshot of its first screen to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsSignInScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity must exist in the package.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        for (int id : new int[]{R.id.email, R.id.password, R.id.loginButton, R.id.registerButton, R.id.facebookLoginButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes the drawing
        // real.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes into the build.dir property's folder, or target when it is unset.
        // FileOutputStream throws if that folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("build.dir", "target"), "start.png"))) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
