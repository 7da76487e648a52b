/*
 * Turns the controller's server-sent events into operation-change notifications. onMessage is
 * called by the event-source library for each message. It keeps only events whose name contains
 * "forecourt-operation-change", reads the "eventType" field from the JSON data and hands it to
 * every registered listener on a new thread. Forecourt registers itself here from its subscription
 * thread.
 */
package evnoRio;

import com.launchdarkly.eventsource.MessageEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * ForecourtControllerEventHandler.
 *
 */
public class ForecourtControllerEventHandler implements DefaultEventHandler {
		
	private Set<ForecourtOperationChangeListener> forecourtOperationChangeListeners = new CopyOnWriteArraySet<ForecourtOperationChangeListener>();
	
	//--------------------------------------------------------------------------------------
	// PUBLIC INTERFACE
	//--------------------------------------------------------------------------------------
	public void onMessage(final String event, final MessageEvent messageEvent) throws Exception {	
		
		// This is a substring match, so any event name containing this text is handled; other
		// events are ignored.
		if(event.contains("forecourt-operation-change")) {
			JSONObject jsonResponse = new JSONObject(messageEvent.getData());
			// getString throws JSONException when the field is missing, and the exception
			// propagates out of onMessage to the library.
			String eventType = jsonResponse.getString("eventType");
			triggerForecourtOperationChangeEvent(eventType);
		} 
	}

	private void triggerForecourtOperationChangeEvent(final String eventType) {
		
		// A thread per event keeps listener work off the stream-reading thread, so events that
		// arrive close together may reach listeners in either order.
		Thread notificationThread = new Thread(() -> {
				
			ForecourtOperationChangeEvent e = new ForecourtOperationChangeEvent(this, eventType); 
			
			for(ForecourtOperationChangeListener forecourtOperationChangeListener: this.forecourtOperationChangeListeners) {
				forecourtOperationChangeListener.forecourtOperationChange(e, eventType);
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
