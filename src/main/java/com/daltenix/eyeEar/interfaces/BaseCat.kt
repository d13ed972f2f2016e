/*
 * Declares a nullable integer catType for implementing types to expose.
 */
package com.daltenix.eyeEar.interfaces

interface BaseCat {
    val catType: Int?
}
