/*
 * Exercises service reservations from the client's home: the date and time pickers, the rules that
 * reject a reservation, the default time offered, and adding an accepted reservation to the
 * calendar and removing it on cancel. Each test fixes what "now" means by setting the JVM default
 * time zone so that the current local hour is known, and restores the previous zone afterwards.
 * reservar fills in the pickers, sends, and returns the dialog text. reservado goes on to confirm
 * and returns the new service's ChronoActivity.
 */
package com.galdetix.taxistatwittero.usuario;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;


import android.app.DatePickerDialog;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.galdetix.taxistatwittero.Corredor;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.stubs.servidor.StubServer;

/** Reservations, with the device's time zone set so that it is 10 o'clock there. */
@RunWith(Corredor.class)
public class ReservaTest {
	private NewServiceActivity home;
	private TimeZone zona;

	@Before
	public void aLasDiez() {
		servidores();
		zona = TimeZone.getDefault();
		aLas(10);
		// The nanoTime suffix gives each test a client address of its own.
		home = reserva(ClienteTest.registrarseEIngresar("reserva" + System.nanoTime() + "@example.com"));
	}

	/** The client's home with the pickup written and the reservation box ticked. */
	private static NewServiceActivity reserva(NewServiceActivity inicio) {
		escribir(inicio, R.id.sn_direccion, "Carrera 7 # 72-10");
		escribir(inicio, R.id.sn_barrio, "Rosales");
		tocar(inicio, R.id.reserva);
		return inicio;
	}

	@After
	public void zona() {
		// TimeZone.setDefault affects the whole JVM, so the zone saved in aLasDiez is put back for
		// later tests.
		TimeZone.setDefault(zona);
	}

