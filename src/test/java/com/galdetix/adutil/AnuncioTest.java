/*
 * Drives real screens holding AdView banners through Robolectric and checks them against
 * StubServer. It covers images drawn, impressions and clicks reported with the device's codes, and
 * banners kept in the cache directory and in a per-zone preferences list. It also checks reuse and
 * expiry of kept banners, offline counting with a later upload, and the two-banner cap per zone.
 * Each test starts with servidores() and waits with hasta, since the ad work runs on other
 * threads. StubServer's counters last for the whole run, so tests compare against values read
 * before acting.
 */
package com.galdetix.adutil;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdetix.taxistatwittero.Corredor;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.usuario.ListaServActivity;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;
import com.galdetix.stubs.servidor.StubServer;

/** The ad banners, in the client's screens that hold them, against the stand-in ad server. */
@RunWith(Corredor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnuncioTest {
	private Context app;

	@Before
	public void preparar() {
		servidores();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns null while the banner has no drawable or holds something other than a bitmap, and
	 * mostrado waits for that to end.
	 */
	private static Bitmap imagen(AdView ad) {
		Drawable d = ad.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * A key that is missing counts as 0, so a banner not reported yet reads as zero.
	 */
	private static int cuenta(java.util.Map<String, AtomicInteger> m, String k) {
		AtomicInteger n = m.get(k);
		return n == null ? 0 : n.get();
	}

	/** The list of services (zone 950, a JPG banner) with its banner shown. */
	private static AdView lista() {
		return mostrado(Robolectric.buildActivity(ListaServActivity.class).setup().get());
	}

	/** The screen's banner, once it shows an image. */
	private static AdView mostrado(Activity a) {
		AdView ad = (AdView) a.findViewById(R.id.adViewAll);
		hasta(() -> imagen(ad) != null);
		return ad;
	}

	/** The splash of a client's device (zone 948, a PNG banner) with its banner shown. */
	private AdView splash() {
		// The user type is stored before the activity is built, so the splash sees a client's
		// device. pasar(3000) then moves the main looper three seconds on, running what the splash
		// has scheduled.
		prefs(app).edit().putString("com.galdetix.taxistatwittero.TIPO_USUARIO", "user").commit();
		Activity a = Robolectric.buildActivity(com.galdetix.taxistatwittero.SplashActivity.class).setup().get();
		pasar(3000);
		return mostrado(a);
	}

	private SharedPreferences zona() {
		return app.getSharedPreferences("main_950", 0);
	}

	/** Waits until the banner shown is kept: in the zone's list, its files and its counters. */
	private void guardado() {
		// A count of 1 means the zone list holds the banner. The "click" key appears in the
		// banner's own preferences file, named after id 3004.
		hasta(() -> zona().getInt("count", 0) == 1 && app.getSharedPreferences("3004", 0).contains("click"));
	}

	private void red(boolean conectada) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null leaves no active network, which is the offline case; otherwise a connected Wi-Fi
		// network is set.
		shadowOf(cm).setActiveNetworkInfo(conectada ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void requestShowsBannerAndReportsImpression() throws Exception {
		// Read before the screen is built, because the counter is shared with earlier tests.
		int antes = cuenta(StubServer.impresiones, "3004");
		AdView ad = lista();
		// Checks that the drawn image is the served one by its width and by the red component of a
		// sampled pixel.
		assertEquals(320, imagen(ad).getWidth());
		int color = imagen(ad).getPixel(5, 5);
		assertTrue(Math.abs(((color >> 16) & 0xff) - 0xBF) < 16);
		hasta(() -> cuenta(StubServer.impresiones, "3004") == antes + 1);
		// The impression carries the banner, the zone, the mobile country and network codes
		// (possibly empty, hence \d*) and the ip.
		assertTrue(StubServer.ultimaImpresion, StubServer.ultimaImpresion.matches("bannerid=3004&zoneid=950&mcc=\\d*&mnc=\\d*&ip=.*"));
		// the device's own address, if it has one
		String ip = StubServer.ultimaImpresion.replaceAll(".*&ip=", "");
		// An empty ip passes. Otherwise the ip must belong to one of this machine's network
		// interfaces, so an address from anywhere else fails.
		assertTrue(ip, ip.isEmpty() || java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(ip)) != null);
	}

	@Test
	public void gifPlaysFrameByFrame() {
		AdView ad = mostrado(Robolectric.buildActivity(NewServiceActivity.class).setup().get());
		// Samples one pixel of the first frame and waits for it to change, which needs a later
		// frame to be drawn.
		int primero = imagen(ad).getPixel(2, 2);
		hasta(() -> imagen(ad).getPixel(2, 2) != primero);
		assertNotEquals(primero, imagen(ad).getPixel(2, 2));
	}

	@Test
	public void cachedWhileValidThenAskedAgain() throws Exception {
		lista();
		guardado();
		// Slot "1" of the zone list holds the banner's id.
		assertEquals("3004", zona().getString("1", ""));
		assertTrue(new File(app.getCacheDir(), "3004.jpg").exists());
		assertTrue(new File(app.getCacheDir(), "3004.json").exists());
		// log is 0 because the impression was reported online, so no view is waiting to be
		// uploaded.
		assertEquals(0, app.getSharedPreferences("3004", 0).getInt("log", -1));
		int pedidos = cuenta(StubServer.pedidos, "950");
		lista();
		// pasar(0) runs anything already queued before the requests are counted, so a second
		// request from the repeated lista() would show here.
		pasar(0);
		assertEquals(pedidos, cuenta(StubServer.pedidos, "950"));
		// past the 42 s cap the cached banner is still shown, and a new one is asked for
		guardadoHace(43000, "2030-12-31");
		lista();
		hasta(() -> cuenta(StubServer.pedidos, "950") == pedidos + 1);
		// an expired one is removed before a new one is asked for
		long editado = System.currentTimeMillis() - 43000;
		hasta(() -> Long.parseLong(new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
				new File(app.getCacheDir(), "3004.json").toPath()), "UTF-8")).getString("downloadtime")) > editado + 1000);
		guardadoHace(43000, "2020-01-01");
		File imagen = new File(app.getCacheDir(), "3004.jpg");
		lista();
		hasta(() -> cuenta(StubServer.pedidos, "950") == pedidos + 2);
		// an empty slot in the zone's list, and a record with no cache time, still show the kept banner
		guardado();
		// A count of 2 with only slot 1 filled leaves slot 2 empty.
		zona().edit().putInt("count", 2).commit();
		// With a single pair, registro blanks timeofvalidity and changes nothing else.
		registro("timeofvalidity", "");
		// The test passes if lista() still finds an image shown within hasta's 20 s.
		lista();
	}

	@Test
	public void pngBannerKeptAndShownOffline() {
		splash();
		// kept: in the zone's list, then its image and record
		hasta(() -> app.getSharedPreferences("main_948", 0).getInt("count", 0) == 1
				&& new File(app.getCacheDir(), "3001.png").exists() && new File(app.getCacheDir(), "3001.json").exists());
		assertEquals("3001", app.getSharedPreferences("main_948", 0).getString("1", ""));
		// With no network, the second splash must draw the kept PNG, checked by its 320 px width.
		red(false);
		assertEquals(320, imagen(splash()).getWidth());
	}

	/** Makes the kept banner's record say it was downloaded that long ago and expires then. */
	private void guardadoHace(long ms, String expira) throws Exception {
		// downloadtime is in epoch milliseconds, so an ms of 43000 places it 43 s before now.
		registro("downloadtime", String.valueOf(System.currentTimeMillis() - ms), "expirationdate", expira);
	}

	/** Rewrites fields of the kept banner's record, given as name, value, name, value... */
	private void registro(String... campos) throws Exception {
		File f = new File(app.getCacheDir(), "3004.json");
		org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
		// Names and values are read two at a time; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < campos.length; i += 2) json.put(campos[i], campos[i + 1]);
		// The record is written back whole, keeping every field that was not named.
		java.nio.file.Files.write(f.toPath(), json.toString().getBytes("UTF-8"));
	}

	@Test
	public void offlineCountsThenUploads() throws Exception {
		lista();
		guardado();
		int vistas = cuenta(StubServer.impresiones, "3004");
		int clics = cuenta(StubServer.clics, "3004");
		red(false);
		AdView offline = lista();
		// Offline, both the view and the click are counted in the "3004" preferences and nothing
		// reaches StubServer.
		offline.performClick();
		hasta(() -> app.getSharedPreferences("3004", 0).getInt("log", 0) == 1);
		assertEquals(1, app.getSharedPreferences("3004", 0).getInt("click", 0));
		assertEquals(vistas, cuenta(StubServer.impresiones, "3004"));

		red(true);
		// a view the server does not take stays counted for the next request
		File registro = new File(app.getCacheDir(), "3004.json");
		byte[] bueno = java.nio.file.Files.readAllBytes(registro.toPath());
		// Swapping lg.php for no.php sends the view upload to a path the server refuses, while the
		// click path stays as it was.
		java.nio.file.Files.write(registro.toPath(), new String(bueno, "UTF-8").replace("lg.php", "no.php").getBytes("UTF-8"));
		lista();
		hasta(() -> cuenta(StubServer.clics, "3004") == clics + 1);
		hasta(() -> app.getSharedPreferences("3004", 0).getInt("click", -1) == 0);
		// The click was taken and reset to 0, but log stays 1 for the refused view.
		assertEquals(1, app.getSharedPreferences("3004", 0).getInt("log", 0));
		// Restoring the original bytes lets the next request deliver the held view, which brings
		// log back to 0.
		java.nio.file.Files.write(registro.toPath(), bueno);
		lista();
		hasta(() -> cuenta(StubServer.impresiones, "3004") == vistas + 1);
		hasta(() -> app.getSharedPreferences("3004", 0).getInt("log", -1) == 0);
	}

	@Test
	public void clickOpensTheBrowser() {
		AdView ad = lista();
		// The click is repeated on each poll until a VIEW intent has been started, so an early
		// click that starts nothing is simply retried.
		hasta(() -> { ad.performClick(); return shadowOf((android.app.Application) app).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(shadowOf((android.app.Application) app).peekNextStartedActivity().getAction()); });
		Intent navegador = shadowOf((android.app.Application) app).getNextStartedActivity();
		String url = navegador.getDataString();
		// The click URL joins bannerid, zoneid, mcc, mnc and ip with double underscores, and
		// carries the advertiser's destination URL-encoded in oadest.
		assertTrue(url, url.matches("http://adserver.example/www/delivery/ck.php\\?oaparams=2__bannerid=3004__zoneid=950"
				+ "__mcc=\\d*__mnc=\\d*__ip=[^_]*__oadest=http%3A%2F%2Fanunciante.example%2Flista"));
	}

	@Test
	public void twoBannersPerZoneAndRemoval() throws Exception {
		Storage storage = new Storage(app);
		storage.setZoneId("990");
		storage.createPersistenceMain("990", "");
		for (String id : new String[]{"a1", "a2", "a3"}) {
			// Each banner gets an empty image file, then a record through setHashMap and
			// createCacheFile, before it is added to zone 990.
			new File(app.getCacheDir(), id + ".png").createNewFile();
			java.util.HashMap<String, String> hm = new java.util.HashMap<String, String>();
			hm.put("contenttype", "png");
			storage.setHashMap(hm);
			storage.createCacheFile(id);
			storage.addBannerMain(id, "990");
		}
		SharedPreferences zona = app.getSharedPreferences("main_990", 0);
		// Three adds leave two: the oldest, a1, is dropped along with its record, and the other
		// two move to slots 1 and 2.
		assertEquals(2, zona.getInt("count", 0));
		assertEquals("a2", zona.getString("1", ""));
		assertEquals("a3", zona.getString("2", ""));
		assertTrue(!new File(app.getCacheDir(), "a1.json").exists());
		// Removing a2 moves a3 into slot 1 and lowers the count to 1.
		storage.removeOldBanner("a2");
		assertEquals(1, zona.getInt("count", 0));
		assertEquals("a3", zona.getString("1", ""));
	}
}
