/*
 * Serialises tasks onto one Looper thread that requestStart creates and requestStop quits. m_Lock
 * guards the running flag and the handler, and the starting thread waits on it until the new
 * thread has built its Handler.
 */
package org.bradarex.apprtc.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Runs tasks in order on one background thread that has a Looper.
 * requestStart starts the thread; requestStop lets the queued tasks finish and ends it.
 */
public class LooperExecutor implements Executor {
  private static final String TAG = "LooperExecutor";

  private final Object m_Lock = new Object();
  private Thread m_Thread;
  private Handler m_Handler;
  /**
   * True from requestStart to requestStop; a second start or stop does nothing, and execute drops
   * tasks while it is false.
   */
  private boolean m_Running = false;

  public void requestStart() {
    synchronized (m_Lock) {
      if (m_Running) {
        return;
      }
      m_Running = true;
      m_Handler = null;
      m_Thread = new Thread(new Runnable() {
        @Override
        public void run() {
          Looper.prepare();
          synchronized (m_Lock) {
            // The Handler binds to the looper prepared on this thread, so posted tasks run here.
            m_Handler = new Handler();
            m_Lock.notifyAll();
          }
          Looper.loop();
        }
      }, TAG);
      m_Thread.start();
      // Wait for the looper so that execute() can post at once.
      while (m_Handler == null) {
        try {
          // wait releases m_Lock so the new thread can enter its block and set the handler.
          m_Lock.wait();
        } catch (InterruptedException e) {
          Log.e(TAG, "Interrupted while waiting for the looper.");
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  public void requestStop() {
    synchronized (m_Lock) {
      if (!m_Running) {
        return;
      }
      m_Running = false;
      // Tasks already queued still run; the thread ends after them.
      m_Handler.getLooper().quitSafely();
    }
  }

  @Override
  public void execute(Runnable p_Runnable) {
    synchronized (m_Lock) {
      if (!m_Running) {
        Log.w(TAG, "Running looper executor without calling requestStart()");
        return;
      }
      m_Handler.post(p_Runnable);
    }
  }
}