	/** Sets the device's time zone so that it is that hour there now. */
	private static void aLas(int hora) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Gives the minutes from the UTC time to the wanted hour, folded into 0 to 1439; adding
		// 2880 keeps the sum positive before the modulo. At 03:20 UTC with hora 10: 600 - 180 - 20
		// + 2880 = 3280, and 3280 % 1440 = 400, an offset of +6:40.
		int minutos = (hora * 60 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 1440 * 2) % 1440;
		// Offsets past +14:00 are taken the other way round. At 19:00 UTC, hora 10 gives 900
		// minutes, which becomes -540, or -9:00. Offsets therefore stay between -9:59 and +14:00.
		if (minutos > 14 * 60) minutos -= 1440;
		// At the moment of the call, local time is exactly the wanted hour, for example 03:20 +
		// 6:40 = 10:00.
		TimeZone.setDefault(new SimpleTimeZone(minutos * 60000, "Prueba"));
	}

	private void fecha(int diasDespues) {
		// The day is counted in the new default zone. Calendar months and DatePickerDialog months
		// both count from zero, so no shift is needed.
		Calendar dia = Calendar.getInstance();
		dia.add(Calendar.DAY_OF_MONTH, diasDespues);
		tocar(home, R.id.dateButton);
		DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
		fecha.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
		pulsar(fecha, DialogInterface.BUTTON_POSITIVE);
	}

	private String reservar(int diasDespues, int hora, int minuto) {
		fecha(diasDespues);
		tocar(home, R.id.timeButton);
		TimePickerDialog tiempo = (TimePickerDialog) ShadowDialog.getLatestDialog();
		tiempo.updateTime(hora, minuto);
		pulsar(tiempo, DialogInterface.BUTTON_POSITIVE);
		tocar(home, R.id.enviar);
		pasar(0);
		// The returned text is either a rule's rejection or the confirmation that lists the time.
		return mensaje();
	}

	private ChronoActivity reservado() {
		String confirmacion = reservar(2, 10, 30);
		assertEquals(true, confirmacion.contains("Hora: 10:30"));
		pulsar(dialogo("¿Está seguro que desea solicitar el servicio?"), DialogInterface.BUTTON_POSITIVE);
		// pasar(3000) lets the request finish before the ChronoActivity is taken from home.
		pasar(3000);
		return siguiente(home, ChronoActivity.class);
	}

	@Test
	public void validReservationIsCreated() {
		String id = ServicioClienteTest.id(reservado());
		assertEquals("10:30", StubServer.servicios.get(id).hora);
		assertEquals("1", StubServer.servicios.get(id).reserva);
		assertEquals("Reserva", FeedReaderDbHelperUser.getType(id));
	}

	@Test
	public void reservationRules() {
		// At 10:00 local time: ten days ahead is past the eight-day limit, yesterday is in the
		// past, 18:30 and 07:00 fall in rush hours, and today at 11:00 is less than two hours
		// away. Each rejection dialog is dismissed before the next try.
		assertEquals("La reserva no puede ser mayor a 8 dias", reservar(10, 10, 30));
		pulsar(dialogo("8 dias"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("La fecha de la reserva ya pasó", reservar(-1, 10, 30));
		pulsar(dialogo("ya pasó"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, reservar(2, 18, 30).contains("porque son horas pico"));
		pulsar(dialogo("horas pico"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, reservar(2, 7, 0).contains("porque son horas pico"));
		pulsar(dialogo("horas pico"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Disculpe, la reserva debe ser mayor a dos horas a partir del ahora", reservar(0, 11, 0));
	}

	@Test
	public void reservationAtTheTimeShown() {
		// at one o'clock only the date is picked: the time asked for is the one shown, two hours ahead
		aLas(13);
		home = reserva(org.robolectric.Robolectric.buildActivity(NewServiceActivity.class).setup().get());
		fecha(2);
		// Only the date was picked, so the time button still shows its default, two hours after
		// 13:00.
		String hora = ((android.widget.TextView) home.findViewById(R.id.timeButton)).getText().toString();
		assertEquals(true, hora.startsWith("15:"));
		tocar(home, R.id.enviar);
		pasar(0);
		assertEquals(true, mensaje().endsWith("Hora: " + hora));
		// late at night the time shown is the next day's
		aLas(23);
		NewServiceActivity noche = org.robolectric.Robolectric.buildActivity(NewServiceActivity.class).setup().get();
		assertEquals(true, ((android.widget.TextView) noche.findViewById(R.id.timeButton)).getText().toString().startsWith("01:"));
	}

	@Test
	public void addReservationToCalendar() {
		ChronoActivity chrono = reservado();
		String id = ServicioClienteTest.id(chrono);
		// Once it is accepted on the stub server and refreshed, the reservation's detail offers
		// the calendar button.
		post("https://api.backend.example/servicios_aceptados/aceptar.json", "servicio=" + id + "&taxista=18");
		tocar(chrono, R.id.actualizar);
		pulsar(dialogo("cambió de estado a: Aceptado"), DialogInterface.BUTTON_POSITIVE);
		DetailServActivity detalle = siguiente(chrono, DetailServActivity.class);
		assertEquals(View.VISIBLE, detalle.findViewById(R.id.agendar).getVisibility());
		// an event of the user's own, with no title, stays in the calendar
		android.content.ContentValues propio = new android.content.ContentValues();
		propio.put("calendar_id", 1);
		// The user's event is inserted first, so it is row 0 and the app's event is expected at
		// row 1.
		detalle.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, propio);
		tocar(detalle, R.id.agendar);
		assertEquals(View.GONE, detalle.findViewById(R.id.agendar).getVisibility());
		// After adding, the button hides and the local record's calendar flag reads 1.
		assertEquals("1", FeedReaderDbHelperUser.getCal(id));
		Cursor eventos = detalle.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{"title", "eventLocation"}, null, null, null);
		assertEquals(true, eventos.moveToPosition(1));
		assertEquals("Servicio Reservado", eventos.getString(0));
		assertEquals("Direccion: Carrera 7 # 72-10. Barrio/Lugar: Rosales. Id: " + id, eventos.getString(1));
		// cancelled, it leaves the calendar
		tocar(detalle, R.id.cancelar);
		motivo(2, "Motivo: No es el conductor asignado");
		pulsar(dialogo("Gracias por usar los servicios de"), DialogInterface.BUTTON_POSITIVE);
		// Only the user's own event remains, so cancelling removed just the app's event.
		assertEquals(1, detalle.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{"title"}, null, null, null).getCount());
	}
}
