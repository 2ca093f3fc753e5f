package com.drasaro.publicsdk.data

/** Contains types that pertain to analyzing the source code of an analyzed project.
  */
object SourceAnalysis {

	/** Maps a key derived from an entity reference to a list of entities that match the same entity reference.
	  */
	type LookupMap = Map[HierarchyPath, List[SourceEntity]]

	/** Defines a hierarchical path that consists of a list of string segments. The last segment
	  * is the entity itself, preceding segments define that entity's ancestors.
	  *
	  * @param segments the segments of the hierarchy path
	  */
	case class HierarchyPath(segments: List[String])

	/** Defines a source entity (like a class, namespace, etc.) and its location.
	  *
	  * @param name the entity's fully qualified name
	  * @param filename the name of the file where the entity is located
	  * @param lines the start and end lines of the entity in the file
	  * @param argumentTypes the entity's parameter types (method symbols only)
	  */
	case class SourceEntity(name: String, filename: String, lines: LocationRange, argumentTypes: List[String]) {

		/** Converts the source entity into a non-normalized bug location for the entity's file and line range.
		  */
		def toLocation: Location.NonNormalized = Location(PathType.File, filename, Some(lines))
	}
}
