package com.galdetix.adutil;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/*
 * @hide
 * 
 * MobileAd FetchBanner over the Internet. It requests a banner from the server over
 * GET/POST and parses the JSON response into a FetchBanner.
 */
public class HttpRequest {

	// Request parameters
	protected byte[] payload = null;
	protected Hashtable<String, String> properties;

	// Response data
	protected Hashtable<String, String> responseHeaders = null;
	protected int responseCode = 0;
	protected String responseType = null;
	protected String responseEncoding = null;

	private HttpURLConnection conn = null;
	private OutputStream postStream = null;
	private String host = "http://adserver.example/www/delivery/ajsonrpc.php?";
	private String method = "openads.view";
	private String xmlURLString;
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final String GTag = "MobileX - HttpRequest -";
	private static final String Tag = HttpRequest.class.getSimpleName();
	FetchBanner fb;
	
	//Estado de la peticion
	int status = -1;

	public void createUrl(String zoneId, String width, String height, String user_agent, String cookie){

		// Values are joined without URL encoding, so they must already be query-safe. For example,
		// zone "7", 320x50 gives "...method=openads.view&zoneid=7&width=320&height=50&cookie=...".
		xmlURLString = host+"method="+method+"&zoneid="+zoneId+"&width="+width+"&height="+height+"&cookie="+cookie;

		Log.i(Tag, GTag + "XML Url String "+ xmlURLString); 
		Log.i(Tag, GTag + "User Agent " + user_agent); 
		// The request runs synchronously here, so getResult is meaningful once createUrl returns.
		this.makeConnection("0","",user_agent);
	}

	/*
	 * Metodo que regresa el resultado de la peticion AJAX, sera 0 si fue exitosa la peticion,
	 * 1 si el servidor respondio con un codigo de error y -1 en otro caso
	 */
	public int getResult(){
		// status is never reset, so a reused instance keeps the outcome of its last request.
		return status;
	}

	/*
	 * Metodo que se usa para definir el fetchBanner que recibira los datos
	 */
	public void setFetchBanner(FetchBanner fb){
		// Must be set before createUrl, since readResult fills it.
		this.fb=fb;
	}
	/*
	 * Stablish an connection
	 * @param: 
	 * CL- Content Length
	 * CT- Content Type
	 * UserAgent
	 */
	public void makeConnection(String CL, String CT, String UserAgent){

		try {	
			if (xmlURLString != null) {
				URL xmlURL = new URL(xmlURLString);

				conn = (HttpURLConnection)xmlURL.openConnection();
				conn.setDoOutput(hasPayload());

				// Header: User Agent
				conn.setRequestProperty("User-Agent",UserAgent);
				conn.setRequestProperty( "Referer", UserAgent );

				//Header: Content-Length
				conn.setRequestProperty("Content-Length",CL);	//Checar!!

				//Header: Content-Type
				conn.setRequestProperty("Content-Type",CT); //Checar!!

				conn.setRequestProperty("android-transcode-content", "none");

				if (conn == null) {
					Log.e(Tag, GTag + "La conexión no está bien definida");
				}

				// Carga de http request
				if (hasPayload()) {

					conn.setRequestMethod("POST");
					postStream = conn.getOutputStream();

					postStream.write(payload);
					postStream.flush();

				} else {

					conn.setRequestMethod("GET");
				}

				// Get response
				responseCode = conn.getResponseCode();
				// Only 200 reads the body. Other 2xx codes fall into the last branch and leave
				// status unchanged.
				if (responseCode == 200) {
					Log.i(Tag, GTag + "Código válido - " + responseCode);

					responseType = conn.getContentType();
					responseEncoding = conn.getContentEncoding();

					if (responseEncoding == null) {
						responseEncoding = DEFAULT_ENCODING;
					}

					responseHeaders = new Hashtable<String, String>();
					for (int i = 0; ; i++) {
						String key = conn.getHeaderFieldKey(i);
						// Stops at the first index with no header key.
						if (key == null) break;
						responseHeaders.put(key, conn.getHeaderField(i));
					}

					// Read response body
					readResult(conn);
					cleanup();

				} else {

					if (300 <= responseCode && responseCode < 400) {
						Log.e(Tag, GTag + "Código de respuesta inválido - " + "Redirección" +responseCode);
						status = 1;
					} else if (400 <= responseCode && responseCode < 500) {
						Log.e(Tag, GTag + "Código de respuesta inválido - " + "Error del cliente " +responseCode);
						status = 1;
					} else if (500 <= responseCode && responseCode < 600) {
						Log.e(Tag, GTag + "Código de respuesta inválido - " + "Error del servidor " +responseCode);
						status = 1;
					}else{
						Log.e(Tag, GTag + "Código de respuesta inválido" +responseCode);
					}
					cleanup();
				}
			} else {
				Log.e(Tag, GTag + "makeConnection - El url es nulo");
			}
			
		} catch(Exception e) {
			// Any failure here, including from parsing in readResult, is only logged and leaves
			// status as it was.
			Log.e(Tag, GTag + "makeConnection - " + e.getMessage());			
		}
	}

