/*
 * Defines three severity levels with the numeric values 800, 900 and 1000, plus helpers that list
 * them and map any integer to a level by threshold.
 */
package app.log;

public enum LogLevel {
    INFO(800),
    WARNING(900),
    ERROR(1000);

    /**
     * The numeric value sent to Flutter as the level entry by LogManager.forwardToChannel.
     */
    public final int level;

    LogLevel(int level) {
        this.level = level;
    }

    public static LogLevel[] all() {
        return new LogLevel[]{INFO, WARNING, ERROR};
    }

    /**
     * Rounds down to the nearest threshold: 950 gives WARNING, 1200 gives ERROR, and anything
     * under 900, negatives included, gives INFO.
     */
    public static LogLevel fromValue(int value) {
        if (value >= WARNING.level) {
            if (value >= ERROR.level) {
                return ERROR;
            }
            return WARNING;
        }
        return INFO;
    }
}
