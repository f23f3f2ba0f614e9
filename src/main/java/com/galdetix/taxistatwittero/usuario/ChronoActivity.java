/*
 * Runs a five-minute countdown for one service request, whose id comes in the "ID" extra.
 * ChronoManager persists the start time, the id and an active flag, so reopening the screen
 * resumes the same countdown instead of starting over. Each tick shows mm:ss, copies it into
 * MainRegisterActivity, and at 4, 3, 2 and 1 minutes left sends an automatic update. When the
 * countdown ends, the persisted state is cleared and the stored status picks the next step. Two
 * buttons send a manual update or cancel the request with a chosen reason, and onResume leaves for
 * NewServiceActivity once the persisted flag is off.
 */
package com.galdetix.taxistatwittero.usuario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.push.util.Actualizar;
import com.galdetix.taxistatwittero.push.util.Cancelar;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ChronoActivity extends Activity{

    /**
     * Id of the request being timed. Click handlers and the timer read it when they run, so the
     * resume branch of onCreate can replace the intent's id with the persisted one.
     */
    static String ID = "";
    static Context context;
    static Activity activity;
    /**
     * Last millisUntilFinished passed to onTick.
     */
    static Long Time;
    /**
     * Set true only in onCreate, and set false by back press, onPause, onStop and onDestroy;
     * onTick sends automatic updates only while it is true.
     */
    public static Boolean ChrActivityIsActive  = true;
    /** The current request's countdown; starting another stops it. */
    static CountDownTimer countDown;
    /**
     * Cancel reasons from Constante.user, read when the activity is constructed and shown as the
     * choices in the cancel dialog.
     */
    public final CharSequence[] motivTodos = Constante.user.motivTodos;
    public String selection = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        ChrActivityIsActive = true;
        super.onCreate(savedInstanceState);

        Intent mainIntent = getIntent();
        // Needs the "ID" extra; getExtras() returns null for an intent without extras.
        String id = mainIntent.getExtras().getString("ID");
        ID = id;
        setContentView(R.layout.activity_chrono);
        TextView idView = (TextView)findViewById(R.id.id_serv);
        idView.setText("Id: "+id);

        // A new countdown is persisted only when none is active; otherwise the persisted id and
        // start time win, so the original five minutes keep running across reopenings.
        if(!ChronoManager.chronoActive(getApplicationContext())){
            ChronoManager.setChronoOn(getApplicationContext(), id);
            // 300000 ms is five minutes.
            startChrono(300000L);
            listenerActualizar(ID);
            listenerCancelar(ID);
        }else{
            ID = ChronoManager.getIdChrono(getApplicationContext());
            idView.setText("Id: "+ID);
            Long chronotime = ChronoManager.getChronoTime(getApplicationContext());
            Long actualtime = ChronoManager.getRealTime();
            Long diff = ChronoManager.compareTime(chronotime, actualtime);
            // compareTime returns the seconds left while at most 300 s have elapsed, otherwise the
            // elapsed seconds. For example, started 120 s ago gives 180, so the timer resumes at
            // 180000 ms.
            if(diff > 300){
                try {
                    Actualizar.update(this, getApplicationContext(), ID, "chrono", "");
                    ChronoManager.setChronoOff(getApplicationContext());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }else{
                // diff is in seconds; exactly 300 s elapsed gives 0, and the timer finishes at
                // once.
                startChrono(diff*1000);
                listenerActualizar(ID);
                listenerCancelar(ID);
            }
        }
    }

    @Override
    public void onBackPressed(){
        Log.i("CHORNO", "ON BACK PRESSED");
        ChrActivityIsActive = false;
        this.finish();
    }

    @Override
    protected void onStart(){
        Log.i(" CHRONO ON START", "ON START");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i(" CHRONO ON STOP", "ON STOP");
        super.onStop();
        ChrActivityIsActive = false;
    }

    @Override
    protected void onResume() {
        Log.i(" CHRONO ON RESUME", "ON RESUME");
        super.onResume();
        // The flag is off once onFinish, the cancel confirmation or the expired branch of onCreate
        // has cleared it; this screen is then replaced by NewServiceActivity in a new task.
        if (!ChronoManager.chronoActive(getApplicationContext())){
            ChrActivityIsActive = false;
            Intent intent = new Intent(this, NewServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(" CHRONO ON DESTROY", "ON DESTROY");
        super.onDestroy();
        ChrActivityIsActive = false;
    }

    @Override
    protected void onPause() {
        Log.i(" CHRONO ON PAUSE", "ON PAUSE");
        super.onPause();
        ChrActivityIsActive = false;
    }

    /**
     * Picking a reason closes the list and opens a yes/no confirmation that carries that reason;
     * "No" only logs.
     */
    private void listenerCancelar(String id){
        findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("ID", id);
                AlertDialog.Builder dialog = new AlertDialog.Builder(ChronoActivity.this);
                dialog.setTitle("Indique motivo de cancelación");
                dialog.setSingleChoiceItems(motivTodos, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        final String value = motivTodos[item].toString();
                        Log.i("CANCELAR", "Selected position:" + value);
                        dialog.cancel();
                        AlertDialog.Builder confirm = new AlertDialog.Builder(ChronoActivity.this);
                        confirm.setMessage("¿Está seguro que desea cancelar el servicio?. Motivo: "+value);
                        confirm.setPositiveButton("Si", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                try {
                                    // The flag is cleared before Cancelar.cancel, so it is off
                                    // even if cancel throws, and the next onResume redirects.
                                    ChronoManager.setChronoOff(getApplicationContext());
                                    Cancelar.cancel(ChronoActivity.this, ID, getApplicationContext(), value);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        confirm.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Log.i("Cancelar servicio", "No confirmo");
                                selection = "false";
                            }
                        });
                        if(!isFinishing()){
                            AlertDialog alert = confirm.create();
                            alert.show();
                        }
                    }
                });
                // The isFinishing guard skips showing a dialog on an activity that is closing.
                if(!isFinishing()){
                    AlertDialog alert = dialog.create();
                    alert.show();
                    // Only marks the first row as checked; the confirmation opens only when a row
                    // is tapped.
                    alert.getListView().setItemChecked(0, true);
                }
            }
        });
    }

    private void listenerActualizar(String id){
        findViewById(R.id.actualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Manual update tagged "button", for the id held in ID at click time.
                    Actualizar.update(ChronoActivity.this, getApplicationContext(), ID, "button", "");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * timeLeft is in ms and ticks come every 1000 ms; any earlier countdown is cancelled first, so
     * only one drives the display and updates.
     */
    public void startChrono(Long timeLeft){
        Log.i("TIME LEFT", ": "+timeLeft);
        final TextView chrono = (TextView)findViewById(R.id.chrono);
        if (countDown != null) countDown.cancel();
        countDown = new CountDownTimer(timeLeft, 1000) {

            public void onTick(long millisUntilFinished) {
                Time = millisUntilFinished;
                // Seconds within the minute: for 185400 ms, 185 - 3*60 = 5, shown as "05"; min is
                // 3, giving "03:05".
                long sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                String segundos;
                if( sec < 10){
                    segundos = "0"+sec;
                }else{
                    segundos = ""+sec;
                }
                // Mirrored into MainRegisterActivity fields on every tick.
                MainRegisterActivity.ChronoSec = segundos;
                long min = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                String minutos;
                if( min < 10){
                    minutos = "0"+min;
                }else{
                    minutos = ""+sec;
                }
                MainRegisterActivity.ChronoMin = minutos;
                chrono.setText(minutos+":"+segundos);

                // Automatic update once per remaining minute (4, 3, 2 and 1 minutes left)
                if(ChrActivityIsActive && ((millisUntilFinished > 240000 && millisUntilFinished < 241000) || (millisUntilFinished > 180000 && millisUntilFinished < 181000) || (millisUntilFinished > 120000 && millisUntilFinished < 121000) || (millisUntilFinished > 60000 && millisUntilFinished < 61000)) && ChronoManager.chronoActive(ChronoActivity.this.getApplicationContext())){
                    Log.i(" MILIS LEFT", " + "+String.valueOf(millisUntilFinished));
                    try {
                        Actualizar.update(ChronoActivity.this, getApplicationContext(), ID, "autom", "");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }

            }

            public void onFinish() {
                try {
                    Log.i("CHRONO", "FINISH");
                    // Persisted state is cleared first, so onResume redirects even if what follows
                    // fails.
                    ChronoManager.setChronoOff(getApplicationContext());
                    FeedReaderDbHelperUser.getInstance(getApplicationContext());
                    String status = FeedReaderDbHelperUser.getStatus(ID);
                    Log.i("ChronoActivity", "STATUS "+status);
                    // "Nuevo" sends an expiry update tagged "chrono". Any other non-empty status
                    // opens DetailServActivity with Tipo "Update" and the id, and closes this
                    // screen. A null or empty status does nothing more.
                    if(status != null && !status.equals("")){
                        if(status.equals("Nuevo")){
                            Actualizar.update(ChronoActivity.this, getApplicationContext(), ID, "chrono", "");
                        }else{
                            Intent myIntent = new Intent(ChronoActivity.this, DetailServActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("Tipo", "Update");
                            extras.putString("Id", ID);
                            myIntent.putExtras(extras);
                            startActivity(myIntent);
                            finish();
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
