/*
 * Covers the client's path under Robolectric: choosing the user role, signing up, logging in,
 * settings, logout, and the menu's screens, all against the stub server and shared preferences.
 * registrarseEIngresar is the entry point that the detail and reservation tests reuse. It signs a
 * client up, logs in with the same address and returns the NewServiceActivity that login starts.
 * Each test walks the screens by taking the activity each one starts through siguiente.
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
import org.robolectric.Robolectric;
import com.galdetix.taxistatwittero.Corredor;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowConnectivityManager;

import com.galdetix.taxistatwittero.AcercaDeActivity;
import com.galdetix.taxistatwittero.notificaciones.NotificacionesActivity;

import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.R;
import com.galdetix.stubs.servidor.StubServer;

@RunWith(Corredor.class)
public class ClienteTest {

	@Before
	public void servidores() {
		com.galdetix.taxistatwittero.Pruebas.servidores();
	}

	/** Signs a client up through the app, then logs in: returns NewServiceActivity. */
	public static NewServiceActivity registrarseEIngresar(String correo) {
		MainRegisterActivity login = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(login, R.id.user_button);
		tocar(login, R.id.mod_registro);
		UserRegisterActivity registro = siguiente(login, UserRegisterActivity.class);
		escribir(registro, R.id.name, "Ana");
		escribir(registro, R.id.lastname, "Ruiz");
		escribir(registro, R.id.email, correo);
		escribir(registro, R.id.telefono, "3001112233");
		escribir(registro, R.id.password1, "clave1");
		escribir(registro, R.id.password2, "clave1");
		tocar(registro, R.id.registrar);
		// Accepting the confirmation dialog is what the next asserts depend on: the form must be
		// finishing and the client stored under its address.
		pulsar(dialogo("Fue enviado un correo de confirmación"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(registro.isFinishing());
		assertTrue(StubServer.clientes.containsKey(correo));

		escribir(login, R.id.usuario, correo);
		escribir(login, R.id.password, "clave1");
		tocar(login, R.id.registrar);
		// The test waits until the latest toast reads Sesión iniciada before it checks the stored
		// id.
		hasta(() -> "Sesión iniciada".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The USUARIO_ID preference must hold the id the stub server gave this client.
		assertEquals(StubServer.clientes.get(correo).id, prefs(login).getString("com.galdetix.taxistatwittero.USUARIO_ID", ""));
		return siguiente(login, NewServiceActivity.class);
	}

	@Test
	public void signUpChecks() {
		MainRegisterActivity login = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		// Pressing sign-up before choosing a role only shows a message.
		tocar(login, R.id.mod_registro);
		assertEquals("Debe escoger el tipo de usuario con el que desea registrarse.", mensaje());
		tocar(login, R.id.user_button);
		tocar(login, R.id.mod_registro);
		UserRegisterActivity registro = siguiente(login, UserRegisterActivity.class);
		escribir(registro, R.id.password1, "uno");
		escribir(registro, R.id.password2, "otro");
		tocar(registro, R.id.registrar);
		assertEquals("Contraseña no coincide!", mensaje());
		escribir(registro, R.id.password2, "uno");
		escribir(registro, R.id.name, "Ana");
		tocar(registro, R.id.registrar);
		// With matching passwords and only the name filled, the last name is flagged Requerido.
		assertEquals("Requerido", ((EditText) registro.findViewById(R.id.lastname)).getError().toString());
	}

	@Test
	public void signUpThenLogIn() {
		NewServiceActivity home = registrarseEIngresar("ana@example.com");
		assertEquals("ana@example.com", prefs(home).getString("com.galdetix.taxistatwittero.USUARIO_CORREO", ""));
		assertTrue(prefs(home).getBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", false));
		// opened again, the app goes straight to the client's home
		MainRegisterActivity otra = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		siguiente(otra, NewServiceActivity.class);
		assertTrue(otra.isFinishing());
	}

	@Test
	public void loginErrors() {
		MainRegisterActivity login = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(login, R.id.registrar);
		assertEquals("Debe escoger el tipo de usuario con el que desea iniciar sesión.", mensaje());
		tocar(login, R.id.user_button);

		escribir(login, R.id.usuario, "nadie@example.com");
		escribir(login, R.id.password, "mala");
		tocar(login, R.id.registrar);
		dialogo("Usuario o contraseña incorrectos");
		// The defaults "x" and true differ from the asserted values. These lines therefore prove
		// that the failed login wrote an empty PROVIDER_ID and a false REGISTRO_SERVER, rather
		// than leaving the keys unset.
		assertEquals("", prefs(login).getString("com.galdetix.taxistatwittero.PROVIDER_ID", "x"));
		assertFalse(prefs(login).getBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", true));

		ConnectivityManager conexion = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored later in the test. A null active
		// network is how the shadow reports no connection.
		android.net.NetworkInfo activa = conexion.getActiveNetworkInfo();
		ShadowConnectivityManager red = shadowOf(conexion);
		red.setActiveNetworkInfo(null);
		tocar(login, R.id.registrar);
		pasar(0);
		// The no-coverage notice is a dialog fragment tagged inform. After pasar(3000) the login
		// screen is finishing.
		DialogFragment aviso = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("inform");
		assertEquals("No hay Cobertura, intente luego", ((TextView) aviso.getDialog().findViewById(android.R.id.message)).getText().toString());
		pasar(3000);
		assertTrue(login.isFinishing());

		// a field left empty: after "Ok" the form is back, and the user logs in on the same screen
		red.setActiveNetworkInfo(activa);
		cliente("vuelve@example.com");
		MainRegisterActivity otra = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tocar(otra, R.id.user_button);
		escribir(otra, R.id.usuario, "vuelve@example.com");
		tocar(otra, R.id.registrar);
		// Only the user is filled in, so the empty password brings up this notice. After Ok, the
		// form controls are shown again and the progress marker and message are hidden.
		pulsar(dialogo("Debe introducir el usuario y la contraseña"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, otra.findViewById(R.id.fullscreen_content_controls).getVisibility());
		assertEquals(View.GONE, otra.findViewById(R.id.marker_progress).getVisibility());
		assertEquals(View.GONE, otra.findViewById(R.id.textviewMessage).getVisibility());
		escribir(otra, R.id.password, "x");
		// With the password filled in, the same screen now completes login and starts the client's
		// home.
		tocar(otra, R.id.registrar);
		siguiente(otra, NewServiceActivity.class);
	}

	@Test
	public void settingsNotificationsAndLogout() {
		NewServiceActivity home = registrarseEIngresar("ajustes@example.com");
		tocar(home, R.id.salir);
		// A new client starts with notifications on, and the settings show the client's address.
		CheckBox notif = (CheckBox) home.findViewById(R.id.disable_notif);
		assertTrue(notif.isChecked());
		assertEquals("Usuario: ajustes@example.com", ((TextView) home.findViewById(R.id.nombre_notif)).getText().toString());
		notif.setChecked(false);
		// Unticking and saving must update both the client record on the stub server and the
		// NOTIFICACIONES preference, which is stored as the string false.
		sinEsperar(() -> tocar(home, R.id.actualizar));
		dialogo("Notificaciones desactivadas");
		assertFalse(StubServer.clientes.get("ajustes@example.com").notificaciones);
		assertEquals("false", prefs(home).getString("com.galdetix.taxistatwittero.NOTIFICACIONES", ""));

		tocar(home, R.id.cerrar);
		pulsar(dialogo("¿Está seguro que desea cerrar sesión?"), DialogInterface.BUTTON_POSITIVE);
		// The default "x" proves that logout wrote an empty USUARIO_ID; the login screen is
		// started next.
		assertEquals("", prefs(home).getString("com.galdetix.taxistatwittero.USUARIO_ID", "x"));
		siguiente(home, MainRegisterActivity.class);
	}

	@Test
	public void menuNotificationsAndAbout() {
		NewServiceActivity home = registrarseEIngresar("menu@example.com");
		tocar(home, R.id.menuButton_new);
		// The menu button shows the menu layout; a new client's notification screen shows its
		// empty text.
		assertEquals(View.VISIBLE, home.findViewById(R.id.menuLayout_new).getVisibility());
		tocar(home, R.id.notificaciones);
		NotificacionesActivity notificaciones = siguiente(home, NotificacionesActivity.class);
		assertEquals(View.VISIBLE, notificaciones.findViewById(R.id.textView_notif_empty).getVisibility());
		tocar(notificaciones, R.id.menuButton_notif);
		notificaciones.findViewById(R.id.menuLayout_notif_user).findViewById(R.id.acerca).performClick();
		AcercaDeActivity acerca = siguiente(notificaciones, AcercaDeActivity.class);
		assertEquals("Versión: 1.0", ((TextView) acerca.findViewById(R.id.version)).getText().toString());
		acerca.onBackPressed();
		// Back from the about screen starts NewServiceActivity, and the service list is reached
		// from its menu.
		NewServiceActivity otra = siguiente(acerca, NewServiceActivity.class);
		tocar(otra, R.id.menuButton_new);
		tocar(otra, R.id.listaServ);
		ListaServActivity lista = siguiente(otra, ListaServActivity.class);
		// The list's empty text shows only once loading is done, so the test waits for it; a new
		// client has no services.
		hasta(() -> lista.findViewById(R.id.text_serv_empty).getVisibility() == View.VISIBLE);
		tocar(lista, R.id.menuButton_lista);
		tocar(lista, R.id.compartirApp);
		// Sharing the app starts a chooser, and the message text is carried in its wrapped intent.
		Intent chooser = shadowOf(lista).getNextStartedActivity();
		assertEquals("Descarga la aplicación de Taxistas Twitteros http://share.example/app",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		lista.onBackPressed();
		siguiente(lista, NewServiceActivity.class);
	}
}
