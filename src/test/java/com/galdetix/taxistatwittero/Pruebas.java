/*
 * Static helpers for Robolectric tests of the app: setup through servidores, polling waits through
 * hasta, reading and pressing dialogs, and finding started activities and services. They also move
 * the main looper's clock on. Background work runs on real threads, so nearly every helper ends by
 * polling or idling the main looper. The latest-dialog and started-activity records are shared
 * across the app, so what a helper finds depends on what ran earlier in the same test.
 */
package com.galdetix.taxistatwittero;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.galdetix.stubs.servidor.StubServer;

/** What the tests share: the stub servers, waiting on the app's background work, the screens. */
public class Pruebas {

	/**
	 * Brings the stub servers up and drops the app's process-wide state left by an earlier test
	 * (its databases, and the busy marks a push waits on):
	 * each test is a new process for the app, with its own database files. The device's clock is
	 * set to this machine's, as the servers' is. AsyncTasks run on threads of this test's own, so
	 * that a task left waiting by an earlier test blocks no other; they run side by side, as in
	 * the pool of the hosts the app was written for: a serial queue would let the ad's
	 * MakePersistence, waiting for the main thread, hold up a task the main thread waits on with
	 * get() (the user's first tap, seconds after the ad has loaded, meets no such wait).
	 */
	public static void servidores() {
		try {
			// A cached pool creates threads as they are needed, so no task queues behind another.
			// Daemon threads do not keep the JVM alive once the run ends.
			android.os.AsyncTask.setDefaultExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "AsyncTask");
				t.setDaemon(true);
				return t;
			}));
			android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			// Clearing instance on both helpers, together with the shared db, makes getInstance
			// open the database afresh. The field is reached through reflection.
			for (Class<?> c : new Class<?>[]{com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser.class,
					com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper.class}) {
				java.lang.reflect.Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
			com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser.db = null;
			TaxiMainActivity.isBusy = false;
			com.galdetix.taxistatwittero.usuario.NewServiceActivity.isBusy = false;
			// Registers Calendario under the calendar authority, so the app's calendar calls reach
			// it.
			org.robolectric.Robolectric.setupContentProvider(com.galdetix.stubs.Calendario.class, "com.android.calendar");
			StubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds (the app's tasks run on other threads). */
	public static void hasta(Callable<Boolean> condicion) {
		// The cap is 20 s from the start. Each round idles the main looper and sleeps 20 ms, so
		// work that background threads post gets run between checks.
		long fin = System.currentTimeMillis() + 20000;
		try {
			while (!condicion.call()) {
				if (System.currentTimeMillis() > fin) throw new AssertionError("no llegó a tiempo");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for a dialog whose message contains the text, and returns it. */
	public static AlertDialog dialogo(final String texto) {
		try {
			hasta(() -> mensaje().contains(texto));
		} catch (AssertionError e) {
			// The new message shows the expected text next to the one on screen.
			throw new AssertionError("no apareció «" + texto + "»; se ve «" + mensaje() + "»");
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a reason in the list dialog shown and confirms it. */
	public static void motivo(int cual, String confirmacion) {
		// clickOnItem picks from the list dialog. pasar(0) runs the posted work, so the
		// confirmation dialog exists before dialogo waits for it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(cual);
		pasar(0);
		pulsar(dialogo(confirmacion), DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses a dialog's button (DialogInterface.BUTTON_POSITIVE, ...) and runs what it posts. */
	public static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String mensaje() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives an empty string when no dialog was shown, the dialog was dismissed, or it has no
		// message view, so waiters just keep polling.
		if (d == null || !d.isShowing()) return "";
		TextView m = (TextView) d.findViewById(android.R.id.message);
		return m == null ? "" : String.valueOf(m.getText());
	}

	public static void escribir(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	public static void tocar(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Waits until the app starts an activity of the class, and starts it as the host would. The
	 * host's queue of started activities is one for the app; other starts before it are passed by.
	 */
	public static <T extends Activity> T siguiente(Activity a, Class<T> clase) {
		// Reusing the started intent brings its extras to the new activity, and setup runs it
		// through the full lifecycle up to resumed and visible.
		return Robolectric.buildActivity(clase, intento(a, clase)).setup().get();
	}

	/** Waits until the app starts an activity of the class: the intent it started it with. */
	public static Intent intento(Activity a, Class<? extends Activity> clase) {
		final Intent[] hallado = new Intent[1];
		hasta(() -> {
			Intent i;
			// Intents for other classes are taken off the queue here and are not put back.
			while ((i = shadowOf(a).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) {
					hallado[0] = i;
					return true;
				}
			}
			return false;
		});
		// hallado is an array so that the lambda can set it.
		return hallado[0];
	}

	/**
	 * A push, delivered as the host does it: the GCM broadcast to the app's receiver, then the
	 * service the receiver starts, which handles the intent on its own worker thread: it waits
	 * there while a screen is busy, and the main thread goes on.
	 */
	public static void push(String json, String titulo) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm").putExtra("text", json);
		if (titulo != null) gcm.putExtra("title", titulo);
		app.sendBroadcast(gcm);
		pasar(0);
		// The broadcast only records a service start. The service is then built and started by
		// hand, with start id 1, since Robolectric does not run started services itself.
		Intent servicio = shadowOf(app).getNextStartedService();
		android.app.Service gcmServicio = Robolectric.buildService(
				com.galdetix.taxistatwittero.push.util.GCMIntentService.class, servicio).create().startCommand(0, 1).get();
		// Returns only after the service has stopped itself, so the push has been fully handled.
		hasta(() -> shadowOf(gcmServicio).isStoppedBySelf());
	}

	/** A client signed up with password "x", as the client's app does it. */
	public static void cliente(String correo) {
		// correo fills both email and login, and all fields are sent as written, so correo must
		// already be safe in a form.
		post("https://cms.service.example/clientes/guardar.json", "nombre=Eva&apellido=Gil&email=" + correo
				+ "&login=" + correo + "&ciudad=Bogot%25C3%25A1&telefono=300&twitter=&notificaciones=true&password=x&alert=1");
	}

	/** A form POST to the stub servers, as another party's app makes it (a driver, for a client). */
	public static String post(String url, String form) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Writing the body sends the request. An error status makes getInputStream throw,
			// which surfaces as an IllegalStateException.
			c.getOutputStream().write(form.getBytes("UTF-8"));
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a tap while the servers answer slowly: the screen must not wait for them. */
	public static void sinEsperar(Runnable toque) {
		// demora slows the answers down to 3 s, and the tap must return in under 2.5 s, so any
		// wait on the server fails the check. finally resets the delay even when the tap throws.
		StubServer.demora = 3000;
		long inicio = System.currentTimeMillis();
		try {
			toque.run();
		} finally {
			StubServer.demora = 0;
		}
		org.junit.Assert.assertTrue("la pantalla esperó al servidor", System.currentTimeMillis() - inicio < 2500);
	}

	/**
	 * Lets time pass ten seconds at a time, the requests of each step answered before the next, as
	 * checks made a minute apart are on a device.
	 */
	public static void transcurrir(long ms) {
		// For example, 25000 ms runs as steps of 10000, 10000 and 5000. Each step is followed by
		// 100 ms of real time for background requests, then another pass of the looper to handle
		// their results.
		for (long t = 0; t < ms; t += 10000) {
			pasar(Math.min(10000, ms - t));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			pasar(0);
		}
	}

	/** Moves the main looper's clock on, running what falls due (timers, delayed posts). */
	public static void pasar(long ms) {
		// Only the main looper's scheduled clock jumps; background threads keep running in real
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	public static SharedPreferences prefs(Context c) {
		// The app's preferences file of this name; AnuncioTest stores TIPO_USUARIO in it before
		// building the splash.
		return c.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
	}
}
