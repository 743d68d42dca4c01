/*
 * Locks down an OSGi framework when the bundle starts, by rewriting the conditional permission
 * table through the ConditionalPermissionAdmin service and then writing web console login settings
 * through ConfigurationAdmin. start builds three rows in order: everything for this bundle's own
 * location, a denial that guards this bundle's lifecycle and the security manager, and a fixed
 * allow list for every location. Row order matters because the framework checks rows top to bottom
 * and the first matching row decides. After the table is committed, the console credentials are
 * copied from system properties.
 */
package com.melvoza.instance.security;

import java.io.FilePermission;
import java.io.IOException;
import java.io.SerializablePermission;
import java.lang.management.ManagementPermission;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AllPermission;
import java.sql.SQLPermission;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.PropertyPermission;
import java.util.logging.LoggingPermission;

import org.osgi.framework.AdaptPermission;
import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundlePermission;
import org.osgi.framework.CapabilityPermission;
import org.osgi.framework.PackagePermission;
import org.osgi.framework.ServicePermission;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPermission;
import org.osgi.service.condpermadmin.BundleLocationCondition;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;
import org.osgi.service.permissionadmin.PermissionInfo;

public class SandBox implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {

		// Returns null when no ConditionalPermissionAdmin service is registered, so this bundle
		// relies on the framework providing one.
		ConditionalPermissionAdmin cpa = getConditionalPermissionAdmin(context);

		ConditionalPermissionUpdate u = cpa.newConditionalPermissionUpdate();

		// The list is the update's working copy; edits to it take effect only when commit is
		// called.
		List infos = u.getConditionalPermissionInfos();
		// Clearing the copy means commit replaces the whole existing table with only the rows
		// added below, rather than appending to it.
		infos.clear();

		List<String> coreBundleLocations = new ArrayList<String>();

		// Gathers the location string of every bundle installed at this moment, printing each to
		// standard output.
		for (Bundle b : context.getBundles()) {
			coreBundleLocations.add(b.getLocation());
			System.out.println(b.getLocation());
		}

		// Sizing the array to the list lets toArray fill it in place; for three bundles it gets
		// length three.
		String[] coreBundleLocationArr = new String[coreBundleLocations.size()];
		coreBundleLocationArr = coreBundleLocations.toArray(coreBundleLocationArr);

		// This bundle itself gets all permissions
		infos.add(cpa
				.newConditionalPermissionInfo(
						"allow some basic permission",
						new ConditionInfo[] { new ConditionInfo(
								BundleLocationCondition.class.getName(),
								new String[] { context.getBundle().getLocation() }) },
								new PermissionInfo[] { new PermissionInfo(AllPermission.class.getName(), "", "")},
								"allow"

						));

		// No other bundle may replace the security manager or start, stop, update or uninstall this bundle
		infos.add(cpa.newConditionalPermissionInfo("deny changing the sandbox",
				new ConditionInfo[] { new ConditionInfo(
						BundleLocationCondition.class.getName(),
						new String[] { "*" }) },
						new PermissionInfo[] {
								new PermissionInfo(RuntimePermission.class.getName(),
										"setSecurityManager",
										null),
								new PermissionInfo(AdminPermission.class.getName(),
										"(id=" + context.getBundle().getBundleId() + ")",
										"lifecycle,execute,startlevel"),
								},
								"deny"
		));

