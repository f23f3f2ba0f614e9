/*
 * Tests the driver's side from the login screen against the stub servers. The static helpers are
 * also used by PushTest: they log a driver in, create a service on the server, wait for its row in
 * the list, and accept it. pedido posts a request and extracts the new id. aceptar refreshes the
 * list, finds the row and confirms. Tests then compare the local FeedReaderDbHelper state, the
 * shared preferences and the server's state for each id. Server states seen here are "1" pending,
 * "2" accepted, "3" cancelled, "4" arrived and "5" finished.
 */
package com.galdetix.taxistatwittero;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;
import com.galdetix.stubs.servidor.StubServer;

/** The driver's jobs, from the login screen, against the stub servers. */
@RunWith(Corredor.class)
public class TaxistaTest {

	@Before
	public void preparar() {
		// Each test starts from what servidores sets up: the driver logins and the fixed Twitter
		// services 5001 to 5004.
		servidores();
	}

	static ActivityController<TaxiMainActivity> ingresarControl(String login, String password) {
		return ingresarControl(login, password, false);
	}

	/** Logs the driver in, with the voice box as given. */
	static ActivityController<TaxiMainActivity> ingresarControl(String login, String password, boolean voz) {
		MainRegisterActivity inicio = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(inicio, R.id.taxi_button);
		((android.widget.CheckBox) inicio.findViewById(R.id.activarTTS)).setChecked(voz);
		escribir(inicio, R.id.usuario, login);
		escribir(inicio, R.id.password, password);
		tocar(inicio, R.id.registrar);
		// The controller is returned rather than the activity, so callers such as alFrente in
		// PushTest can hand it new intents.
		return Robolectric.buildActivity(TaxiMainActivity.class, intento(inicio, TaxiMainActivity.class)).setup();
	}

	static TaxiMainActivity ingresar(String login, String password) {
		return ingresarControl(login, password).get();
	}

	/** A client of the central (signed up through its own app) asks for a taxi: the service id. */
	static String pedido(String correo, String fecha, String hora) {
		return pedido(correo, fecha, hora, "");
	}

	static String pedido(String correo, String fecha, String hora, String destino) {
		cliente(correo);
		// The request is form-encoded: '+' stands for a space and %23 for '#'. The address
		// therefore matches the "Calle 100 # 7-33" the tests assert on.
		String r = post("https://api.example/servicios_nuevos/servicio_solicitado.json", "direccion=Calle+100+%23+7-33&numero=Usaquen&email="
				+ correo + "&destino=" + destino + "&ciudad=Bogot%25C3%25A1&propina=2000&fecha=" + fecha + "&hora=" + hora);
		// Keeps only the digits of the answer's "id" field, so {"id":"42"} gives "42". An answer
		// without that field, or spread over several lines, is not reduced to the id.
		return r.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
	}

