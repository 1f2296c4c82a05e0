package commands;

/**
 * A command for the tracking service, from an SMS or a home screen shortcut: which of its parts
 * to carry out.
 */
public class SmsCommand {
	public boolean startServiceForTracking;
	public boolean requestPosition;
	public boolean sendToSender;
	public boolean shutdown;
	public boolean startTracking;
	public boolean stopTracking;
}
