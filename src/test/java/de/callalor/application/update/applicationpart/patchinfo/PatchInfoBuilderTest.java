package de.callalor.application.update.applicationpart.patchinfo;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.callalor.application.update.api.wrapperconf.WrapperConf;
import de.callalor.application.update.applicationpart.exception.PatchException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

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
}
