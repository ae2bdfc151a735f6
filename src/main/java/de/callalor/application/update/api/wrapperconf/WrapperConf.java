/*
 * Holds a wrapper configuration file in an Apache Commons Configuration PropertiesConfiguration.
 * Either constructor reads the properties once, getProperty and setProperty work on that in-memory
 * copy, and writeTo saves it back. After each read the layout's line separator is forced to \n, so
 * written files use Unix line endings on any platform. The public constants name the keys, folder
 * and file names that callers use with it.
 */
package de.callalor.application.update.api.wrapperconf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class WrapperConf {

	private static final String LINE_SEPARATOR = "\n";

	public static final String DEFAULT_API_VERSION = "1.0";

	public static final int DEFAULT_CODE = 0;
	/**
	 * Exit code 100 forms the restart key wrapper.on_exit.100 below.
	 */
	public static final int RESTART_CODE = 100;
	
	private static final String PROPERTY_RESTART_CODE = "wrapper.on_exit." + RESTART_CODE;
	private static final String PROPERTY_RESTART_RELOAD_CONFIGURATION = "wrapper.restart.reload_configuration";

	public static final String PROPERTY_JVM_EXECUTABLE = "wrapper.java.command";
	public static final String PROPERTY_OS_TYPE = "callalor.os.type";
	public static final String PROPERTY_NEW_JAVA_PATH = "callalor.new.java.path";
	public static final String PROPERTY_PATCH_JAVA_MIN_VERSION = "callalor.patch.java.min_version";

	public static final String PROPERTY_APP_MIN_VERSION = "callalor.app.min_version";
	public static final String PROPERTY_APP_AFTER_PATCH_VERSION = "callalor.app.after_patch_version";
	public static final String PROPERTY_APP_JAVA_MIN_VERSION = "callalor.app.java.min_version";
	public static final String PROPERTY_APP_JAVA_AFTER_PATCH_VERSION = "callalor.app.java.after_patch_version";
	public static final String PROPERTY_APP_ID = "callalor.app.id";

	public static final String PROPERTY_ADDON_ID = "callalor.addon.id";
	public static final String PROPERTY_ADDON_AFTER_PATCH_VERSION = "callalor.addon.after_patch_version";
	public static final String PROPERTY_ADDON_API_VERSION = "callalor.addon.api_version";
	public static final String PROPERTY_ADDON_CONFIG_VERSION = "callalor.addon.config_version";

	public static final String DEFAULT_WRAPPER_CONF_FOLDER = "launcher/conf/";
	public static final String WRAPPER_CONF_FILENAME = "wrapper.conf";
	public static final String WRAPPER_CONF_BACKUP_FILENAME = "wrapper.conf_app";
	
	private final PropertiesConfiguration propertiesConfiguration;
	
	/**
	 * Opens and closes the file itself; a missing file throws FileNotFoundException.
	 */
	public WrapperConf(File wrapperConfFile) throws FileNotFoundException, IOException, ConfigurationException {
		this.propertiesConfiguration = new PropertiesConfiguration();
		try (FileInputStream inputStream = new FileInputStream(wrapperConfFile)) {
			readWrapperConfFile(inputStream);
		}
	}

	/**
	 * The stream is read fully and closed before this constructor returns.
	 */
	public WrapperConf(InputStream inputStream) throws IOException, ConfigurationException {
		this.propertiesConfiguration = new PropertiesConfiguration();
		readWrapperConfFile(inputStream);
	}

	private void readWrapperConfFile(InputStream inputStream) throws IOException, ConfigurationException {
		// No charset is given, so the platform default decodes the file; closing the reader also
		// closes the caller's stream.
		try (InputStreamReader reader = new InputStreamReader(inputStream)) {
			this.propertiesConfiguration.read(reader);
		}
		// Set after reading, so the output separator is \n whatever the host.
		this.propertiesConfiguration.getLayout().setLineSeparator(LINE_SEPARATOR);
	}

	public void writeTo(File wrapperConfFile) throws IOException, ConfigurationException {
		// Replaces any existing file and encodes with the platform default charset; the
		// configuration's layout keeps the comments and key order read earlier.
		try (FileWriter fileWriter = new FileWriter(wrapperConfFile)) {
			this.propertiesConfiguration.write(fileWriter);
		}
	}

	public String getProperty(String key) {
		// Returns null for an absent key.
		return this.propertiesConfiguration.getString(key);
	}

	public void setProperty(String key, String value) {
		// Changes only the in-memory copy until writeTo is called.
		this.propertiesConfiguration.setProperty(key, value);
	}

}
