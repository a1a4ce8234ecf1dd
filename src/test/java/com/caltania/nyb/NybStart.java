package com.caltania.nyb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.nybelicro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start (mvn -q test -Dtest=NybStart), not part of the test run: the host's part only.
 * The stand-in server, a 64-bit phone on Wi-Fi, the launcher as Android starts it; prints the
 * shown texts of the first screen and draws it to target/nyb-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NybStart {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + NybHost.standIn());
        NybHost.phone();
        NybHost.network(true);

        NybLauncherActivity activity = Robolectric.buildActivity(NybLauncherActivity.class).setup().visible().get();
        NybHost.idleUntil("the first screen", () -> NybHost.visible(activity, R.id.nyb_screen_error)
                || NybHost.visible(activity, R.id.nyb_screen_welcome) && activity.findViewById(R.id.nyb_start_setup).isEnabled());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/nyb-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/nyb-start.png");
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
