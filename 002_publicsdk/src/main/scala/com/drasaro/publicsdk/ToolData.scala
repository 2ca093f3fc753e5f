package com.drasaro.publicsdk

import cats.effect.{Resource, Sync}

import java.io._
import java.nio.file.{Files, Path}

/** A ToolData object represents data loaded by a ToolReader
  * and sent to Code Dx, or data loaded by Code Dx and sent
  * to a ToolReader.
  */
sealed trait ToolData {
  def open: InputStream
  /**
   * The stream is closed even if f throws.
   */
  def bracket[T](f: InputStream => T): T = {
    val stream = open
    try {
      f(stream)
    }
    finally {
      stream.close()
    }
  }

  /** Represents the opening and closing of the input stream as a Resource.
    * Equivalent to `Resource.fromAutoCloseable(Sync[F].delay(toolData.open))`
    */
  def resource[F[_]: Sync]: Resource[F, InputStream] = Resource.fromAutoCloseable(Sync[F].delay(open))

  /** Wraps this ToolData in a ContextedToolData with the specified
    * context path segments, in the order given.
    */
  def inContext(pathSegments: String*): ContextedToolData = new ContextedToolData(this, pathSegments.toList)

  /**
   * Reads the whole stream into memory as UTF-8.
   */
  def unsafeReadToString: String = bracket { instr =>
    val in = new InputStreamReader(instr, "UTF-8")
    val out = new StringBuilder
    val buf = new Array[Char](1024)
    var numRead = 0
    // numRead starts at 0, so the first append adds nothing. At end of stream read returns -1,
    // which ends the loop before any further append.
    while(numRead >= 0) {
      out.appendAll(buf, 0, numRead)
      numRead = in.read(buf, 0, buf.length)
    }
    out.result
  }
}
object ToolData {

  def apply(opener: () => InputStream): ToolData = new ToolData {
    override def open: InputStream = opener()
  }

  def fromText(text: String): ToolData = ToolData(() => new ByteArrayInputStream(text.getBytes("utf-8")))

  def fromFile(file: File): ToolData = ToolData(() => new FileInputStream(file))

  def fromPath(path: Path): ToolData = ToolData(() => Files.newInputStream(path))

  /** Creates a ToolData instance with an open function that
    * can only be called once without throwing an exception.
    */
  def fromSingleUseStream(stream: => InputStream): ToolData = {
    // compareAndSet lets exactly one caller, even under concurrent calls, evaluate the by-name
    // stream. Every later call throws.
    val accessed = new java.util.concurrent.atomic.AtomicBoolean(false)
    ToolData(() =>
      if (accessed.compareAndSet(false, true)) stream
      else throw new IllegalAccessException("ToolData.fromSingleUseStream content was accessed multiple times")
    )
  }
}