	protected void readResult(HttpURLConnection conn) throws Exception {

		InputStream inputStream = null;

		try {

			inputStream = conn.getInputStream();
			readResult(inputStream);

		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable t) {
					Log.e(Tag, "readResult - InputStream can not be closed. Handling Throwable");
				}
			}
		}
	
	}

	protected void readResult(InputStream inputStream) throws Exception,
	FileNotFoundException {

		FileOutputStream fileOutput = null;
		ByteArrayOutputStream byteArrayOutput = null;

		try {

			byte[] buffer = new byte[1024];

			byteArrayOutput = new ByteArrayOutputStream();

			int read = buffer.length;

			while (true) {

				// read returns -1 at end of stream. Only the first "read" bytes are copied, so
				// stale buffer contents are ignored.
				if ((read = inputStream.read(buffer)) == -1) break;
				//the buffer could be fullfill with garbage at the end

				byteArrayOutput.write(buffer, 0, read);
			}
			
			Log.d(Tag, GTag + "BAOS!!!"+byteArrayOutput.toString());
			// An empty body skips parsing and leaves status unchanged.
			if(!byteArrayOutput.toString().equals("")){
				JsonManager jph = new JsonManager();
				jph.parse(byteArrayOutput.toString());
				
				// status becomes 0 only after fb has been filled from a non-empty bannerid.
				if(!jph.result.get("bannerid").equals("")){
					fb.setValues(jph.result);
					status = 0;
				}
			}else{
				Log.e(Tag, GTag + "readResult - Respuesta vacia");
			}

		} finally {
		
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (IOException ioe) {
					Log.e(Tag, GTag + "readResult - " + ioe.getMessage());
				}
			}
			if (byteArrayOutput != null) {
				try {
					byteArrayOutput.close();
				} catch (Throwable t) {
					Log.e(Tag, GTag + "readResult - dataInputStream can not be closed. Handling Throwable");
				}
			}

		}
	}
	
	/**
	 * Closes the postStream, as well as the HttpConnection.
	 */
	
	private void cleanup() {
		// postStream is opened only on the POST path.
		if (postStream != null) {
			try {
				postStream.close();
			} catch (Throwable t) {
				Log.e(Tag, GTag + "cleanup - postStream can not be closed. Handling Throwable");

			}
		}
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Throwable t) {

				Log.e(Tag, " GTag + cleanup - httpConnection can not be closed. Handling Throwable");
			}
		}

	}

	/**
	 * Define the payload: no content-headers must be set.
	 *
	 * @param payload the request body sent with POST
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Tells whether there is a non-empty payload.
	 *
	 * @return true if the payload is not null and not empty
	 */
	public boolean hasPayload() {
		return (payload != null && payload.length > 0);
	}
}
