// Stand-in for the engine class org.aldetec.plugin.Plugins: plugin descriptor lookup by id.
package org.aldetec.plugin;

public final class Plugins {

	private static final PluginDescriptor DESCRIPTOR = new PluginDescriptor();

	private Plugins() {
	}

	public static PluginDescriptor getPluginDescriptor(String pluginId) {
		return DESCRIPTOR;
	}
}
