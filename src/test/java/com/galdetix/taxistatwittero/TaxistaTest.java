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
		servidores();
	}

	static TaxiMainActivity ingresar(String login, String password) {
		MainRegisterActivity inicio = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(inicio, R.id.taxi_button);
		escribir(inicio, R.id.usuario, login);
		escribir(inicio, R.id.password, password);
		tocar(inicio, R.id.registrar);
		return siguiente(inicio, TaxiMainActivity.class);
	}

	/** A client of the central (signed up through its own app) asks for a taxi: the service id. */
	static String pedido(String correo, String fecha, String hora) {
		post("http://cms.service.example/clientes/guardar.json", "nombre=Eva&apellido=Gil&email=" + correo
				+ "&login=" + correo + "&ciudad=Bogot%25C3%25A1&telefono=300&twitter=&notificaciones=true&password=x&alert=1");
		String r = post("https://api.example/servicios_nuevos/servicio_solicitado.json", "direccion=Calle+100+%23+7-33&numero=Usaquen&email="
				+ correo + "&destino=&ciudad=Bogot%25C3%25A1&propina=2000&fecha=" + fecha + "&hora=" + hora);
		return r.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
	}

	static String pedido(String correo) {
		return pedido(correo, StubServer.hoy(), new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date()));
	}

	/** The row of the service in the list shown, or null. */
	static View fila(TaxiMainActivity taxi, String id) {
		ListView lista = (ListView) taxi.findViewById(R.id.ListView_serv);
		hasta(() -> lista.getAdapter() != null);
		shadowOf(lista).populateItems();
		for (int i = 0; i < lista.getChildCount(); i++) {
			TextView ids = (TextView) lista.getChildAt(i).findViewById(R.id.textView_id_message);
			if (ids == null) ids = (TextView) lista.getChildAt(i).findViewById(R.id.Id);
			if (ids.getText().toString().equals(id)) return lista.getChildAt(i);
		}
		return null;
	}

	static void actualizarLista(TaxiMainActivity taxi) {
		tocar(taxi, R.id.servicios);
		tocar(taxi, R.id.actualizar_btn);
		pasar(0);
	}

	/** Accepts the pending service from its row: the driver's screen shows "Mis servicios". */
	static void aceptar(TaxiMainActivity taxi, String id) {
		actualizarLista(taxi);
		fila(taxi, id).findViewById(R.id.acepto).performClick();
		pulsar(dialogo("Confirma que aceptará el servicio con dirección a:"), DialogInterface.BUTTON_NEGATIVE);
		dialogo("Servicio aceptado");
	}

	@Test
	public void logInImportsAcceptedServices() {
		String id = pedido("importa@example.com");
		post("http://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + id + "&taxista=18");
		TaxiMainActivity taxi = ingresar("luism", "taxi456");
		assertEquals("Conductor: luism", ((TextView) taxi.findViewById(R.id.nombre)).getText().toString());
		assertEquals("18", prefs(taxi).getString("com.galdetix.taxistatwittero.USUARIO_ID", ""));
		FeedReaderDbHelper.getInstance(taxi);
		assertEquals("ACEPTADO", FeedReaderDbHelper.getState(id));
		// opened again, the app goes straight to the driver's home
		MainRegisterActivity otra = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		siguiente(otra, TaxiMainActivity.class);
	}

	@Test
	public void refusedLogIn() {
		MainRegisterActivity inicio = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(inicio, R.id.taxi_button);
		escribir(inicio, R.id.usuario, "juanp");
		escribir(inicio, R.id.password, "otra");
		tocar(inicio, R.id.registrar);
		dialogo("Usuario o contraseña incorrectos");
		assertEquals("", prefs(inicio).getString("com.galdetix.taxistatwittero.PROVIDER_ID", "x"));
	}

	@Test
	public void pendingServicesFromServer() {
		String id = pedido("lista.taxi@example.com");
		TaxiMainActivity taxi = ingresar("juanp", "taxi123");
		actualizarLista(taxi);
		View fila = fila(taxi, id);
		assertEquals("Calle 100 # 7-33", ((TextView) fila.findViewById(R.id.textView_address_message)).getText().toString());
		assertEquals(View.VISIBLE, fila.findViewById(R.id.Propina).getVisibility());
		View twitter = fila(taxi, "5001");
		assertEquals(View.VISIBLE, twitter.findViewById(R.id.twitterPendent).getVisibility());
		// ignoring it only drops it here
		fila.findViewById(R.id.ignorar).performClick();
		pasar(0);
		assertFalse(FeedReaderDbHelper.exist(id));
		assertEquals("1", StubServer.servicios.get(id).estado);
	}

	@Test
	public void acceptArriveAndFinishWithCode() {
		String id = pedido("termina@example.com");
		TaxiMainActivity taxi = ingresar("juanp", "taxi123");
		aceptar(taxi, id);
		assertEquals("ACEPTADO", FeedReaderDbHelper.getState(id));
		assertEquals(id, prefs(taxi).getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", ""));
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
		assertEquals("", prefs(taxi).getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", "x"));
	}
}
