/*
 * Sealed, so pattern matches over these three image-naming forms are checked for exhaustiveness.
 */
package com.drasaro.publicsdk.data

sealed trait ContainerImageAlias
object ContainerImageAlias {
  case class SimpleName(name: String) extends ContainerImageAlias
  case class ImageUri(uri: String) extends ContainerImageAlias
  /**
   * Only repository is mandatory; every other part may be absent.
   */
  case class Explicit(registryHost: Option[String], registryLabel: Option[String], repository: String, tag: Option[String], layerDigest: Option[String]) extends ContainerImageAlias
}
