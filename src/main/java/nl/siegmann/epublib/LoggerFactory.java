package nl.siegmann.epublib;

public class LoggerFactory {
    /**
     * Ignores the argument and returns a fresh Logger on every call.
     */
    public static Logger getLogger(Object object) {
        return new Logger();
    }
}
