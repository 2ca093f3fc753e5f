package com.drasaro.publicsdk

import java.io.File
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.FileSystem
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections._
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger

import com.drasaro.log.Loggable
import monix.eval.Task
import monix.tail.Iterant

object ZippedToolDataProvider extends Loggable {

	/** Gets a provider with raw tool data from a zip file
		* @param zipLocation The zip location container
		* @return a raw tool data provider
		*/
	def reader(zipLocation: ReaderInput): ToolDataProvider[Nothing] = new Reader[Nothing](zipLocation, (_: Nothing) => throw new UnsupportedOperationException("Aux data not supported by this ToolDataProvider"))

	/** Gets a provider (with a type-indexed getter) from a zip file
		* @param zipLocation The zip location container
		* @param naming A function that converts a DataType instance into a unique string
		* @tparam DataTypes A (usually sealed) trait used to getting auxiliary data from the provider
		* @return a tool data provider
		*/
	def reader[DataTypes](zipLocation: ReaderInput, naming: DataTypes => String): ToolDataProvider[DataTypes] = new Reader(zipLocation, naming)

	/** Creates a zip file that contains a tool data provider's data
		* @param source A tool data provider whose data is stored in a zip file
		* @param zipLocation The zip location container
		* @param metadata Data that is written to a properties file in the zip file (optional)
		* @return a provider with raw tool data
		*/
	def writer(source: ToolDataProvider[Nothing], zipLocation: File, metadata: Map[String, String] = Map.empty): ToolDataProvider[Nothing] = new Writer[Nothing](source, zipLocation, (_: Nothing) => throw new UnsupportedOperationException("Aux data not supported by this ToolDataProvider"), metadata)

	/** Creates a zip file that contains a tool data provider's data
		* @param source A tool data provider whose data is stored in a zip file
		* @param zipLocation The zip location container
		* @param naming A function that converts a DataType instance into a unique string
		* @param metadata Data that is written to a properties file in the zip file (optional)
		* @tparam DataTypes A (usually sealed) trait used to getting auxiliary data from the provider
		* @return a tool data provider
		*/
	def writerT[DataTypes](source: ToolDataProvider[DataTypes], zipLocation: File, naming: DataTypes => String, metadata: Map[String, String] = Map.empty): ToolDataProvider[DataTypes] = new Writer(source, zipLocation, naming, metadata)

	/** A tool data provider implementation that reads data from a zip file
		* @param zipLocation A zip file container
		* @param naming A function that converts a DataType instance into a unique string
		* @tparam DataTypes A (usually sealed) trait used to getting auxiliary data from the provider
		*/
	class Reader[DataTypes](zipLocation: ReaderInput, naming: DataTypes => String)
		extends ToolDataProvider[DataTypes] with NamingConventions {

		protected lazy val zipFS: FileSystem = zipLocation.zipFileSystem.getOrElse(
			throw new IllegalArgumentException(s"Could not get a zip FileSystem for ${zipLocation.file}"))

		override def close(): Unit = {
			// no-op
		}

		/**
		 * evalOnce reads the props file at most once and shares that result with every run of the
		 * task.
		 */
		protected val loadPropsTask: Task[Properties] = Task.evalOnce {
			loadProps
		}

		def loadProps: Properties = {
			import java.nio.file.Files.{exists, newInputStream}

			if (!exists(propsPath)) throw new java.io.FileNotFoundException(s"${propsPath.toString}")

			val propsContent = newInputStream(propsPath)
			try {
				val props = new Properties
				props.load(propsContent)
				props
			} finally {
				propsContent.close()
			}
		}

		protected val getNumPrimaryInputs: Task[Int] = loadPropsTask.map(props => {
			val rawNum = props.getProperty(numInputsProp)
			if (rawNum == null) throw new NoSuchElementException(s"Missing expected props entry: '$numInputsProp'")
			// A non-numeric value fails here with NumberFormatException.
			rawNum.toInt
   	})

		override def getPrimaryEntries: Iterant[Task, ContextedToolData] =
			Iterant.liftF(getNumPrimaryInputs).flatMap(numPrimaryInputs =>
				Iterant[Task].range(0, numPrimaryInputs).mapEval(inputIndex =>
					Task.eval {
						val path = getDataPath(inputIndex)

						// Every index below the recorded count must have a file; a gap fails the
						// stream rather than being skipped.
						if (!Files.exists(path))
							throw new java.io.FileNotFoundException(s"Missing the expected <$path> file from $zipLocation")

						ToolData.fromPath(path).inContext(path.toString)
					}))

		override def get(dataType: DataTypes): Task[Option[ToolData]] = Task.eval {
			val path = getAuxPath(naming(dataType))
			// A missing aux entry means the data was never saved, so it yields None rather than an
			// error.
			if (Files.exists(path)) Some(ToolData.fromPath(path)) else None
		}
	}

