/*
 * Entry screen that either sends an already-registered device straight to the driver or passenger
 * home screen, or shows a login form where the person first picks a role. The chosen role lives in
 * the static userType, which is read by the tap listeners, putAlpha, iniciarsesion, registrar and
 * by Menu. Persistent state is kept in the private preference file
 * com.galdetix.taxistatwittero.PUSH_FILE: the role, the credentials, the speech flags and the
 * server-registration flag that onCreate checks. Login saves the form values and then, when the
 * network is up and an id is missing, starts push registration through PushUtil.
 */
package com.galdetix.taxistatwittero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech.Engine;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.taxistatwittero.conductor.DriverRegister;
import com.galdetix.taxistatwittero.general.fragment.InformDialogFragment;
import com.galdetix.taxistatwittero.general.network.Checker;
import com.galdetix.taxistatwittero.push.util.PushUtil;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;
import com.galdetix.taxistatwittero.usuario.UserRegisterActivity;

public class MainRegisterActivity extends FragmentActivity {
    private EditText mEditTextUsuario;               
    private EditText mEditTextPassword;
    public final static String PASSWORD = "com.galdetix.taxistatwittero.MESSAGE";
    public final static String USUARIO = "com.galdetix.taxistatwittero.MESSAGE";
    /**
     * Preference handle that putType, onActivityResult and iniciarsesion reassign before each use;
     * onCreate, intentTaxi and registrar use locals instead.
     */
    public static SharedPreferences sharedPref;
    public String regID = "";
    public String resp = "";
    public Boolean activeTTS = false;
    /**
     * Current role: "none" until the stored role is loaded or a role button is tapped, then "user"
     * or "taxi". It is public and static, so Menu reads it without an instance.
     */
    public static String userType = "none";
    private PushUtil mPushUtil;
    public Context c;
    public static String ChronoMin = "";
    public static String ChronoSec = "";
    /**
     * Set to "Registrar" or "IniciarSesion" to record which action was started last; public and
     * static, so other classes can read it.
     */
    public static String Button = "";
    CheckBox tts;
    private static final boolean TOGGLE_ON_CLICK = true;
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mPushUtil != null)
            mPushUtil.checkPlayServices();

    }
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	
    }

    @Override
    protected void onStop() {
    	super.onStop();
    
    	}
    /**
     * Back simply finishes this screen instead of using the default handling.
     */
    public void onBackPressed(){
    	finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Has to run before setContentView, which is called further down and only on the
    	// unregistered path.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//Verificar si se encuentra registrado en el servidor
    	
    	SharedPreferences sharedPref = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
    	// False on a fresh install, which leads to the login form below.
    	boolean seRegistroServer = sharedPref.getBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", false);
        userType = sharedPref.getString("com.galdetix.taxistatwittero.TIPO_USUARIO", "");
        
        Log.i("userType", "user " + userType);
        // An empty stored role becomes "none", so putAlpha and the listeners only ever see "none",
        // "user" or "taxi".
        if (userType == null || userType.equals("")){
        	userType = "none";
        }
        //verificar si se encuentra el plugin TTS
        if (!sharedPref.getBoolean("com.galdetix.taxistatwittero.PLUGIN_TTS", false)) {
    		// The speech-data check repeats on each launch until onActivityResult saves a passing
    		// result.
    		checkTTS();
    	}
        
        //verificar si se encuentra registrado en el servidor
        if (!seRegistroServer){
     		 setContentView(R.layout.activity_main_register_taxi);
     		 // A stored passenger role hides the speech checkbox and asks for an e-mail, the same
     		 // as tapping the user button.
     		 if (userType.equals("user"))
     		 {
     			 tts = (CheckBox) findViewById(R.id.activarTTS);
     			 tts.setVisibility(View.GONE);
     			 EditText editText = (EditText) this.findViewById(R.id.usuario); 
     			 editText.setHint("Correo electrónico");
     		 }   	 
     		 putAlpha(userType); 
     		 //escuchar si se hace click en el boton del usuario
     		 listenUserButton();
     		 //escuchar si se hace click en el botón de taxi
     		 listenTaxiButton();
             //escuchar al botón iniciar sesion        
             listenSesionTaxi();
             //escuchar al botón registrar        
             listenRegTaxi();
        }
        else
        {
        	 // Registered devices never see the form; intentTaxi opens the home screen and
        	 // finishes this activity.
        	 intentTaxi();
        }
        
    }
    
    /**
     * Picking taxi shows the speech checkbox and a username hint. The role stays in memory only
     * until putType or iniciarsesion saves it.
     */
    private void listenTaxiButton() {
		View contentView = findViewById(R.id.taxi_button);
		
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userType = "taxi";
				putAlpha(userType);
				tts = (CheckBox) findViewById(R.id.activarTTS);
				tts.setVisibility(View.VISIBLE);
				EditText editText = (EditText) findViewById(R.id.usuario);
				editText.setHint("Nombre de usuario");
			}
			
			
		});
	}

	/**
	 * Passenger counterpart of listenTaxiButton: it hides the speech checkbox and asks for an
	 * e-mail address.
	 */
	private void listenUserButton() {
		View contentView = findViewById(R.id.user_button);
		
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userType = "user";
				putAlpha(userType);
				tts = (CheckBox) findViewById(R.id.activarTTS);
				tts.setVisibility(View.GONE);
				EditText editText = (EditText) findViewById(R.id.usuario);
				editText.setHint("Correo electrónico");
			}
			
			
		});
		
		
	}

	/**
	 * Shows the selected role through opacity and font weight. With "user", the user icon gets
	 * alpha 255 and a bold label while the taxi icon drops to 100; "none" dims both icons; any
	 * other value, "taxi" included, takes the taxi branch.
	 */
	private void putAlpha(String userType) {
		Drawable transparentUser;
		Drawable transparentTaxi;
		ImageView user;
		ImageView taxi;
		transparentUser = getResources().getDrawable(R.drawable.user);
		transparentTaxi = getResources().getDrawable(R.drawable.taxi);
		
		user = (ImageView) findViewById(R.id.user_button);
		
		taxi = (ImageView) findViewById(R.id.taxi_button);
		TextView taxiText = (TextView) findViewById(R.id.texto_taxi);
		TextView userText = (TextView) findViewById(R.id.texto_user);
		if (userType.equals("none")){
			transparentUser.setAlpha(100);
			transparentTaxi.setAlpha(100);
			taxiText.setTypeface(Typeface.DEFAULT);
			userText.setTypeface(Typeface.DEFAULT);
		}
		else if (userType.equals("user")){
			transparentUser.setAlpha(255);
			transparentTaxi.setAlpha(100);
			taxiText.setTypeface(Typeface.DEFAULT);
			userText.setTypeface(Typeface.DEFAULT_BOLD);
		}
		else{
			transparentUser.setAlpha(100);
			transparentTaxi.setAlpha(255);
			taxiText.setTypeface(Typeface.DEFAULT_BOLD);
			userText.setTypeface(Typeface.DEFAULT);
		}
		
		user.setImageDrawable(transparentUser);
		taxi.setImageDrawable(transparentTaxi);
	}

	/**
	 * Picks the home screen from the stored role, not from the static field: only "taxi" opens the
	 * driver screen, and any other value, empty included, opens the passenger screen.
	 */
	private void intentTaxi() {
		SharedPreferences sharedPref = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
		String tipo_usuario = sharedPref.getString("com.galdetix.taxistatwittero.TIPO_USUARIO", "");
		if (tipo_usuario.equals("taxi")){
			startTaxiScreen(getApplicationContext(), this);
		}
		else{
			startUserScreen(getApplicationContext(), this);
		}
		
	}

	/**
	 * The view with id registrar starts login. It needs a chosen role, swaps the form for a
	 * progress bar and a message, then calls iniciarsesion with no view.
	 */
	private void listenSesionTaxi() {
		View contentView = findViewById(R.id.registrar);
		
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userType.equals("none"))
				{
					message("Debe escoger el tipo de usuario con el que desea iniciar sesión.");
				}
				else{
					findViewById(R.id.fullscreen_content_controls).setVisibility(View.GONE);
		        	ProgressBar pb = (ProgressBar)findViewById(R.id.marker_progress);
		        	pb.setVisibility(View.VISIBLE);
		        	TextView textView = (TextView) findViewById(R.id.textviewMessage);
		        	textView.setVisibility(View.VISIBLE);
		        	// The form stays hidden after this call; only the empty-field dialog in
		        	// iniciarsesion puts it back.
		        	iniciarsesion(null,userType);
				}			
			}

			
			
		});
	}
	/**
	 * Modal notice whose Ok button does nothing. The isFinishing check keeps a dialog from being
	 * shown on an activity that is closing.
	 */
	private void message(String text){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
		       .setCancelable(false)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           }
		       });
		if (!(isFinishing()))
        {    //show dialog 
        	AlertDialog alert = builder.create();
     		alert.show();
        }        
	}
	/**
	 * Registration path: it saves the role right away, so the next screen can read it from
	 * preferences, then opens the driver or passenger form.
	 */
	private void listenRegTaxi() {
		View contentViewR = findViewById(R.id.mod_registro);
		contentViewR.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (userType.equals("none"))
				{
					message("Debe escoger el tipo de usuario con el que desea registrarse.");
				}
				else{
					putType(userType);
					Button = "Registrar";
					if (userType.equals("taxi")){
					Intent intento = new Intent(getApplicationContext(), DriverRegister.class);
			   		startActivity(intento);	}
					else{
						// Started from the application context, which is why
						// FLAG_ACTIVITY_NEW_TASK is required.
						Intent intent = new Intent(getApplicationContext(), UserRegisterActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
					}
				}
				
				
			}
			
		});
	}
	/**
	 * commit writes synchronously, so the role is on disk before the next activity starts.
	 */
	private void putType(String userType) {
		sharedPref = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("com.galdetix.taxistatwittero.TIPO_USUARIO", userType);
		editor.commit();
		
	}

	/**
	 * Request code 0 ties the result to the branch in onActivityResult.
	 */
	public void checkTTS() {
		
		
		Intent checkIntent = new Intent();
    	checkIntent.setAction(Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, 0);
		
      }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == 0) {
		// Any other result, including a cancelled check, offers the installer instead.
		if (resultCode == Engine.CHECK_VOICE_DATA_PASS) {      // è presente un TTS
			activeTTS = true;
			String txt="Plug-in de voz encontrado.";
		    Toast toast = Toast.makeText(getBaseContext(), txt, Toast.LENGTH_LONG); 
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0);
			toast.show();
			// Saving the passing result is what stops onCreate from calling checkTTS on later
			// launches.
			sharedPref = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
			 		   Context.MODE_PRIVATE);	
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("com.galdetix.taxistatwittero.PLUGIN_TTS", true);
			editor.commit();
		}
		else             // non presente un TTS 
		{
			String msg = "¿Desea instalar el plug-in de interacción por medio de voz?";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   // Only the in-memory flag is set. PLUGIN_TTS is not stored here, so the
		        	   // check runs again on the next launch until it passes.
		        	   activeTTS = true;
		        	   Intent installIntent = new Intent();
		        	   installIntent.setAction(
		        			   Engine.ACTION_INSTALL_TTS_DATA);
		        	   startActivity(installIntent);
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   activeTTS = false;
		            }
		       });
			if (!(isFinishing())){
				AlertDialog alert = builder.create();
	     		alert.show();
			}
		}
	}
	}
	 /**
	  * Reads the form and stores the role, the credentials and, for drivers only, the speech
	  * checkbox in one edit, then calls registrar. The username is trimmed, but the password is
	  * kept exactly as typed, so its spaces count.
	  */
	 public void iniciarsesion(View view,String userType) {
		 Button = "IniciarSesion";
		 mEditTextUsuario = (EditText) findViewById(R.id.usuario);
			    String usuario = mEditTextUsuario.getText().toString().trim();
			    mEditTextPassword = (EditText) findViewById(R.id.password);
			    String password;
			    password = mEditTextPassword.getText().toString();
			    
			
			    // Both fields must be non-empty. A username made only of spaces fails, because it
			    // is empty after trimming.
			    if (!usuario.equals("") && (usuario != null) && !password.equals("") && (password!= null)) {			    	
			    	sharedPref = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
			    	 		   Context.MODE_PRIVATE);
			    
			    	
			    	 SharedPreferences.Editor editor = sharedPref.edit();	    	 
					 editor.putString("com.galdetix.taxistatwittero.TIPO_USUARIO", userType);
			    	//guardar shared preferences del taxi
					 if (userType.equals("taxi")){
						 	CheckBox activo = (CheckBox) findViewById(R.id.activarTTS);
						 	Boolean activo_bool = activo.isChecked();
							editor.putBoolean("com.galdetix.taxistatwittero.ACTIVO_TTS", activo_bool);}
					 	// The credentials are saved for both roles; only the speech flag is
					 	// driver-specific.
					 	editor.putString("com.galdetix.taxistatwittero.USUARIO_USERNAME", usuario);
					 	editor.putString("com.galdetix.taxistatwittero.USUARIO_PASSWORD", password);
					 	editor.commit();
					 	
					 	registrar();
			    } else {
			    	// On empty input, the Ok button undoes what listenSesionTaxi hid: it shows the
			    	// form again and hides the progress views.
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        
			    	builder.setTitle("Error");
					builder.setMessage("Debe introducir el usuario y la contraseña")
			        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			          public void onClick(final DialogInterface dialog, int id) {
			        	  findViewById(R.id.fullscreen_content_controls).setVisibility(View.VISIBLE);
			        	  findViewById(R.id.marker_progress).setVisibility(View.GONE);
			        	  findViewById(R.id.textviewMessage).setVisibility(View.GONE);
			          }
			        });
					if (!(isFinishing()))
			        {    //show dialog 
			        	AlertDialog alert = builder.create();
			     		alert.show();
			     		
			        }    

			    }	
			   }
	/**
	 * Without connectivity it shows an inform dialog and closes the screen after 3000 ms. With
	 * connectivity, push registration starts only when an id is missing: drivers need PROVIDER_ID
	 * and USUARIO_ID, passengers need PROVIDER_ID and USUARIO_CORREO. When both are stored, this
	 * method does nothing more.
	 */
	public void registrar() {
		if (Checker.getInstance().connected(this)) {
			SharedPreferences prefs = getSharedPreferences(
		 				"com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
			
			if (userType.equals("taxi")){
				String provID = prefs.getString(
		 				"com.galdetix.taxistatwittero.PROVIDER_ID", "");
				String userID = prefs.getString(
		 				"com.galdetix.taxistatwittero.USUARIO_ID", "");
				Log.i("Provider ID", "Provider ID " + provID);
				if (provID.equals("") || userID.equals("")) {
					PushUtil mPushUtil = new PushUtil(this, null,getApplicationContext());
					mPushUtil.setUpRegistration();
				}
			}
			else {
				String provID = prefs.getString(
		 				"com.galdetix.taxistatwittero.PROVIDER_ID", "");
				String userID = prefs.getString(
		 				"com.galdetix.taxistatwittero.USUARIO_CORREO", "");
				if (provID.equals("") || userID.equals("")) {
					PushUtil mPushUtil = new PushUtil(this, null,getApplicationContext());
					mPushUtil.setUpRegistration();
				}
			}
		} else {
			
			InformDialogFragment.getInstance("No hay Cobertura, intente luego", false).show(getSupportFragmentManager(),"inform");
			Handler someHandler = new Handler();
			someHandler.postDelayed(new Runnable() {
				public void run() {	finish(); 		}
					}, 3000);
		}
	}
	/**
	 * Static, so other classes can call it. It finishes the given activity, which takes it off the
	 * back stack.
	 */
	public static void startTaxiScreen(Context context, Activity activity){

		Intent intent = new Intent(context, TaxiMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Type","0");
		intent.putExtra("ID", "0");
		intent.putExtra("Servicio", "2");
		context.startActivity(intent);
		activity.finish();
	}
	public static void startUserScreen(Context context, Activity activity){

		Intent intent = new Intent(context, NewServiceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		activity.finish();
	}


}
