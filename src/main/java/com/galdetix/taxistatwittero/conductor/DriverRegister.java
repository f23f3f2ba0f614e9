/*
 * Collects a driver's registration data on one screen, validates it, and posts it as JSON to a web
 * service. Each of the four photo buttons stores its slot number (1 to 4) in the static validacion
 * before seleccionarImagen opens a camera-or-gallery chooser. onActivityResult then reads that
 * slot to show a preview, mark the button, record a gallery path or camera flag, and pass the file
 * to CodeImage, which keeps a Base64 JPEG string for that slot. Registrar checks every field with
 * validar, the photo paths and flags, the checkbox state set by onCheckboxClicked and the date
 * string built by onDateSet. Only when all of these pass does it start HttpAsyncTask, whose
 * background step fills a Person and calls POST; POST serializes it, sends it, and shows a
 * DialogoAlerta chosen by the HTTP status.
 */
package com.galdetix.taxistatwittero.conductor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.taxistatwittero.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the date listener, so the date chosen in the picker comes back through onDateSet on
 * this same instance.
 */
public class DriverRegister extends FragmentActivity implements DatePickerDialog.OnDateSetListener{

	/**
	 * The photo buttons, previews and validacion are static, so they belong to the class rather
	 * than to one instance and are overwritten each time onCreate runs.
	 */
	private static ImageButton foto_carnet;
	private static ImageButton foto_pase;
	private static ImageButton foto_tarjetap;
	private static ImageButton foto_tarjetan;
	private static ImageView fotovista_carnet;
	private static ImageView fotovista_pase;
	private static ImageView fotovista_tarjetap;
	private static ImageView fotovista_tarjetan;
	private int  RESULT_LOAD_IMAGE= 0;
	private int  RESULT_LOAD_IMAGE2 = 1;
	private int  RESULT_LOAD_IMAGE3= 2;
	private int  RESULT_LOAD_IMAGE4 = 3;
	/**
	 * Last file path read from the gallery cursor in onActivityResult; copied into the per-slot
	 * path field for the active slot.
	 */
	private String ruta = null;
	/**
	 * Birth date as "year-month-day", filled only by onDateSet; while it is empty Registrar shows
	 * a toast and refuses to submit.
	 */
	private String concatenar = "";
	/**
	 * Active photo slot: 1 carnet, 2 pase, 3 tarjetan, 4 tarjetap. It must be set before the
	 * chooser opens, because the result handling reads it only after the other activity returns.
	 */
	private static int validacion = 0;
	private int new_ancho;
	private int new_alto;
	/**
	 * Base64 JPEG strings written by CodeImage and sent by POST; each stays null until CodeImage
	 * succeeds for its slot.
	 */
	private String etFotoCarnet;
	private String etFotoPase;
	private String etFotoTarjetaN;
	private String etFotoTarjetaP;
	/**
	 * Gallery paths per slot; a non-empty value counts as that photo being supplied in Registrar.
	 */
	private String rutaCarnet = "";
	private String rutaPase = "";
	private String RutaN = "";
	private String RutaP = "";
	private boolean valor = true;
	private int numero = 0;
	/**
	 * Request codes for the two image sources; they must differ so onActivityResult can tell a
	 * camera result from a gallery result.
	 */
	private int REQUEST_CAMERA = 0;
	private int SELECT_FILE = 1;
	/**
	 * Set to 1 after a camera capture for the slot; either this flag or a non-empty gallery path
	 * satisfies Registrar. camTarjetaP starts at 0 as an uninitialized int field.
	 */
	private int camCarnet = 0;
	private int camPase = 0;
	private int camTarjetaN = 0;
	private int camTarjetaP;
	

	private Person person;
	private JSONArray contacts = null;
	private ProgressDialog dialog;
	
	private EditText nombre_conductor;
	private EditText apellido_conductor;
	private EditText cedula_conductor;
	private EditText direccion_conductor;
	private EditText telefono_conductor;
	private EditText celular_conductor;
	private EditText email_conductor;
	private EditText twitter_conductor;
	private EditText nombre_emergencias;
	private EditText telefono_emergencia;
	private EditText nombre_referencia;
	private EditText telefono_referencia;
	private EditText ciudad_conductor;
	private EditText placa_conductor;
	private EditText marca_vehiculo;
	private EditText empresa_vehiculo;

	
	
