/*
 * Declares mutable Spark session settings: optional local sources and AWS keys, executor memory,
 * Kryo classes, and an existing-session flag.
 */
package com.valnelin.configs.spark_redshift

trait sessionConfig {
    var listOfLocalSources:Option[List[String]] = None
    var awsKey: Option[String] = None
    var awsSecretKey: Option[String] = None
    var executorMemory: String
    var kryoClassses: Array[Class[_]]
    var existingSession: Boolean = true

}
