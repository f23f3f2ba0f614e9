/*
 * Runs a client's taxi request through the app against StubServer's in-memory central. Each test
 * signs up and logs in its own e-mail, requests a ride with pedir, and reads the service id off
 * the countdown screen. It then checks the service both in StubServer.servicios and in the app's
 * local database. The driver's side is played by posting straight to the servicios_aceptados
 * endpoints, after which the client taps update and answers the dialog.
 */
package com.galdetix.taxistatwittero.usuario;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galdetix.taxistatwittero.Corredor;

import android.content.DialogInterface;
import android.widget.TextView;

import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.stubs.servidor.StubServer;

@RunWith(Corredor.class)
public class ServicioClienteTest {
	/**
	 * StubServer finds the driver by the taxista id among the accounts read from datos.txt, so 18
	 * must be one of them or every action answers Conductor no válido.
	 */
	private static final String DRIVER = "https://api.backend.example/servicios_aceptados/";

	@Before
	public void servidores() {
		com.galdetix.taxistatwittero.Pruebas.servidores();
	}

	/** Requests a taxi now from the client's home: returns the countdown screen. */
	public static ChronoActivity pedir(final NewServiceActivity home) {
		escribir(home, R.id.sn_direccion, "Calle 80 # 15-20");
		escribir(home, R.id.sn_barrio, "Chapinero");
		tocar(home, R.id.enviar);
		pulsar(dialogo("¿Está seguro que desea solicitar el servicio?"), DialogInterface.BUTTON_POSITIVE);
		pasar(3000);
		return siguiente(home, ChronoActivity.class);
	}

	static String id(ChronoActivity chrono) {
		// The label reads "Id: " plus the id, as the last check of requestNowStartsCountdown
		// shows, so substring(4) turns "Id: 901" into "901".
		return ((TextView) chrono.findViewById(R.id.id_serv)).getText().toString().substring(4);
	}

	@Test
	public void requestNowStartsCountdown() {
		ChronoActivity chrono = pedir(ClienteTest.registrarseEIngresar("pedro@example.com"));
		String id = id(chrono);
		// Estado 1 is pending in StubServer's codes, and the app's own copy of the service says
		// Nuevo.
		assertEquals("1", StubServer.servicios.get(id).estado);
		assertEquals("Nuevo", FeedReaderDbHelperUser.getStatus(id));
		assertTrue(ChronoManager.chronoActive(chrono));
		// Just after the request, the five-minute countdown still shows 04:xx or 05:xx.
		assertTrue(((TextView) chrono.findViewById(R.id.chrono)).getText().toString().matches("0[45]:\\d\\d"));
		// opened for another service, it shows the one it counts down for
		ChronoActivity otra = org.robolectric.Robolectric.buildActivity(ChronoActivity.class,
				new android.content.Intent().putExtra("ID", "1")).setup().get();
		assertEquals("Id: " + id, ((TextView) otra.findViewById(R.id.id_serv)).getText().toString());
	}

	@Test
	public void followAcceptedServiceToTheEnd() {
		ChronoActivity chrono = pedir(ClienteTest.registrarseEIngresar("sofia@example.com"));
		String id = id(chrono);
		// Acceptance binds driver 18 and moves the service to 2, so the status check carries his
		// name and plate for the detail screen.
		post(DRIVER + "aceptar.json", "servicio=" + id + "&taxista=18");
		tocar(chrono, R.id.actualizar);
		pulsar(dialogo("cambió de estado a: Aceptado"), DialogInterface.BUTTON_POSITIVE);
		DetailServActivity detalle = siguiente(chrono, DetailServActivity.class);
		assertEquals("Conductor: Luis Mora. ", ((TextView) detalle.findViewById(R.id.NombreDetail)).getText().toString());
		assertEquals("Placa: XYZ789. ", ((TextView) detalle.findViewById(R.id.PlacaDetail)).getText().toString());

		post(DRIVER + "llegada.json", "servicio=" + id + "&taxista=18");
		tocar(detalle, R.id.actualizar);
		// Arrival sets estado 4, the only state in which the status check includes the code.
		pulsar(dialogo("su código es: " + StubServer.servicios.get(id).codigo), DialogInterface.BUTTON_POSITIVE);
		detalle = siguiente(detalle, DetailServActivity.class);

		// A code other than the one the central drew gets 201, and the service stays at 4.
		post(DRIVER + "servicio_terminado.json", "servicio=" + id + "&taxista=18&codigo=" + StubServer.servicios.get(id).codigo);
		tocar(detalle, R.id.actualizar);
		pulsar(dialogo("Gracias por utilizar nuestros servicios"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(FeedReaderDbHelperUser.exist(id));
		siguiente(detalle, NewServiceActivity.class);
	}

	@Test
	public void cancelFromCountdownWithReason() {
		ChronoActivity chrono = pedir(ClienteTest.registrarseEIngresar("mario@example.com"));
		String id = id(chrono);
		tocar(chrono, R.id.cancelar);
		motivo(1, "Motivo: Demora en el servicio");
		pulsar(dialogo("Gracias por usar los servicios de"), DialogInterface.BUTTON_POSITIVE);
		// 6 is cancellation by the client, and the reason arrives without its Motivo: prefix.
		assertEquals("6", StubServer.servicios.get(id).estado);
		assertEquals("Demora en el servicio", StubServer.servicios.get(id).motivo);
		assertFalse(FeedReaderDbHelperUser.exist(id));
		NewServiceActivity home = siguiente(chrono, NewServiceActivity.class);
		// two minutes later another request: the first one's five minutes leave it alone
		pasar(120000);
		ChronoActivity segunda = pedir(home);
		String nuevo = id(segunda);
		// The second request is 3000 + 181000 ms old, so about 116 s of its five minutes remain
		// (01:56), while the first's time ran out long ago.
		pasar(181000);
		assertTrue(ChronoManager.chronoActive(segunda));
		assertEquals("1", StubServer.servicios.get(nuevo).estado);
		assertTrue(((TextView) segunda.findViewById(R.id.chrono)).getText().toString().matches("01:\\d\\d"));
		// 120 s more puts the second at about 304 s, past five minutes, so the no-driver dialog
		// appears.
		transcurrir(120000);
		dialogo("no ubicamos conductor disponible");
	}

	@Test
	public void countdownEndsWithNoDriverAndRetries() {
		ChronoActivity chrono = pedir(ClienteTest.registrarseEIngresar("lucia@example.com"));
		String id = id(chrono);
		// 301000 ms is one second past the five-minute countdown.
		transcurrir(301000);
		pulsar(dialogo("no ubicamos conductor disponible"), DialogInterface.BUTTON_POSITIVE);
		ChronoActivity otra = siguiente(chrono, ChronoActivity.class);
		String nuevo = id(otra);
		// The expired service ends cancelled, and the new pending one is kept in the local
		// database.
		assertEquals("6", StubServer.servicios.get(id).estado);
		assertEquals("1", StubServer.servicios.get(nuevo).estado);
		assertTrue(FeedReaderDbHelperUser.exist(nuevo));
	}
}
