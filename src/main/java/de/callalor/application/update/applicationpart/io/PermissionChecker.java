/*
 * Checks read and write access on a root directory and on a set of file trees, and throws an
 * IOException at the first entry that lacks it. checkPermissions(Set) first walks only the root
 * entry itself, then walks each given path fully. The inner visitor checks every directory before
 * its contents and every file it reaches. It picks the test from the kind of attributes the walk
 * supplies: DOS flags, POSIX owner bits plus process access, or a plain read and write query.
 */
package de.callalor.application.update.applicationpart.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class PermissionChecker
{

	private final Path rootDir;

	class PermissionFileVisitor extends SimpleFileVisitor<Path>
	{
		@Override
		public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException
		{
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException
		{
			// Checking before descending means an inaccessible directory stops the walk before any
			// of its entries are visited.
			checkPermissions(dir, attrs);
			return FileVisitResult.CONTINUE;
		}

		private void checkPermissions(final Path path, final BasicFileAttributes attrs) throws IOException
		{
			final boolean hasAllPermissions;

			if (attrs instanceof DosFileAttributes)
			{
				// For DOS attributes only the read-only flag decides, and a read-only entry fails.
				hasAllPermissions = !((DosFileAttributes)attrs).isReadOnly();
			}
			else if (attrs instanceof PosixFileAttributes)
			{
				// The owner bits must be set, and the user running the process must have access.
				final Set<PosixFilePermission> permissions = ((PosixFileAttributes)attrs).permissions();
				hasAllPermissions = permissions.contains(PosixFilePermission.OWNER_READ)
						&& permissions.contains(PosixFilePermission.OWNER_WRITE)
						&& Files.isReadable(path) && Files.isWritable(path);
			}
			else
			{
				// For other attribute kinds, the file itself is asked whether this process may
				// read and write it.
				final File file = path.toFile();
				hasAllPermissions = file.canRead() && file.canWrite();
			}

			// The exception ends Files.walkFileTree and propagates out of the public
			// checkPermissions, so later paths in the set are not checked.
			if (!hasAllPermissions) throw new IOException(path.toString() + " does not have read or write permission.");
		}

		@Override
		public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException
		{
			checkPermissions(file, attrs);
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException
		{
			// An entry whose attributes cannot be read, or a directory that cannot be opened, fails
			// the check like a missing permission.
			throw exc;
		}
	}

	/**
	 * @param rootDir The directory where to start the search for any permission problems
	 */
	public PermissionChecker(final Path rootDir)
	{
		this.rootDir = rootDir;
	}

	public void checkPermissions(Set<Path> paths) throws IOException
	{
		// Depth 0 makes the walk call visitFile for the root alone, so only the root entry is
		// checked here, not its contents.
		Files.walkFileTree(rootDir, new HashSet<FileVisitOption>(0), 0, new PermissionFileVisitor());

		// Each path is walked to full depth without following symbolic links; an empty set leaves
		// only the root check.
		for (Path path : paths)
			Files.walkFileTree(path, new PermissionFileVisitor());
	}

}
