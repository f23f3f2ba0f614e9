/*
 * Drives the app's push handling end to end against the stub servers. Each test first logs a
 * driver or client in through the app's own screens, then feeds push a JSON payload whose type
 * field picks the path. It then checks what follows: dialogs, spoken text, local database states
 * and the records in StubServer.servicios. Driver tests must call alFrente after each push,
 * because the popup only appears once the intent reaches the driver's screen. Client tests instead
 * pick up the screen the push starts with siguiente. ShadowAlertDialog's latest dialog and the
 * static FeedReaderDbHelper calls are shared state, so steps must run in the order written.
 */
package com.galdetix.taxistatwittero;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.galdetix.taxistatwittero.notificaciones.NotificacionesActivity;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.ChronoActivity;
import com.galdetix.taxistatwittero.usuario.DetailServActivity;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;
import com.galdetix.stubs.servidor.StubServer;

/** Push messages, as the host delivers them, for a logged-in driver and client. */
@RunWith(Corredor.class)
public class PushTest {

	@Before
	public void preparar() {
		// Every test depends on what servidores sets up first: the driver logins used below and
		// the fixed services such as the Twitter ones.
		servidores();
	}

	private static String titulo(AlertDialog d) {
		// String.valueOf turns a missing title into the text "null", so a title assertion fails
		// with a readable mismatch instead of a NullPointerException.
		return String.valueOf(shadowOf(d).getTitle());
	}

	/** Hands the push's intent to the driver's screen on top, as its launch mode does. */
	private static TaxiMainActivity alFrente(ActivityController<TaxiMainActivity> taxi) {
		// pasar(0) lets the work queued by the new intent run, so the caller can read the popup
		// with getLatestAlertDialog right after this returns.
		taxi.newIntent(intento(taxi.get(), TaxiMainActivity.class));
		pasar(0);
		return taxi.get();
	}

	private static String nuevo(String id, String reserva) {
		// A type-1 payload for the given id. Its date is today and its address is fixed, and the
		// tests' assertions and String.replace calls match those literal fragments ("Calle 100 #
		// 7-33", "14:30:00", "\"time\":\"5\""), so they must stay exactly as written. A reserva of
		// "1" marks a reservation and "0" an immediate service.
		return "{\"type\":\"1\",\"response\":\"Nuevo servicio\",\"ServiciosNuevo\":{\"tipo\":\"App\",\"id\":\"" + id
				+ "\",\"direccion\":\"Calle 100 # 7-33\",\"numero\":\"Usaquen\",\"fecha\":\"" + StubServer.hoy()
				+ "\",\"hora\":\"14:30:00\",\"nombre\":\"Eva\",\"apellido\":\"Gil\",\"twitter\":\"\",\"destino\":\"\","
				+ "\"propina\":\"0\",\"time\":\"5\",\"creado\":\"\",\"clientes_id\":\"51\",\"reserva\":\"" + reserva + "\"}}";
	}

	@Test
	public void driverNewServicePopupAccepts() {
		// A real service is created on the server, so accepting it can move the server's state
		// from "1" to "2".
		String id = TaxistaTest.pedido("push.nuevo@example.com");
		ActivityController<TaxiMainActivity> control = TaxistaTest.ingresarControl("marioq", "taxi111");
		// The second argument is the heading the notice tests pass ("Aviso"). It is null here
		// because new-service pushes need none.
		push(nuevo(id, "0"), null);
		// The row is stored as NUEVO as soon as the push arrives, before any screen shows it.
		assertEquals("NUEVO", FeedReaderDbHelper.getState(id));
		// each notification has the icon the host needs to post it
		android.app.NotificationManager avisos = (android.app.NotificationManager) control.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Checking for at least one notification keeps the loop below from passing over an empty
		// list.
		assertFalse(shadowOf(avisos).getAllNotifications().isEmpty());
		for (android.app.Notification n : shadowOf(avisos).getAllNotifications()) assertNotNull(n.getSmallIcon());
		TaxiMainActivity taxi = alFrente(control);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Servicio Inmediato", titulo(popup));
		assertTrue(mensaje().startsWith("Dirección Calle 100 # 7-33. Fecha: "));
		// In this popup the negative button accepts and the positive one ignores, as the next test
		// shows.
		pulsar(popup, DialogInterface.BUTTON_NEGATIVE);
		pulsar(dialogo("¿Confirma que aceptará el servicio con dirección a: Calle 100 # 7-33?"), DialogInterface.BUTTON_NEGATIVE);
		dialogo("Servicio aceptado");
		// Server state "2" records the acceptance. The local row moves to ACEPTADO along with it.
		assertEquals("2", StubServer.servicios.get(id).estado);
		assertEquals("ACEPTADO", FeedReaderDbHelper.getState(id));
	}

