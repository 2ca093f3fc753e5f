package com.drasaro.publicsdk.data

/** Encapsulates information regarding affected container resources.
 * 
 * @param primaryImage a special container image that is considered the primary one
 * @param alternativeImages a collection of specifiers that refer to container images that are also affected (if any)
 */
case class ContainerInfo(primaryImage: ContainerImageSpecifier, alternativeImages: List[ContainerImageSpecifier])
