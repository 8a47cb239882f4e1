/*
 * Holds one named list of values that prints as space-separated text.
 */
package com.valnelin.spark.utils

case class OneStat[T](name: String, value: List[T]) {

  override def toString: String =
    value.map(_.toString).mkString(" ")
}