	@Test
	public void driverIgnoresOneThenAcceptsTheNext() {
		String ignorado = TaxistaTest.pedido("push.ignora@example.com");
		String otro = TaxistaTest.pedido("push.otro.taxi@example.com");
		ActivityController<TaxiMainActivity> control = TaxistaTest.ingresarControl("andresm", "taxi555");
		push(nuevo(ignorado, "0"), null);
		alFrente(control);
		// The positive button ignores the first service and says nothing to the server. Its state
		// stays "1", as the last assertion checks.
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The second service gets another address, so the confirmation text shows which service is
		// being accepted.
		push(nuevo(otro, "0").replace("Calle 100 # 7-33", "Carrera 15 # 80-10"), null);
		alFrente(control);
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		pulsar(dialogo("¿Confirma que aceptará el servicio con dirección a: Carrera 15 # 80-10?"), DialogInterface.BUTTON_NEGATIVE);
		dialogo("Servicio aceptado");
		assertEquals("2", StubServer.servicios.get(otro).estado);
		assertEquals("1", StubServer.servicios.get(ignorado).estado);
	}

	@Test
	public void driverNewServiceWithVoiceAndOtherFieldForms() {
		ActivityController<TaxiMainActivity> control = TaxistaTest.ingresarControl("paulat", "taxi666", true);
		// Registering Spanish as available lets the voice path speak. Without it, the later
		// getLastSpokenText would have nothing to read.
		ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("spa"));
		// an immediate one with no date or time
		push(nuevo("7101", "0").replace("\"fecha\":\"" + StubServer.hoy() + "\"", "\"fecha\":\"\"").replace("14:30:00", ""), null);
		alFrente(control);
		// The payload's date and time are empty, yet the message must show "Hora: " followed by
		// digits. The message itself is passed as the assertion's failure text so a mismatch
		// prints it.
		assertTrue(mensaje(), mensaje().matches("Dirección Calle 100 # 7-33\\. Fecha: \\. Hora: \\d+:.*"));
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// a reservation is read out with its day
		push(nuevo("7102", "1"), null);
		alFrente(control);
		ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow engine never initialises on its own, so onInit is called by hand. pasar(2000)
		// then gives the delayed speech time to run.
		voz.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		pasar(2000);
		// With reserva "1" the spoken text names the day: the 14:30 service of today ends in "P M.
		// para hoy".
		assertTrue(voz.getLastSpokenText(), voz.getLastSpokenText().endsWith("P M. para hoy"));
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// a numeric id and time, and no type, which is a Twitter service
		push(nuevo("7103", "0").replace("\"7103\"", "7103").replace("\"time\":\"5\"", "\"time\":5"), null);
		assertEquals("NUEVO", FeedReaderDbHelper.getState("7103"));
		push("{\"type\":\"1\",\"ServiciosNuevo\":{\"id\":\"7104\",\"twitter_text\":\"Taxi en la 72\",\"cliente_twitter\":\"ana\",\"creado\":\"\",\"reserva\":\"0\"}}", null);
		assertEquals("1", FeedReaderDbHelper.hasTwitter("7104"));
	}

	@Test
	public void driverTwitterPopupClosesByItself() {
		ActivityController<TaxiMainActivity> control = TaxistaTest.ingresarControl("elenap", "taxi222");
		push("{\"type\":\"1\",\"ServiciosNuevo\":{\"tipo\":\"Twitter\",\"id\":\"7001\",\"twitter_text\":\"Un taxi en la 93\","
				+ "\"cliente_twitter\":\"tito\",\"creado\":\"\",\"reserva\":\"0\"}}", null);
		alFrente(control);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Servicio de Twitter", titulo(popup));
		assertEquals("Un taxi en la 93", mensaje());
		// After 30 s of looper time the Twitter popup has closed without any button being pressed.
		// The service is still recorded as a Twitter one.
		pasar(30000);
		assertFalse(popup.isShowing());
		assertEquals("1", FeedReaderDbHelper.hasTwitter("7001"));
	}

	@Test
	public void driverServiceCancelledByClient() {
		String id = TaxistaTest.pedido("push.cancela@example.com");
		ActivityController<TaxiMainActivity> control = TaxistaTest.ingresarControl("nicolasf", "taxi333");
		// The driver accepts the service before the cancellation, so there is a local row and an
		// immediate-service id to clear.
		TaxistaTest.aceptar(control.get(), id);
		// The server is told first that the client cancelled (status 0), and only then does the
		// push arrive.
		post("https://taxistas.mobilemediacms.com/servicios_nuevos/servicio_solicitado.json", "id=" + id + "&status=0&motivo=Otro");
		push("{\"type\":\"4\",\"id_servicio\":\"" + id + "\",\"response\":\"Cancelado\"}", null);
		alFrente(control);
		dialogo("El servicio con origen: Calle 100 # 7-33  cancelado por el cliente");
		assertFalse(FeedReaderDbHelper.exist(id));
		// The default "x" makes this pass only when the key holds an empty string, not when it is
		// missing. The same pattern recurs below.
		assertEquals("", prefs(control.get()).getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", "x"));
	}

	@Test
	public void driverNoticeAndForcedLogout() {
		ActivityController<TaxiMainActivity> control = TaxistaTest.ingresarControl("elenap", "taxi222", true);
		ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("spa"));
		push("{\"type\":\"10\",\"id\":\"1\",\"fecha\":\"" + StubServer.hoy() + "\",\"text\":\"Pico y placa hoy\"}", "Aviso");
		alFrente(control);
		// The notice's id becomes the title "Notificación 1". The spoken text below also carries
		// the heading given to push.
		assertEquals("Notificación 1", titulo(dialogo("Pico y placa hoy")));
		ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		voz.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		pasar(2000);
		assertEquals("Notificacion. Aviso. Pico y placa hoy", voz.getLastSpokenText());
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		tocar(control.get(), R.id.menuButton_taxi);
		control.get().findViewById(R.id.menuLayout_taxi).findViewById(R.id.notificaciones).performClick();
		NotificacionesActivity lista = siguiente(control.get(), NotificacionesActivity.class);
		// The notice just received is the one group in the notification list.
		assertEquals(1, ((android.widget.ExpandableListView) lista.findViewById(R.id.ListView_Notif)).getExpandableListAdapter().getGroupCount());

		// the list closed the driver's screen: the push opens it anew
		push("{\"type\":\"9\",\"id_taxista\":\"24\"}", null);
		// The logout push names the driver by id_taxista. A new driver screen is started from the
		// list that was on top.
		TaxiMainActivity otra = siguiente(lista, TaxiMainActivity.class);
		pulsar(dialogo("Se ha iniciado sesión en otro dispositivo"), DialogInterface.BUTTON_POSITIVE);
		// After the confirmation the stored user id is emptied, and the app goes back to the login
		// screen.
		assertEquals("", prefs(otra).getString("com.galdetix.taxistatwittero.USUARIO_ID", "x"));
		siguiente(otra, MainRegisterActivity.class);
	}

	@Test
	public void clientAcceptedArrivedAndFinished() {
		ChronoActivity chrono = com.galdetix.taxistatwittero.usuario.ServicioClienteTest.pedir(
				com.galdetix.taxistatwittero.usuario.ClienteTest.registrarseEIngresar("push.cliente@example.com"));
		// The service id is the text of id_serv without its first four characters, the label
		// before the number.
		String id = ((TextView) chrono.findViewById(R.id.id_serv)).getText().toString().substring(4);
		push("{\"type\":\"2\",\"id_servicio\":\"" + id + "\",\"reserva\":false,\"nombre\":\"Luis\",\"apellido\":\"Mora\","
				+ "\"placa\":\"XYZ789\",\"marca\":\"Chevrolet\",\"foto\":\"http://contenidos.example/fotos/18.png\"}", null);
		DetailServActivity detalle = siguiente(chrono, DetailServActivity.class);
		dialogo("ha sido aceptado por un conductor");
		assertEquals("Aceptado", FeedReaderDbHelperUser.getStatus(id));
		// The client's chronometer is stopped once a driver accepts.
		assertFalse(com.galdetix.taxistatwittero.usuario.ChronoManager.chronoActive(chrono));
		// The plate is shown with a trailing ". " after it, so the whole string is compared.
		assertEquals("Placa: XYZ789. ", ((TextView) detalle.findViewById(R.id.PlacaDetail)).getText().toString());

		// Type 5 carries the code the client must give the driver, and it appears in the dialog.
		push("{\"type\":\"5\",\"id_servicio\":\"" + id + "\",\"codigo\":\"4821\"}", null);
		detalle = siguiente(detalle, DetailServActivity.class);
		dialogo("su código es: 4821");
		assertEquals("Conductor llegó", FeedReaderDbHelperUser.getStatus(id));

		// For a client, type 9 with id_servicio ends the service. Its row is deleted and the
		// client returns to NewServiceActivity.
		push("{\"type\":\"9\",\"id_servicio\":\"" + id + "\"}", null);
		detalle = siguiente(detalle, DetailServActivity.class);
		pulsar(dialogo("Gracias por utilizar nuestros servicios"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(FeedReaderDbHelperUser.exist(id));
		siguiente(detalle, NewServiceActivity.class);
	}

	@Test
	public void clientOnTheWayStatusCheckAndCancelled() {
		ChronoActivity chrono = com.galdetix.taxistatwittero.usuario.ServicioClienteTest.pedir(
				com.galdetix.taxistatwittero.usuario.ClienteTest.registrarseEIngresar("push.camino@example.com"));
		String id = ((TextView) chrono.findViewById(R.id.id_serv)).getText().toString().substring(4);
		// Type 8 tells the client the driver is on the way.
		push("{\"type\":\"8\",\"id_servicio\":\"" + id + "\"}", null);
		DetailServActivity detalle = siguiente(chrono, DetailServActivity.class);
		pulsar(dialogo("Servicio con id: " + id + ". El conductor va en camino"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Conductor en camino", FeedReaderDbHelperUser.getStatus(id));

		// The server records the acceptance before the type-3 push, which makes the client look up
		// the new state. The dialog then reports "Aceptado".
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + id + "&taxista=18");
		push("{\"type\":\"3\",\"id_servicio\":\"" + id + "\"}", null);
		detalle = siguiente(detalle, DetailServActivity.class);
		pulsar(dialogo("cambió de estado a: Aceptado"), DialogInterface.BUTTON_POSITIVE);
		// Dismissing the state-change dialog starts one more DetailServActivity, which has to be
		// taken before the next push.
		detalle = siguiente(detalle, DetailServActivity.class);

		// Type 6 is a cancellation. The local row goes and the client is sent back to
		// NewServiceActivity.
		push("{\"type\":\"6\",\"id_servicio\":\"" + id + "\"}", null);
		detalle = siguiente(detalle, DetailServActivity.class);
		pulsar(dialogo("Lo sentimos. El servicio con id: " + id + " ha sido cancelado."), DialogInterface.BUTTON_POSITIVE);
		assertFalse(FeedReaderDbHelperUser.exist(id));
		siguiente(detalle, NewServiceActivity.class);
	}

	@Test
	public void driverTakenByAnotherAndCancelledBySystem() {
		// Reservations on different days let one driver hold both services: a second immediate one
		// could not be accepted (see acceptRules).
		String tomado = TaxistaTest.pedido("push.tomado@example.com", TaxistaTest.enDias(3), "10:00");
		String sistema = TaxistaTest.pedido("push.sistema@example.com", TaxistaTest.enDias(4), "10:00");
		ActivityController<TaxiMainActivity> control = TaxistaTest.ingresarControl("elenap", "taxi222");
		TaxistaTest.aceptar(control.get(), tomado);
		TaxistaTest.aceptar(control.get(), sistema);
		// Closes the dialog still open after the second acceptance, so the next dialogo finds the
		// push's message.
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// For a driver, type 3 means another driver took the service. Type 7 below means the
		// system cancelled it. Both delete the local row, and both messages are matched exactly,
		// double space included.
		push("{\"type\":\"3\",\"id_servicio\":\"" + tomado + "\"}", null);
		alFrente(control);
		pulsar(dialogo("El servicio con origen: Calle 100 # 7-33  aceptado por otro conductor."), DialogInterface.BUTTON_POSITIVE);
		assertFalse(FeedReaderDbHelper.exist(tomado));
		push("{\"type\":\"7\",\"id_servicio\":\"" + sistema + "\"}", null);
		alFrente(control);
		dialogo("El servicio con origen: Calle 100 # 7-33  cancelado por el sistema.");
		assertFalse(FeedReaderDbHelper.exist(sistema));
	}

	@Test
	public void clientNoticeAndForcedLogout() {
		NewServiceActivity home = com.galdetix.taxistatwittero.usuario.ClienteTest.registrarseEIngresar("push.aviso@example.com");
		push("{\"type\":\"10\",\"id\":\"2\",\"fecha\":\"" + StubServer.hoy() + "\",\"text\":\"Nueva tarifa\"}", "Tarifas");
		// For a client, a notice opens the notification list straight away, rather than a dialog
		// over the current screen.
		NotificacionesActivity lista = siguiente(home, NotificacionesActivity.class);
		dialogo("Nueva tarifa");
		assertEquals(1, ((android.widget.ExpandableListView) lista.findViewById(R.id.ListView_Notif)).getExpandableListAdapter().getGroupCount());

		String usuario = prefs(home).getString("com.galdetix.taxistatwittero.USUARIO_ID", "");
		// The logout push carries the logged-in client's own id. The last test shows that another
		// id is dropped.
		push("{\"type\":\"9\",\"id_cliente\":\"" + usuario + "\"}", null);
		// A DetailServActivity is started to show the logout message, and it then hands over to
		// the login screen.
		DetailServActivity cierre = siguiente(home, DetailServActivity.class);
		pulsar(dialogo("Se ha iniciado sesión en otro equipo"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", prefs(home).getString("com.galdetix.taxistatwittero.USUARIO_ID", "x"));
		siguiente(cierre, MainRegisterActivity.class);
	}

	@Test
	public void pushesForNoOneAreDropped() {
		// With no one logged in, the notice starts no activity.
		push("{\"type\":\"10\",\"id\":\"3\",\"fecha\":\"\",\"text\":\"Nadie lo ve\"}", "Aviso");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		NewServiceActivity home = com.galdetix.taxistatwittero.usuario.ClienteTest.registrarseEIngresar("push.otro@example.com");
		// Drains the activities the sign-up started, so the final assertNull only sees what the
		// two pushes below start.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		// A client id that is not the logged-in one, and a service id that exists nowhere, are
		// both ignored.
		push("{\"type\":\"9\",\"id_cliente\":\"999999\"}", null);
		push("{\"type\":\"2\",\"id_servicio\":\"123456\",\"reserva\":false}", null);
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
