/*
 * Immutable description of one patch: its jar file, the application and Java versions it requires
 * or produces, its target OS, its application and optional addon identity, and the disk space it
 * needs. The constructor rejects null for the file, the minimal app version, the minimal patcher
 * Java version, the OS type and the app ID, and it rejects a non-positive disk space; the other
 * fields may be null. Equality and hashing cover only the file, the core versions, the OS type and
 * the app ID, while ordering uses four of the version fields.
 */
package de.callalor.application.update.applicationpart.patchinfo;

import de.callalor.application.update.api.wrapperconf.OsType;
import de.callalor.application.update.applicationpart.exception.PatchException;

import java.io.File;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

public class PatchInfo implements Comparable<PatchInfo>
{

	private final File patchFile;
	private final Version minAppVersion;
	private final Version postPatchAppVersion;
	private final Version postPatchAppJavaVersion;
	private final Version minPatcherJavaVersion;
	private final OsType osType;
	private final String appID;
	private final String addonID;
	private final Version minAppJavaVersion;
	private final String newJavaPath;
	private final Version postPatchAddonVersion;
	private final Version addonApiVersion;
	private final Version addonConfigVersion;

	private final long requiredDiskSpace;

	/**
	 * Package-private, so instances come from PatchInfoBuilder in the same package. A null
	 * required argument throws NullPointerException with the given message before the disk space
	 * is checked, so a builder missing both reports the null first.
	 */
	PatchInfo(final File patchFile, final Version minAppVersion, final Version postPatchAppVersion,
				  final Version postPatchAppJavaVersion, final Version minPatcherJavaVersion,
				  final long requiredDiskSpace, final OsType osType, final String appID, final String addonID,
				  final Version minAppJavaVersion, final String newJavaPath,
				  final Version postPatchAddonVersion, final Version addonApiVersion,
				  final Version addonConfigVersion) throws PatchException
	{
		this.patchFile = Objects.requireNonNull(patchFile, "Patch requires a real patch file.");

		this.requiredDiskSpace = requiredDiskSpace;
		this.minAppVersion = Objects.requireNonNull(minAppVersion, "Patch requires a minimal application version.");

		this.postPatchAppVersion = postPatchAppVersion;
		this.postPatchAppJavaVersion = postPatchAppJavaVersion;
		this.minPatcherJavaVersion = Objects.requireNonNull(minPatcherJavaVersion, "Patch requires a minimal java version.");
		this.osType = Objects.requireNonNull(osType, "Patch requires an os type.");
		this.appID = Objects.requireNonNull(appID, "Patch requires its Application ID.");
		this.minAppJavaVersion = minAppJavaVersion;
		this.newJavaPath = newJavaPath;
		this.addonID = addonID;
		this.postPatchAddonVersion = postPatchAddonVersion;
		this.addonApiVersion = addonApiVersion;
		this.addonConfigVersion = addonConfigVersion;

		// Checked last, after all fields are set. Zero is rejected as well as negatives, for
		// example the value the builder derives from a patch file of length 0.
		if (requiredDiskSpace <= 0)
			throw new PatchException("required disk space must be greater than 0");
	}

	public File getPatchFile()
	{
		return patchFile;
	}

	public Version getMinAppVersion()
	{
		return minAppVersion;
	}

	public Version getPostPatchAppVersion()
	{
		return postPatchAppVersion;
	}

	public Version getPostPatchAppJavaVersion()
	{
		return postPatchAppJavaVersion;
	}

	public Version getMinPatcherJavaVersion()
	{
		return minPatcherJavaVersion;
	}

	public OsType getOsType()
	{
		return osType;
	}

	public long getRequiredDiskSpace()
	{
		return requiredDiskSpace;
	}

	public String getAppID()
	{
		return appID;
	}

	public String getAddonID()
	{
		return addonID;
	}

	public Version getMinAppJavaVersion()
	{
		return minAppJavaVersion;
	}

	public String getNewJavaPath()
	{
		return newJavaPath;
	}

	public Version getPostPatchAddonVersion()
	{
		return postPatchAddonVersion;
	}

	public Version getAddonApiVersion()
	{
		return addonApiVersion;
	}

	public Version getAddonConfigVersion()
	{
		return addonConfigVersion;
	}

	@Override
	public int hashCode()
	{
		// Every field hashed here is also compared in equals, so equal patches always hash alike;
		// osType is left out of the hash, which only allows more collisions.
		return Objects.hash(patchFile, minAppVersion, postPatchAppVersion, minPatcherJavaVersion,
				postPatchAppJavaVersion, appID);
	}

	@Override
	public boolean equals(final Object other)
	{
		if (this == other) return true;
		if (!(other instanceof PatchInfo))
			return false;
		final PatchInfo that = (PatchInfo)other;
		// The addon fields, the minimal app Java version, the new Java path and the disk space
		// take no part, so two patches that differ only there are equal.
		return Objects.equals(this.patchFile, that.patchFile)
				&& Objects.equals(this.minAppVersion, that.minAppVersion)
				&& Objects.equals(this.postPatchAppVersion, that.postPatchAppVersion)
				&& Objects.equals(this.postPatchAppJavaVersion, that.postPatchAppJavaVersion)
				&& Objects.equals(this.minPatcherJavaVersion, that.minPatcherJavaVersion)
				&& Objects.equals(this.osType, that.osType)
				&& Objects.equals(this.appID, that.appID)
				;
	}


	@Override
	public int compareTo(final PatchInfo other)
	{
		// Sort keys are minAppVersion, then postPatchAppJavaVersion, postPatchAppVersion and
		// minPatcherJavaVersion. A null optional version sorts before a set one. The patch file, OS
		// type and app ID are not compared, so unequal patches can compare as 0, and a sorted set
		// keeps only one of them.
		int compareResult = minAppVersion.compareTo(other.minAppVersion);

		if (compareResult == 0)
		{
			compareResult = ObjectUtils.compare(postPatchAppJavaVersion, other.postPatchAppJavaVersion);
			if (compareResult == 0)
			{
				compareResult = ObjectUtils.compare(postPatchAppVersion, other.postPatchAppVersion);
				if (compareResult == 0)
				{
					compareResult = minPatcherJavaVersion.compareTo(other.minPatcherJavaVersion);
				}
			}
		}
		return compareResult;
	}


	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("PatchInfo{");
		sb.append("patchFile=").append(patchFile);
		sb.append(", minAppVersion=").append(minAppVersion);
		sb.append(", postPatchAppVersion=").append(postPatchAppVersion);
		sb.append(", postPatchAppJavaVersion=").append(postPatchAppJavaVersion);
		sb.append(", minPatcherJavaVersion=").append(minPatcherJavaVersion);
		sb.append(", osType=").append(osType);
		sb.append(", appID=").append(appID);
		sb.append(", addonID=").append(addonID);
		sb.append(", minAppJavaVersion=").append(minAppJavaVersion);
		// Only the Java path is quoted; a null path prints as null inside the quotes.
		sb.append(", newJavaPath='").append(newJavaPath).append('\'');
		// The label differs from the field name postPatchAddonVersion, so logs show this label.
		sb.append(", afterAddonPatchVersion=").append(postPatchAddonVersion);
		sb.append(", addonApiVersion=").append(addonApiVersion);
		sb.append(", addonConfigVersion=").append(addonConfigVersion);
		sb.append(", requiredDiskSpace=").append(requiredDiskSpace);
		sb.append('}');
		return sb.toString();
	}
}
