/*
 * Drives a chain of screens through Robolectric. Each activity is built through its full
 * lifecycle, the main looper is drained, its decor view is drawn to a PNG and its texts are
 * printed. The next intent that screen started picks the following screen, and the loop ends when
 * none was started or after ten screens.
 */
package com.calrinix.omni;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrinix.omni.server.AppServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric, its host here. Starts the server replacement, then the
 * launcher activity as the host does, then each activity that the app asks for in turn; saves a
 * picture of each screen under target/screens/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server replacement must be up before any screen makes a network call.
		AppServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		File screens = new File("target/screens");
		screens.mkdirs();

		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screen = 1; next != null && screen <= 10; screen++) {
			// The class named in the intent is loaded by name; a class that is not an Activity
			// makes asSubclass throw.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			// Runs the callbacks posted during setup, so the picture shows the settled screen.
			shadowOf(Looper.getMainLooper()).idle();

			View root = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			File file = new File(screens, screen + "-" + type.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen " + screen + ": " + type.getSimpleName() + " (" + file + ")");
			printTexts(root);
			// Null when the screen started nothing, which ends the loop.
			next = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, which is printed in brackets to tell the two
			// apart.
			CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + (text.length() > 0 ? shown : "[" + shown + "]"));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