	static String pedido(String correo) {
		// Today's date and the current hour and minute make an immediate service rather than a
		// reservation.
		return pedido(correo, StubServer.hoy(), new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date()));
	}

	/** Waits for the row of the service in the list shown, as its adapter makes it. */
	static View fila(TaxiMainActivity taxi, String id) {
		ListView lista = (ListView) taxi.findViewById(R.id.ListView_serv);
		// The one-slot array lets the lambda hand the found row out. hasta retries until the
		// adapter exists and the row is there.
		View[] hallada = new View[1];
		hasta(() -> lista.getAdapter() != null && (hallada[0] = enFila(lista, id, null)) != null);
		return hallada[0];
	}

	/**
	 * Draws the service's row of the list into the row view given (null for a new one), as the
	 * list reuses them; null when the list has no such row.
	 */
	static View enFila(ListView lista, String id, View usada) {
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			// Each adapter item is a Cursor, and its ID column holds the service id.
			android.database.Cursor c = (android.database.Cursor) lista.getAdapter().getItem(i);
			// Passing a used view lets a test check that getView resets fields left over from the
			// row last drawn into it.
			if (c.getString(c.getColumnIndexOrThrow("ID")).equals(id)) return lista.getAdapter().getView(i, usada, lista);
		}
		return null;
	}

	/** A column of the service's row in the driver's database. */
	static String campo(TaxiMainActivity taxi, String id, String columna) {
		android.database.Cursor c = FeedReaderDbHelper.getData(id, taxi);
		// Fails when the service has no local row, rather than reading from an empty cursor.
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndexOrThrow(columna));
	}

	static void actualizarLista(TaxiMainActivity taxi) {
		// Switches to the services tab before refreshing. pasar(0) lets the reload run.
		tocar(taxi, R.id.servicios);
		tocar(taxi, R.id.actualizar_btn);
		pasar(0);
	}

	/** Accepts the pending service from its row: returns the server's answer, shown in a dialog. */
	static AlertDialog aceptar(TaxiMainActivity taxi, String id, String respuesta) {
		actualizarLista(taxi);
		fila(taxi, id).findViewById(R.id.acepto).performClick();
		// In the confirmation the negative button accepts. The dialog is matched by the start of
		// its text, whatever the address.
		pulsar(dialogo("Confirma que aceptará el servicio con dirección a:"), DialogInterface.BUTTON_NEGATIVE);
		return dialogo(respuesta);
	}

	static void aceptar(TaxiMainActivity taxi, String id) {
		aceptar(taxi, id, "Servicio aceptado");
	}

	@Test
	public void logInImportsAcceptedServices() {
		String id = pedido("importa@example.com");
		// Both services are accepted on the server by driver 18 before login, including the
		// Twitter service 5004, so login has something to import.
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + id + "&taxista=18");
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=5004&taxista=18");
		TaxiMainActivity taxi = ingresar("luism", "taxi456");
		assertEquals("Conductor: luism", ((TextView) taxi.findViewById(R.id.nombre)).getText().toString());
		// The stored user id is the driver id the server used, 18.
		assertEquals("18", prefs(taxi).getString("com.galdetix.taxistatwittero.USUARIO_ID", ""));
		// The helper is opened with a context before the static getState reads from it.
		FeedReaderDbHelper.getInstance(taxi);
		assertEquals("ACEPTADO", FeedReaderDbHelper.getState(id));
		// the Twitter service listed after it has none of its fields
		assertNull(campo(taxi, "5004", "FECHA"));
		assertNull(campo(taxi, "5004", "NOMBRE"));
		// opened again, the app goes straight to the driver's home
		MainRegisterActivity otra = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		siguiente(otra, TaxiMainActivity.class);
	}

	@Test
	public void voicePluginCheck() {
		MainRegisterActivity inicio = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		// The login screen asks, for a result, whether voice data is installed.
		android.content.Intent chequeo = shadowOf(inicio).getNextStartedActivityForResult().intent;
		assertEquals(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, chequeo.getAction());
		// Result 0 is the failed check: the app offers to install the plug-in and leaves the
		// preference false. Result 1 passes the check: a toast shows and the preference becomes
		// true.
		shadowOf(inicio).receiveResult(chequeo, 0, null);
		assertEquals("¿Desea instalar el plug-in de interacción por medio de voz?", mensaje());
		assertFalse(prefs(inicio).getBoolean("com.galdetix.taxistatwittero.PLUGIN_TTS", false));
		shadowOf(inicio).receiveResult(chequeo, 1, null);
		assertEquals("Plug-in de voz encontrado.", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs(inicio).getBoolean("com.galdetix.taxistatwittero.PLUGIN_TTS", false));
	}

	@Test
	public void refusedLogIn() {
		MainRegisterActivity inicio = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(inicio, R.id.taxi_button);
		escribir(inicio, R.id.usuario, "juanp");
		escribir(inicio, R.id.password, "otra");
		tocar(inicio, R.id.registrar);
		dialogo("Usuario o contraseña incorrectos");
		// After a refused login the provider id is stored as an empty string, not left unset.
		assertEquals("", prefs(inicio).getString("com.galdetix.taxistatwittero.PROVIDER_ID", "x"));
	}

	@Test
	public void pendingServicesFromServer() {
		String id = pedido("lista.taxi@example.com");
		// A reservation for tomorrow with a destination, to be drawn in the same row view as the
		// others below.
		String reserva = pedido("lista.reserva@example.com", enDias(1), "10:00", "Aeropuerto");
		TaxiMainActivity taxi = ingresar("juanp", "taxi123");
		sinEsperar(() -> actualizarLista(taxi));
		View fila = fila(taxi, id);
		assertEquals("Calle 100 # 7-33", ((TextView) fila.findViewById(R.id.textView_address_message)).getText().toString());
		// The tip field shows because the request posted a tip of 2000.
		assertEquals(View.VISIBLE, fila.findViewById(R.id.Propina).getVisibility());
		View twitter = fila(taxi, "5001");
		assertEquals(View.VISIBLE, twitter.findViewById(R.id.twitterPendent).getVisibility());
		assertNull(campo(taxi, "5001", "FECHA"));
		// one row view reused by a Twitter row, an immediate one without destination, then a reservation with one
		ListView lista = (ListView) taxi.findViewById(R.id.ListView_serv);
		fila(taxi, reserva);
		// The view is first drawn for a Twitter row and then reused for the immediate service. The
		// time field must be visible again, so the adapter has to reset what the Twitter row
		// changed.
		View usada = enFila(lista, id, enFila(lista, "5001", null));
		assertEquals(View.VISIBLE, usada.findViewById(R.id.textView_time_message).getVisibility());
		usada = enFila(lista, reserva, usada);
		assertEquals("Hasta: Aeropuerto", ((TextView) usada.findViewById(R.id.textView_destiny_message)).getText().toString());
		// Reused once more for the reservation, the view shows destination, date and time.
		for (int campo : new int[]{R.id.textView_destiny_message, R.id.textView_date_message, R.id.textView_time_message}) {
			assertEquals(View.VISIBLE, usada.findViewById(campo).getVisibility());
		}
		// ignoring it only drops it here
		fila.findViewById(R.id.ignorar).performClick();
		pasar(0);
		assertFalse(FeedReaderDbHelper.exist(id));
		// Ignoring only drops the local row. The server keeps the service pending.
		assertEquals("1", StubServer.servicios.get(id).estado);
	}

	@Test
	public void acceptArriveAndFinishWithCode() {
		String id = pedido("termina@example.com");
		TaxiMainActivity taxi = ingresar("juanp", "taxi123");
		aceptar(taxi, id);
		assertEquals("ACEPTADO", FeedReaderDbHelper.getState(id));
		// Accepting an immediate service stores its id, which later blocks accepting another
		// immediate one.
		assertEquals(id, prefs(taxi).getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", ""));
		// On an immediate service the first press of estatus records arrival (state LLEGO, server
		// "4"). The next press asks for the client's code.
		fila(taxi, id).findViewById(R.id.estatus).performClick();
		dialogo("Llegada registrada");
		assertEquals("LLEGO", FeedReaderDbHelper.getState(id));
		assertEquals("4", StubServer.servicios.get(id).estado);

		fila(taxi, id).findViewById(R.id.estatus).performClick();
		AlertDialog codigo = dialogo("Introduzca el código del servicio");
		((EditText) shadowOf(codigo).getView()).setText("0000");
		pulsar(codigo, DialogInterface.BUTTON_POSITIVE);
		pulsar(dialogo("El código del servicio no es correcto"), DialogInterface.BUTTON_POSITIVE);
		fila(taxi, id).findViewById(R.id.estatus).performClick();
		codigo = dialogo("Introduzca el código del servicio");
		((EditText) shadowOf(codigo).getView()).setText(StubServer.servicios.get(id).codigo);
		pulsar(codigo, DialogInterface.BUTTON_POSITIVE);
		dialogo("Gracias por utilizar nuestros servicios");
		assertEquals("5", StubServer.servicios.get(id).estado);
		assertFalse(FeedReaderDbHelper.exist(id));
		// Finishing clears both the local row and the stored immediate-service id.
		assertEquals("", prefs(taxi).getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", "x"));
	}

	static String enDias(int dias) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Calendar.add carries over into month and year, so adding 1 day to 31 January gives the
		// first of February. The result is formatted as yyyy-MM-dd, the form the server requests
		// use.
		c.add(java.util.Calendar.DAY_OF_MONTH, dias);
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	@Test
	public void acceptRules() {
		String primero = pedido("regla1@example.com");
		String segundo = pedido("regla2@example.com");
		String tomado = pedido("regla3@example.com");
		// an immediate service imported at login beside a Twitter one is still the one pending
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + pedido("regla4@example.com") + "&taxista=26");
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=5003&taxista=26");
		// Login imports both services accepted for driver 26, and the immediate one among them
		// becomes the pending immediate service.
		TaxiMainActivity importa = ingresar("camilor", "taxi444");
		actualizarLista(importa);
		fila(importa, segundo).findViewById(R.id.acepto).performClick();
		pulsar(dialogo("Debe terminar servicio inmediato pendiente antes de aceptar otro"), DialogInterface.BUTTON_POSITIVE);
		// Logging out clears that driver's rows before the next driver logs in.
		tocar(importa, R.id.salir);
		pulsar(dialogo("¿Está seguro que desea cerrar sesión?"), DialogInterface.BUTTON_POSITIVE);

		TaxiMainActivity taxi = ingresar("pedrog", "taxi789");
		actualizarLista(taxi);
		// Waits until the refresh has stored the service locally, before the server gives it to
		// another driver.
		hasta(() -> FeedReaderDbHelper.exist(tomado));
		// another driver takes it first: the server's 203 drops the row
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + tomado + "&taxista=18");
		fila(taxi, tomado).findViewById(R.id.acepto).performClick();
		pulsar(dialogo("Confirma que aceptará el servicio"), DialogInterface.BUTTON_NEGATIVE);
		pulsar(dialogo("El servicio ya fue tomado por otro conductor"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(FeedReaderDbHelper.exist(tomado));
		// a pending immediate service blocks accepting another immediate one
		aceptar(taxi, primero);
		tocar(taxi, R.id.servicios);
		fila(taxi, segundo).findViewById(R.id.acepto).performClick();
		assertEquals("Debe terminar servicio inmediato pendiente antes de aceptar otro", mensaje());
		assertEquals("1", StubServer.servicios.get(segundo).estado);
	}

	@Test
	public void reservationOnTheWayArrivedAndCancelled() {
		String id = pedido("reserva.taxi@example.com", enDias(2), "11:00");
		String otro = pedido("reserva.taxi2@example.com", enDias(2), "11:30");
		TaxiMainActivity taxi = ingresar("sarav", "taxi321");
		aceptar(taxi, id);
		// A reservation is added to the device calendar. Waiting for the toast makes sure that is
		// done before the next acceptance.
		hasta(() -> "Servicio Agregado al Calendario!".equals(ShadowToast.getTextOfLatestToast()));
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Another reservation half an hour later on the same day is refused as overlapping.
		pulsar(aceptar(taxi, otro, "Este servicio coincide con otro!"), DialogInterface.BUTTON_POSITIVE);
		// Reservations never set the immediate-service id.
		assertEquals("", prefs(taxi).getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", "x"));

		// A reservation goes through one more step than an immediate service: the first press
		// records it as on the way (EN CAMINO), the second as arrived.
		fila(taxi, id).findViewById(R.id.estatus).performClick();
		dialogo("Servicio en camino");
		assertEquals("EN CAMINO", FeedReaderDbHelper.getState(id));
		fila(taxi, id).findViewById(R.id.estatus).performClick();
		dialogo("Llegada registrada");
		assertEquals("LLEGO", FeedReaderDbHelper.getState(id));
		fila(taxi, id).findViewById(R.id.cancelar).performClick();
		// The server records the reason chosen in the reason dialog.
		motivo(3, "Motivo: El usuario se ha ido");
		hasta(() -> !FeedReaderDbHelper.exist(id));
		assertEquals("3", StubServer.servicios.get(id).estado);
		assertEquals("El usuario se ha ido", StubServer.servicios.get(id).motivo);
		android.database.Cursor eventos = taxi.getContentResolver().query(android.provider.CalendarContract.Events.CONTENT_URI,
				new String[]{"eventLocation"}, null, null, null);
		// After the driver's own cancellation the calendar still holds one event. In the refresh
		// test below, a cancellation seen on the server leaves none.
		assertEquals(1, eventos.getCount());
	}

	@Test
	public void refreshOneServiceSeesItCancelled() {
		String id = pedido("refresca@example.com", enDias(3), "15:00");
		TaxiMainActivity taxi = ingresar("jorgeh", "taxi654");
		aceptar(taxi, id);
		hasta(() -> "Servicio Agregado al Calendario!".equals(ShadowToast.getTextOfLatestToast()));
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The server marks the service cancelled, and only the row's own refresh button finds out.
		post("https://taxistas.mobilemediacms.com/servicios_nuevos/servicio_solicitado.json", "id=" + id + "&status=0&motivo=Otro");
		fila(taxi, id).findViewById(R.id.actualizar).performClick();
		dialogo("Lo sentimos. El servicio con id: " + id + " ha sido cancelado o ha terminado.");
		assertFalse(FeedReaderDbHelper.exist(id));
		// the reservation leaves the calendar with it
		assertEquals(0, taxi.getContentResolver().query(android.provider.CalendarContract.Events.CONTENT_URI,
				new String[]{"title"}, null, null, null).getCount());
	}

	@Test
	public void twitterServiceCopyAndFinish() {
		TaxiMainActivity taxi = ingresar("juanp", "taxi123");
		// Service 5002 is a Twitter service from the server's fixed data, accepted without
		// creating a request.
		aceptar(taxi, "5002");
		// On a Twitter row, estatus copies the client's handle, with "@" in front, to the
		// clipboard.
		fila(taxi, "5002").findViewById(R.id.estatus).performClick();
		pulsar(dialogo("Se ha copiado el usuario de twitter: @carlos_b al portapapeles"), DialogInterface.BUTTON_POSITIVE);
		android.content.ClipboardManager portapapeles = (android.content.ClipboardManager) taxi.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("@carlos_b", portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
		// On a Twitter row the cancel button leads to a confirmation to finish, and the server
		// records state "5".
		fila(taxi, "5002").findViewById(R.id.cancelar).performClick();
		motivo(0, "Confirma que desea Finalizar este servicio?");
		dialogo("Gracias por utilizar nuestros servicios");
		assertEquals("5", StubServer.servicios.get("5002").estado);
		assertFalse(FeedReaderDbHelper.exist("5002"));
	}

	@Test
	public void logOut() {
		String id = pedido("salida@example.com");
		TaxiMainActivity taxi = ingresar("rosat", "taxi987");
		aceptar(taxi, id);
		tocar(taxi, R.id.salir);
		pulsar(dialogo("¿Está seguro que desea cerrar sesión?"), DialogInterface.BUTTON_POSITIVE);
		// Logging out deletes the driver's local rows and empties the stored user id.
		assertFalse(FeedReaderDbHelper.exist(id));
		assertEquals("", prefs(taxi).getString("com.galdetix.taxistatwittero.USUARIO_ID", "x"));
		siguiente(taxi, MainRegisterActivity.class);
	}

	@Test
	public void menuNotificationsAboutAndNetwork() {
		TaxiMainActivity taxi = ingresar("juanp", "taxi123");
		// The connectivity broadcast is handled by the driver screen, which shows a toast starting
		// with "Conectado".
		taxi.sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		pasar(0);
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Conectado"));
		tocar(taxi, R.id.menuButton_taxi);
		taxi.findViewById(R.id.menuLayout_taxi).findViewById(R.id.notificaciones).performClick();
		com.galdetix.taxistatwittero.notificaciones.NotificacionesActivity notif =
				siguiente(taxi, com.galdetix.taxistatwittero.notificaciones.NotificacionesActivity.class);
		// With no notices, the list shows its empty text and hides the ad view.
		assertEquals(View.VISIBLE, notif.findViewById(R.id.textView_notif_empty).getVisibility());
		assertEquals(View.GONE, notif.findViewById(R.id.adViewAll).getVisibility());
		tocar(notif, R.id.menuButton_notif);
		notif.findViewById(R.id.menuLayout_notif_taxi).findViewById(R.id.acerca).performClick();
		AcercaDeActivity acerca = siguiente(notif, AcercaDeActivity.class);
		// Going back from the about screen starts the driver screen again.
		acerca.onBackPressed();
		siguiente(acerca, TaxiMainActivity.class);
	}
}
