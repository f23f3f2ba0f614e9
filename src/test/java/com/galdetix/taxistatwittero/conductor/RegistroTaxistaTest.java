/*
 * Drives the taxi driver's sign-up form under Robolectric, from the start screen through
 * DriverRegister to the request the stub server records. formulario opens the form. foto and
 * galeria answer the picture dialog's camera and gallery choices: each writes a real JPEG where
 * the app will look for it and then delivers the activity result. The filing test fills every
 * field, all four pictures, the toggle and the birth date before it submits, then checks the
 * thanks dialog and the stored request. The checks test submits an almost empty form and reads
 * each error.
 */
package com.galdetix.taxistatwittero.conductor;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.galdetix.taxistatwittero.Corredor;
import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.R;
import com.galdetix.stubs.servidor.StubServer;

@RunWith(Corredor.class)
public class RegistroTaxistaTest {

	@Before
	public void preparar() {
		servidores();
	}

	/**
	 * Picks the taxi role before the sign-up mode. In the client tests, pressing sign-up with no
	 * role chosen only produces a message.
	 */
	private static DriverRegister formulario() {
		MainRegisterActivity inicio = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(inicio, R.id.taxi_button);
		tocar(inicio, R.id.mod_registro);
		return siguiente(inicio, DriverRegister.class);
	}

	/** The photo taken with the camera the app opens: the host's camera writes it where asked. */
	private static void foto(DriverRegister registro, int boton) throws Exception {
		tocar(registro, boton);
		// Item 0 of the picture dialog is the camera; galeria uses item 1 for the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camara = shadowOf(registro).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
		Bitmap imagen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		imagen.eraseColor(Color.BLUE);
		// The JPEG is written to the path of the output Uri the app put in the capture intent. The
		// result then comes back with null data, so the app must read the picture from that file.
		try (FileOutputStream out = new FileOutputStream(new File(((Uri) camara.getParcelableExtra("output")).getPath()))) {
			imagen.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(registro).receiveResult(camara, Activity.RESULT_OK, null);
	}

	/** A picture chosen in the host's gallery, which the media store keeps. */
	private static void galeria(DriverRegister registro, int boton) throws Exception {
		tocar(registro, boton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent selector = shadowOf(registro).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		ContentValues valores = new ContentValues();
		// The display name carries the button id, so the two gallery pictures get separate media
		// rows.
		valores.put(MediaStore.Images.Media.DISPLAY_NAME, "tarjeta" + boton + ".jpg");
		valores.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri imagen = registro.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores);
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.GREEN);
		try (OutputStream out = registro.getContentResolver().openOutputStream(imagen)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Unlike the camera, the gallery result returns the picture as the Uri in the result's
		// data.
		shadowOf(registro).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(imagen));
	}

