/*
 * Shows an alert titled "Error" with a given message and an OK button that can finish the hosting
 * activity. getInstance stores the message and close flag in static fields and hands back one
 * shared fragment, and onCreateDialog reads those fields when the dialog is built. So the latest
 * getInstance call decides what every later dialog shows.
 */
package com.galdetix.taxistatwittero.general.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.galdetix.taxistatwittero.R;

public class InformDialogFragment extends DialogFragment {
	private static String message;
	private static boolean cerrar;
	private static InformDialogFragment instance;
	
	/**
	 * Creates the fragment only on the first call; later calls just overwrite the static message
	 * and flag on the same instance.
	 */
	public static InformDialogFragment getInstance (String msg, boolean close){
		if (instance==null){
			instance=new InformDialogFragment();
		}
		message=msg;
		cerrar=close;
        return instance;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView msg = new TextView(getActivity());
        msg.setText("\n" + message + "\n");
        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        msg.setTextColor(Color.WHITE);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        builder.setTitle("Error")
        .setIcon(R.drawable.ic_launcher)
        .setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Close the activity only when requested
                	   if(cerrar){
                		   getActivity().finish();
                	   }
                       }
               });
        
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
