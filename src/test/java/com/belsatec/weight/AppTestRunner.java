package com.belsatec.weight;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

/**
 * Robolectric runner of the tests and of the start: one stand-in server per JVM on a free port of
 * 127.0.0.1, and the app's API setting (system property weight.api) pointed at it before any app class
 * loads. The server's package is shared between Robolectric's sandboxes, so StandInServer.shared() is the
 * same object in the tests. After each test body, passed or failed, TestSupport.drain() lets the requests
 * that the test's screens left under way finish in that test, not in the next one.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // Runs when JUnit loads this runner, which happens before any test class and so before any
        // app class reads weight.api.
        System.setProperty("weight.api", StandInServer.shared().url());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes of the standin package come from the runner's own class loader instead of being
        // instrumented per sandbox. That is what keeps one server object across sandboxes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin").build();
    }

    @Override
    protected HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
        return new HelperTestRunner(bootstrappedTestClass) {
            @Override
            protected Statement methodInvoker(FrameworkMethod method, Object test) {
                Statement body = super.methodInvoker(method, test);
                return new Statement() {
                    @Override
                    public void evaluate() throws Throwable {
                        try {
                            body.evaluate();
                        } finally {
                            // TestSupport is loaded through the test class's sandbox loader and
                            // called by reflection, because a direct call would reach the runner's
                            // own copy of the class. The finally block makes it run after a failed
                            // body too.
                            bootstrappedTestClass.getClassLoader().loadClass(TestSupport.class.getName()).getMethod("drain").invoke(null);
                        }
                    }
                };
            }
        };
    }
}
