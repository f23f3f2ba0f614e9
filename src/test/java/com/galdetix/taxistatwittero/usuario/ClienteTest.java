package com.galdetix.taxistatwittero.usuario;

import static com.galdetix.taxistatwittero.Pruebas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galdetix.taxistatwittero.Corredor;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;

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
	static NewServiceActivity registrarseEIngresar(String correo) {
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
		pulsar(dialogo("Fue enviado un correo de confirmación"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(registro.isFinishing());
		assertTrue(StubServer.clientes.containsKey(correo));

		escribir(login, R.id.usuario, correo);
		escribir(login, R.id.password, "clave1");
		tocar(login, R.id.registrar);
		hasta(() -> "Sesión iniciada".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(StubServer.clientes.get(correo).id, prefs(login).getString("com.galdetix.taxistatwittero.USUARIO_ID", ""));
		return siguiente(login, NewServiceActivity.class);
	}

	@Test
	public void signUpThenLogIn() {
		NewServiceActivity home = registrarseEIngresar("ana@example.com");
		assertEquals("ana@example.com", prefs(home).getString("com.galdetix.taxistatwittero.USUARIO_CORREO", ""));
		assertTrue(prefs(home).getBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", false));
	}
}
