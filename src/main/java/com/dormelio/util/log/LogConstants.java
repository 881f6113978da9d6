package com.dormelio.util.log;

/**
 * Constants shared by the logging classes, which implement this interface.
 */
public interface LogConstants {
}
