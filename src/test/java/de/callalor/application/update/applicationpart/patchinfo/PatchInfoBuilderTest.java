/*
 * Checks PatchInfoBuilder two ways: building from a patch's wrapper.conf throws PatchException
 * when a required property such as the minimum app version is absent, and patch infos built
 * without the optional versions still compare, sorting ahead of ones that have them.
 */
package de.callalor.application.update.applicationpart.patchinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.callalor.application.update.api.wrapperconf.OsType;
import de.callalor.application.update.api.wrapperconf.WrapperConf;
import de.callalor.application.update.applicationpart.exception.PatchException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PatchInfoBuilderTest
{

	@Test
	void missingRequiredPropertyGivesPatchException() throws Exception
	{
		WrapperConf withoutMinAppVersion = new WrapperConf(new ByteArrayInputStream(
				"callalor.app.id=my.app\ncallalor.patch.java.min_version=1.8\ncallalor.os.type=ALL\n".getBytes(StandardCharsets.UTF_8)));

		assertThrows(PatchException.class, () -> PatchInfoBuilder.buildPatchInfo(new File("patch.jar"), withoutMinAppVersion));
	}

	@Test
	void patchesWithoutOptionalVersionsSort() throws Exception
	{
		PatchInfoBuilder patch = new PatchInfoBuilder().setPatchFile(new File("patch.jar")).setRequiredDisKSpace(1)
				.setOSType(OsType.ALL).setAppID("my.app").setMinAppVersion(new Version("1.0")).setMinPatcherJavaVersion(new Version("1.8"));
		PatchInfo withoutVersions = patch.build();
		// The same builder is reused after the first build, so the second PatchInfo differs only
		// by the two added versions.
		PatchInfo withVersions = patch.setPostPatchAppJavaVersion(new Version("1.8")).setPostPatchAppVersion(new Version("1.1")).build();

		// The TreeSet receives them in reverse order, so the resulting list shows the sort, and
		// keeping both entries shows they do not compare as equal.
		assertEquals(Arrays.asList(withoutVersions, withVersions), new ArrayList<>(new TreeSet<>(Arrays.asList(withVersions, withoutVersions))));
	}
}
