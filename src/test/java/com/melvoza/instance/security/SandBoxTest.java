/*
 * Boots an OSGi framework with security on once for the class and checks what it enforces. Setup
 * keeps the bundle context in a static field that both tests share, so it has to run before either
 * test. One test installs a bundle built in memory and compares its permissions with those of the
 * bundle installed from the sandbox jar's location. The other reads a stored configuration through
 * the configuration admin service and checks that it holds the login given as system properties.
 */
package com.melvoza.instance.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.SerializablePermission;
import java.security.AllPermission;
import java.util.Dictionary;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** Starts Felix with security on from conf/config.properties, as the README's start command does. */
public class SandBoxTest {

	private static final String HOME = new File("target/instance-home").getAbsolutePath();
	private static BundleContext context;

	@BeforeClass
	public static void startFelix() throws Exception {
		// These properties are set before the configuration is loaded, because loading reads the
		// config properties location from them; the last two are the login the second test expects
		// to find stored.
		System.setProperty("java.security.policy", "conf/all.policy");
		System.setProperty("felix.config.properties", "file:conf/config.properties");
		System.setProperty("instance.home", HOME);
		System.setProperty("instance.username", "admin");
		System.setProperty("instance.password", "secret");
		Map<String, String> config = Main.loadConfigProperties();
		Felix felix = new Felix(config);
		felix.init();
		context = felix.getBundleContext();
		// Processing the auto-install and auto-start settings needs the context, which exists only
		// after init, and it runs before start so those bundles are in place when the framework
		// starts.
		AutoProcessor.process(config, context);
		felix.start();
	}

	@Test
	public void sandboxHoldsAllAndOtherBundlesOnlyTheRestrictedSet() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "probe");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing at once yields a jar that holds only the manifest, which is enough for a bundle
		// named probe.
		new JarOutputStream(jar, manifest).close();
		Bundle probe = context.installBundle("probe", new ByteArrayInputStream(jar.toByteArray()));

		// Looked up by install location; if no bundle came from that location the lookup gives
		// null and the next line fails.
		Bundle sandbox = context.getBundle("file:target/security.jar");
		assertTrue(sandbox.hasPermission(new AllPermission()));
		assertFalse(probe.hasPermission(new AllPermission()));
		assertTrue(probe.hasPermission(new FilePermission(HOME + "/data.txt", "read")));
		assertFalse(probe.hasPermission(new FilePermission(new File("pom.xml").getAbsolutePath(), "read")));
		assertTrue(probe.hasPermission(new SerializablePermission("enableSubclassImplementation")));
		assertTrue(probe.hasPermission(new SerializablePermission("enableSubstitution")));
		assertFalse(probe.hasPermission(new RuntimePermission("setSecurityManager")));
		// Probe may act on its own lifecycle but not on the sandbox bundle's.
		assertFalse(probe.hasPermission(new AdminPermission(sandbox, AdminPermission.LIFECYCLE)));
		assertTrue(probe.hasPermission(new AdminPermission(probe, AdminPermission.LIFECYCLE)));
	}

	@Test
	public void consoleLoginIsStored() throws Exception {
		// the test's class path holds its own copy of the cm API, so the service is reached by reflection
		ServiceReference<?> ref = context.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
		// The interface and method are loaded through the service's own bundle so the reflective
		// call matches the interface the service implements.
		Object config = ref.getBundle().loadClass("org.osgi.service.cm.ConfigurationAdmin")
				.getMethod("getConfiguration", String.class, String.class)
				.invoke(context.getService(ref), "org.apache.felix.webconsole.internal.servlet.OsgiManager", null);
		Dictionary<?, ?> properties = (Dictionary<?, ?>) ref.getBundle().loadClass("org.osgi.service.cm.Configuration")
				.getMethod("getProperties").invoke(config);
		assertEquals("admin", properties.get("username"));
		assertEquals("secret", properties.get("password"));
	}
}
