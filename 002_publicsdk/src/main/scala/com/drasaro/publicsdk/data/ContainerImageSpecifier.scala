/*
 * Pairs one image digest and its list of layer strings with zero or more aliases for that image.
 */
package com.drasaro.publicsdk.data

case class ContainerImageSpecifier(
                                    aliases: List[ContainerImageAlias],
                                    digest: String,
                                    layers: List[String]
                                  )
