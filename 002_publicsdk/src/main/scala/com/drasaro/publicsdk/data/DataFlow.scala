package com.drasaro.publicsdk.data

import scala.collection.mutable.Builder

/**
 * newBuilder keeps nodes in the order they are added and wraps the list in a DataFlow. A builder
 * given no nodes yields a DataFlow with an empty list.
 */
object DataFlow {

	/** Encapsulates information regarding an individual nodes in a data flow. Each node may have nested data flows.
	 * 
	 * @param location the originating location of the node
	 * @param remark an optional remark related to the node (e.g., labels, messages, etc.)
	 * @param nestedFlows the nested data flows within the node (if any)
	 */
	case class Node(location: Location, remark: Option[String] = None, nestedFlows: List[DataFlow])

	/** Makes a builder for data flows.
	 * 
	 * @return a data flow builder
	 */
	def newBuilder: Builder[Node, DataFlow] = List.newBuilder[Node].mapResult(nodes => DataFlow(nodes))
}

/** Encapsulates information regarding a sequence of nodes representing a data flow.
 * 
 * @param nodes a list of nodes
 */
case class DataFlow(nodes: List[DataFlow.Node])
