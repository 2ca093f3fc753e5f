package com.drasaro.publicsdk.data

/** A software component that a tool found.
  *
  * @param matchType how closely the component was matched
  */
case class Component(
	name: String,
	version: Option[String],
	forge: Option[String],
	identifier: Option[String],
	packageUrl: Option[String],
	matchType: MatchType
)
