package evnoRio;

import com.launchdarkly.eventsource.EventHandler;

/**
 * DefaultEventHandler.
 * Gives the event source callbacks that a handler does not need empty defaults.
 */
public interface DefaultEventHandler extends EventHandler {
	
	default void onOpen() throws Exception {
	}
	
	default void onClosed() throws Exception {
	}
	
	default void onComment(final String comment) throws Exception {
	}
	
	default void onError(final Throwable t) {
	}
}
