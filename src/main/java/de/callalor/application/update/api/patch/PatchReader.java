/*
 * Reads a patch archive: it verifies the archive's signature through SingleJarVerifier, loads the
 * wrapper configuration stored under META-INF, and parses the META-INF/diff listing into sorted
 * add, modify and delete entries. Each read opens the archive again and closes it before
 * returning. The only state the methods share is the file and the root certificate list. File
 * contents are not copied: each added or modified file gets a jar: URL data source that points at
 * its copy under dist/.
 */
package de.callalor.application.update.api.patch;

import de.callalor.application.update.api.content.AddFile;
import de.callalor.application.update.api.content.AddFolder;
import de.callalor.application.update.api.content.DeleteFile;
import de.callalor.application.update.api.content.DeleteFolder;
import de.callalor.application.update.api.content.IDiffEntry;
import de.callalor.application.update.api.content.IDiffWithContentEntry;
import de.callalor.application.update.api.content.ItemState;
import de.callalor.application.update.api.content.ItemType;
import de.callalor.application.update.api.content.ModifyFile;
import de.callalor.application.update.api.jar.SingleJarVerifier;
import de.callalor.application.update.api.wrapperconf.WrapperConf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.activation.DataSource;
import javax.activation.URLDataSource;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class PatchReader {

	/**
	 * Archive folder that holds the new file contents; a diff path a/b.txt is looked up as
	 * dist/a/b.txt.
	 */
	public static final String DIST_PREFIX = "dist/";
	public static final String DIFF_FILE_PATH = "META-INF/diff";
	public static final String PATCH_WRAPPER_CONF_FILE_PATH = "META-INF/wrapper.conf";

	private final File patchJarFile;
	private final List<X509Certificate> trustRootCAs;

	public PatchReader(File patchJarFile, List<X509Certificate> trustRootCAs) {
		Objects.requireNonNull(patchJarFile, "Patch jar file is requiered");
		Objects.requireNonNull(patchJarFile, "Trust root CA list is requiered");
		this.patchJarFile = patchJarFile;
		this.trustRootCAs = trustRootCAs;
	}

	/**
	 * Delegates to SingleJarVerifier with the stored roots; none of the reading methods below call
	 * it, so verification happens only when a caller invokes this.
	 */
	public void verifySignedJar() throws IOException, SecurityException {
		SingleJarVerifier.verify(this.patchJarFile, this.trustRootCAs);
	}

	public WrapperConf getWrapperConf() throws IOException, ConfigurationException {
		// Uses java.util.jar here, while getAllDiffs uses the commons-compress ZipFile, whose
		// entries expose Unix modes.
		try (JarFile patchJar = new JarFile(patchJarFile)) {
			JarEntry entry = patchJar.getJarEntry(PATCH_WRAPPER_CONF_FILE_PATH);
			if (entry == null) {
				throw new IOException("Jar entry '" + PATCH_WRAPPER_CONF_FILE_PATH + "' does not exist.");
			}
			// WrapperConf reads the stream fully in its constructor, so the jar can be closed once
			// it returns.
			try (InputStream inputStream = patchJar.getInputStream(entry)) {
				return new WrapperConf(inputStream);
			}
		}
	}

	/**
	 * Rereads and reparses the diff listing on every call, so getDeleteDiffs and getModifyDiffs
	 * each open the archive again.
	 */
	public SortedSet<IDiffEntry> getAllDiffs() throws IOException {
		try (ZipFile patchJar = new ZipFile(patchJarFile)) {
			ZipArchiveEntry diffFile = patchJar.getEntry(DIFF_FILE_PATH);
			if (diffFile == null) {
				throw new IOException("Jar entry '" + DIFF_FILE_PATH + "' does not exist.");
			}
			try (InputStream jarEntryInputStream = patchJar.getInputStream(diffFile)) {
				// The open ZipFile is passed along so that Unix modes can be read from the dist/
				// entries during parsing.
				return readAppDiff(jarEntryInputStream, patchJar);
			}		
		}
	}

	/**
	 * Changes to be deleted have to be applied in reversed order. 
	 * So e. g. first delete all single files and then delete empty folders.
	 * 
	 * @return applicable changes sorted descending
	 * @throws IOException
	 */
	public SortedSet<IDiffEntry> getDeleteDiffs() throws IOException {
		SortedSet<IDiffEntry> allDiffEntries = getAllDiffs();
		SortedSet<IDiffEntry> deleteDiffEntries = new TreeSet<>(new Comparator<IDiffEntry>() {
			@Override
			public int compare(IDiffEntry leftDiffEntry, IDiffEntry rightDiffEntry) {
				// Swapping the arguments reverses IDiffEntry's natural order; entries that compare
				// equal are still kept only once.
				return rightDiffEntry.compareTo(leftDiffEntry);
			}
		});
		for (IDiffEntry diffEntry : allDiffEntries) {
			// Only DELETE entries are kept here; ADD and MODIFY entries are returned by
			// getModifyDiffs.
			if (ItemState.DELETE.equals(diffEntry.getItemState())) {
				deleteDiffEntries.add(diffEntry);
			}
		}
		return deleteDiffEntries;
	}

	public SortedSet<IDiffEntry> getModifyDiffs() throws IOException {
		SortedSet<IDiffEntry> allDiffEntries = getAllDiffs();
		// Uses natural ascending order, unlike the reversed order of getDeleteDiffs.
		SortedSet<IDiffEntry> modifyDiffEntries = new TreeSet<>();
		for (IDiffEntry diffEntry : allDiffEntries) {
			// DELETE entries fall through to the default branch and are dropped.
			switch (diffEntry.getItemState()) {
				case ADD:
				case MODIFY:
					modifyDiffEntries.add(diffEntry);
					break;				
				default:
					break;
			}
		}
		return modifyDiffEntries;
	}

	/**
	 * Each line holds three tokens split on IDiffEntry.SEPARATOR: item state, item type and
	 * relative path, and any extra tokens are ignored. A line with fewer tokens, including an
	 * empty line, throws NoSuchElementException. An unknown state or type name throws
	 * IllegalArgumentException from valueOf. The TreeSet keeps one entry per distinct compareTo
	 * value.
	 */
	private SortedSet<IDiffEntry> readAppDiff(InputStream jarEntryInputStream, ZipFile zipFile) throws IOException {
		SortedSet<IDiffEntry> diffs = new TreeSet<>();
		String line = null;
		try (LineNumberReader lineNumberReader = new LineNumberReader(new InputStreamReader(jarEntryInputStream, StandardCharsets.UTF_8))) {
			while ((line = lineNumberReader.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line, IDiffEntry.SEPARATOR);
				ItemState itemState = ItemState.valueOf(tokenizer.nextToken());
				ItemType itemType = ItemType.valueOf(tokenizer.nextToken());
				// Built through File, so the path uses the platform separator; getNormalizedPath
				// turns it back into '/' for archive lookups.
				Path relativePath = new File(tokenizer.nextToken()).toPath();
				DataSource content = null;
				int unixMode = IDiffWithContentEntry.DEFAULT_FILE_UNIX_MODE;
				// Only added or modified files carry content and a mode; folders and deletions
				// keep null content and the default mode.
				if (ItemType.FILE.equals(itemType) && (ItemState.ADD.equals(itemState) || ItemState.MODIFY.equals(itemState))) {
					// Each added or modified file needs a matching entry under dist/ in the
					// archive.
					ZipArchiveEntry zipArchiveEntry = zipFile.getEntry(DIST_PREFIX + getNormalizedPath(relativePath));
					unixMode = getUnixModeFor(zipArchiveEntry);
					// Content is not read now: for a patch at /tmp/p.jar and the path a/b.txt the
					// URL is jar:file:/tmp/p.jar!/dist/a/b.txt, which is opened only when the data
					// source is read, after this ZipFile has been closed.
					content = new URLDataSource(new URL("jar:" + this.patchJarFile.toURI().toURL().toExternalForm() + "!/" + DIST_PREFIX + getNormalizedPath(relativePath)));
				}
				diffs.add(createDiffEntry(itemState, itemType, relativePath, content, unixMode));
			}
		}
		return diffs;
	}

	/**
	 * A mode of 0 means the entry stores no Unix mode, for example one written on a non-Unix host,
	 * so the default applies; a stored 0100644 (33188) is returned as is.
	 */
	private int getUnixModeFor(ZipArchiveEntry zipArchiveEntry) {
		int unixMode = zipArchiveEntry.getUnixMode();
		if (unixMode > 0) {
			return unixMode;
		}
		return IDiffWithContentEntry.DEFAULT_FILE_UNIX_MODE;
	}

	/**
	 * The Path representation may use backslashes as separators (e. g. on Windows).
	 * For zip entries '/' is expected.
	 */
	private String getNormalizedPath(Path path) {
		// The regex matches a single backslash, so a\b\c.txt becomes a/b/c.txt.
		return path.toString().replaceAll("\\\\", "/");
	}

	/**
	 * Dispatches on the type first and then on the state; content and unixMode are used only for
	 * files.
	 */
	private IDiffEntry createDiffEntry(ItemState itemState, ItemType itemType, Path relativePath, DataSource content, int unixMode) {
		switch (itemType) {
			case FOLDER:
				return createDiffEntryForFolder(itemState, relativePath);
			case FILE:
				return createDiffEntryForFile(itemState, relativePath, content, unixMode);
			default:
				throw new IllegalArgumentException("Not supported item type found: " + itemType.toString());
		}
	}

	private IDiffEntry createDiffEntryForFile(ItemState itemState, Path relativePath, DataSource content, int unixMode) {
		switch (itemState) {
			case ADD:
				return new AddFile(relativePath, content, unixMode);
			case MODIFY:
				return new ModifyFile(relativePath, content, unixMode);
			case DELETE:
				return new DeleteFile(relativePath);
			default:
				throw new IllegalArgumentException("Not supported item state found: " + itemState.toString());
		}
	}

	/**
	 * Folders support only ADD and DELETE; a folder line marked MODIFY throws here and aborts the
	 * whole read.
	 */
	private IDiffEntry createDiffEntryForFolder(ItemState itemState, Path relativePath) {
		switch (itemState) {
			case ADD:
				return new AddFolder(relativePath);
			case DELETE:
				return new DeleteFolder(relativePath);
			default:
				throw new IllegalArgumentException("Not supported item state found: " + itemState.toString());
		}
	}

}
