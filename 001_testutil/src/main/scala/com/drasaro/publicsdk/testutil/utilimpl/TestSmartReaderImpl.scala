/*
 * Turns tool data or a raw stream into a character Reader for tests, decoding with the options'
 * default charset, or UTF-8 when none is set.
 */
package com.drasaro.publicsdk.testutil.utilimpl

import java.io.{InputStream, InputStreamReader, Reader}
import java.nio.charset.Charset

import cats.effect.{Resource, Sync}
import com.drasaro.publicsdk.ToolData
import com.drasaro.publicsdk.util.SmartReader

object TestSmartReaderImpl extends SmartReader {
	private def getCharset(options: SmartReader.Options): Charset =
		options.defaultCharset.getOrElse(Charset.forName("UTF-8"))

	/**
	 * The Reader lives inside the ToolData resource, so it must not be used after that resource is
	 * released.
	 */
	def read[F[_]](in: ToolData, options: SmartReader.Options)(implicit sync: Sync[F]): Resource[F, Reader] =
		in.resource map { new InputStreamReader(_, getCharset(options)) }

	/**
	 * No resource handling here, so closing the stream is left to the caller.
	 */
	def readOnce(in: InputStream, options: SmartReader.Options): Reader =
		new InputStreamReader(in, getCharset(options))
}
