/*
 * Singleton holding InstallerProfile.cfg, loaded from the working directory on first use. setValue
 * and getProperties change only the in-memory copy, and getValue trims values and returns null for
 * missing keys.
 */
package oracle.cloud.cpi.agent.install;

import java.util.Properties;

public enum InstallerConfigEnum {
	INSTANCE;
	private Properties props;

	private InstallerConfigEnum() {
		props = InstallerUtils.getPropertyFile(InstallerUtils
				.getAgentInstallConfigFileLocation());
	}

	public String getValue(String key) {
		String val = props.getProperty(key);
		if (val != null)
			val = val.trim();

		return val;
	}

	public void setValue(String key, String value) {
		props.setProperty(key, value);
	}

	public Properties getProperties() {
		return props;
	}
}
