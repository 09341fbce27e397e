/*
 * Logging back end with one method per message kind, one for Throwables, and setLevel taking an
 * int level.
 */
package com.quatavex.android.bits;

// logging sink
public interface LogSink {

  public void log(String s);

  public void error(Throwable s);

  public void verbose(String s);

  public void debug(String s);

  public void info(String s);

  public void trace(String s);

  public void fine(String s);

  public void notice(String s);

  public void warn(String s);

  public void setLevel(int level);

}
