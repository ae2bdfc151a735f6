/*
 * Collects patch fields through chained setters and turns them into a PatchInfo; buildPatchInfo
 * fills a builder from the properties of a WrapperConf and from the patch jar. Version properties
 * are parsed into Version objects. A blank one becomes null, or a PatchException when it is
 * required. The builder makes no checks of its own: build passes the fields to the PatchInfo
 * constructor, which rejects missing required values.
 */
package de.callalor.application.update.applicationpart.patchinfo;

import de.callalor.application.update.api.wrapperconf.OsType;
import de.callalor.application.update.api.wrapperconf.WrapperConf;
import de.callalor.application.update.applicationpart.exception.PatchException;

import java.io.File;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;

public class PatchInfoBuilder
{

	private File patchFile;
	private Version minAppVersion;
	private Version postPatchAppVersion;
	private Version postPatchAppJavaVersion;
	private Version minPatcherJavaVersion;
	private long requiredDiskSpace;
	private OsType osType;
	private String appID;
	private String addonID;
	private Version minAppJavaVersion;
	private String newJavaPath;
	private Version postPatchAddonVersion;
	private Version addonApiVersion;
	private Version addonConfigVersion;

	/**
	 * Only the minimal app version and the minimal patcher Java version are required here; the app
	 * ID and OS type are checked later by PatchInfo. A malformed version surfaces as a
	 * PatchException that wraps the ParseException.
	 */
	public static PatchInfo buildPatchInfo(final File patchJarFile, final WrapperConf wrapperConf) throws PatchException
	{
		PatchInfoBuilder builder = new PatchInfoBuilder();

		try
		{
			builder.setMinAppVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_APP_MIN_VERSION, true));
			builder.setPostPatchAppVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_APP_AFTER_PATCH_VERSION, false));
			builder.setPostPatchAppJavaVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_APP_JAVA_AFTER_PATCH_VERSION, false));
			builder.setMinPatcherJavaVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_PATCH_JAVA_MIN_VERSION, true));
			// Enum.valueOf throws IllegalArgumentException for a value that names no OsType
			// constant and NullPointerException when the property is absent; neither is caught
			// here.
			builder.setOSType(OsType.valueOf(wrapperConf.getProperty(WrapperConf.PROPERTY_OS_TYPE)));
			builder.setAppID(wrapperConf.getProperty(WrapperConf.PROPERTY_APP_ID));
			builder.setAddonID(wrapperConf.getProperty(WrapperConf.PROPERTY_ADDON_ID));
			builder.setMinAppJavaVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_APP_JAVA_MIN_VERSION, false));
			builder.setNewJavaPath(wrapperConf.getProperty(WrapperConf.PROPERTY_NEW_JAVA_PATH));
			builder.setPostPatchAddonVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_ADDON_AFTER_PATCH_VERSION, false));
			builder.setAddonApiVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_ADDON_API_VERSION, false));
			builder.setAddonConfigVersion(getVersion(wrapperConf, WrapperConf.PROPERTY_ADDON_CONFIG_VERSION, false));
		}
		catch (ParseException e)
		{
			// The ParseException message is appended and the exception kept as the cause.
			throw new PatchException("There was an error while reading the patch information: " + e.getMessage(), e);
		}

		builder.setPatchFile(patchJarFile);
		// A jar of 5000000 bytes yields 10000000. File.length returns 0 for a missing file, which
		// makes build throw the PatchException for non-positive disk space.
		builder.setRequiredDisKSpace(patchJarFile.length() * 2L); // Twice the size of the patch jar file
		return builder.build();
	}

	/**
	 * Blank means null, empty or whitespace only. An optional blank property returns null, and a
	 * non-blank one is parsed and may throw ParseException.
	 */
	private static Version getVersion(WrapperConf wrapperConf, String propertyName, boolean required) throws PatchException, ParseException
	{
		String value = wrapperConf.getProperty(propertyName);
		if (StringUtils.isBlank(value))
		{
			if (required)
				throw new PatchException(String.format("The property '%s' is required.", propertyName));
			else
				return null;
		}
		else
		{
			return new Version(value);
		}
	}

	/**
	 * Unset fields stay null and the disk space stays 0, so build fails unless
	 * setRequiredDisKSpace got a positive value and every required field is set.
	 */
	public PatchInfo build() throws PatchException
	{
		return new PatchInfo(patchFile,
				minAppVersion,
				postPatchAppVersion,
				postPatchAppJavaVersion,
				minPatcherJavaVersion,
				requiredDiskSpace,
				osType,
				appID,
				addonID,
				minAppJavaVersion,
				newJavaPath,
				postPatchAddonVersion,
				addonApiVersion,
				addonConfigVersion
		);
	}

	/**
	 * Each setter stores its argument unchecked and returns this, so calls can be chained.
	 */
	public PatchInfoBuilder setPatchFile(final File patchFile)
	{
		this.patchFile = patchFile;
		return this;
	}

	public PatchInfoBuilder setMinAppVersion(final Version minAppVersion)
	{
		this.minAppVersion = minAppVersion;
		return this;
	}

	public PatchInfoBuilder setPostPatchAppVersion(final Version postPatchAppVersion)
	{
		this.postPatchAppVersion = postPatchAppVersion;
		return this;
	}

	public PatchInfoBuilder setPostPatchAppJavaVersion(final Version postPatchAppJavaVersion)
	{
		this.postPatchAppJavaVersion = postPatchAppJavaVersion;
		return this;
	}

	public PatchInfoBuilder setMinPatcherJavaVersion(final Version minPatcherJavaVersion)
	{
		this.minPatcherJavaVersion = minPatcherJavaVersion;
		return this;
	}

	public PatchInfoBuilder setRequiredDisKSpace(final long requiredDiskSpace)
	{
		this.requiredDiskSpace = requiredDiskSpace;
		return this;
	}

	public PatchInfoBuilder setOSType(final OsType osType)
	{
		this.osType = osType;
		return this;
	}

	public PatchInfoBuilder setAppID(final String appID)
	{
		this.appID = appID;
		return this;
	}

	public PatchInfoBuilder setAddonID(final String addonID)
	{
		this.addonID = addonID;
		return this;
	}

	public PatchInfoBuilder setMinAppJavaVersion(final Version minAppJavaVersion)
	{
		this.minAppJavaVersion = minAppJavaVersion;
		return this;
	}

	public PatchInfoBuilder setNewJavaPath(final String newJavaPath)
	{
		this.newJavaPath = newJavaPath;
		return this;
	}

	public PatchInfoBuilder setPostPatchAddonVersion(final Version postPatchAddonVersion)
	{
		this.postPatchAddonVersion = postPatchAddonVersion;
		return this;
	}

	public PatchInfoBuilder setAddonApiVersion(final Version addonApiVersion)
	{
		this.addonApiVersion = addonApiVersion;
		return this;
	}

	public PatchInfoBuilder setAddonConfigVersion(final Version addonConfigVersion)
	{
		this.addonConfigVersion = addonConfigVersion;
		return this;
	}
}
