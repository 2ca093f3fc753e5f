package com.drasaro.publicsdk

import java.io.File
import java.nio.file.{FileSystem, FileSystemAlreadyExistsException, FileSystems, ProviderNotFoundException}
import java.util.Collections
import java.util.zip.{ZipError, ZipException}
import java.net.URI

import com.drasaro.log.Loggable

import scala.util.Try

/** Provides information regarding the output from a tool.
  * @note Non-traditional files, such as zip file systems, will have a hard time supporting [[file]] so
  *       consumers should prefer to use [[zipFileSystem]] if it's available.  Additionally, if file system
  *       resources are opened using [[zipFileSystem]], a ReaderInput
  *       instance must be closed in order to close the underlying ZipFileSystem by calling `close`.
  */
trait ReaderInput extends java.io.Closeable {

  /** The resource reported by the tool as the source of its input data
    *
    * @return a file
    */
  def file: File // TODO: would java.nio.Path be a better choice for this?

  /** A ZipFileSystem if the file could be opened as a ZipFileSystem
    *
    * @note If this property is non-empty and the underlying ZipFileSystem was
    *  created by the current instance of ReaderInput, it belongs to that instance.
    *  Closing the current ReaderInput (by calling `close`) will close the
    *  ZipFileSystem.  For this reason, the caller shouldn't try
    *  to close the underlying ZipFileSystem.
    * @return a ZipFileSystem, if the file could be opened as such
    */
  def zipFileSystem: Option[FileSystem]
}

object ReaderInput {

  class Default(val file: File) extends ReaderInput with Loggable {
    /**
     * Set before the archive is opened so that close() does nothing when zipFileSystem was never
     * read, rather than opening an archive only to close it.
     */
    private var accessedZipFs = false
    private var ownsZipFs = true
    lazy val zipFileSystem: Option[FileSystem] = {
      accessedZipFs = true
      // The "jar:" scheme routes the URI to the zip file system provider.
      val zipUri = URI.create("jar:"+file.toPath.toUri.normalize())
      // Tells the zip provider not to create a new archive if the file is not already one.
      val env = Collections.singletonMap("create", "false")
      try {
        try {
          logger.trace(s"Trying to create a ZipFileSystem for $file")
          Some(FileSystems.newFileSystem(zipUri, env))
        } catch {
          case e: FileSystemAlreadyExistsException =>
            // An existing file system was registered elsewhere, so close() leaves it open.
            ownsZipFs = false
            logger.warn(s"Attempted to create a ZipFileSystem for $file, but one already existed. This may indicate some other code was accessing the file without using the ReaderInput class. Normally, ReaderInput will close the ZipFileSystem it creates, but since it apparently didn't create this one, it also won't close it.", e)
            val fs = FileSystems.getFileSystem(zipUri)
            if (!fs.isOpen) {
              logger.warn(s"Probable error scenario: the existing ZipFileSystem returned for $file was already closed!")
            }
            Some(fs)
        }
      } catch {
        // This outer catch also covers a failure from getFileSystem in the inner handler.
        case e @ (_: UnsupportedOperationException | _: ProviderNotFoundException) =>
          logger.debug(s"Attempted to create a ZipFileSystem for $file but the underlying FileSystemProvider rejected it")
          logger.trace(s"Attempted to create a ZipFileSystem for $file but the underlying FileSystemProvider rejected it", e)
          None
        case e @ (_: ZipError | _: ZipException) =>
          logger.debug(s"Caught zip error while trying to create a ZipFileSystem for $file. This probably means the file had a `.zip` or `.jar` extension but was not actually a file in the ZIP format")
          logger.trace(s"Caught zip error while trying to create a ZipFileSystem for $file. This probably means the file had a `.zip` or `.jar` extension but was not actually a file in the ZIP format", e)
          None
      }
    }
    override def close(): Unit = {
      if (accessedZipFs && ownsZipFs) {
        // Wrapped in Try because a lazy val whose initializer threw runs it again on the next
        // access, and that run may throw again.
        Try(zipFileSystem).toOption.flatten.foreach(_.close)
      }
    }
  }

  /**
   * Generates a ReaderInput for the given file.
   * @param file the file to be contained in the ReaderInput
   * @return a new instance of ReaderInput
   */
  def forFile(file: File): ReaderInput = new Default(file)
}
