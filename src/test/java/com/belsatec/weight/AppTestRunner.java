package com.belsatec.weight;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

/**
 * Robolectric runner of the tests and of the start: one stand-in server per JVM on a free port of
 * 127.0.0.1, and the app's API setting (system property weight.api) pointed at it before any app class
 * loads. The server's package is shared between Robolectric's sandboxes, so StandInServer.shared() is the
 * same object in the tests.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        System.setProperty("weight.api", StandInServer.shared().url());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin").build();
    }
}
