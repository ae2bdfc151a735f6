/*
 * Empties a directory tree for Files.walkFileTree: each file is deleted when visited and each
 * directory once its contents are gone, so no directory is non-empty when deleted, and the given
 * root is left in place.
 */
package de.callalor.application.update.applicationpart.io;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes every file and folder below the given root directory and keeps the root directory itself.
 */
public class DeleteFileVisitor extends SimpleFileVisitor<Path>
{

	private final Path rootDir;

	public DeleteFileVisitor(final Path rootDir)
	{
		this.rootDir = rootDir;
	}

	@Override
	public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException
	{
		Files.delete(file);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException
	{
		// A directory that could not be fully listed ends the walk here instead of being deleted.
		if (exc != null) throw exc;
		if (!dir.equals(rootDir)) Files.delete(dir);
		return FileVisitResult.CONTINUE;
	}

}
