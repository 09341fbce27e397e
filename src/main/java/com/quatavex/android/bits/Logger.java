/*
 * A single shared console sink. Each method has a fixed priority, from VERBOSE 2 to ERROR 6, and
 * prints "TAG: message" only when that priority is at least the current level. error prints the
 * throwable's stack trace under the same test.
 */
package com.quatavex.android.bits;

// the shared logging sink; writes to standard output (logcat on a device), filtered by level
public class Logger implements LogSink {

  private static final int VERBOSE = 2;
  private static final int DEBUG = 3;
  private static final int INFO = 4;
  private static final int WARN = 5;
  private static final int ERROR = 6;

  private static final Logger INSTANCE = new Logger();

  /**
   * Starts at VERBOSE, so every message prints until setLevel raises it; for example, setLevel(5)
   * keeps only warn and error.
   */
  private int level = VERBOSE;

  private Logger() {
  }

  public static Logger getInstance() {
    return INSTANCE;
  }

  private void print(int priority, String tag, String s) {
    if(priority >= level) System.out.println(tag + ": " + s);
  }

  public void log(String s) {
    print(DEBUG, "LOG", s);
  }

  public void error(Throwable s) {
    if(ERROR >= level) s.printStackTrace();
  }

  public void verbose(String s) {
    print(VERBOSE, "VERBOSE", s);
  }

  public void debug(String s) {
    print(DEBUG, "DEBUG", s);
  }

  public void info(String s) {
    print(INFO, "INFO", s);
  }

  public void trace(String s) {
    print(VERBOSE, "TRACE", s);
  }

  public void fine(String s) {
    print(DEBUG, "FINE", s);
  }

  public void notice(String s) {
    print(INFO, "NOTICE", s);
  }

  public void warn(String s) {
    print(WARN, "WARN", s);
  }

  /**
   * Any int is taken: a value above 6 silences everything, error included.
   */
  public void setLevel(int level) {
    this.level = level;
  }

}