	private static int mes;
	private static int año;
	private static int dia;
	private static int contadorPost = 1;
	private String result;
	private String resultado = "";
	private String tipo = "";
	/**
	 * Text passed to DialogoAlerta when the server answers with a 3xx status, instead of the
	 * server's own message.
	 */
	private String alerta = "300";
	/**
	 * Terms checkbox state, false until onCheckboxClicked runs; Registrar requires it to be true.
	 */
	private boolean checked;
	CheckBox checkBox;
	public static Boolean notificacion; 
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_register);

		
		foto_carnet = (ImageButton) findViewById(R.id.foto_carnet);
		foto_pase = (ImageButton) findViewById(R.id.foto_pase);
		foto_tarjetap = (ImageButton) findViewById(R.id.foto_tarjetap);
		foto_tarjetan = (ImageButton) findViewById(R.id.foto_tarjetan);
	    ImageView registrar = (ImageView)findViewById(R.id.registrar2);
		nombre_conductor = (EditText) findViewById(R.id.nombre_conductor);
		apellido_conductor = (EditText) findViewById(R.id.apellido_conductor);
		cedula_conductor = (EditText) findViewById(R.id.cedula_conductor);
		direccion_conductor = (EditText) findViewById(R.id.direccion_conductor);
		telefono_conductor = (EditText) findViewById(R.id.telefono_conductor);
		celular_conductor = (EditText) findViewById(R.id.celular_conductor);
		email_conductor = (EditText) findViewById(R.id.email_conductor);
		twitter_conductor = (EditText) findViewById(R.id.twitter_conductor);
		nombre_emergencias = (EditText) findViewById(R.id.nombre_emergencias);
		telefono_emergencia = (EditText) findViewById(R.id.telefono_emergencia);
		nombre_referencia = (EditText) findViewById(R.id.nombre_referencia);
		telefono_referencia = (EditText) findViewById(R.id.telefono_referencia);
		placa_conductor = (EditText) findViewById(R.id.placa_conductor);
		marca_vehiculo = (EditText) findViewById(R.id.marca_vehiculo);		
		empresa_vehiculo = (EditText) findViewById(R.id.empresa_vehiculo);
		Button acept = (Button)this.findViewById(R.id.texto_aceptar);
		fotovista_carnet = (ImageView)findViewById(R.id.foto_carnetVista);
		fotovista_pase = (ImageView)findViewById(R.id.foto_paseVista);
		fotovista_tarjetap = (ImageView)findViewById(R.id.foto_tarjetapVista);
		fotovista_tarjetan = (ImageView)findViewById(R.id.foto_tarjetanVista);
		checkBox = (CheckBox)findViewById(R.id.activarNotificacion);
		TextView obligatorio = (TextView)findViewById(R.id.fotoObligatorio);

		// The dialog is not cancelable, so the user cannot dismiss it while the upload runs;
		// onPostExecute is what closes it.
		dialog = new ProgressDialog(this);
		dialog.setMessage("Cargando...");
		dialog.setTitle("Procesando Datos");
		dialog.setCancelable(false);
		// When an empty handle field gains focus it is prefilled with "@" and the cursor placed
		// after it, matching validar flag 4, which requires a leading "@".
		twitter_conductor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && twitter_conductor.getText().toString().length() == 0) {
					twitter_conductor.setText("@", TextView.BufferType.EDITABLE);
					twitter_conductor.setSelection(twitter_conductor.getText().length());

				}
			}
		});



		/**
		 * Se asigna el evento onClick para cada boton,
		 * y lama a seleccionarImagen con el numero de boton para saber cual se 
		 * se esta picando del 1 al 4	
		 */



		foto_carnet.setOnClickListener(new View.OnClickListener() {
			



			@Override
			public void onClick(View v) {
				// The slot is stored before the chooser opens; the same numbering is used by
				// CodeImage and by both branches of onActivityResult.
				validacion = 1;
				seleccionarImagen();

			}
		});
		foto_pase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validacion = 2;
				seleccionarImagen();
			}
		});
		foto_tarjetan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slot 3 belongs to the tarjetan button and slot 4 to tarjetap, and the preview,
				// flag and Base64 field for each follow the same pairing.
				validacion = 3;
				seleccionarImagen();         
			}
		});
		foto_tarjetap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validacion = 4;
				seleccionarImagen();	
			}
		});
	}

	/**
	 * Convierte la imagen en una cadena para poder ser enviada por extencion
	 * y la guarda en una variable.
	 * @param ruta
	 * @param numBoton
	 */

	public void CodeImage(String ruta, int numBoton) {
		// Decodes the file at full size, recompresses it as JPEG at quality 85 and Base64-encodes
		// it with DEFAULT flags, which insert line breaks in the output. A slot number outside 1
		// to 4 encodes but stores nothing. If the file cannot be decoded, decodeFile returns null
		// and the resulting exception is only printed, so the slot keeps its earlier value.
		try {
			Bitmap imagenNativa = BitmapFactory.decodeFile(ruta);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imagenNativa.compress(Bitmap.CompressFormat.JPEG, 85, baos);
			String base64 = Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT);
			if (numBoton == 1) {
				etFotoCarnet = base64;
			}
			if (numBoton == 2) {
				etFotoPase = base64;
			}
			if (numBoton == 3) {
				etFotoTarjetaN = base64;
			}
			if (numBoton == 4) {
				etFotoTarjetaP = base64;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Llama al dialogo para que se seleccione una opcion entre 2: Tomar una foto
	 * o escoger una desde la galeria. Dependiendo de la opcion seleccionada
	 * realizara la funcion correspondiente
	 */
	private void seleccionarImagen() {
		// Choices are matched by their label text below, so changing a label here also requires
		// changing the matching equals check.
		final CharSequence[] items = {"Toma una Foto", "Selecciona desde la Galería", "Cancelar"};
		AlertDialog.Builder constructor = new AlertDialog.Builder(this);
		constructor.setTitle("¡Agrega una Imagen!");
		constructor.setItems(items, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Toma una Foto")) {
					//Si se selecciona tomar una foto se abre la camara.
					Intent cameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The "output" extra asks the camera to write the full image to temp.jpg in
					// the external storage root; onActivityResult searches for that same file
					// name.
					cameraIntent.putExtra("output", Uri.fromFile(new File(
							Environment.getExternalStorageDirectory(),
							"temp.jpg")));
					startActivityForResult(cameraIntent, REQUEST_CAMERA);
				} else if (items[item].equals("Selecciona desde la Galería")) {
					//Si se selecciona desde galeria abre el sistema de archivos donde se puede escoger
					//una foto existente.
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					// The gallery pick goes through a chooser and returns with SELECT_FILE,
					// carrying a content Uri in the result intent.
					startActivityForResult(
							Intent.createChooser(intent, "Select File"),
							SELECT_FILE);
				} else if (items[item].equals("Cancel")) {
					//Cancela
					dialog.dismiss();
				}
			}
		});
		constructor.show();
	}

	@Override
	/**
	 * Una vez seleccionada una de los opciones del metodo seleccionarImagen se vuelve a esta clase.
	 * Obtiene el codigo de resultado de a clase anterior, se verifica el request_camera que es igual
	 * a la opcion tomar una foto y el select_file que es igual a escoger desde galeria.
	 * 
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled camera or gallery leaves the slot's preview,
		// path, flag and Base64 string unchanged.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				// Scans the external storage root for temp.jpg; if it is not there, f remains the
				// directory itself and the decode below yields no bitmap.
				File f = new File(Environment.getExternalStorageDirectory()
						.toString());
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				try {
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
					// inSampleSize 4 decodes at a quarter of the width and height, e.g. a
					// 4000x3000 photo becomes 1000x750, a sixteenth of the pixels. This reduced
					// bitmap is used both for the preview and for the saved copy.
					btmapOptions.inSampleSize = 4;
					Bitmap bm = BitmapFactory.decodeFile(
							f.getAbsolutePath(), btmapOptions);

					// Camera copies are kept in a subfolder of the public Pictures directory.
					String path = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES)
									+ File.separator
									+ "TaxistaTwittero";
					// Dependiendo de la foto seleccionada muestra el bitmap
					// en su vista previa y marca el boton.
					if (validacion == 1) {
						fotovista_carnet.setImageBitmap(bm);
						ImageView imagenFotoCarnet = (ImageView) findViewById(R.id.foto_carnet);
						imagenFotoCarnet
						.setImageResource(R.drawable.tt_foto_conductor_check);
						camCarnet = 1;
					} else if (validacion == 2) {
						fotovista_pase.setImageBitmap(bm);
						ImageView imagenFotoPase = (ImageView) findViewById(R.id.foto_pase);
						imagenFotoPase
						.setImageResource(R.drawable.boton_check_pase);
						camPase = 1;
					} else if (validacion == 3) {
						fotovista_tarjetan.setImageBitmap(bm);
						ImageView imagenFotoTarjetaN = (ImageView) findViewById(R.id.foto_tarjetan);
						imagenFotoTarjetaN
						.setImageResource(R.drawable.boton_check_tarjeton);
						camTarjetaN = 1;
					} else if (validacion == 4) {
						fotovista_tarjetap.setImageBitmap(bm);
						ImageView imagenFotoTarjetaP = (ImageView) findViewById(R.id.foto_tarjetap);
						imagenFotoTarjetaP
						.setImageResource(R.drawable.tt_tarjeta_propiedad_check);
						camTarjetaP = 1;
					}
					// La funcion mkdir() crea el directorio; si ya existe
					// no lo sobreescribe.
					new File(path).mkdir();
					// Borra la imagen original para que no consuma recursos.
					f.delete();
					// Inicializa f con una nueva direccion cuyo nombre de
					// archivo es la hora actual en milisegundos.
					f = new File(path, String.valueOf(System.currentTimeMillis())
							+ ".jpg");
					try {
						// The reduced bitmap is written at quality 100 under a
						// millisecond-timestamp name, and CodeImage then re-encodes that new file
						// at 85. The uploaded camera photo is therefore the downsampled one. The
						// file is then registered in MediaStore so it appears in the gallery.
						// Camera results set the cam flag rather than a path field.
						OutputStream fOut = new FileOutputStream(f);
						bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
						fOut.close();
						String RutaCamera=f.toString();
						CodeImage(RutaCamera, validacion);
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA,
								f.getAbsolutePath());
						values.put(MediaStore.Images.Media.MIME_TYPE,
								"image/jpeg");
						getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								values);

					} catch (FileNotFoundException e) {

						e.printStackTrace();
					} catch (IOException e) {

						e.printStackTrace();
					} catch (Exception e) {

						e.printStackTrace();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Para seleccionar una imagen de la galeria se creo el SELECT_FILE
				// en el que se obtendran los datos del archivo seleccionado, el tipo
				// y la ruta.
			} else if (requestCode == SELECT_FILE) {
				// Resolves the picked content Uri to a file path through the DATA column of the
				// first cursor row.
				Uri selectedImage = data.getData();

				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				ruta = picturePath;
				Log.i("RUTA GALERIA", String.valueOf(ruta));
				// CodeImage reads the original gallery file without sampling, so a gallery photo
				// is uploaded at full resolution while only its preview is decoded at a quarter
				// size.
				CodeImage(ruta, validacion);
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize = 4;
				Bitmap bmNuevo2 = BitmapFactory.decodeFile(
						picturePath,options);
				if (validacion == 1) {
					fotovista_carnet.setImageBitmap(bmNuevo2);
					ImageView imagenFotoCarnet = (ImageView) findViewById(R.id.foto_carnet);
					imagenFotoCarnet
					.setImageResource(R.drawable.tt_foto_conductor_check);
					// Storing the path is what marks this slot as supplied when Registrar runs.
					rutaCarnet = ruta;
					cursor.close();

				} else if (validacion == 2) {
					ImageView imagenFotoPase = (ImageView) findViewById(R.id.foto_pase);
					imagenFotoPase
					.setImageResource(R.drawable.boton_check_pase);
					fotovista_pase.setImageBitmap(bmNuevo2);
					rutaPase = ruta;
					cursor.close();
				} else if (validacion == 3) {
					ImageView imagenFotoTarjetaN = (ImageView) findViewById(R.id.foto_tarjetan);
					imagenFotoTarjetaN
					.setImageResource(R.drawable.boton_check_tarjeton);
					fotovista_tarjetan.setImageBitmap(bmNuevo2);
					cursor.close();
					RutaN = ruta;
				} else if (validacion == 4) {
					ImageView imagenFotoTarjetaP = (ImageView) findViewById(R.id.foto_tarjetap);
					imagenFotoTarjetaP
					.setImageResource(R.drawable.tt_tarjeta_propiedad_check);
					fotovista_tarjetap.setImageBitmap(bmNuevo2);
					cursor.close();
					RutaP = ruta;
				}
			}
		}
	}



	/**
	 * Realiza la validacion de todos los campos restringiendo car especiales y
	 *  números para algunos etxtios. retorna true si el campo es correcto
	 */

	public boolean validar(String editText, int flag){
		Boolean coincide;
		boolean correcto = true;
		switch (flag){
		case 1:
			coincide = editText.matches("[A-Za-z\\ áéíóúÁÉÍÓÚ]+");
			if(coincide == false){
				correcto=false;
			}
			break;
		case 2:
			coincide = editText.matches("\\d+");
			if(coincide == false){
				correcto=false;

			}
			break;
		case 3:
			coincide = editText.matches("[A-Za-z_0-9.]+@[a-z]+\\.[a-z]+");
			if(coincide == false){
				correcto=false;
			}
			break;
		case 4:
			coincide = editText.matches("@[A-Za-z_0-9]+");
			if(coincide == false){
				correcto=false;
			}
			break;
		}
		return correcto;
	}

	/**
	 * Funcion post para enviar los datos a los webService.
	 * Envio de datos por medio de JSONObject
	 * Se obtiene la respuesta en forma de cadena para luego ser interpretada
	 * con el objeto JSONObject
	 * 		 	
	 */
	public String POST(String url, Person person) {
		// Each key is added once to a new object, so accumulate gives one value per key. The photo
		// keys carry the Base64 strings from CodeImage.
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			JSONObject jsonObject = new JSONObject();

			jsonObject.accumulate("nombre_conductor",
					person.getName());
			jsonObject.accumulate("foto_carnet",
					person.getFotoCarnet());
			jsonObject.accumulate("apellido_conductor",
					person.getApellidoConductor());
			jsonObject.accumulate("fecha_nacimiento",
					person.getFechaNacimiento());
			jsonObject.accumulate("cedula_conductor",
					person.getCedula());
			jsonObject.accumulate("direccion_conductor",
					person.getDireccion());
			jsonObject.accumulate("telefono_conductor",
					person.getTelefono());
			jsonObject.accumulate("celular_conductor",
					person.getCelular());
			// The city sent is a fixed string, not a value read from the form.
			jsonObject.accumulate("ciudad_conductor", 
					"Bogotá");
			jsonObject.accumulate("email_conductor",
					person.getEmail());
			jsonObject.accumulate("twitter_conductor",
					person.getTwitterConductor());
			jsonObject.accumulate("nombre_emergencias",
					person.getNombreEmergencias());
			jsonObject.accumulate("telefono_emergencia",
					person.getTelefonoEmergencia());
			jsonObject.accumulate("nombre_referencia",
					person.getReferencia());
			jsonObject.accumulate("telefono_referencia",
					person.getTelefonoReferencia());
			jsonObject.accumulate("placa_conductor",
					person.getPlaca());
			jsonObject.accumulate("marca_vehiculo",
					person.getMarca());
			jsonObject.accumulate("empresa_vehiculo",
					person.getEmpresaVehiculo());
			jsonObject.accumulate("foto_pase",
					person.getFotoPase());
			jsonObject.accumulate("foto_tarjetan",
					person.getTarjetaN());
			jsonObject.accumulate("foto_tarjetap",
					person.getTarjetaP());
			String json = jsonObject.toString();
			// The whole JSON text is URL-encoded and sent as a single form parameter named json,
			// so the server receives one field rather than a JSON body.
			StringEntity se = new StringEntity("json=" + URLEncoder.encode(json, "UTF-8"), "UTF-8");
			Log.i("JSON2", se.toString());
			// set json to StringEntity
			httpPost.setEntity(se);
			// set httpPost Header
			httpPost.setHeader("Content-type",
					"application/x-www-form-urlencoded;text/plain;charset=UTF-8");
			// Make POST request to the given URL
			HttpResponse httpResponse = httpclient.execute(httpPost);

			// receive response as inputStream
			InputStream inputStream = httpResponse.getEntity().getContent();
			// convert inputstream to string
			if (inputStream != null) {
				// The raw body is kept in the field result and returned. If anything earlier
				// throws, the method returns whatever result held from a previous call, null on
				// the first.
				result = convertInputStreamToString(inputStream);
				Log.d("LEER ", result);
				JSONObject jobject;
				try {
					// optString returns "" for a missing key. If the body is not JSON, resultado
					// and tipo keep their values from the previous call, which start as "".
					jobject = new JSONObject(result);
					resultado = jobject.optString("response");
					tipo = jobject.optString("type");
					Log.d("QUE ES ESTO", resultado+"   "+ tipo);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A status from 200 to 298 shows the server's response text in mode 1, and 300 to
				// 349 shows alerta in mode 2. Any other status, including 299, 404 or 500, shows
				// no dialog.
				int status  = httpResponse.getStatusLine().getStatusCode();
				Log.d("STATUS", String.valueOf(status));
				if(status >= 200 && status<299 ){
					Log.i("FUNCIONO", result);
					FragmentManager manager = getSupportFragmentManager();
					DialogoAlerta dialogoAlerta = new DialogoAlerta(resultado, 1);
					dialogoAlerta.show(manager, "tagAlerta");
				}
				if(status >= 300 && status<350 ){
					Log.i("FUNCIONO", result);
					FragmentManager manager = getSupportFragmentManager();
					DialogoAlerta dialogoAlerta = new DialogoAlerta(alerta, 2);
					dialogoAlerta.show(manager, "tagAlerta");
				}
			}
		} catch (Exception e) {
			// Any failure, including a network or encoding error, is only logged, and the method
			// still returns result.
			Log.d("InputStream", String.valueOf(e));
		}

		// return result
		return result;
	}

	/**
	 * 
	 * @param datePicker
	 * @return fecha seleccionada en el datePicker
	 */
	public static Date getDateFromDatePicker(DatePicker datePicker){
		// DatePicker months are zero-based like Calendar's, so the month is passed through
		// unchanged. The time of day stays at the moment Calendar.getInstance was called.
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year =  datePicker.getYear();

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);

		return calendar.getTime();
	}

	/**
	 * Validacion de los datos al hacer clic sobre registrar.
	 * Se verifica cada variable que cada campo tenga informacion  y se combprueban los diferentes
	 * parametros mediante If:
	 * --Que no se envie vacio el campo
	 * --Uso de restricciones de caracteres especiales y numeros en los geometodos validar de acuerdo a las necesidades.
	 * --Existencia de las fotos
	 * 
	 * En el momento de enviar los datos si son correctos se crea el objeto new HttpAsyncTask() para implementar 
	 * el envio
	 */

	public void Registrar(View v){
		// Hides the keyboard, then checks every field in its own block so that all errors are
		// shown at once instead of stopping at the first.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nombre_conductor.getWindowToken(), 0);
		boolean correcto_nombre = validar(nombre_conductor.getText().toString(), 1);
		// matches("") is true only for an empty string. That check comes first so an empty field
		// shows "Valor Requerido" rather than a format message.
		if (nombre_conductor.getText().toString().matches("")) {
			nombre_conductor.setError("Valor Requerido");
		} else if(correcto_nombre == false) {
			Log.d("ERROR NUEVO", String.valueOf(correcto_nombre));
			nombre_conductor.setError("Debe contener solo letras");
		}else if(!nombre_conductor.getText().toString().matches("") && correcto_nombre == true){
			nombre_conductor.setError(null);
		}

		boolean correcto_apellido = validar(apellido_conductor.getText().toString(), 1);
		if (apellido_conductor.getText().toString().matches("")) {
			apellido_conductor.setError("Valor Requerido");
		} else if(correcto_apellido == false) {
			Log.d("ERROR NUEVO", String.valueOf(correcto_apellido));
			apellido_conductor.setError("Debe contener solo letras");
		}else if(!apellido_conductor.getText().toString().matches("") && correcto_apellido == true){
			apellido_conductor.setError(null);
		}

		boolean ced_conductor = validar(cedula_conductor.getText().toString(), 2);
		if (cedula_conductor.getText().toString().matches("")) {
			cedula_conductor.setError("Valor Requerido");
		} else if(ced_conductor == false) {
			Log.d("ERROR NUEVO", String.valueOf(ced_conductor));
			cedula_conductor.setError("Debe contener solo números");
		}else if(!cedula_conductor.getText().toString().matches("") && ced_conductor == true){
			cedula_conductor.setError(null);
		}

		// Address, plate and company are only checked for emptiness; any characters are accepted.
		if (direccion_conductor.getText().toString().matches("")) {
			direccion_conductor.setError("Valor Requerido");
		} else{
			direccion_conductor.setError(null);
		}
		boolean tlf_conductor = validar(telefono_conductor.getText().toString(), 2);
		if (telefono_conductor.getText().toString().matches("")) {
			telefono_conductor.setError("Valor Requerido");
		} else if(tlf_conductor == false) {
			Log.d("ERROR NUEVO", String.valueOf(tlf_conductor));
			telefono_conductor.setError("Debe contener solo números");
		}else if(!telefono_conductor.getText().toString().matches("") && tlf_conductor == true){
			telefono_conductor.setError(null);
		}
		boolean cel_conductor = validar(celular_conductor.getText().toString(), 2);
		if (celular_conductor.getText().toString().matches("")) {
			celular_conductor.setError("Valor Requerido");
		} else if(cel_conductor == false) {
			Log.d("ERROR NUEVO", String.valueOf(tlf_conductor));
			celular_conductor.setError("Debe contener solo números");
		}else if(!celular_conductor.getText().toString().matches("") && cel_conductor == true){
			celular_conductor.setError(null);
		}
		boolean correo_conductor = validar(email_conductor.getText().toString(), 3);
		if (email_conductor.getText().toString().matches("")) {
			email_conductor.setError("Valor Requerido");
		} else if(correo_conductor == false) {
			Log.d("ERROR NUEVO", String.valueOf(correo_conductor));
			email_conductor.setError("Correo no válido");
		}else if(!email_conductor.getText().toString().matches("") && correo_conductor == true){
			email_conductor.setError(null);
		}
		// The handle is optional: an empty field clears the error. The field is also left out of
		// the final submission check below.
		boolean cod_twitt = validar(twitter_conductor.getText().toString(), 4);
		if (twitter_conductor.getText().toString().matches("")) {
			twitter_conductor.setError(null);
		} else if(cod_twitt == true) {
			twitter_conductor.setError(null);
		}else if(cod_twitt == false){
			Log.d("ERROR NUEVO", String.valueOf(cod_twitt));
			twitter_conductor.setError("Usuario Inválido");
		}
		boolean nom_emegencia = validar(nombre_emergencias.getText().toString(), 1);
		if (nombre_emergencias.getText().toString().matches("")) {
			nombre_emergencias.setError("Valor Requerido");
		} else if(nom_emegencia == false) {
			Log.d("ERROR NUEVO", String.valueOf(nom_emegencia));
			nombre_emergencias.setError("Debe contener solo letras");
		}else if(!nombre_emergencias.getText().toString().matches("") && nom_emegencia == true){
			nombre_emergencias.setError(null);
		}
		boolean tlf_emergencia = validar(telefono_emergencia.getText().toString(), 2);
		if (telefono_emergencia.getText().toString().matches("")) {
			telefono_emergencia.setError("Valor Requerido");
		} else if(tlf_emergencia == false) {
			Log.d("ERROR NUEVO", String.valueOf(nom_emegencia));
			telefono_emergencia.setError("Debe contener solo número");
		}else if(!telefono_emergencia.getText().toString().matches("") && tlf_emergencia == true){
			telefono_emergencia.setError(null);
		}
		boolean nombre_refenrencia = validar(nombre_referencia.getText().toString(), 1);
		if (nombre_referencia.getText().toString().matches("")) {
			nombre_referencia.setError("Valor Requerido");
		} else if(nombre_refenrencia == false) {
			Log.d("ERROR NUEVO", String.valueOf(nom_emegencia));
			nombre_referencia.setError("Debe contener solo letras");
		}else if(!nombre_referencia.getText().toString().matches("") && nombre_refenrencia == true){
			nombre_referencia.setError(null);
		}
		boolean tlf_referencia = validar(telefono_referencia.getText().toString(), 2);
		if (telefono_referencia.getText().toString().matches("")) {
			telefono_referencia.setError("Valor Requerido");
		} else if(tlf_referencia == false) {
			Log.d("ERROR NUEVO", String.valueOf(nom_emegencia));
			telefono_referencia.setError("Debe contener solo números");
		}else if(!telefono_referencia.getText().toString().matches("") && tlf_referencia == true){
			telefono_referencia.setError(null);
		}
		if (placa_conductor.getText().toString().matches("")) {
			placa_conductor.setError("Valor Requerido");
		} else{
			placa_conductor.setError(null);
		}
		boolean marca = validar(marca_vehiculo.getText().toString(), 1);
		if (marca_vehiculo.getText().toString().matches("")) {
			marca_vehiculo.setError("Valor Requerido");
		} else if(marca == false) {
			Log.d("ERROR NUEVO", String.valueOf(nom_emegencia));
			marca_vehiculo.setError("Debe contener solo letras");
		}else if(!marca_vehiculo.getText().toString().matches("") && marca == true){
			marca_vehiculo.setError(null);
			marca = true;
		}
		if (empresa_vehiculo.getText().toString().matches("")) {
			empresa_vehiculo.setError("Valor Requerido");
		} else{
			empresa_vehiculo.setError(null);
		}
		// Toasts only for the first missing photo in the order carnet, pase, tarjetan, tarjetap. A
		// slot counts as present when its gallery path is non-empty or its camera flag is 1.
		if(rutaCarnet.matches("") && camCarnet == 0){
			Toast.makeText(this, "Debe agregar las fotos", Toast.LENGTH_SHORT).show();
		} else if(rutaPase.matches("") && camPase == 0 ){
			Toast.makeText(this, "Debe agregar las fotos", Toast.LENGTH_SHORT).show();
		} else if(RutaN.matches("") && camTarjetaN == 0){
			Toast.makeText(this, "Debe agregar las fotos", Toast.LENGTH_SHORT).show();
		} else if(RutaP.matches("") && camTarjetaP == 0){
			Toast.makeText(this, "Debe agregar las fotos", Toast.LENGTH_SHORT).show();
		} 
		// The terms and date checks toast independently, so several messages can appear in one
		// click.
		if(checked == false ){
			Toast.makeText(this, "Debe aceptar terminos y Condiciones", Toast.LENGTH_SHORT).show();
		}
		if(concatenar.matches("")){
			Toast.makeText(this, "Debe introducir fecha de nacimiento", Toast.LENGTH_SHORT).show();
		}
		
		// Every condition above is evaluated again here, and the upload starts only when all of
		// them hold; otherwise the method ends after showing the errors.
		if (!nombre_conductor.getText().toString().matches("") && correcto_nombre == true &&
				!apellido_conductor.getText().toString().matches("") && correcto_apellido == true &&
				!cedula_conductor.getText().toString().matches("") && ced_conductor == true &&
				!direccion_conductor.getText().toString().matches("")&&
				!telefono_conductor.getText().toString().matches("") && tlf_conductor == true &&
				!celular_conductor.getText().toString().matches("") && cel_conductor ==true &&
				!email_conductor.getText().toString().matches("") && correo_conductor == true &&
				!nombre_emergencias.getText().toString().matches("") && nom_emegencia == true &&
				!telefono_emergencia.getText().toString().matches("") && tlf_emergencia == true &&
				!nombre_referencia.getText().toString().matches("") && nombre_refenrencia == true &&
				!telefono_referencia.getText().toString().matches("") && tlf_referencia == true &&
				!placa_conductor.getText().toString().matches("") &&
				!marca_vehiculo.getText().toString().matches("") && marca == true &&
				!empresa_vehiculo.getText().toString().matches("") && ((!rutaCarnet.matches("") ||  camCarnet == 1) && 
						(!rutaPase.matches("") ||camPase == 1) && (!RutaN.matches("") || camTarjetaN == 1) && (!RutaP.matches("") || camTarjetaP == 1)) && checked == true && !concatenar.matches("")){

			// The URL becomes urls[0] in doInBackground.
			new HttpAsyncTask().execute("https://registro.example/api/add_taxista_mobile");
		}
	}



	/**
	 * Shows the progress dialog on the UI thread before the upload and dismisses it afterwards.
	 * POST catches its own exceptions, so the task always reaches onPostExecute.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			// A new Person is built from the current field contents on each run. Photo fields hold
			// the Base64 strings, or null for a slot CodeImage never filled.
			person = new Person();
			person.setName(nombre_conductor.getText().toString());
			person.setApellidoConductor(apellido_conductor.getText().toString());
			person.setFechaNacimiento(concatenar);
			person.setCedula(cedula_conductor.getText().toString());
			person.setDireccion(direccion_conductor.getText().toString());
			person.setTelefono(telefono_conductor.getText().toString());
			person.setCelular(celular_conductor.getText().toString());
			person.setEmail(email_conductor.getText().toString());				
			person.setTwitterConductor(twitter_conductor.getText().toString());
			person.setNombreEmergencias(nombre_emergencias.getText().toString());
			person.setTelefonoEmergencia(telefono_emergencia.getText().toString());
			person.setReferencia(nombre_referencia.getText().toString());
			person.setTelefonoReferencia(telefono_referencia.getText().toString());
			person.setPlaca(placa_conductor.getText().toString());
			person.setMarca(marca_vehiculo.getText().toString());
			person.setEmpresaVehiculo(empresa_vehiculo.getText().toString());
			person.setFotoCarnet(etFotoCarnet);
			person.setFotoPase(etFotoPase);
			person.setTarjetaN(etFotoTarjetaN);
			person.setTarjetaP(etFotoTarjetaP);
			return  POST(urls[0],person);
		}
		@Override
		protected void onPostExecute(String result) {	
			// The dialog is dismissed whatever the result was.
			dialog.dismiss();	
		}
	}

	/**
	 * Joins the lines without their line terminators, so a body "ab\ncd" becomes "abcd". It uses
	 * the platform default charset. The stream is closed only when reading finishes without an
	 * exception; an IOException from readLine propagates to the caller.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

	/**
	 * Despliega dialogo para seleccion de fecha de nacimiento.
	 * Capturando la fecha seleccionada, separa mes, año y dia y los guarda en
	 * variables enteras; y luego son concatenadas en una solo enviada al servidor.
	 * v= vista
	 */

	public void showDatePickerDialog(View v) {
		// The fragment receives this activity. Registrar's date check depends only on concatenar,
		// which onDateSet fills.
		DialogFragment newFragment = new DatePickerFragment(this);		
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// DatePicker months are zero-based, hence the +1. For example, 5 March 1990 arrives as
		// (1990, 2, 5) and becomes "1990-3-5", with no zero padding.
		año = year;
		mes = monthOfYear + 1;
		dia = dayOfMonth;	
		concatenar = String.valueOf(year) + "-" + String.valueOf(mes) + "-" + String.valueOf(dayOfMonth);
	}

	/**
	 * Opens the terms page with ACTION_VIEW. If no installed app can handle it, a toast is shown
	 * instead of letting the exception end the activity.
	 */
	public void aceptarCondiciones(View view){
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://registro.example/api/terminos"));
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No application can handle this request, Please install a webbrowser",  Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the checkbox state into checked, which Registrar requires to be true, and changes the
	 * label and color to show whether the terms are accepted.
	 */
	public Boolean onCheckboxClicked(View view) {

		// Is the view now checked?
		checked = ((CheckBox) view).isChecked();

		if (checked){
			checkBox.setText("Términos Aceptados");
			checkBox.setTextColor(Color.BLUE);
		}
		else{
			checkBox.setText("Aceptar Términos (Obligatorio)");
			checkBox.setTextColor(Color.RED);
		}

		return checked;
	}

}
