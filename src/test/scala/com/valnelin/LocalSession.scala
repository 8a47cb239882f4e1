package com.valnelin

import com.valnelin.configs.spark_redshift.sessionConfig
import com.valnelin.configs.spark_redshift.sessions.spark.SetSparkRedshiftContext
import org.apache.spark.sql.SparkSession

/** The standalone session that the jobs share, started the way the library starts it. */
object LocalSession {
  def config(sources: List[String] = Nil): sessionConfig = new sessionConfig {
    var executorMemory: String = "1g"
    var kryoClassses: Array[Class[_]] = Array()
    existingSession = false
    listOfLocalSources = Some(sources)
  }
  lazy val session: SparkSession = SetSparkRedshiftContext(config()).session
}
