/*
 * Callback for operation changes; it receives the event and its type string.
 */
package evnoRio;

/**
 * ForecourtOperationChangeListener.
 *
 */
public interface ForecourtOperationChangeListener {
	abstract void forecourtOperationChange(ForecourtOperationChangeEvent e, final String eventType);
}
