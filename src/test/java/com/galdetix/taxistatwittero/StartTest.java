/*
 * Runs the real start-up path: the launcher screen and its timed hand-over to the login screen,
 * with the main looper advanced by hand. One test also draws the login screen into a PNG file. The
 * other checks that leaving the splash early cancels the hand-over.
 */
package com.galdetix.taxistatwittero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galdetix.stubs.servidor.StubServer;

/**
 * The start, as the host runs it: the launcher SplashActivity, which hands over to
 * MainRegisterActivity after 3 s. The screen shown is saved in target/inicio.png.
 */
@RunWith(Corredor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void splashHandsOverToLoginAfterThreeSeconds() throws Exception {
		StubServer.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// At 2900 ms nothing has started yet. 100 ms more reaches the 3 s delay, and only then is
		// the login screen's intent there.
		shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainRegisterActivity.class.getName(), next.getComponent().getClassName());

		Activity shown = Robolectric.buildActivity(MainRegisterActivity.class, next).setup().get();
		View screen = shown.getWindow().getDecorView();
		// The decor view has been laid out by setup, so its width and height size the bitmap it is
		// drawn into.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream throws if the target directory does not exist. PNG is lossless, so the
		// quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/inicio.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Pantalla mostrada: " + shown.getClass().getName());
	}

	@Test
	public void backOnTheSplashOpensNothingLater() throws Exception {
		StubServer.start();
		// A stored user type is written before launch, so the splash has a hand-over pending when
		// back is pressed.
		Pruebas.prefs(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("com.galdetix.taxistatwittero.TIPO_USUARIO", "user").commit();
		org.robolectric.android.controller.ActivityController<SplashActivity> control = Robolectric.buildActivity(SplashActivity.class).setup();
		control.get().onBackPressed();
		control.pause().stop().destroy();
		// 7000 ms is well past the 3 s delay: a hand-over still queued after destroy would have
		// started an activity by now.
		shadowOf(Looper.getMainLooper()).idleFor(7000, TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(control.get()).peekNextStartedActivity());
	}
}
