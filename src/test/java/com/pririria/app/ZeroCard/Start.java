package com.pririria.app.ZeroCard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: what Android does with the manifest, with Robolectric as the host. It starts the
 * local server, grants the manifest's permissions as the installer does for target SDK 22, has
 * Robolectric create MyApp, launches the launcher activity as the launcher does and runs the main
 * looper until ZeroCardMenu shows; each screen shown goes to target/start-N-Name.png, and the
 * menu's texts are printed. Not a test: the name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@BeforeClass
	public static void server() throws Exception {
		// Started once for the whole run and never stopped; the run ends with the JVM.
		LocalServer.start();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Grants every permission the manifest asks for up front, so no screen stops on a
		// permission request.
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Set up by hand before any screen, as the platform does with the manifest's providers.
		Robolectric.setupContentProvider(FirebaseInitProvider.class);
		Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
		Activity shown = null;
		// Ends on the menu, or on a screen that starts nothing within the wait below.
		for (int n = 1; intent != null && !(shown instanceof ZeroCardMenu); n++) {
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			intent = null;
			// At most 200 rounds of 25 ms, about 5 s, for each screen to start the next one.
			for (int i = 0; i < 200 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
				intent = shadowOf(shown).getNextStartedActivity();
				// The menu starts no screen of its own; about 2 s, 80 rounds, lets it settle
				// before the screenshot.
				if (shown instanceof ZeroCardMenu && i == 80)
					break;
			}
			// Taken after the wait, so the screen is drawn as it stood when it moved on.
			screenshot(shown, "target/start-" + n + "-" + shown.getClass().getSimpleName() + ".png");
		}
		print(shown.getWindow().getDecorView());
	}

	private static void screenshot(Activity activity, String file) throws Exception {
		View view = activity.getWindow().getDecorView();
		// Sized from the decor view, which setup() has laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	private static void print(View view) {
		// A hidden view's children are skipped with it.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
