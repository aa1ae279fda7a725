// Stand-in for the native WebRTC media engine (org.webrtc), which can't run on the JVM: no media.
// Renderers only keep their layout; nothing is drawn on the GLSurfaceView.
package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLContext;

public class VideoRendererGui {
  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  // A renderer placed at x, y with size width x height, all in percent of the view.
  private static class Renderer implements VideoRenderer.Callbacks {
    int m_X, m_Y, m_Width, m_Height;
    ScalingType m_ScalingType;
    boolean m_Mirror;
  }

  private VideoRendererGui() {
  }

  // Attaches to the view. As when the GL surface gets created after the activity's layout, the
  // surface-ready callback runs later: once the main thread is free.
  public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
    if (eglContextReadyCallback != null) {
      // The real class runs this callback on the GL thread from onSurfaceCreated, not on the main
      // thread.
      new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
    }
  }

  public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
      ScalingType scalingType, boolean mirror) {
    // Works before setView here; the real class throws RuntimeException when no GLSurfaceView has
    // been set.
    Renderer w_Renderer = new Renderer();
    update(w_Renderer, x, y, width, height, scalingType, mirror);
    return w_Renderer;
  }

  public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width,
      int height, ScalingType scalingType, boolean mirror) {
    if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0
        || height > 100 || x + width > 100 || y + height > 100) {
      throw new RuntimeException("Incorrect window parameters.");
    }
    if (renderer instanceof Renderer) {
      Renderer w_Renderer = (Renderer) renderer;
      w_Renderer.m_X = x;
      w_Renderer.m_Y = y;
      w_Renderer.m_Width = width;
      w_Renderer.m_Height = height;
      w_Renderer.m_ScalingType = scalingType;
      w_Renderer.m_Mirror = mirror;
    }
  }

  // No GL context exists without the native engine.
  public static synchronized EGLContext getEGLContext() {
    return null;
  }
}
