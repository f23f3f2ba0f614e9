/*
 * Builds a one-button alert titled for registration, and chooses its message from the type given
 * at construction.
 */
package com.galdetix.taxistatwittero.conductor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * La respuesta del servidor de registro. Tipo 1: su texto; tipo 2: el código que devolvió
 * (los "300").
 */
public class DialogoAlerta extends DialogFragment {
	private String texto;
	private int tipo;

	public DialogoAlerta(String texto, int tipo) {
		this.texto = texto;
		this.tipo = tipo;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Any type other than 1 gets the wrapped error text. For example, texto "300" with tipo 2
		// becomes "Error 300: no se pudo enviar el registro, inténtelo nuevamente".
		String mensaje = tipo == 1 ? texto : "Error " + texto + ": no se pudo enviar el registro, inténtelo nuevamente";
		return new AlertDialog.Builder(getActivity())
				.setTitle("Registro")
				.setMessage(mensaje)
				.setPositiveButton("Ok", null)
				.create();
	}
}
