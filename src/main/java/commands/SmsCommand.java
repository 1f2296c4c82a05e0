package commands;

/**
 * One command for the tracking service, as a shortcut or an SMS asks for it: each flag set is an
 * action the service carries out.
 */
public class SmsCommand {
    /** Starts the tracking service if it is not running. */
    public boolean startServiceForTracking;
    /** Asks for a fresh position. */
    public boolean requestPosition;
    /** Sends the position found back to the one who asked. */
    public boolean sendToSender;
    /** The phone number of the SMS that carried the command; null for a shortcut or a remote command. */
    public String sender;
    /** Stops the tracking service. */
    public boolean shutdown;
    /** Switches GPS tracking on. */
    public boolean startTracking;
    /** Switches GPS tracking off. */
    public boolean stopTracking;
}
