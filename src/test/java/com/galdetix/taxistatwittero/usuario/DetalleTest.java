/*
 * Tests a client's accepted service: the detail screen's driver data and photo, sharing the ride,
 * cancelling with a reason, the service list, two detail screens refreshing at once, and a detail
 * opened without an id. aceptado builds the common starting point. It requests a service through
 * the client tests, marks it accepted on the stub server and refreshes the waiting screen. Service
 * ids are read back from the detail's Id view.
 */
package com.galdetix.taxistatwittero.usuario;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.taxistatwittero.Corredor;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.stubs.servidor.StubServer;

/** The client's accepted service: its detail, sharing it, cancelling it, the list of services. */
@RunWith(Corredor.class)
public class DetalleTest {

	@Before
	public void preparar() {
		servidores();
	}

	/** A service requested now and accepted by driver 17: its detail screen. */
	static DetailServActivity aceptado(String correo) {
		ChronoActivity chrono = ServicioClienteTest.pedir(ClienteTest.registrarseEIngresar(correo));
		// The acceptance is posted straight to the stub server. The app learns of it only when
		// actualizar is tapped and the state-change dialog is confirmed.
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + ServicioClienteTest.id(chrono) + "&taxista=18");
		tocar(chrono, R.id.actualizar);
		pulsar(dialogo("cambió de estado a: Aceptado"), DialogInterface.BUTTON_POSITIVE);
		return siguiente(chrono, DetailServActivity.class);
	}

	@Test
	public void detailShowsDriverAndPhoto() {
		DetailServActivity detalle = aceptado("foto@example.com");
		assertEquals("Marca: Chevrolet. ", ((TextView) detalle.findViewById(R.id.MarcaDetail)).getText().toString());
		assertEquals("Estado del servicio: Aceptado", ((TextView) detalle.findViewById(R.id.EstadoDetail)).getText().toString());
		android.widget.ImageView foto = (android.widget.ImageView) detalle.findViewById(R.id.PhotoDetail);
		// The driver photo arrives after the screen opens, so the test waits until it is a bitmap
		// 96 pixels wide.
		hasta(() -> foto.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == 96);
	}

	@Test
	public void shareTheRide() {
		DetailServActivity detalle = aceptado("comparte@example.com");
		tocar(detalle, R.id.compartir);
		Intent chooser = shadowOf(detalle).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Voy en el TaxiPlaca: XYZ789.  Conductor: Luis Mora.  de @ExampleCab. Descargala http://download.example/app ",
				envio.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cancelFromDetailWithReason() {
		DetailServActivity detalle = aceptado("cancela@example.com");
		// substring(4) drops the four characters "ID: ", so "ID: 42" gives "42".
		String id = ((TextView) detalle.findViewById(R.id.Id)).getText().toString().substring(4);
		tocar(detalle, R.id.cancelar);
		// Reason 2 is picked. Cancelling leaves the service in state 6 on the server, removes it
		// from the client's local table and returns home.
		motivo(2, "Motivo: No es el conductor asignado");
		pulsar(dialogo("Gracias por usar los servicios de"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("6", StubServer.servicios.get(id).estado);
		assertFalse(FeedReaderDbHelperUser.exist(id));
		siguiente(detalle, NewServiceActivity.class);
	}

	@Test
	public void listOfServicesOpensDetail() {
		DetailServActivity detalle = aceptado("lista@example.com");
		String id = ((TextView) detalle.findViewById(R.id.Id)).getText().toString().substring(4);
		detalle.onBackPressed();
		ListaServActivity lista = siguiente(detalle, ListaServActivity.class);
		ListView servicios = (ListView) lista.findViewById(R.id.List_serv);
		hasta(() -> servicios.getAdapter() != null);
		assertEquals(1, servicios.getAdapter().getCount());
		// populateItems makes the shadow ListView build its rows, so the first row's text can be
		// read.
		shadowOf(servicios).populateItems();
		TextView fila = (TextView) servicios.getChildAt(0).findViewById(R.id.StatusServiceGroup);
		assertEquals(" Tipo: Inmediato. Id: " + id, fila.getText().toString());
		shadowOf(servicios).performItemClick(0);
		DetailServActivity otra = siguiente(lista, DetailServActivity.class);
		assertEquals("ID: " + id, ((TextView) otra.findViewById(R.id.Id)).getText().toString());
	}

	@Test
	public void twoChecksAtOnceEachForItsService() throws Exception {
		DetailServActivity primero = aceptado("dos@example.com");
		String uno = ((TextView) primero.findViewById(R.id.Id)).getText().toString().substring(4);
		// A second immediate service for the same logged-in client, requested from a new home
		// screen.
		String dos = ServicioClienteTest.id(ServicioClienteTest.pedir(
				org.robolectric.Robolectric.buildActivity(NewServiceActivity.class).setup().get()));
		post("https://api.backend.example/servicios_aceptados/camino.json", "servicio=" + uno + "&taxista=18");
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + dos + "&taxista=18");
		// Both states are set on the server first; demora then holds back each server answer by
		// 500 ms.
		StubServer.demora = 500;
		for (String id : new String[]{uno, dos}) {
			org.robolectric.Robolectric.buildActivity(DetailServActivity.class,
					new Intent().putExtra("Tipo", "Actualizar").putExtra("Id", id)).setup();
		}
		// both answers are in before the screens handle either
		Thread.sleep(1500);
		// demora is a static field, so it is set back to 0 once both answers are in.
		StubServer.demora = 0;
		// Each local status must match its own service, uno en camino and dos accepted, which
		// shows that neither answer was applied to the other service.
		hasta(() -> "Conductor en camino".equals(FeedReaderDbHelperUser.getStatus(uno)) && "Aceptado".equals(FeedReaderDbHelperUser.getStatus(dos)));
	}

	@Test
	public void detailWithoutServiceGoesHome() {
		ClienteTest.registrarseEIngresar("sinid@example.com");
		// Without an Id extra, the detail screen starts the home and finishes.
		DetailServActivity detalle = org.robolectric.Robolectric.buildActivity(DetailServActivity.class,
				new Intent().putExtra("Tipo", "Actualizar")).setup().get();
		siguiente(detalle, NewServiceActivity.class);
		assertTrue(detalle.isFinishing());
	}
}
