package com.galdetix.taxistatwittero.general.constante;

import android.text.Html;
import android.text.Spanned;

import com.galdetix.taxistatwittero.MainRegisterActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Esta clase contiene utilidades de cadenas de texto para utilizar en la app
 */
public final class StringsUtil {

    /**
     * Constante que contiene el campo obligatorio
     */
    public static String CAMPO_OBLIGATORIO = "<font color='#FF0000'>*</font>";

    /**
     * Esta función convierte una fecha de tipo long a una cadena con hora 10:11am 5/6/2013 (hora en formato 10:11am, fecha en formato dia/mes/año)
     * Entrada: Long de la fecha
     * Salida: String de la fecha
     */
    public final static String longDateToString(long date) {

        // Calendar.getInstance uses the device's default time zone, while myDateParser reads times
        // as Caracas time. The same instant can show a different hour than the string it was
        // parsed from.
        Date fecha = new Date(date);

        Calendar c = Calendar.getInstance();
        c.setTime(fecha);

        String hora, minuto, determinante;

        //Arregla la información si la hora está en 0, para mostrarla en 12
        if (c.get(Calendar.HOUR) == 0) hora = "12";
        else hora = String.valueOf(c.get(Calendar.HOUR));

        //Prefija los minutos con un 0 si son menores que 10
        if (c.get(Calendar.MINUTE) < 10) minuto = "0" + c.get(Calendar.MINUTE);
        else minuto = String.valueOf(c.get(Calendar.MINUTE));

        // AM_PM 0 means morning. For example, 13:05 on 5 June 2013 becomes "1:05pm 5/6/2013", with
        // day and month not zero-padded.
        if (c.get(Calendar.AM_PM) == 0) determinante = "am";
        else determinante = "pm";

        String fechaString = hora + ":" + minuto + determinante + " ";
        fechaString += c.get(Calendar.DATE) + "/";
        // Calendar.MONTH is zero-based, so June is 5 and needs the +1.
        fechaString += (c.get(Calendar.MONTH) + 1) + "/";
        fechaString += c.get(Calendar.YEAR);

        return fechaString;
    }

    /**
     * Agrega al texto el asterisco rojo de campo obligatorio
     */
    public static final Spanned campoObligatorio(String str) {
        // str is inserted into HTML unescaped, so any markup it contains is rendered.
        // CAMPO_OBLIGATORIO is not final and could be changed elsewhere.
        return Html.fromHtml(str + " " + CAMPO_OBLIGATORIO);
    }

    /**
     * Convierte una fecha "año-mes-dia hora:minuto[:segundo]" (hora de Caracas) a milisegundos.
     * Devuelve 0 si la cadena está vacía.
     */
    public static final long myDateParser(String str) {

        // A null str throws NullPointerException here. Only an empty or blank string returns 0.
        str = str.trim();
        long date = 0;
        if (!str.equals("")) {

            // Every field from year down to millisecond is overwritten below, so the result never
            // depends on the current time.
            Calendar aux = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
            int hora, minuto;


            int i, j;

            i = 0;
            // A missing separator makes indexOf return -1 and substring throw. Non-digit text
            // throws NumberFormatException.
            j = str.indexOf('-', i);
            aux.set(Calendar.YEAR, Integer.parseInt(str.substring(i, j)));
            System.out.println("str: " + str.substring(i, j) + " int: " + Integer.parseInt(str.substring(i, j)));

            i = j + 1;
            j = str.indexOf('-', i);
            // The incoming month is one-based and Calendar's is zero-based.
            aux.set(Calendar.MONTH, Integer.parseInt(str.substring(i, j)) - 1);
            System.out.println("str: " + str.substring(i, j) + " int: " + Integer.parseInt(str.substring(i, j)));

            i = j + 1;
            j = str.indexOf(' ', i);
            aux.set(Calendar.DAY_OF_MONTH, Integer.parseInt(str.substring(i, j)));
            System.out.println("str: " + str.substring(i, j) + " int: " + Integer.parseInt(str.substring(i, j)));

            i = j + 1;

            j = str.indexOf(':', i);
            hora = Integer.parseInt(str.substring(i, j));
            i = j + 1;
            //El taxista recibe la fecha con segundos; el usuario, solo con dos dígitos de minutos
            if (MainRegisterActivity.userType.equals("taxi")) {
                j = str.indexOf(':', i);
                minuto = Integer.parseInt(str.substring(i, j));
            } else {
                // Exactly two characters are read after the colon, so "2013-06-05 13:05" gives
                // 13:05. A shorter minute part throws.
                j = i + 2;
                minuto = Integer.parseInt(str.substring(i, j));
            }
            aux.set(Calendar.HOUR_OF_DAY, hora);
            aux.set(Calendar.MINUTE, minuto);
            // Seconds are always dropped, even when the taxi format includes them.
            aux.set(Calendar.SECOND, 0);
            aux.set(Calendar.MILLISECOND, 0);

            date = aux.getTime().getTime();
            System.out.println("str: " + date);

        }
        return date;
    }
}
