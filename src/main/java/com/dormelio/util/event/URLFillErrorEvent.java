package com.dormelio.util.event;

import java.io.IOException;
import java.util.EventObject;

/**
 * An error while a buffer is filled from a URL. The listeners may choose one of the dispositions in the event's
 * mask; with none chosen the fill is cancelled.
 */
public class URLFillErrorEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /** Cancel the fill. */
    public static final int DISPOSITION_CANCEL = 1;
    /** Ignore the error and go on with what was received. */
    public static final int DISPOSITION_IGNORE = 2;
    /** Retry from the last checkpoint. */
    public static final int DISPOSITION_RETRY = 4;
    /** Restart the download from the beginning. */
    public static final int DISPOSITION_RESTART = 8;

    private final int errorType;
    private final Throwable cause;
    private final String userMessage;
    private int mask;
    private int disposition = 0;

    /**
     * Creates the event.
     *
     * @param source the buffer being filled
     * @param errorType the kind of error
     * @param cause the error
     * @param dispositionMask the dispositions that may be chosen
     */
    public URLFillErrorEvent(Object source, int errorType, Throwable cause, int dispositionMask) {
	this(source, errorType, cause, null, dispositionMask);
    }

    /**
     * Creates the event with a message for the user.
     *
     * @param source the buffer being filled
     * @param errorType the kind of error
     * @param cause the error, or null to make one of the user message
     * @param userMessage the message for the user, or null to use the cause's
     * @param dispositionMask the dispositions that may be chosen
     */
    public URLFillErrorEvent(Object source, int errorType, Throwable cause, String userMessage,
	int dispositionMask) {
	super(source);
	this.errorType = errorType;
	this.cause = cause != null ? cause : new IOException(userMessage);
	this.userMessage = userMessage;
	this.mask = dispositionMask;
    }

    /** @return the error */
    public Throwable getCause() {
	return cause;
    }

    /** @return the message for the user */
    public String getMessage() {
	return userMessage != null ? userMessage : cause.getLocalizedMessage();
    }

    /** @return the chosen disposition, 0 if none is chosen */
    public int getDisposition() {
	return disposition;
    }

    /**
     * Chooses a disposition; one outside the mask is not taken.
     *
     * @param disp one of the DISPOSITION_ constants
     */
    public void setDisposition(int disp) {
	if ((disp & mask) == disp) {
	    disposition = disp;
	}
    }

    /** @return the dispositions that may be chosen */
    public int getDispositionMask() {
	return mask;
    }

    /**
     * Withdraws a disposition from the mask.
     *
     * @param disp one of the DISPOSITION_ constants
     */
    public void removeDispositionFromMask(int disp) {
	mask &= ~disp;
	if ((disposition & disp) != 0) {
	    disposition = 0;
	}
    }

    /** @return true if a restart may be chosen */
    public boolean isRestartable() {
	return (mask & DISPOSITION_RESTART) != 0;
    }

    /**
     * Gets the name of a disposition.
     *
     * @param disp one of the DISPOSITION_ constants, or 0
     * @return its name
     */
    public static String getDispositionName(int disp) {
	switch (disp) {
	case 0:
	    return "NONE";
	case DISPOSITION_CANCEL:
	    return "CANCEL";
	case DISPOSITION_IGNORE:
	    return "IGNORE";
	case DISPOSITION_RETRY:
	    return "RETRY";
	case DISPOSITION_RESTART:
	    return "RESTART";
	default:
	    return "UNKNOWN=" + disp;
	}
    }

    @Override
    public String toString() {
	return "URLFillErrorEvent[type=" + errorType + ", message=" + getMessage() + ", disposition="
	    + getDispositionName(disposition) + ", mask=" + mask + "]";
    }
}
