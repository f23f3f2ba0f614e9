/*
 * Differs from the stock runner only in its class-loader configuration, which is built for each
 * test method from the default one.
 */
package com.galdetix.taxistatwittero;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from HttpClient 4.5 as the app is built against (the
 * Android jar holds a few older classes of that package, which would otherwise shadow it), and
 * with one stub server for all the tests of the run, outside the per-test sandboxes.
 */
public class Corredor extends RobolectricTestRunner {

	public Corredor(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages that are not acquired load through the ordinary test class loader. StubServer's
		// static fields are therefore one copy shared by every test's sandbox, not reset for each
		// test.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("com.galdetix.stubs.servidor").build();
	}
}
