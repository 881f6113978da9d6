package com.dormelio.util.log;

/**
 * Constants of the logging classes: the log entry types and the time stamp kinds.
 */
public interface LogConstants {
	/** Entry type: plain log text. */
	byte TYPE_LOG = 1;
	/** Entry type: informational message. */
	byte TYPE_MESSAGE = 2;
	/** Entry type: application error. */
	byte TYPE_ERROR = 4;
	/** Entry type: exception report. */
	byte TYPE_EXCEPTION = 8;

	/** Time stamp: none. */
	byte TIMESTAMP_NONE = 0;
	/** Time stamp: time of day. */
	byte TIMESTAMP_TIME = 1;
	/** Time stamp: date and time. */
	byte TIMESTAMP_DATE_TIME = 2;
	/** Time stamp: raw milliseconds. */
	byte TIMESTAMP_MILLIS = 3;
}
