/*
 * Obtains a Spark session from a sessionConfig and prepares it for S3 access. Construction first
 * reuses or builds the session, then lowers root logging to WARN and copies the AWS key pair into
 * the Hadoop configuration under the s3a, s3n and s3 property names.
 */
package com.valnelin.connections.spark

import com.valnelin.configs.sessionConfig
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

class SetSparkRedshiftContext(config: sessionConfig) {

  // Reuse the active session if there is one, otherwise build a local one
  val sqlContext: SparkSession = {
    // An active session is returned as is, so the memory, master and Kryo settings below apply
    // only when none exists.
    SparkSession.getActiveSession match {
      case None =>
        val conf = new SparkConf()
          .setMaster("local[*]")
          .set("spark.executor.memory", config.executorMemory)
          .setAppName("default")
          .set("spark.files.overwrite", "true")
          .set("spark.driver.memory", config.executorMemory)
          .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
          .registerKryoClasses(config.kryoClassses)
        SparkSession.builder.config(conf).getOrCreate
      case Some(session) => session
    }
  }

  private val rootLogger = Logger.getRootLogger
  rootLogger.setLevel(Level.WARN)
  // These writes change the Hadoop configuration of whichever session was chosen above, including
  // a reused one.
  sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.access.key", config.awsKey)
  sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.secret.key", config.awsSecretKey)
  sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsAccessKeyId", config.awsKey)
  sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsSecretAccessKey", config.awsSecretKey)
  sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsAccessKeyId", config.awsKey)
  sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsSecretAccessKey", config.awsSecretKey)

}
