/*
 * Client for a forecourt controller's HTTP API rooted at fccHost. connect logs in with the client
 * id to obtain a bearer token, then opens a server-sent-event subscription on a background thread.
 * The later requests (database backups, log-level get and set, log download) send that token, so
 * connect must have succeeded first. Archives fetched from the controller are streamed to the root
 * of a detected removable USB drive. Operation-change events flow from the stream into
 * ForecourtControllerEventHandler, which calls this object, which relays them on fresh threads to
 * its own listeners.
 */
package evnoRio;

import ch.qos.logback.classic.Level;

import com.launchdarkly.eventsource.EventHandler;
import com.launchdarkly.eventsource.EventSource;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.json.JSONObject;

/**
 * Forecourt.
 *
 */
public class Forecourt implements ForecourtOperationChangeListener {
	
	/**
	 * Sent in the login body; connect sets it before clientLogin reads it.
	 */
	private int clientId;
	private String fccHost;
	/**
	 * Bearer token from the last successful login; it stays null until then and is sent in the
	 * Authorization header of each later request.
	 */
	private String fccHostApiAuthToken;
	
	/**
	 * Shared handler for the event stream; it is cast to ForecourtControllerEventHandler in two
	 * places, so it must stay that type.
	 */
	private EventHandler eventHandler = new ForecourtControllerEventHandler();
	/**
	 * Copy-on-write set, so relay threads can iterate it while listeners are added or removed, and
	 * adding the same listener twice keeps one entry.
	 */
	private Set<ForecourtOperationChangeListener> forecourtOperationChangeListeners = new CopyOnWriteArraySet<ForecourtOperationChangeListener>();
	
	//--------------------------------------------------------------------------------------
	// PUBLIC INTERFACE
	//--------------------------------------------------------------------------------------
	public Forecourt(final String fccHost) {
		// Used verbatim as the prefix of every request URL, e.g. fccHost + "/api/connection".
		this.fccHost = fccHost;
	}
	
