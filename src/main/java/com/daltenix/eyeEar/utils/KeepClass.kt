package com.daltenix.eyeEar.utils

/** Marks public API and wire types whose names must survive shrinking. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class KeepClass