	@Test
	public void signUpFilesTheApplication() throws Exception {
		DriverRegister registro = formulario();
		// Each pair holds a view id as a string and its text; the id is parsed back to int below.
		// The address contains '#', '&' and '+', and the assertion on direccion_conductor shows
		// they reach the server unchanged.
		String[][] campos = {{"" + R.id.nombre_conductor, "Carlos"}, {"" + R.id.apellido_conductor, "Ríos"},
				{"" + R.id.cedula_conductor, "80123456"}, {"" + R.id.direccion_conductor, "Calle 1 # 2-3 & 4+5"},
				{"" + R.id.telefono_conductor, "6015551234"}, {"" + R.id.celular_conductor, "3001234567"},
				{"" + R.id.email_conductor, "carlos.rios@example.com"}, {"" + R.id.nombre_emergencias, "Marta Ríos"},
				{"" + R.id.telefono_emergencia, "3007654321"}, {"" + R.id.nombre_referencia, "Luis Paz"},
				{"" + R.id.telefono_referencia, "3011112233"}, {"" + R.id.placa_conductor, "ABC987"},
				{"" + R.id.marca_vehiculo, "Kia"}, {"" + R.id.empresa_vehiculo, "Taxis Libres"}};
		for (String[] c : campos) escribir(registro, Integer.parseInt(c[0]), c[1]);
		foto(registro, R.id.foto_carnet);
		foto(registro, R.id.foto_pase);
		galeria(registro, R.id.foto_tarjetan);
		galeria(registro, R.id.foto_tarjetap);
		// After its gallery pick, the property card button shows its check drawable.
		assertEquals(R.drawable.tt_tarjeta_propiedad_check, shadowOf(((android.widget.ImageButton) registro.findViewById(R.id.foto_tarjetap)).getDrawable()).getCreatedFromResId());
		registro.findViewById(R.id.activarNotificacion).performClick();
		ArrayList<View> boton = new ArrayList<View>();
		// The birth date button is found by its visible text rather than by id, and the first
		// match is clicked.
		registro.getWindow().getDecorView().findViewsWithText(boton, "Fecha de nacimiento", View.FIND_VIEWS_WITH_TEXT);
		boton.get(0).performClick();
		pasar(0);
		DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so 4 is May and the request carries 1985-5-9.
		fecha.updateDate(1985, 4, 9);
		pulsar(fecha, DialogInterface.BUTTON_POSITIVE);
		// The recorded requests are counted first. The test can then demand exactly one new
		// request and read it at index antes, whatever the static list already held.
		int antes = StubServer.solicitudesTaxistas.size();
		tocar(registro, R.id.registrar2);
		// The alert fragment and its dialog appear at different moments, so the test waits for
		// each in turn before reading the message.
		hasta(() -> registro.getSupportFragmentManager().findFragmentByTag("tagAlerta") != null);
		DialogoAlerta alerta = (DialogoAlerta) registro.getSupportFragmentManager().findFragmentByTag("tagAlerta");
		hasta(() -> alerta.getDialog() != null);
		assertTrue(mensaje().contains("Gracias Carlos, su solicitud fue recibida"));
		assertEquals(antes + 1, StubServer.solicitudesTaxistas.size());
		Map<String, String> solicitud = StubServer.solicitudesTaxistas.get(antes);
		assertEquals("1985-5-9", solicitud.get("fecha_nacimiento"));
		assertEquals("Calle 1 # 2-3 & 4+5", solicitud.get("direccion_conductor"));
		for (String foto : new String[]{"foto_carnet", "foto_pase", "foto_tarjetan", "foto_tarjetap"}) {
			// getOrDefault turns a missing photo into an empty string, so the failure names the
			// field instead of throwing. More than 100 characters shows that image data was sent.
			assertTrue(foto, solicitud.getOrDefault(foto, "").length() > 100);
		}
	}

	@Test
	public void signUpChecks() {
		DriverRegister registro = formulario();
		escribir(registro, R.id.nombre_conductor, "Carlos3");
		escribir(registro, R.id.cedula_conductor, "80A");
		escribir(registro, R.id.email_conductor, "carlos@");
		// Three invalid fields with everything else unset trigger every check at once. Each field
		// gets an error on its EditText, and the date, the photos and the terms each get a toast.
		tocar(registro, R.id.registrar2);
		assertEquals("Debe contener solo letras", ((EditText) registro.findViewById(R.id.nombre_conductor)).getError().toString());
		assertEquals("Valor Requerido", ((EditText) registro.findViewById(R.id.apellido_conductor)).getError().toString());
		assertEquals("Debe contener solo números", ((EditText) registro.findViewById(R.id.cedula_conductor)).getError().toString());
		assertEquals("Correo no válido", ((EditText) registro.findViewById(R.id.email_conductor)).getError().toString());
		// The birth date toast must be the last one shown; the other two only need to have
		// appeared at some point.
		assertEquals("Debe introducir fecha de nacimiento", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("Debe agregar las fotos"));
		assertTrue(ShadowToast.showedToast("Debe aceptar terminos y Condiciones"));
	}
}
