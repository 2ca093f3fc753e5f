package com.drasaro.publicsdk.data

import cats.Inject
import com.drasaro.util.syntax.caseInsensitive._

/** Indicates the type of a path. */
sealed trait PathType
object PathType {

  /** Indicates a file-based location within the filesystem. */
  final case object File extends PathType

  /** Indicates a Universal Resource Locator (URL). */
  final case object Url extends PathType

  /** Indicates a logical location within an application. e.g., a fully qualified dotted path. */
  final case object Logical extends PathType

  /** Provides a bidirectional mapping between the [[PathType]] data type and pathType key word strings. */
  object AsKeyword extends Inject[PathType,String] {
    /**
     * Adding a PathType case requires a new keyword here, in prj, and in Location.apply.
     */
    def inj: PathType => String = {
      case File => "file"
      case Url => "url"
      case Logical => "logical"
    }

    /**
     * A string that matches none of the three ci patterns yields None instead of throwing.
     */
    def prj: String => Option[PathType] = {
      case ci"file" => Some(File)
      case ci"url" => Some(Url)
      case ci"logical" => Some(Logical)
      case _ => None
    }
  }

}
