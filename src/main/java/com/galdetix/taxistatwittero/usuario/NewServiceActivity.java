/*
 * Runs a service-request form with address, neighborhood, city, an optional destination and an
 * optional reservation date and time, and sends the request through SendService after a
 * confirmation dialog. If ChronoManager reports an active chrono, onCreate only forwards to
 * ChronoActivity. The date and time pickers write fechaselec, HORA, horaS and minS. checkDate,
 * checkTime and checkTime2hours read those values in that order before anything is sent. The same
 * layout also holds a configuration panel (notification toggle and logout) and a slide-out menu,
 * which are swapped in by toggling view visibility.
 */
package com.galdetix.taxistatwittero.usuario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.galdetix.adutil.AdView;
import com.galdetix.taxistatwittero.Compartir;
import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.Menu;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.push.util.SendService;
import com.galdetix.taxistatwittero.push.util.UpdateUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NewServiceActivity extends Activity {

	/**
	 * Request codes passed to showDialog; onCreateDialog switches on them to build either the date
	 * picker or the time picker.
	 */
	static final int DATE_DIALOG_ID = 999;
	static final int TIME_DIALOG_ID = 888;

	/**
	 * Upper bound on the day count computed by checkDate; its worked examples show which days
	 * pass.
	 */
	static final int MAX_DIA = 8;

	/**
	 * Request values are copied here by the send click handler. Because they are static, they
	 * outlive this instance and are shared by every instance.
	 */
	public static String direccion = "";
	public static String barrio = "";
	public static String ciudad = "";

	public static String propina = "";
	public static String destino = "";

	/**
	 * reservaDate is yyyy-MM-dd and reservaTime is HH:mm. They hold either the chosen reservation
	 * or, for an immediate request, the current date and time.
	 */
	public static String reservaDate = "";
	public static String reservaTime = "";

	/**
	 * Reassigned by each onCreate that builds the form, so it points at the latest form's spinner.
	 */
	public static Spinner mSpinnerCiudad;
	public static String SEND = Constante.user.SEND;

	public static String URL_NOTIFICATIONS = Constante.user.URL_NOTIFICATIONS;

	EditText Destino;
	EditText Propina;
	EditText Reserva;

	Calendar cfecha;
	
	private TextView fechaseleccionada;
	private TextView horaseleccionada;

	/**
	 * Date picker state. After fechaactual or onDateSet, mes holds a 1-based month, which is why
	 * onCreateDialog passes mes - 1. fechaactual overwrites these starting values before any
	 * dialog can open.
	 */
	private int year = 2014;
	private int mes = 1;
	private int dia = 1;

	/**
	 * Written only by onTimeSet; onCreateDialog takes its start time from the clock, not from
	 * these.
	 */
	private int hora = 1;
	private int minuto = 1;

	/**
	 * HORA is the chosen time as HH:mm, and horaS and minS are its hour and minute strings.
	 * onCreate and onTimeSet always set all three together, because the checks read horaS/minS
	 * while the send handler reads HORA.
	 */
	private String HORA = "12:00";

	private String minS = "0";
	private String horaS = "0";

	static Context context, chttp;
	int f1 = 0, f2 = 0;

	int proy = 0;

	int semanaenviada = 0, semananueva = 0;

	public static JSONObject jsonDATA;

	public static boolean isBusy = false;

	public static String tipo = "";

	public static Boolean notific;

	public static String codigo = "";

	/**
	 * True while the configuration panel is shown. salir sets it, and previous and onBackPressed
	 * clear it. It is static, so it survives the activity restarts those methods start.
	 */
	private static boolean ConfigActive = false;
	static Activity activity;

	String usuario = "", fecha = "";

	/**
	 * Selected date as yyyy-MM-dd, the same layout today() produces, so checkTime2hours can
	 * compare the two with equals; checkDate parses it with that pattern.
	 */
	String fechaselec = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("onStart", "Flurry User");
		// Flurry Start Session
		FlurryAgent.onStartSession(getApplicationContext(),
				"YOUR_FLURRY_API_KEY");

		// INICIALIZA HORA (+2) Y MINUTOS ACTUALES
		HORA = now("dialog");
		// HORA is always zero-padded HH:mm, so the hour is the first two characters and the minute
		// follows the colon. For example, "07:05" gives "07" and "05"; Integer.parseInt later
		// accepts the leading zero.
		horaS = HORA.substring(0, 2);
		minS = HORA.substring(3);

		Cursor c = FeedReaderDbHelperUser
				.getInstance(getApplicationContext()).query_messages();
		c.close();

		// When a chrono is active, this instance never calls setContentView. It forwards the
		// stored ID to ChronoActivity and finishes, so none of the view lookups below run.
		if (ChronoManager.chronoActive(getApplicationContext())) { // SHOW CHRONO
			Log.i("NEW SERV", "CHRONO IS ACTIVE");
			String ID = ChronoManager
					.getIdChrono(getApplicationContext());
			Intent intent = new Intent(this, ChronoActivity.class);
			intent.putExtra("ID", ID);
			startActivity(intent);
			finish();

		} else { // SHOW NEW SERVICE
			Log.i("NEW SERV", "CHRONO IS NOT ACTIVE");

			setContentView(R.layout.activity_new_service); // SET NEW SERVICE
															// SCREEN

			// LAYOUT MENU QUE SE VOLVERÁ VISIBLE //
			RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.menuLayout_new);
			// The menu, destination field and reservation rows start hidden; the menu button and
			// the checkbox listeners reveal them.
			menuLayout.setVisibility(View.GONE);

			mSpinnerCiudad = (Spinner) findViewById(R.id.spinner_ciudades);

			Destino = (EditText) findViewById(R.id.sn_destino);
			Destino.setVisibility(View.GONE);

			LinearLayout db = (LinearLayout) findViewById(R.id.date);
			LinearLayout tb = (LinearLayout) findViewById(R.id.time);

			db.setVisibility(View.GONE);
			tb.setVisibility(View.GONE);

			try {
				// fechaactual must run before the listeners are wired. It stores the date and time
				// TextViews that listenerDate and listenerTime attach to, sets year/mes/dia for
				// the date picker, and sets fechaselec, which is used when a reservation is sent
				// without ever opening the picker.
				fechaactual();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			activity = this;

			listenReserva(); // SHOW RESERVA OPTIONS
			listenDestino(); // SHOW DESTINO OPTIONS
			listenSend(); // IF CLICK BUTTON ENVIAR

			menu();
			salir();

			// ADS
			AdView adB = (AdView) findViewById(R.id.adViewAll);
			adB.setZoneId(Constante.user.ZonaNew);
			adB.request();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("on stop", "flurry end session");
	}

	/**
	 * From the configuration panel, back starts a fresh copy of this activity to show the form
	 * again and then finishes this one. Otherwise it only finishes.
	 */
	public void onBackPressed() {
		if (ConfigActive) {
			ConfigActive = false;

			Intent intent = new Intent(this, NewServiceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Wires the send button. On each click it collects the form, validates it, asks for
	 * confirmation, and on "Si" calls SendService after a delay.
	 */
	private void listenSend() {
		View contentViewR = findViewById(R.id.enviar);
		contentViewR.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("REGISTRAR", "REGISTRAR");

				FlurryAgent.logEvent("Solicitar Servicio");
				
				EditText direccionUI = (EditText) findViewById(R.id.sn_direccion);
				// The static fields are overwritten on every click, even when validation below
				// fails and nothing is sent.
				direccion = direccionUI.getText().toString();

				EditText barrioUI = (EditText) findViewById(R.id.sn_barrio);
				barrio = barrioUI.getText().toString();

				ciudad = mSpinnerCiudad.getSelectedItem().toString();

				Log.i("CIUDAD SPINNER", ciudad);

				Destino = (EditText) findViewById(R.id.sn_destino);

				// RESERVA
				CheckBox chkReserva = (CheckBox) findViewById(R.id.reserva);

				// The three checks run in order, and each returns "true" or the text to show. The
				// first failure shows that text and returns, so later checks and the address
				// checks are skipped. checkTime2hours accepts any date other than today, so it
				// relies on checkDate having already refused past dates. A ParseException is only
				// logged, and the handler continues to the destination and address steps.
				if (chkReserva.isChecked()) {
					tipo = "Reserva";
					try {
						String validaDate = checkDate();
						if (validaDate.equals("true")) {
							String validaHour = checkTime();

							if (validaHour.equals("true")) {
								String valida2Hours = checkTime2hours();

								if (valida2Hours.equals("true")) {
									// reservaTime takes HORA, which starts at the time shown by
									// default, two hours ahead, until the time picker is used.
									reservaDate = fechaselec;
									reservaTime = HORA;
								} else {
									message(valida2Hours);
									return;
								}

							} else {
								message(validaHour);
								return;
							}

						} else {
							message(validaDate);
							return;
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else { // SI NO CHECKEÓ LAS RESERVA ENVIA LA FECHA Y HORA
							// ACTUAL
					tipo = "Inmediato";
					// An immediate request uses today() as yyyy-MM-dd and now("") as the current
					// HH:mm, with no two-hour offset.
					reservaDate = today();
					reservaTime = now("");
				}

				// DESTINO
				CheckBox chkDestino = (CheckBox) findViewById(R.id.destino);

				if (chkDestino.isChecked()) {
					destino = Destino.getText().toString();
				} else {
					destino = "";
				}

				// DATOS
				if (direccion.equals("")) {
					direccionUI.setError("Requerido");
				} else if (barrio.equals("")) {
					barrioUI.setError("Requerido");
				} else {

					String confirm = "¿Está seguro que desea solicitar el servicio? "
							+ "Dirección: "
							+ direccion
							+ " "
							+ "Barrio/Lugar: "
							+ barrio
							+ " "
							+ "Fecha: "
							+ reservaDate
							+ " "
							+ "Hora: "
							+ reservaTime;

					// The destination is added to the confirmation text only when its box is
					// checked; destino is already "" otherwise.
					if (chkDestino.isChecked()) {
						confirm = confirm + " " + "Destino: " + destino;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							NewServiceActivity.this);

					builder.setMessage(confirm)
							.setTitle("Confirmación")
							.setCancelable(false)
							.setPositiveButton(
									"Si",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// The send button is hidden and the progress bar and
											// message are shown. Nothing in this handler makes the
											// button visible again, so a second tap cannot start
											// another request from this screen.
											findViewById(R.id.enviar)
													.setVisibility(View.GONE);

											ProgressBar progressBar = (ProgressBar) findViewById(R.id.marker_progress_new);
											progressBar
													.setVisibility(View.VISIBLE);

											TextView text = (TextView) findViewById(R.id.textviewMessage);
											text.setVisibility(View.VISIBLE);

											Handler handler = new Handler();
											// The Handler is created on the main thread, so after
											// 3000 ms SendService.send runs on that thread. It
											// receives this activity, the application context and
											// two empty strings.
											handler.postDelayed(
													new Runnable() {
														public void run() {
															try {
																SendService
																		.send(NewServiceActivity.this,
																				getApplicationContext(),
																				"",
																				"");
															} catch (InterruptedException e) {
																e.printStackTrace();
															} catch (ExecutionException e) {
																e.printStackTrace();
															}
														}

													}, 3000);

										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}

			}
		});
	}

	/**
	 * Shows text in a dialog with a single Ok button that only dismisses it. The dialog is built
	 * and shown only while the activity is not finishing, so none is attached to a closing screen.
	 */
	private void message(String string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				NewServiceActivity.this);

		builder.setMessage(string)
				.setCancelable(false)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		if (!isFinishing()) {
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void listenDestino() {
		CheckBox destinoView = (CheckBox) findViewById(R.id.destino);
		destinoView
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						EditText Destino = (EditText) findViewById(R.id.sn_destino);
						if (isChecked) {
							Destino.setVisibility(View.VISIBLE);
						} else {
							Destino.setVisibility(View.GONE);
						}
					}
				});

	}

	/**
	 * Each time the reservation box is checked, the date and time rows appear and their click
	 * listeners are attached again. setOnClickListener replaces the previous listener, so repeated
	 * checks do not stack them.
	 */
	private void listenReserva() {
		CheckBox reservaView = (CheckBox) findViewById(R.id.reserva);
		reservaView
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						LinearLayout db = (LinearLayout) findViewById(R.id.date);
						LinearLayout tb = (LinearLayout) findViewById(R.id.time);
						if (isChecked) {
							db.setVisibility(View.VISIBLE);
							tb.setVisibility(View.VISIBLE);
							listenerDate();
							listenerTime();
						} else {
							db.setVisibility(View.GONE);
							tb.setVisibility(View.GONE);
						}
					}
				});

	}

	/**
	 * Fills the date label as dd-MM-yyyy and the time label with the two-hours-ahead time. It also
	 * stores today in fechaselec as yyyy-MM-dd and caches the two TextViews used by the picker
	 * listeners.
	 */
	public void fechaactual() throws ParseException { // FECHA ACTUAL

		fechaseleccionada = (TextView) findViewById(R.id.dateButton);
		horaseleccionada = (TextView) findViewById(R.id.timeButton);

		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		mes = c.get(Calendar.MONTH);
		dia = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is 0-based. For example, the third month comes back as 2, is stored as 3,
		// and is padded to "03".
		mes = mes + 1;

		String month, day;

		if (mes < 10)
			month = "0" + mes;
		else
			month = "" + mes;

		if (dia < 10)
			day = "0" + dia;
		else
			day = "" + dia;

		String anyo = "" + year;

		fechaseleccionada.setText(day + "-" + month + "-" + anyo);

		// The label shows now("dialog"), the same value onCreate put in HORA, so the label and the
		// sent time agree until the picker is used.
		horaseleccionada.setText(now("dialog"));

		fechaselec = anyo + "-" + month + "-" + day;
		Log.i("fecha", fechaselec);
	}

	/**
	 * showDialog uses the activity's managed dialogs: onCreateDialog runs only the first time an
	 * id is shown, and later calls reuse that dialog.
	 */
	public void listenerTime() {
		horaseleccionada.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});
	}

	public void listenerDate() {
		fechaseleccionada.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
	}

	/**
	 * DatePicker delivers a 0-based month, which is stored 1-based. For example, month index 0 and
	 * day 5 show "05-01-<year> " and set fechaselec to "<year>-01-05"; the trailing space appears
	 * only in the label.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			mes = selectedMonth;
			dia = selectedDay;
			mes = mes + 1;

			String month, day;

			if (mes < 10)
				month = "0" + mes;
			else
				month = "" + mes;

			if (dia < 10)
				day = "0" + dia;
			else
				day = "" + dia;

			fechaseleccionada.setText(day + "-" + month + "-" + year + " ");
			fechaselec = Integer.toString(year) + "-" + month + "-" + day;

			Log.i("Fecha", "fecha " + fechaselec);
		}
	};
	
	/**
	 * Receives 24-hour values. For example, 9 and 5 give the label "09:05", HORA "09:05", horaS
	 * "09" and minS "05".
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			hora = hourOfDay;
			minuto = minute;

			String min, hor;

			if (minuto < 10)
				min = "0" + minuto;
			else
				min = "" + minuto;

			if (hora < 10)
				hor = "0" + hora;
			else
				hor = "" + hora;

			horaseleccionada.setText(hor + ":" + min);
			HORA = hor + ":" + min;
			minS = min;
			horaS = hor;

			Log.i("HORA", "hora " + HORA);
		}
	};

	/**
	 * The date picker opens at the stored year, mes and dia, converting mes back to 0-based. The
	 * time picker opens in 24-hour mode at the current hour plus two and the current minute, not
	 * at HORA. Because dialogs are cached per id, these start values apply only when each dialog
	 * is first created. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("year", ": " + year);
		Log.i("mes", ": " + mes);
		Log.i("dia", ": " + dia);
		switch (id) {
		case DATE_DIALOG_ID:
			// set date picker as selected date
			return new DatePickerDialog(this, datePickerListener, year, mes - 1,
					dia);

		case TIME_DIALOG_ID:
			int horaah = hora() + 2;

			return new TimePickerDialog(this, timePickerListener, horaah,
					minutos(), true);
		}
		return null;
	}

	/**
	 * Current hour, 0 to 23, from the device clock and default time zone.
	 */
	int hora() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	int minutos() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.MINUTE);
	}

	/**
	 * Returns the string "true" when the date passes, otherwise the message to show. fechaselec
	 * parses to local midnight, so the difference from now is negative for today. Integer division
	 * truncates toward zero before the +1. With now at 15:00: today gives -15 h, so 0+1=1 day.
	 * Tomorrow gives 9 h, so 1 day. Eight days ahead gives 7 d 9 h, so 8 days, accepted. Nine days
	 * ahead gives 9 days, rejected. Yesterday gives -39 h, so -1+1=0 days, rejected as past.
	 */
	private String checkDate() throws ParseException {
		SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");

		// fechaselec is always produced as yyyy-MM-dd by fechaactual or onDateSet, which matches
		// this pattern.
		Date fechaseleccionada = formatoDelTexto.parse(fechaselec);

		Date fechaactual = new Date();

		long diff = fechaseleccionada.getTime() - fechaactual.getTime();

		long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);
		long days = (diffInSec / 60 / 60 / 24);
		days = days + 1;
		Log.i("FECHA", "diff " + Long.toString(diff) + " days " + days);

		String check = "true";

		if (days > MAX_DIA)
			check = "La reserva no puede ser mayor a " + MAX_DIA + " dias";
		else if (days < 1)
			check = "La fecha de la reserva ya pasó";
		return check;
	}

	/**
	 * Judges horaS/minS, not the parsed HORA. horaS/minS start at the onCreate hour+2 (wrapping
	 * past 23) and minute, and only onTimeSet moves them together with HORA. parse still throws
	 * ParseException if HORA is not HH:mm. Accepted windows: 5:00–5:44, 8:46–16:59 and 20:00
	 * onward. Hours 6, 7, 17, 18, 19 and 8:00–8:45 are refused.
	 */
	private String checkTime() throws ParseException {
		String check = "true";

		SimpleDateFormat formatoDelTexto = new SimpleDateFormat("HH:mm");

		Date horaseleccionada = formatoDelTexto.parse(HORA);
		int hora = Integer.parseInt(horaS);
		int min = Integer.parseInt(minS);

		if (hora == 5) {
			if (min < 45) {
				check = "true";
			} else {
				check = "Disculpe, pero debe evitar reservar de 5:45 am a 8:45 am y de 5:00 pm a 8:00 pm porque son horas pico";
			}
		} else if (hora > 5 && hora < 8) { // IN RANGE
			check = "Disculpe, pero debe evitar reservar de 5:45 am a 8:45 am y de 5:00 pm a 8:00 pm porque son horas pico";
		} else if (hora > 17 && hora < 20) {
			check = "Disculpe, pero debe evitar reservar de 5:45 am a 8:45 am y de 5:00 pm a 8:00 pm porque son horas pico";
		} else if (hora == 17) {
			check = "Disculpe, pero debe evitar reservar de 5:45 am a 8:45 am y de 5:00 pm a 8:00 pm porque son horas pico";
		} else if (hora == 8) {
			if (min > 45) {
				check = "true";
			} else {
				check = "Disculpe, pero debe evitar reservar de 5:45 am a 8:45 am y de 5:00 pm a 8:00 pm porque son horas pico";
			}
		}

		return check;
	}

	/**
	 * Applies only when fechaselec equals today(); any other date returns "true". It compares the
	 * chosen horaS/minS with the clock hour plus two, and the minute matters only when the hours
	 * are equal.
	 */
	private String checkTime2hours() throws ParseException {
		String check = "true";

		int hora = Integer.parseInt(horaS); // HORA SELECCIONADA
		int min = Integer.parseInt(minS);

		Calendar cal = Calendar.getInstance();

		int horaNow = cal.get(Calendar.HOUR_OF_DAY);
		int minNow = cal.get(Calendar.MINUTE);

		String hoy = today();

		if (hoy.equals(fechaselec)) {
			// With now at 14:30: a choice of 15:59 has hour 15 < 16 and is refused. 16:20 has the
			// same hour but minute 20 < 30, so it is refused. 16:30 and 17:00 pass. From 22:00 on,
			// horaNow + 2 is 24 or more, so every time on today's date is refused.
			if (hora < (horaNow + 2)) {
				check = "Disculpe, la reserva debe ser mayor a dos horas a partir del ahora";
			} else {
				if (hora == (horaNow + 2)) {
					if (min < minNow) {
						check = "Disculpe, el tiempo de reserva debe ser mayor a dos horas";
					} else {
						check = "true";
					}
				} else {
					check = "true";
				}
			}
		} else { // NO ES HOY
			check = "true";
		}

		return check;
	}

	/**
	 * Uses the same zero padding and yyyy-MM-dd layout as fechaactual and onDateSet, so equals
	 * comparisons with fechaselec work. For example, month 3 and day 5 give "<year>-03-05".
	 */
	public static String today() { // FECHA ACTUAL
		String hoy;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int mes = cal.get(Calendar.MONTH);
		int dia = cal.get(Calendar.DAY_OF_MONTH);
		mes = mes + 1;

		String month, day;

		if (mes < 10)
			month = "0" + mes;
		else
			month = "" + mes;

		if (dia < 10)
			day = "0" + dia;
		else
			day = "" + dia;

		String anyo = "" + year;

		hoy = anyo + "-" + month + "-" + day;
		return hoy;
	}

	/**
	 * "dialog" returns the time two hours ahead for the default reservation display; any other
	 * value returns the current time. At 09:05, "dialog" gives "11:05" and "" gives "09:05"; at
	 * 23:05, "dialog" gives "01:05". Both parts are zero-padded to two digits.
	 */
	public static String now(String type) { // HORA ACTUAL
		String ahora;
		int hora;
		Calendar cal = Calendar.getInstance();
		int hor = cal.get(Calendar.HOUR_OF_DAY);
		if (type.equals("dialog")) {
			hora = (hor + 2) % 24;
		} else {
			hora = hor;
		}
		int min = cal.get(Calendar.MINUTE);
		String h, m;

		if (hora < 10)
			h = "0" + hora;
		else
			h = "" + hora;

		if (min < 10)
			m = "0" + min;
		else
			m = "" + min;

		ahora = h + ":" + m;

		return ahora;
	}

	/**
	 * Wires the button that swaps the form for the configuration panel. The panel's notification
	 * checkbox is loaded from SharedPreferences, and its update and logout buttons are wired
	 * inside this click.
	 */
	public void salir() {
		View contentView = findViewById(R.id.salir);
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ConfigActive = true;

				FlurryAgent.logEvent("Configuración");
				
				ImageView previous = (ImageView) findViewById(R.id.previous);
				previous.setVisibility(View.VISIBLE);

				previous();

				ImageView menuBt = (ImageView) findViewById(R.id.menuButton_new);
				menuBt.setVisibility(View.GONE);

				ImageView salir = (ImageView) findViewById(R.id.salir);
				salir.setVisibility(View.GONE);

				TextView config = ((TextView) findViewById(R.id.title));
				config.setText("Configuración");

				LinearLayout newReg = (LinearLayout) findViewById(R.id.new_reg);
				newReg.setVisibility(View.GONE);
				LinearLayout confLinear = (LinearLayout) findViewById(R.id.conf_linear);
				confLinear.setVisibility(View.VISIBLE);

				// NOTIFICACIONES
				final CheckBox chkNotif = (CheckBox) findViewById(R.id.disable_notif);
				chkNotif.setText("Deseo recibir notificaciones");

				SharedPreferences prefs = getSharedPreferences(
						"com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
				final String username = prefs.getString(
						"com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
				String info = prefs.getString("com.galdetix.taxistatwittero.NOTIFICACIONES",
						"");

				// The notification flag is stored as a string. Only "true" checks the box; a
				// missing key or any other value leaves it unchecked.
				if (info.equals("true")) {
					chkNotif.setChecked(true);
				} else {
					chkNotif.setChecked(false);
				}

				TextView nombre = (TextView) findViewById(R.id.nombre_notif);
				nombre.setText("Usuario: " + username);

				// ACTUALIZAR
				View actualizarView = findViewById(R.id.actualizar);
				actualizarView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// The request URL carries the stored username as email and the checkbox
						// state as status. The same state is passed to UpdateUser.send as the
						// string "true" or "false".
						String url = URL_NOTIFICATIONS + "?email=" + username;
						String notif = null;

						if (chkNotif.isChecked()) {
							url = url + "&status=true";
							notif = "true";
						} else {
							url = url + "&status=false";
							notif = "false";
						}

						try {
							FlurryAgent.logEvent("Actualizar configuración");
							UpdateUser.send(url, NewServiceActivity.this, notif);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
					}
				});

				// CERRAR
				View contentView = findViewById(R.id.cerrar);
				contentView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								NewServiceActivity.this);

						builder.setMessage("¿Está seguro que desea cerrar sesión?")
								.setPositiveButton(
										"Si",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												FlurryAgent.logEvent("Cerrar sesión");
												
												// SE CIERRA LA SESSION
												SharedPreferences sharedPref = getSharedPreferences(
														"com.galdetix.taxistatwittero.PUSH_FILE",
														Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = sharedPref
														.edit();
												editor.putBoolean(
														"com.galdetix.taxistatwittero.REGISTRO_SERVER",
														false);
												editor.putBoolean(
														"com.galdetix.taxistatwittero.REGISTRO_PUSH",
														false);
												editor.putString(
														"com.galdetix.taxistatwittero.PROVIDER_ID",
														"");
												editor.putString(
														"com.galdetix.taxistatwittero.USUARIO_ID",
														"");
												editor.putString(
														"com.galdetix.taxistatwittero.USUARIO_CORREO",
														"");
												editor.putString(
														"com.galdetix.taxistatwittero.USUARIO_USERNAME",
														"");
												editor.commit();
												// VUELVE AL REGISTRO
												Intent intent = new Intent(
														NewServiceActivity.this,
														MainRegisterActivity.class);
												startActivity(intent);
												finish();
											}
										})
								.setNegativeButton(
										"No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int idServ) {
											}
										});

						if (!isFinishing()) {
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});
			}

		});
	}

	/**
	 * Returning from the configuration panel restarts this activity instead of restoring the
	 * hidden views. The new instance runs onCreate again, which rebuilds the form or forwards to
	 * ChronoActivity if a chrono is active.
	 */
	private void previous() {
		findViewById(R.id.previous).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigActive = false;

				Intent intent = new Intent(NewServiceActivity.this,
						NewServiceActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Opening the menu refreshes the static context and activity, shows the menu layout and hides
	 * the menu button. The item listeners are attached again on every opening, and each replaces
	 * the previous one.
	 */
	public void menu() {
		View menuView = findViewById(R.id.menuButton_new);
		menuView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				context = getApplicationContext();
				activity = NewServiceActivity.this;

				// LAYOUT MENU QUE SE VOLVERÁ VISIBLE //
				final RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.menuLayout_new);
				menuLayout.setVisibility(View.VISIBLE);

				ViewGroup group = (ViewGroup) findViewById(R.id.relative_user_new);
				final ImageView menuButton = (ImageView) findViewById(R.id.menuButton_new);
				menuButton.setVisibility(View.GONE);

				LinearLayout linear = (LinearLayout) findViewById(R.id.listMenu_trans_user);
				linear.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Menu.hideMenu(menuLayout, menuButton);
					}
				});

				// Each menu item delegates to a static Menu helper, passing the menu layout, the
				// hidden button and the fixed strings shown. Sharing goes to Compartir with this
				// activity.
				View notifView = findViewById(R.id.notificaciones);
				notifView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Menu.startNotificaciones(menuLayout, menuButton,
								"other", activity);
					}
				});

				View acercaView = findViewById(R.id.acerca);
				acercaView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Menu.startAcerca(menuLayout, menuButton, "other",
								activity);
					}
				});

				View screenView = findViewById(R.id.home);
				screenView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Menu.startHome(menuLayout, menuButton, "user", activity,
								"own", getApplicationContext());
					}
				});

				View menuSelectView = findViewById(R.id.menuSelect);
				menuSelectView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Menu.menuButton(menuLayout, menuButton);
					}
				});

				View servView = findViewById(R.id.listaServ);
				servView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Menu.startListaServ(menuLayout, menuButton, activity,
								"other");
					}
				});

				View shareView = findViewById(R.id.compartirApp);
				shareView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Compartir.share(NewServiceActivity.this);

					}
				});

			}
		});
	}

}
