/*
 * Logs a Flurry event tagged with a service's kind, which is looked up by id through
 * FeedReaderDbHelper. An owner of "0" maps to "Servicio" and a temporal type of "0" maps to
 * "Inmediato"; any other value gives "Mi servicio" or "Reserva". A non-null value is added as the
 * cancellation reason.
 */
package com.galdetix.taxistatwittero;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;

import java.util.HashMap;
import java.util.Map;

public class flurry {
		
		public static void flurryEvent(String evento,String IDserv, String value)
		{
			
			String tipoTemp = FeedReaderDbHelper.getTypeTemp(IDserv);
			String tipoOwner = FeedReaderDbHelper.getTypeOwner(IDserv);
			Map<String, String> params = new HashMap<String, String>();
			String tipoAuxOwner, tipoAuxTemp;
			if (tipoOwner.equals("0"))
		    	tipoAuxOwner = "Servicio";
		    else
		    	tipoAuxOwner = "Mi servicio";
		    if (tipoTemp.equals("0"))
		    	tipoAuxTemp = "Inmediato";
		    else
		    	tipoAuxTemp = "Reserva";
				if (value != null)
					params.put("Motivo Cancelación", value);
				params.put("Tipo Temporal", tipoAuxTemp);
				params.put("Tipo DueÃ±o", tipoAuxOwner);
				FlurryAgent.logEvent(evento, params);
			
	
		}
	}
