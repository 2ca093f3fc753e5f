package com.drasaro.publicsdk

import com.drasaro.publicsdk.data.ToolName
import com.drasaro.publicsdk.ToolReaderError.Type

/** An error that can occur in a tool reader.
  */
case class ToolReaderError(errorType: Type, message: String, tool: Option[ToolName], isFatal: Boolean = true, relatedFiles: List[String] = Nil)
/**
 * Type is sealed, so every error kind lives in this file and a match on errorType can be checked
 * for exhaustiveness. Adding a new kind means updating those matches.
 */
object ToolReaderError {

  /** A type of error capable of being reported in ToolReaderErrors.
    */
  sealed trait Type {

    /** Creates a [[ToolReaderError]] object for a type of error.
      *
      * @param message       text to associate with this error
      * @param tool          the name of the tool (scanner) that produced this error, if available
      * @param isFatal       `true` if this error is considered fatal to the sucessful completion of the tool reader, and `false` otherwise
      * @param relatedFiles  a list of files (if any) that were involved in this error (file paths are relative to the root folder of the tool output)
      * @return a new ToolReaderError object
      */
    def apply(message: String, tool: Option[ToolName], isFatal: Boolean = true, relatedFiles: List[String] = Nil): ToolReaderError =
      // Tags the error with the receiving case object, so ParseError("bad header", None) yields
      // errorType ParseError. The defaults match the case class: fatal unless isFatal = false, and
      // no related files.
      ToolReaderError(this, message, tool, isFatal, relatedFiles)
  }

  /** The supplied tool output has incorrect files/folders.
    */
  case object InputError extends Type

  /** Supplied tool output may have issues, but nonetheless can be parsed.
    */
  case object InputWarning extends Type

  /** The tool finished unsuccessfully (e.g., the scan did not complete).
    */
  case object ExecutionError extends Type

  /** The tool output file is in an unexpected format or structure and cannot be parsed.
    */
  case object ParseError extends Type

  /** The tool output parsed but cannot be processed (e.g., data is missing or incomplete).
    */
  case object ProcessingError extends Type

  /** An error reported when an unhandled exception arises.
    * 
    * This type of error is fatal by default.
    */
  case object UnexpectedError extends Type
}
