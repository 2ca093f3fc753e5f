package com.drasaro.publicsdk

import java.io.{File, FileNotFoundException}

import monix.eval.Task
import monix.tail.Iterant

/** Provides a means for a [[ToolReader]] to request data after starting a [[ToolReaderTask]] */
trait ToolDataProvider[DataTypes] extends java.io.Closeable {

  /** Provides data to a [[ToolReader]]
    * @return an iterator of [[ContextedToolData]]
    */
  def getPrimaryEntries: Iterant[Task, ContextedToolData]

  /** Provides auxiliary data to a [[ToolReader]]
    * @param dataType a value indicating the type of data that is requested
    * @return an optional [[ToolData]] wrapped in a Task
    */
  def get(dataType: DataTypes): Task[Option[ToolData]]

  /** Calls close in a Task */
  def closeT: Task[Unit] = Task.eval(close())
}
object ToolDataProvider {

  def fromSingleFile(file: File): ToolDataProvider[Nothing] = new ToolDataProvider[Nothing] {
    override def getPrimaryEntries: Iterant[Task, ContextedToolData] =
      Iterant[Task].eval {
        // The check runs each time the Iterant is evaluated, not when the provider is built. A
        // missing or unreadable file fails the stream with FileNotFoundException.
        if (!file.exists() || !file.canRead) throw new FileNotFoundException(file.getPath)
        else ContextedToolData.upgradeToolData(ToolData.fromFile(file))
      }

    // No value of Nothing exists, so this can never actually be called.
    override def get(dataType: Nothing): Task[Option[ToolData]] = Task.now(None)

    // Nothing to release, because streams are opened only through each ToolData.
    override def close(): Unit = {}
  }

  /**
   * primaryEntries is by-name, so it is re-evaluated on every getPrimaryEntries call.
   */
  def apply(primaryEntries: => Iterant[Task, ContextedToolData]): ToolDataProvider[Nothing] = new ToolDataProvider[Nothing] {
    override def getPrimaryEntries: Iterant[Task, ContextedToolData] = primaryEntries
    override def get(dataType: Nothing): Task[Option[ToolData]] = Task.now(None)
    override def close(): Unit = {}
  }

  def apply[DataTypes](primaryEntries: => Iterant[Task, ContextedToolData], loadAuxEntry: DataTypes => Task[Option[ToolData]]): ToolDataProvider[DataTypes] = new ToolDataProvider[DataTypes] {
    override def getPrimaryEntries: Iterant[Task, ContextedToolData] = primaryEntries
    override def get(dataType: DataTypes): Task[Option[ToolData]] = loadAuxEntry(dataType)
    override def close(): Unit = {}
  }

}
