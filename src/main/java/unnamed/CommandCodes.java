/*
 * Holds command codes as text of space-separated hexadecimal bytes, all set once in the static
 * initializer. The fields are public and not final, so any class can read or replace them.
 */
package unnamed;

public final class CommandCodes {
    public static String COMMAND_CLOSE;
    public static String COMMAND_OPEN;
    public static String COMMAND_PING;
    public static String COMMAND_POWER_ON;
    public static String COMMAND_READ_DATA;
    public static String COMMAND_READ_STATUS;
    public static String COMMAND_SET_FILTER;
    public static String COMMAND_SET_FILTER_ALT;
    public static String COMMAND_SET_TIMING;
    public static String COMMAND_WRITE_DATA;

    public CommandCodes() {
        super();
    }

    static {
        COMMAND_PING = "01 01";
        COMMAND_OPEN = "01 02";
        COMMAND_CLOSE = "01 04";
        COMMAND_READ_STATUS = "01 05";
        COMMAND_WRITE_DATA = "01 06";
        COMMAND_READ_DATA = "11 02";
        COMMAND_POWER_ON = "1b 02";
        COMMAND_SET_FILTER = "03 07 00 00";
        COMMAND_SET_FILTER_ALT = "03 07 01 00";
        COMMAND_SET_TIMING = "09 07 03 00 05 00 84 00 00 08";
    }
}
