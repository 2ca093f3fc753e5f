/*
 * Sealed, covariant tags whose type parameter marks a result type: Nothing for Empty,
 * SourceAnalysis.LookupMap for CSharpSourceAnalysis.
 */
package com.drasaro.publicsdk

import com.drasaro.publicsdk.data.SourceAnalysis

sealed trait ToolReaderPrerequisite[+T]
object ToolReaderPrerequisite {
  case object Empty extends ToolReaderPrerequisite[Nothing]

  case object CSharpSourceAnalysis extends ToolReaderPrerequisite[SourceAnalysis.LookupMap]
}
