/*
 * Creates or attaches to a SparkSession, then wires AWS S3 credentials into its Hadoop
 * configuration. Everything runs in constructor order: the session is built first, then the
 * optional local credential files are scanned. Any keys found are written back into the mutable
 * sessionConfig, the root log level is set to WARN, and the key pair is applied to the s3a, s3n
 * and s3 filesystems. The companion apply returns only the session.
 */
package com.valnelin.configs.spark_redshift.com.typeform.sessions.spark

import com.valnelin.configs.spark_redshift.sessionConfig
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import scala.util.{Failure, Success, Try}

class SetSparkRedshiftContext(config: sessionConfig) {
  @transient lazy val log = Logger.getLogger(getClass.getName)
  val session = {
    // A new session runs locally on all cores with Kryo serialization, and driver memory reuses
    // the executor memory value.
    if (!config.existingSession) {
      log.info(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN CREATING A LOCAL ONE")

      val conf = new SparkConf()
        .setMaster("local[*]")
        .set("spark.executor.memory", config.executorMemory)
        .setAppName("default")
        .set("spark.files.overwrite", "true")
        .set("spark.driver.memory", config.executorMemory)
        .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .registerKryoClasses(config.kryoClassses)
      SparkSession.builder().config(conf).getOrCreate()

    } else {
      log.info(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN ATTACHING TO THE EXISTING")
      // With no config passed, getOrCreate returns the existing session or builds a default one.
      SparkSession.builder().getOrCreate()
    }
  }

  log.warn(s"Try to find aws credentials locally")
  /**
   * Scans each readable file line by line and takes the text after the first "=" from lines naming
   * the access key or secret key. Unreadable paths are printed and skipped. Pairs are prepended,
   * so toMap keeps the earliest match: if files A and B both hold a key, found is [B, A] and A's
   * value wins. The result is None when no sources are given or nothing matched.
   */
  private def getCredentials(possibleSources: Option[List[String]]): Option[Map[String, String]] = {
    possibleSources match {
      case Some(lista) =>
        var found = List.empty[(String, String)]
        lista.foreach { posibleLoc =>
          Try(scala.io.Source.fromFile(posibleLoc)) match {
            case Success(d) =>
              d.getLines.foreach { line =>
                if (line.contains("aws_access_key_id"))
                  found = ("awsKey", line.split("=")(1).trim) :: found
                else if (line.contains("aws_secret_access_key"))
                  found = ("awsSecretKey", line.split("=")(1).trim) :: found
              }
              d.close()
            case Failure(e) => println(e.getMessage)
          }
        }
        if (found.isEmpty) {
          log.warn("No credentials found locally")
          None
        } else {
          Some(found.toMap)
        }
      case None => None
    }
  }
  private val awsLocalCredentials = getCredentials(config.listOfLocalSources)
  awsLocalCredentials match {
    case Some(r) =>
      // Both fields are overwritten from the map, so a file holding only an access key leaves
      // awsSecretKey as None.
      config.awsKey = r.get("awsKey")
      config.awsSecretKey = r.get("awsSecretKey")
    case None =>
  }

  private val rootLogger = Logger.getRootLogger()
  // This changes the level for every logger in the process, not just this class.
  rootLogger.setLevel(Level.WARN)

  (config.awsKey,config.awsSecretKey) match {
    // The filesystem settings are applied only when both key and secret are present.
    case (Some(k),Some(s)) =>
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.access.key", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.secret.key", s)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.experimental.input.fadvise","random")
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsAccessKeyId", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsSecretAccessKey", s)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsAccessKeyId", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsSecretAccessKey", s)

    case _ => log.warn("NO CREDENTIALS FOR AWS S3 HAVE GIVEN!")
  }

}
object SetSparkRedshiftContext{
  //To iniciate the SparkSession as apply method
  def apply(config: sessionConfig):SparkSession = {
    new SetSparkRedshiftContext(config).session
  }
}