		// Every bundle gets this restricted set of permissions
		infos.add(cpa.newConditionalPermissionInfo("allow file permission",
				new ConditionInfo[] { new ConditionInfo(
						BundleLocationCondition.class.getName(),
						new String[] { "*" }) },
						new PermissionInfo[] {
								new PermissionInfo(FilePermission.class.getName(),
										System.getProperty("instance.home") + "/-",
								"read,write,delete"),
								new PermissionInfo(FilePermission.class.getName(),
										System.getProperty("instance.home") + "/*",
								"read,write,delete"),
								new PermissionInfo(ServicePermission.class.getName(),
										"*",
								"get,register"),
								new PermissionInfo(BundlePermission.class.getName(),
										"*",
								"provide,require,host,fragment"),
								new PermissionInfo(ReflectPermission.class.getName(),
										"*",
										null),
								new PermissionInfo(AdminPermission.class.getName(),
										"*",
										"lifecycle,class,execute,extensionLifecycle,listener,resolve,resource,startlevel,metadata,context,weave"),
								new PermissionInfo(AdaptPermission.class.getName(),
										"*",
										"adapt"),
								new PermissionInfo(PropertyPermission.class.getName(),
										"instance.home",
										"read"),
								new PermissionInfo(PropertyPermission.class.getName(),
										"*",
								"read, write"),
								new PermissionInfo(LoggingPermission.class.getName(),
										"control",
										""),
								new PermissionInfo(NetPermission.class.getName(),
												"*",
												null),
								new PermissionInfo(ManagementPermission.class.getName(),
								"control",
								""),
								new PermissionInfo(SerializablePermission.class.getName(),
										"enableSubclassImplementation",
							 			""),
								new PermissionInfo(SerializablePermission.class.getName(),
										"enableSubstitution",
							 			""),
								new PermissionInfo(SQLPermission.class.getName(),
										"*",
							 			null),
								new PermissionInfo(SocketPermission.class.getName(),
										"*",
							 			"accept, connect, listen,resolve"),
								new PermissionInfo(RuntimePermission.class.getName(),
										"*",
							 		 	null),
								new PermissionInfo(PackagePermission.class.getName(),
														"*",
										 			 	"import"),
								new PermissionInfo(PackagePermission.class.getName(),
														"*",
											 			"export"),
								new PermissionInfo(CapabilityPermission.class.getName(),
														"*",
											 			"require"),
								new PermissionInfo(CapabilityPermission.class.getName(),
														"*",
											 			"provide"),
								new PermissionInfo(ConfigurationPermission.class.getName(),
														"*",
											 			"configure"),
								},
								"allow"
		));

		// Writes the three rows as the new table in one step; until this call none of the rows
		// above apply.
		u.commit();
		// Runs after the permission table is committed, so this call happens under the new rules,
		// where this bundle's first row grants it every permission.
		setConsolePassword(context);
	}

	/**
	 * Does nothing, so the permission table and configuration written in start stay as they are
	 * after this bundle stops.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {

	}

	/**
	 * Looks the service up by class name and unwraps it, giving null when no reference exists
	 * instead of throwing.
	 */
	private ConditionalPermissionAdmin getConditionalPermissionAdmin(
			BundleContext ctx) throws BundleException {

		// When several services match, the framework returns its preferred reference by ranking,
		// so only one admin is used.
		ServiceReference ref = ctx.getServiceReference(ConditionalPermissionAdmin.class.getName());

		ConditionalPermissionAdmin result = null;

		if (ref != null) {
			result = (ConditionalPermissionAdmin) ctx.getService(ref);
		}
		return result;
	}

	/**
	 * Stores a username and password for the configuration whose PID is the web console manager
	 * class name, taken from instance.username and instance.password.
	 */
	private void setConsolePassword(BundleContext context) throws IOException {
		ServiceReference reference =
		context.getServiceReference(ConfigurationAdmin.class.getName());
		ConfigurationAdmin configAdmin = (ConfigurationAdmin) context.getService(reference);
		// A null location argument leaves the configuration not yet bound to a specific bundle
		// location.
		Configuration config = configAdmin.getConfiguration("org.apache.felix.webconsole.internal.servlet.OsgiManager", null);
		// Hashtable rejects null values, so both system properties must be set or put throws
		// NullPointerException before any update.
		Dictionary<String, String> parameters = new Hashtable<String, String>();
		parameters.put("username", System.getProperty("instance.username"));
		parameters.put("password", System.getProperty("instance.password"));
		// Replaces all properties of that configuration with just these two keys; any other keys
		// it held are dropped, and ConfigurationAdmin then notifies the service with that PID.
		config.update(parameters);
	}

}
