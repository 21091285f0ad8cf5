// Stand-in for the engine class org.aldetec.plugin.PluginDescriptor: a plugin's class loader (here the loader of
// the stand-ins, which sees Saxon-HE on the class path).
package org.aldetec.plugin;

public class PluginDescriptor {

	public ClassLoader getClassLoader() {
		return PluginDescriptor.class.getClassLoader();
	}
}
