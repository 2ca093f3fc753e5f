package com.drasaro.publicsdk.util

import java.io.{InputStream, Reader}
import java.nio.charset.Charset

import cats.effect.{Resource, Sync}
import com.drasaro.publicsdk.ToolData

import scala.language.higherKinds

/** Opens tool data as text.
  */
trait SmartReader {
	def read[F[_]](in: ToolData, options: SmartReader.Options)(implicit sync: Sync[F]): Resource[F, Reader]
	def readOnce(in: InputStream, options: SmartReader.Options): Reader
}

object SmartReader {
	/** @param defaultCharset the charset to read in, where the reader has no better knowledge */
	case class Options(defaultCharset: Option[Charset])
}
