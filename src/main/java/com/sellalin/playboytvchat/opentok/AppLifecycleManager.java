/*
 * Turns a move to the background into a delayed session disconnect. startBackgroundTimer schedules
 * a one-shot task 2000 ms ahead that sets inBackground and calls disconnectFromSession on the
 * OpenTokSessionManager singleton. If cancelBackgroundTimer runs before the task fires, the
 * disconnect is skipped and the flag is cleared.
 */
package com.sellalin.playboytvchat.opentok;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AppLifecycleManager {
  private static AppLifecycleManager instance;
  public boolean inBackground;
  private Timer timer;
  private TimerTask timerTask;
  private final long delayMillis = 2000; // 2-seconds

  public AppLifecycleManager() {
  }

  public static AppLifecycleManager getInstance() {
    if (instance == null) {
      instance = new AppLifecycleManager();
    }
    return instance;
  }

  public void startBackgroundTimer() {
    // Each call builds a fresh Timer and overwrites both fields, so cancelBackgroundTimer reaches
    // only the most recently scheduled task.
    timer = new Timer();
    timerTask = new TimerTask() {
      @Override public void run() {
        // This runs on the Timer's own thread, not the Android main thread.
        inBackground = true;
        Log.e("AppLifecycleManager", "App went to background");
        // handle going to background
        OpenTokSessionManager.getInstance().disconnectFromSession();
      }
    };
    timer.schedule(timerTask, delayMillis);
  }

  public void cancelBackgroundTimer() {
    if (timerTask != null) {
      timerTask.cancel();
    }
    if (timer != null) {
      timer.cancel();
    }
    inBackground = false;
  }
}
