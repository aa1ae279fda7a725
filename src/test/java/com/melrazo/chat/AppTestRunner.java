/*
 * Runs each test in Robolectric with per-test resets, so every test sees a freshly started app and
 * backend. Classes under stubserver are kept out of the sandbox's instrumented loading, so one
 * backend instance serves the whole JVM. beforeTest restores Net's static base path, empties
 * FileProvider's root cache and calls TestBackend.fresh, all before Robolectric's own per-test
 * setup.
 */
package com.melrazo.chat;

import android.support.v4.content.FileProvider;

import com.melrazo.chat.network.Net;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import stubserver.TestBackend;

/** Robolectric, with the stub backend loaded once for the whole JVM (outside the sandbox). */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Each test starts the app as a new process would, against a fresh backend: Net's static base
     * path, which its constructor prepends the server address to, is set back to its first value.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Net is looked up through the sandbox's loader, because the app code under test uses that
        // copy of the class.
        Field path = sandbox.bootstrappedClass(Net.class).getField("URL_SERVER");
        // The first test records the value. s_netPath is a static of the runner, which lives
        // outside the sandbox, so it keeps the value for later tests.
        if (s_netPath == null) s_netPath = (String) path.get(null);
        path.set(null, s_netPath);
        // FileProvider keeps each authority's roots, resolved from the external storage directory,
        // which Robolectric makes anew for every test: a stale root fails getUriForFile.
        Field roots = sandbox.bootstrappedClass(FileProvider.class).getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Runs before the super call, so the backend is reset before the app is set up for this
        // test.
        TestBackend.fresh();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static String s_netPath;

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaving stubserver to the runner's own loader is what lets the backend outlive each
        // test's sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
