/*
 * Checks that WrapperConf reads properties from a wrapper.conf and, after one is changed, writes
 * the file back with comments and blank lines kept and only that value altered.
 */
package de.callalor.application.update.api.wrapperconf;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WrapperConfTest {

	@Test
	void setPropertyIsWrittenBackWithComments(@TempDir File folder) throws Exception {
		File wrapperConfFile = new File(folder, "wrapper.conf");
		String text = "# Java to start\nwrapper.java.command=java/old/bin/java\n\n# application\ncallalor.app.id=my.app\n";
		FileUtils.writeStringToFile(wrapperConfFile, text, UTF_8);
		WrapperConf wrapperConf = new WrapperConf(wrapperConfFile);
		assertEquals("my.app", wrapperConf.getProperty(WrapperConf.PROPERTY_APP_ID));

		wrapperConf.setProperty(WrapperConf.PROPERTY_JVM_EXECUTABLE, "java/new/bin/java");
		wrapperConf.writeTo(wrapperConfFile);

		// Only the java command value contains "old", so the replaced text is exactly what the
		// rewritten file must hold.
		assertEquals(text.replace("old", "new"), FileUtils.readFileToString(wrapperConfFile, UTF_8));
	}
}
