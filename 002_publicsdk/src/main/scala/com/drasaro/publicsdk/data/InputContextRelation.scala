package com.drasaro.publicsdk.data

// A path of nested names; `identity` is the empty path, and `/` (or `nested`) appends one name.
case class InputContextRelation(nestedPath: List[String]) {
  def / (innerPath: String) = nested(innerPath)

  def nested(innerPath: String): InputContextRelation =
    // Appending copies the list, leaving this relation unchanged; cost grows with path length.
    InputContextRelation(nestedPath :+ innerPath)
}

object InputContextRelation {
  def identity: InputContextRelation = InputContextRelation(List.empty[String])
}
