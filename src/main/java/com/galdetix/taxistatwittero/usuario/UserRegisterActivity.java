/*
 * Handles the user registration form. A click on the registrar view copies each field and the city
 * spinner choice into public static fields, which stay readable from other classes. It then checks
 * that both passwords match and that required fields are filled, and only then calls alertGCM.
 * alertGCM swaps the button for a progress bar and starts push registration through PushUtil. A
 * mismatch shows a dialog, and an empty required field gets an inline error.
 */
package com.galdetix.taxistatwittero.usuario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.push.util.PushUtil;

import org.json.JSONObject;

public class UserRegisterActivity extends Activity {

	static Context chttp;
	static Context context;
	public static Spinner mSpinnerCiudad;

	public static String nombre = "";
	public static String apellido = "";
	public static String email = "";
	public static String telefono = "";
	public static String password1 = "";
	public static String password2 = "";
	public static String twitter = "";
	public static String ciudad = "";
	/**
	 * Copied from Constante.user.SEND once, when the class loads.
	 */
	public static String REGISTER = Constante.user.SEND;

	public static String url = "";
	public static String status = "";
	public static String response = "";

	public static JSONObject jsonDATA;
	/**
	 * Boxed flag set from the notifications checkbox on each click.
	 */
	public static Boolean notific;

	EditText textUI;
	Button botonPrueba;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register);

		// Kept in a static field so the selected city can be read when the button is pressed.
		mSpinnerCiudad = (Spinner) findViewById(R.id.spinner_ciudades);

		context = getApplicationContext();

		listenReg();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_register, menu);
		return true;
	}

	private void listenReg() {

		View contentViewR;

		contentViewR = findViewById(R.id.registrar);

		contentViewR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.i("REGISTRAR", "REGISTRAR");

				// ////////FLURRY
				FlurryAgent.logEvent("Registrar Usuario");

				EditText nametextUI = (EditText) findViewById(R.id.name);
				// Name, last name and email are trimmed, but phone, Twitter and passwords are not,
				// so a phone of "   " passes the empty check below.
				nombre = nametextUI.getText().toString().trim();

				EditText lasttextUI = (EditText) findViewById(R.id.lastname);
				apellido = lasttextUI.getText().toString().trim();

				EditText emailtextUI = (EditText) findViewById(R.id.email);
				email = emailtextUI.getText().toString().trim();


				ciudad = mSpinnerCiudad.getSelectedItem().toString();

				Log.i("CIUDAD SPINNER", ciudad);

				EditText phonetextUI = (EditText) findViewById(R.id.telefono);
				telefono = phonetextUI.getText().toString();

				EditText twittertextUI = (EditText) findViewById(R.id.twitter);
				twitter = twittertextUI.getText().toString();

				CheckBox chkNotif = (CheckBox) findViewById(R.id.activarNotif);
				notific = chkNotif.isChecked();

				EditText pass1textUI = (EditText) findViewById(R.id.password1);
				password1 = pass1textUI.getText().toString();

				EditText pass2textUI = (EditText) findViewById(R.id.password2);
				password2 = pass2textUI.getText().toString();

				// The password match is tested before any required field, so "abc" against "abd"
				// shows the dialog even if the name is blank; two empty passwords match and reach
				// the checks below.
				if (!(password1.equals(password2))) {

					message("Contraseña no coincide!");

				} else {
					// Only the first empty field in this order gets an error per click; Twitter
					// and city are never required.
					if (nombre.equals("")) {

						nametextUI.setError("Requerido");

					} else if (apellido.equals("")) {

						lasttextUI.setError("Requerido");

					} else if (email.equals("")) {

						emailtextUI.setError("Requerido");

					} else if (telefono.equals("")) {

						phonetextUI.setError("Requerido");

					} else if (password1.equals("")) {

						pass1textUI.setError("Requerido");

					} else if (password2.equals("")) {

						pass2textUI.setError("Requerido");
					} else {
						alertGCM();

					}
				}

			}

		});
	}
	
	
	private void message(String text) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				UserRegisterActivity.this);

		// Not cancelable, so only the Ok button dismisses the dialog.
		alertDialogBuilder.setMessage(text).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		// Avoids showing a dialog for an activity that is already finishing.
		if (!(this.isFinishing())) {
			AlertDialog alert1 = alertDialogBuilder.create();

			alert1.show();

		}
	}
	
	
	private void alertGCM(){
		
		// Hides the registrar view so it cannot be pressed again while push registration is
		// running.
		findViewById(R.id.registrar).setVisibility(View.GONE);		
		((ProgressBar) findViewById(R.id.marker_progress)).setVisibility(View.VISIBLE);
		//Init GCM
	
		PushUtil mPushUtil = new PushUtil(UserRegisterActivity.this, null, getApplicationContext());
		mPushUtil.setUpRegistration();
	}

}
