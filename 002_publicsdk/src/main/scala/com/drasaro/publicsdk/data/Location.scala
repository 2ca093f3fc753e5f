package com.drasaro.publicsdk.data

/** Location data type.
  *
  * A Location generally represents one location associated with a Finding.
  */
sealed trait Location {
  def pathType: PathType
  def path: String
  def line: Option[LocationRange]
  def column: Option[LocationRange]
  def isNormalized: Boolean
}

object Location {

  def apply(pathType: PathType,
            path: String,
            line: Option[LocationRange] = None,
            column: Option[LocationRange] = None): NonNormalized =
    // The match covers every PathType case. For Url, any line and column given here are dropped,
    // because Url takes only a path.
    pathType match {
      case PathType.File    => File(path,line,column)
      case PathType.Url     => Url(path)
      case PathType.Logical => Logical(path,line,column)
    }

  sealed trait NonNormalized extends Location {
    def isNormalized = false
    /**
     * Normalized accepts only a NonNormalized base, so a location is wrapped at most once. Its
     * path, line and column stay exactly as in the base.
     */
    def asNormalized: Normalized = Normalized(this)
  }

  /**
   * Every field is read from base, so only isNormalized differs from the wrapped location.
   */
  case class Normalized(base: NonNormalized) extends Location {
    def pathType = base.pathType
    def path = base.path
    def line = base.line
    def column = base.column
    def isNormalized = true
  }

  /** File-based location within the filesystem.
    *
    * @param path Path to the file.
    * @param line Line range.
    * @param column Column range.
    */
  case class File(path: String,
                  line: Option[LocationRange] = None,
                  column: Option[LocationRange] = None) extends NonNormalized {
    def pathType = PathType.File
  }

  /** Universal Resource Locator (URL); it has no line or column.
    *
    * @param path Full URL.
    */
  case class Url(path: String) extends NonNormalized {
    def pathType = PathType.Url
    def line = None
    def column = None
  }

  /** Logical location within an application.
    *
    * @param path Fully qualified dotted path, ex: "com.companyname.projectname.service.account".
    * @param line Line range.
    * @param column Column range.
    */
  case class Logical(path: String,
                     line: Option[LocationRange] = None,
                     column: Option[LocationRange] = None) extends NonNormalized {
    def pathType = PathType.Logical
  }

}