	/**
	 * Posts the login JSON and, on HTTP 200, stores the "token" field of the response; any other
	 * status returns false and leaves the previous token untouched.
	 */
	private boolean clientLogin() throws IOException {
		
		boolean result = false;
		
		URL url = null;
		HttpURLConnection httpURLConnection = null;
		
		try {

			url = new URL(this.fccHost + "/api/connection");
			httpURLConnection = (HttpURLConnection)url.openConnection();
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Content-Type", "application/json");
			httpURLConnection.setDoOutput(true);
			OutputStream outputStream = httpURLConnection.getOutputStream();
			
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			
			// With clientId 7 the body reads {"clientId": 7, "password": ..., "username":
			// "system"}, one field per line.
			writer.write(String.format(										// Raw HTTP contents.
					"{\n" +
					"\"clientId\": %d,\n" +
					"\"password\": \"%s\",\n" +
					"\"username\": \"%s\"\n" +
					"}",
					this.clientId, "PASSWORD_PLACEHOLDER", "system"));
			
			writer.write("");
			// The body is flushed and closed before getResponseCode, which completes the request
			// and reads the status.
			writer.flush();
			writer.close();
			outputStream.close();
			
			int responseCode = httpURLConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				
				// Read http response stream...
				StringBuilder stringBuilder = new StringBuilder();
				InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
								
				String line;
				// Lines are joined without separators, which JSON parsing tolerates because its
				// newlines are only whitespace.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				
				JSONObject jsonResponse = new JSONObject(stringBuilder.toString());
				// getString throws an unchecked JSONException if the response has no "token" key,
				// and it escapes this method despite the IOException signature.
				this.fccHostApiAuthToken = jsonResponse.getString("token");
				result = true;
			}
			
		} finally {
			// Disconnects on every path, including exceptions thrown while writing or parsing.
			if(httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Each call starts a new thread, so a second connect opens another subscription alongside any
	 * existing one.
	 */
	private void subscribeUnsolicitedEvents() {
		
		Thread subscribeToSseEventsThread = new Thread(() -> {
			
			ForecourtControllerEventHandler forecourtControllerEventHandler = (ForecourtControllerEventHandler)this.eventHandler;
			// Registering this object lets forecourtOperationChange relay the handler's events;
			// the set ignores a repeat registration.
			forecourtControllerEventHandler.addForecourtOperationChangeListener(this);
			
			String url = this.fccHost + "/api/sse-subscribe";
			// The 24-hour read timeout lets the stream stay silent for up to a day before the
			// library treats the read as timed out.
			EventSource.Builder eventSourceBuilder = new EventSource.Builder(this.eventHandler, URI.create(url))
					.readTimeout(Duration.ofHours(24));

			try (EventSource eventSource = eventSourceBuilder.build()){
				
				// start() returns while the library keeps reading; this thread only holds the
				// source open, and leaving the try block after 24 hours or an interrupt closes it
				// and ends the subscription.
				eventSource.start();
				TimeUnit.HOURS.sleep(24);
				
			} catch(InterruptedException e) {
				// Interrupted: the subscription simply ends.
			}
		});
		
		subscribeToSseEventsThread.start();
	}
		
	//
	// connect.
	//
	public boolean connect(final int clientId) throws IOException {
		
		// Stored before login because clientLogin reads it for the request body.
		this.clientId = clientId;
		boolean result = false;
				
		if(clientLogin() == true) {
			// Only a successful login subscribes to events; a failed one returns false with no
			// thread started.
			subscribeUnsolicitedEvents();
			result = true;
		}
		
		return result;
	}
		
	//
	// getDatabaseBackupArchiveFile
	//
	public boolean getDatabaseBackupArchiveFile(final String databaseName) throws IOException {
		
		// Downloads the named database's backup archive and writes it to a USB drive; true only
		// when the copy completes. A non-200 status returns false with no message, while a missing
		// USB drive shows an error dialog and returns false.
		boolean result = false;
		
		URL url = null;
		HttpURLConnection httpURLConnection = null;
		
		try {
			
			byte[] buffer = new byte[1024];
			
			url = new URL(String.format("%s/api/forecourt-controller/database-backup/%s",this.fccHost, databaseName));
			httpURLConnection = (HttpURLConnection)url.openConnection();
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Authorization", "Bearer " + this.fccHostApiAuthToken);
			
			int responseCode = httpURLConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {

				// The USB check runs only after a 200 response, so with no drive present the
				// response body is never read.
				USBDeviceDetectorManager manager = new USBDeviceDetectorManager();
				List<USBStorageDevice> usbStorageDevices = manager.getRemovableDevices();
				if(usbStorageDevices.size() > 0) {
					
					String usbDevice = null;
					// There is no break here, so with several removable drives the last one listed
					// receives the file.
					for (USBStorageDevice usbStorageDevice : usbStorageDevices) {
						usbDevice = usbStorageDevice.getRootDirectory().toString();
					}
					
					InputStream inputStream = httpURLConnection.getInputStream();
					
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
					// Example: database "MAIN" gives "main-database-backup_" followed by a
					// 12-digit yyyyMMddHHmm stamp and ".zip".
					String databaseBackupArchiveFilename = String.format("%s-database-backup_%s.zip", databaseName.toLowerCase(), dateFormat.format(new Date()));

					FileOutputStream fileOutputStream = new FileOutputStream(usbDevice + "/" + databaseBackupArchiveFilename);
					
					try {
						int len;
						// Copies in 1 KB chunks until the stream ends.
						while ((len = inputStream.read(buffer)) > 0) {
							fileOutputStream.write(buffer, 0, len);
						}
					} finally {
						inputStream.close();
						if(fileOutputStream != null) { 
							fileOutputStream.close();
						} 
					}
										
					result = true;
					
				} else {
					Toolkit.getDefaultToolkit().beep();
					// A null parent centres the dialog on screen, and the call blocks until the
					// user dismisses it.
					JOptionPane.showMessageDialog(null, "No USB drive detected.", "Device Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			
		} finally {
			if(httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		
		return result;
	}
	
	//
	// backupDatabase.
	//
	public boolean backupDatabase(final String databaseName) throws Exception {
		
		// Asks the controller to create a backup of the named database; true only on HTTP 200. No
		// body is sent and the response body is not read.
		boolean result = false;
		
		URL url = null;
		HttpURLConnection httpURLConnection = null;

		try {
						
			url = new URL(String.format("%s/api/forecourt-controller/database-backup/%s",this.fccHost, databaseName));
			httpURLConnection = (HttpURLConnection)url.openConnection();
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Authorization", "Bearer " + this.fccHostApiAuthToken);
			
			// With no output stream opened, this call is what sends the POST.
			int responseCode = httpURLConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				result = true;
			}
			
		} finally {
			if(httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		
		return result;
	}
	
	//
	// setServiceLogConfiguration
	//
	public boolean setServiceLogConfiguration(final Level logLevel, final String serviceName) throws Exception {
		
		// Sets one service's logging threshold with a PUT; true only on HTTP 200.
		boolean result = false;
		
		HttpURLConnection httpURLConnection = null;
		
		try {
			URL url = new URL(String.format("%s/api/forecourt-controller/logging-threshold-configuration/%s",this.fccHost, serviceName));
			
			httpURLConnection = (HttpURLConnection)url.openConnection();
			httpURLConnection.setRequestMethod("PUT");
			httpURLConnection.setRequestProperty("Authorization", "Bearer " + this.fccHostApiAuthToken);
			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Content-Type", "application/json");
			httpURLConnection.setDoOutput(true);
			OutputStream outputStream = httpURLConnection.getOutputStream();
			
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			// Level.toString gives the level name, so Level.WARN produces {"logLevel": "WARN"}.
			writer.write(String.format(
					"{\n" +
					"\"logLevel\": \"%s\"\n" +
					"}", logLevel.toString()));
			
			writer.write("");
			writer.flush();
			writer.close();
			outputStream.close();
			
			int response = httpURLConnection.getResponseCode();
			if(response == HttpURLConnection.HTTP_OK) {
				result = true;
			}
			
		} finally {
			if(httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		
		return result;
	}
	
	//
	// requestServiceLogConfiguration
	//
	public Level requestServiceLogConfiguration(final String serviceName) throws Exception {
		
		// Stays null unless the controller answers 200, so callers must handle null for any other
		// status.
		Level result = null;
		
		HttpURLConnection httpURLConnection = null;
		
		try {
			URL url = new URL(String.format("%s/api/forecourt-controller/logging-threshold-configuration/%s", this.fccHost, serviceName));
			
			httpURLConnection = (HttpURLConnection)url.openConnection();
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Authorization", "Bearer " + this.fccHostApiAuthToken);
						
			int response = httpURLConnection.getResponseCode();
			if(response == HttpURLConnection.HTTP_OK) {
				
				// Read http response stream...
				StringBuilder stringBuilder = new StringBuilder();
				InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
								
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				
				JSONObject jsonResponse = new JSONObject(stringBuilder.toString());
				// The "logLevel" text from the JSON is mapped to a level through logback's
				// Level.toLevel.
				result = Level.toLevel(jsonResponse.getString("logLevel"));
			}
			
		} finally {
			if(httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		
		return result;
	}
	
	//
	// getServiceLogFiles
	//
	public void getServiceLogFiles(final String serviceName, final int daysPrior) throws Exception {
		
		// Unlike getDatabaseBackupArchiveFile, this checks for a USB drive before any HTTP request
		// and reports each failure by throwing rather than returning false.
		USBDeviceDetectorManager manager = new USBDeviceDetectorManager();
		List<USBStorageDevice> usbStorageDevices = manager.getRemovableDevices();
		if(usbStorageDevices.size() > 0) {
			
			String usbDevice = null;
			for (USBStorageDevice usbStorageDevice : usbStorageDevices) {
				usbDevice = usbStorageDevice.getRootDirectory().toString();
				// Takes the first removable drive listed.
				break;
			}
			
			HttpURLConnection httpURLConnection = null;
			
			try {
				
				URL url = null;
				// A negative daysPrior omits the days segment; daysPrior 3 for service "pos"
				// requests ".../log-files/pos/3".
				if(daysPrior < 0) {
					url = new URL(String.format("%s/api/forecourt-controller/log-files/%s", this.fccHost, serviceName));
				} else {
					url = new URL(String.format("%s/api/forecourt-controller/log-files/%s/%d", this.fccHost, serviceName, daysPrior));
				}
				
				httpURLConnection = (HttpURLConnection)url.openConnection();
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setRequestProperty("Authorization", "Bearer " + this.fccHostApiAuthToken);
				int response = httpURLConnection.getResponseCode();
				
				if(response != HttpURLConnection.HTTP_OK) {
					// A non-200 status aborts before any file is created, e.g. with "http response
					// unsuccessful - 404".
					throw new Exception(String.format("http response unsuccessful - %d", response));
				}
				
				byte[] buffer = new byte[1024];
				InputStream inputStream = httpURLConnection.getInputStream();
				
				// The name depends only on the service, so a later download replaces the earlier
				// "<service>-logs.zip" on that drive.
				FileOutputStream fileOutputStream = new FileOutputStream(String.format("%s/%s-logs.zip", usbDevice, serviceName));
				
				try {
					int len;
					while ((len = inputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, len);
					}
				} finally {
					if(inputStream != null) {
						inputStream.close();
					}
					if(fileOutputStream != null) { 
						fileOutputStream.close();
					} 
				}
				
			} finally {
				if(httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
			
		} else {
			throw new Exception("No usb drive detected");
		}
	}
	
	//
	// ForecourtOperationChangeListener implementation
	//
	@Override
	public void forecourtOperationChange(ForecourtOperationChangeEvent e, final String eventType) {
		
		// The incoming event is discarded. A new one with the shared handler as its source goes to
		// this object's listeners on a separate thread, so their work never runs on the handler's
		// dispatch thread.
		Thread notificationThread = new Thread(() -> {
			
			Thread.currentThread().setName("forecourtOperationChangeEventNotification");
			
			ForecourtOperationChangeEvent operationEvent = new ForecourtOperationChangeEvent((ForecourtControllerEventHandler)this.eventHandler, eventType);
			
			for(ForecourtOperationChangeListener forecourtOperationChangeListener: this.forecourtOperationChangeListeners) {
				forecourtOperationChangeListener.forecourtOperationChange(operationEvent, eventType);
			}
		});
		
		notificationThread.start();
	}
	
	//
	// addForecourtOperationChangeListener
	//
	public synchronized void addForecourtOperationChangeListener(final ForecourtOperationChangeListener listener) {
		this.forecourtOperationChangeListeners.add(listener);
	}
	
	//
	// removeForecourtOperationChangeListener
	//
	public synchronized void removeForecourtOperationChangeListener(final ForecourtOperationChangeListener listener) {
		this.forecourtOperationChangeListeners.remove(listener);
	}
}