	/** Wraps a Tool Data Provider while also writing its tool data to a zip file
		* @param innerProvider The wrapped provider
		* @param zipLocation A zip file container
		* @param naming A function that converts a DataType instance into a unique string
		* @param metadata A set of metadata that is saved in a properties file named '.props' in the zip file
		* @tparam DataTypes A (usually sealed) trait used to getting auxiliary data from the provider
		*/
	class Writer[DataTypes](innerProvider: ToolDataProvider[DataTypes], zipLocation: File, naming: DataTypes => String, metadata: Map[String, String])
		extends ToolDataProvider[DataTypes] with NamingConventions {

		protected lazy val zipFS: FileSystem = getOrCreateZipFS(zipLocation)

		override def close(): Unit = {
			innerProvider.close()
			// The inner provider is closed first; closing the zip FileSystem is what flushes the
			// written entries to the file.
			zipFS.close()
		}

	 	protected val primaryCounter = new AtomicInteger(0)
		/**
		 * getAndIncrement hands out 0, 1, 2… so each saved primary entry gets its own file,
		 * matching the indexes Reader later reads.
		 */
		protected val nextPrimaryCount: Task[Int] = Task.eval(primaryCounter.getAndIncrement())

		protected def savePrimaryEntry(ctd: ContextedToolData): Task[ContextedToolData] = {
			// The counter is taken before copying, so the index order follows the order in which
			// entries are saved.
			nextPrimaryCount.asyncBoundary.map { counter =>
				logger.debug(s"Copying ToolData from inner provider into a zip entry as primary entry #$counter")
				val path = ensureWriteable(getDataPath(counter))

				ctd.toolData.bracket { content =>
					logger.debug(s"About to copy some primary tool data...")
					// Files.copy without REPLACE_EXISTING fails if the entry already exists, so
					// each counter value must be used once.
					val numBytesCopied = Files.copy(content, path)
					logger.debug(s"Copied $numBytesCopied into ${path.toUri}")
				}
				ToolData.fromPath(path).inContext(path.toString)
			}
		}

		override lazy val getPrimaryEntries: Iterant[Task, ContextedToolData] = {
			val handleInnerEntries = Task.defer {
				// Memoized so the inner provider is drained and the zip written only once, however
				// many times the entries are iterated; the props file is written only after every
				// entry is copied.
				innerProvider.getPrimaryEntries.mapEval(savePrimaryEntry).toListL.map { storedEntries =>
					logger.debug("Writing props file for zipped version of wrapped tool data provider")
					val props = new Properties
					// Three stored entries give "3", which Reader turns into indexes 0 to 2.
					props.setProperty(numInputsProp, storedEntries.size.toString)
					metadata.foreach { case(k, v) =>
						// The count key is reserved; letting metadata override it would make
						// Reader expect the wrong number of entries.
						if (k != numInputsProp) props.setProperty(k, v) else
							logger.warn(s"Ignoring metadata key '$numInputsProp' because it is reserved")
					}
					val propsOut = Files.newOutputStream(propsPath)
					try props.store(propsOut, null)
					finally propsOut.close()

					storedEntries
				}
			}.memoize

			// Entries are emitted only after the whole inner stream has been saved, so a consumer
			// never sees a partial zip.
			Iterant.liftF(handleInnerEntries).flatMap(xs => Iterant[Task].fromList(xs))
		}

		protected val auxLoadCache = new java.util.concurrent.ConcurrentHashMap[DataTypes, Task[Option[ToolData]]]

		override def get(dataType: DataTypes): Task[Option[ToolData]] = {
			val lazyGetTask = getAndSaveAux(dataType).memoize
			// Concurrent callers for the same key share the first cached task, so each aux entry
			// is copied at most once; later lazyGetTask values are discarded unrun.
			val existingGetTask = auxLoadCache.putIfAbsent(dataType, lazyGetTask)

			if (existingGetTask != null) existingGetTask else lazyGetTask
    }

		protected def getAndSaveAux(dataType: DataTypes): Task[Option[ToolData]] = Task.defer {
			innerProvider.get(dataType).map {
				case Some(loadedData) =>
					logger.trace(s"Got some data for $dataType, now saving it")
					val path = ensureWriteable(getAuxPath(naming(dataType)))

					loadedData.bracket { content =>
						Files.copy(content, path)
					}

					Some(ToolData.fromPath(path))
				case None =>
					logger.trace(s"Acknowledging innerProvider.get($dataType) returned None")
					None
			}
		}

		private def getOrCreateZipFS(zipLocation: File): FileSystem = {
			// A file at /tmp/a.zip gives the URI jar:file:/tmp/a.zip; "create" makes the zip if it
			// is absent.
			val zipUri = URI.create("jar:" + zipLocation.toPath.toUri.normalize())

			try {
				logger.trace(s"Trying to getOrCreate a ZipFileSystem at $zipLocation")
				FileSystems.newFileSystem(zipUri, singletonMap("create", "true"))
			}
			catch {
				case _:FileSystemAlreadyExistsException =>
					logger.warn(s"There is already a FileSystem at $zipLocation, which means it probably wasn't properly closed earlier")
					// The existing FileSystem is returned even if it is already closed, in which
					// case later writes fail.
					val fs = FileSystems.getFileSystem(zipUri)
					if (!fs.isOpen) logger.warn(s"Probable race condition: another ZipFileSystem was already created and closed while we were trying to create one at $zipLocation")
					fs
			}
		}
	}

	protected trait NamingConventions {

		protected def zipFS: FileSystem

		protected def propsPath: Path = zipFS.getPath("/.props")
		protected def getDataPath(index: Int): Path = zipFS.getPath(s"/primary_$index.data")
		/**
		 * A naming result of "foo" maps to /aux/foo.data, so naming must give distinct strings.
		 */
		protected def getAuxPath(auxPath: String): Path = zipFS.getPath(s"/aux/$auxPath.data")

		protected def ensureWriteable(path: Path): Path = {
			val parent = path.getParent
			// Creates the /aux directory before the first aux entry is written.
			if (parent != null) Files.createDirectories(parent)
			path
	  }

		protected def numInputsProp = "tool-data-provider.num-primary-inputs"
	}
}
