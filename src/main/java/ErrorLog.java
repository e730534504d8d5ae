/**
 * Reports the exceptions that the resource reader catches. It only prints to System.err.
 */
public final class ErrorLog {

    /**
     * Prints one line, the location label and then the exception's toString; nothing is stored or
     * rethrown.
     */
    public static void log(Exception e, String where) {
        System.err.println(where + ": " + e);
    }

    /**
     * Called before the quit menu opens, so nothing printed so far is lost.
     */
    public static void flush() {
        System.err.flush();
    }
}
