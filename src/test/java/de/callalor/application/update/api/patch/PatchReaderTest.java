/*
 * Checks how PatchReader reads the diff in a patch jar's META-INF/diff: deletions come back apart
 * from modifications and additions, each group sorted in the order needed to apply it, and added
 * files carry their content from under dist/ and their unix mode. A jar without a diff gives
 * IOException.
 */
package de.callalor.application.update.api.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.callalor.application.update.api.PatchJars;
import de.callalor.application.update.api.content.IDiffEntry;
import de.callalor.application.update.api.content.IDiffWithContentEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchReaderTest {

	@TempDir
	File folder;

	private static List<String> externalFormats(SortedSet<IDiffEntry> diffEntries) {
		List<String> externalFormats = new ArrayList<>();
		for (IDiffEntry diffEntry : diffEntries) {
			externalFormats.add(diffEntry.toExternalFormat());
		}
		return externalFormats;
	}

	@Test
	void readsDiffsInTheOrderToApplyThem() throws Exception {
		File patchJar = PatchJars.jar(new File(folder, "patch.jar"), "META-INF/diff",
				"DELETE\tFILE\told/a.txt\nADD\tFILE\tnew/b.txt\nDELETE\tFOLDER\told\nMODIFY\tFILE\tc.txt\nADD\tFOLDER\tnew\n",
				"dist/new/b.txt", "added", "dist/c.txt", "modified");
		PatchReader reader = new PatchReader(patchJar, Collections.emptyList());

		// The deleted file comes before the folder holding it, so the folder is already empty when
		// removed.
		assertEquals(Arrays.asList("DELETE\tFILE\told/a.txt", "DELETE\tFOLDER\told"), externalFormats(reader.getDeleteDiffs()));
		SortedSet<IDiffEntry> modifyDiffs = reader.getModifyDiffs();
		// The new folder precedes the file inside it although the diff lists the file first, and
		// the ADD FOLDER path gains its trailing slash.
		assertEquals(Arrays.asList("MODIFY\tFILE\tc.txt", "ADD\tFOLDER\tnew/", "ADD\tFILE\tnew/b.txt"), externalFormats(modifyDiffs));
		IDiffWithContentEntry addedFile = (IDiffWithContentEntry) modifyDiffs.last();
		assertEquals("added", IOUtils.toString(addedFile.getContent().getInputStream(), StandardCharsets.UTF_8));
		// 0644 is the mode PatchJars.jar sets on every entry, read back from the jar.
		assertEquals(0644, addedFile.getUnixMode());
	}

	@Test
	void jarWithoutDiffGivesIOException() throws Exception {
		File patchJar = PatchJars.jar(new File(folder, "patch.jar"), "dist/c.txt", "modified");

		assertThrows(IOException.class, () -> new PatchReader(patchJar, Collections.emptyList()).getAllDiffs());
	}
}
