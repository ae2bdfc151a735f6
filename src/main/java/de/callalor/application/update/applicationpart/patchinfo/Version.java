/*
 * Parses version strings into four integer parts, and compares, hashes and prints them. Text after
 * the first '-', '_' or '+' becomes a fourth part once the leading part is padded to three, and a
 * fourth part that is not a number becomes 0, so '1.2-beta' reads as 1.2.0.0. Missing trailing
 * parts are 0, and any other parse failure becomes a ParseException.
 */
package de.callalor.application.update.applicationpart.patchinfo;

import java.text.ParseException;
import java.util.Objects;

/**
 * Versions can have one of the following formats:
 * <br>
 * [MAJOR].[MINOR]<br>
 * [MAJOR].[MINOR].[UPDATE].[RELEASE]
 *
 */
public class Version implements Comparable<Version>
{

	private final int majorVersion;
	private final int minorVersion;
	private final int updateVersion;
	private final int releaseVersion;

	public Version(String versionString) throws ParseException
	{
		if (versionString == null || versionString.isEmpty())
			throw new ParseException("Can not parse empty or null.", 0); // NON-NLS !
		try
		{
			String normalizedVersion = normalize(versionString);
			// The limit 4 keeps any further dots in the last part: '1.2.3.4.5' gives release text
			// '4.5', which toInt reads leniently as 0, so the version is 1.2.3.0.
			final String[] versionSplit = normalizedVersion.split("\\.", 4);
			switch (versionSplit.length)
			{
				case 0:
				case 1:
					// A single part such as '7' yields 7.0.0.0.
					majorVersion = toInt(versionSplit[0]);
					minorVersion = 0;
					updateVersion = 0;
					releaseVersion = 0;
					break;
				case 2:
					majorVersion = toInt(versionSplit[0]);
					minorVersion = toInt(versionSplit[1]);
					updateVersion = 0;
					releaseVersion = 0;
					break;
				case 3:
					majorVersion = toInt(versionSplit[0]);
					minorVersion = toInt(versionSplit[1]);
					updateVersion = toInt(versionSplit[2]);
					releaseVersion = 0;
					break;
				case 4:
					majorVersion = toInt(versionSplit[0]);
					minorVersion = toInt(versionSplit[1]);
					updateVersion = toInt(versionSplit[2]);
					releaseVersion = toInt(versionSplit[3], true);
					break;
				default:
					throw new NumberFormatException();
			}
		}
		catch (Exception e)
		{
			final String message =
					// NON-NLS !
					"Passed version (" + versionString + ") does not match '[MAJOR].[MINOR](.[UPDATE].[RELEASE])'.";
			throw new ParseException(message, 0);
		}
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}

	public int getMinorVersion()
	{
		return minorVersion;
	}

	public int getUpdateVersion()
	{
		return updateVersion;
	}

	public int getReleaseVersion()
	{
		return releaseVersion;
	}


	private int toInt(String value)
	{
		return toInt(value, false);
	}

	private int toInt(String value, boolean ignoreParsingError)
	{
		try
		{
			return Integer.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			if (ignoreParsingError)
				return 0;
			else
				throw e;
		}
	}

	private String normalize(String versionString)
	{
		String normalizedVersion = normalize(versionString, '-');
		normalizedVersion = normalize(normalizedVersion, '_');
		normalizedVersion = normalize(normalizedVersion, '+');
		return normalizedVersion;
	}

	private String normalize(String versionString, final char supportedSeparator)
	{
		final int index = versionString.indexOf(supportedSeparator);
		if (index > 0)
		{
			String fixVersion = versionString.substring(0, index);
			final String[] versionSplit = fixVersion.split("\\.");
			switch (versionSplit.length)
			{
				case 1:
					fixVersion += ".0.0";
					break;
				case 2:
					fixVersion += ".0";
					break;
			}
			fixVersion += "." + versionString.substring(index + 1);
			return fixVersion;
		}

		return versionString;
	}

	private int comparePrimitiveNumber(final int a, final int b)
	{
		// Comparing instead of subtracting keeps large values from overflowing the result.
		return a > b ? 1 : (a < b ? -1 : 0);
	}

	@Override
	public int compareTo(final Version other)
	{
		// Parts are compared in the order major, minor, update, release, and the first difference
		// decides, so 1.10 is greater than 1.9.
		int compareResult = comparePrimitiveNumber(majorVersion, other.majorVersion);

		if (compareResult == 0)
		{
			compareResult = comparePrimitiveNumber(minorVersion, other.minorVersion);
			if (compareResult == 0)
			{
				compareResult = comparePrimitiveNumber(updateVersion, other.updateVersion);
				if (compareResult == 0)
				{
					compareResult = comparePrimitiveNumber(releaseVersion, other.releaseVersion);
				}
			}
		}
		return compareResult;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(majorVersion, minorVersion, updateVersion, releaseVersion);
	}

	@Override
	public boolean equals(final Object other)
	{
		if (this == other) return true;
		if (!(other instanceof Version))
			return false;
		final Version that = (Version)other;
		return Objects.equals(this.majorVersion, that.majorVersion)
				&& Objects.equals(this.minorVersion, that.minorVersion)
				&& Objects.equals(this.updateVersion, that.updateVersion)
				&& Objects.equals(this.releaseVersion, that.releaseVersion)
				;
	}

	@Override
	public String toString()
	{
		// Always prints four parts, so '1.2' prints as 1.2.0.0.
		return // NON-NLS
				String.format("%d.%d.%d.%d", majorVersion, minorVersion, updateVersion, releaseVersion);
	}
}
