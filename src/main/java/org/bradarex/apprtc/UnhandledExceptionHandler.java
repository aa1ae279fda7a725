/*
 * Makes a crashing call activity close itself before the usual crash handling runs: the
 * constructor picks the handler to chain to, and uncaughtException logs the error, finishes the
 * activity, then delegates.
 */
package org.bradarex.apprtc;

import android.app.Activity;
import android.util.Log;

/**
 * Default handler for uncaught exceptions while a call activity runs: logs the exception,
 * finishes the activity and passes the exception on to the handler that was the default before.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
  private static final String TAG = "UnhandledException";

  private final Activity m_Activity;
  private final Thread.UncaughtExceptionHandler m_PreviousHandler;

  public UnhandledExceptionHandler(Activity p_Activity) {
    m_Activity = p_Activity;
    Thread.UncaughtExceptionHandler w_Current = Thread.getDefaultUncaughtExceptionHandler();
    // Each new call activity installs a handler; chain to the original one, not to the handler of
    // an earlier activity.
    if (w_Current instanceof UnhandledExceptionHandler) {
      // Taking the stored predecessor of an installed instance keeps the chain one level deep.
      w_Current = ((UnhandledExceptionHandler) w_Current).m_PreviousHandler;
    }
    m_PreviousHandler = w_Current;
  }

  @Override
  public void uncaughtException(Thread p_Thread, Throwable p_Error) {
    Log.e(TAG, "Uncaught exception in thread " + p_Thread.getName(), p_Error);
    // A failure in finish is logged and swallowed so that the previous handler is still reached.
    try {
      m_Activity.finish();
    } catch (RuntimeException e) {
      Log.e(TAG, "finish failed", e);
    }
    if (m_PreviousHandler != null) {
      m_PreviousHandler.uncaughtException(p_Thread, p_Error);
    }
  }
}
