package com.drasaro.publicsdk.data

import java.time.ZonedDateTime

/** Defines a single comment made by a tool or tool-integrated human.
  *
  * @param sourceTool the name of the tool that either emitted this comment or that requested it from a human
  * @param time the time that this comment was created
  * @param commenter if a tool-integrated human wrote this comment, their name
  * @param content the contents of the comment
  */
case class ToolComment(
	sourceTool: ToolName,
	time: Option[ZonedDateTime],
	commenter: Option[String],
	content: String)
