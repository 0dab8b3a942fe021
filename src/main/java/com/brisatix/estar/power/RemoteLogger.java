package com.brisatix.estar.power;

/**
 * Writes lines, such as a crash report, into the usage log as comments, so they are uploaded with
 * it; a line marked to send starts an upload at once.
 */
public class RemoteLogger {
    private final EventLogger eventLogger;

    public RemoteLogger(EventLogger eventLogger) {
        this.eventLogger = eventLogger;
    }

    /**
     * Sending forces the upload past the network permissions, as long as the usage log exists.
     */
    public void log(String line, boolean send) {
        eventLogger.writer.writeComment(eventLogger.usageFile, line);
        if (send) {
            eventLogger.upload(true);
        }
    }
}
