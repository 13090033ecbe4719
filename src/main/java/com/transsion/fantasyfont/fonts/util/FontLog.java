package com.transsion.fantasyfont.fonts.util;

/**
 * Callers still build their message strings even though nothing is written.
 */
public class FontLog
{
    // Logging is disabled; both methods are no-ops.
    public static void logInfo( String info ) {
    }

    public static void logWarning( String info ) {
    }
}
