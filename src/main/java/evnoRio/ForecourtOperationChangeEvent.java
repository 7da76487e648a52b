/*
 * Event object passed to operation-change listeners; it carries only the handler that raised it.
 */
package evnoRio;

/**
 * ForecourtOperationChangeEvent.
 *
 */
public class ForecourtOperationChangeEvent {
	
	private ForecourtControllerEventHandler source;
	
	//--------------------------------------------------------------------------------------
	// PUBLIC INTERFACE
	//--------------------------------------------------------------------------------------
	public ForecourtOperationChangeEvent(final ForecourtControllerEventHandler source, final String eventType) {
		// eventType is not stored; listeners receive it as the separate argument of
		// forecourtOperationChange.
		this.source = source;
	}
	
	public ForecourtControllerEventHandler getSource() {
		return this.source;
	}
}
