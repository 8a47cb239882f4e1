/*
 * Loads a Redshift table or query result into a Spark DataFrame, and does all of this work while
 * the object is being constructed. It first resolves credentials into a private value. It reads
 * them from the listed local files, or copies a file from S3 with the aws command line, then
 * parses it with xtractCredentials. If credentials exist and exactly one of query or table is set,
 * it builds a reader whose JDBC URL carries the user and password, and stores the frame in data.
 * Callers read data after construction.
 */
package com.valnelin.configs.spark_redshift.sessions.redshift

import java.io.File

import scala.io.Source
import scala.sys.process._
import scala.util.Try
import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame
import com.valnelin.configs.spark_redshift.redshiftConfig

class GetRedshiftData(conf:redshiftConfig, query:Option[String] = None, table:Option[String] = None ){
  /**
   * Lazy, so the logger is created when the credentials block first logs during construction;
   * transient keeps it out of serialized instances.
   */
  @transient lazy val log = Logger.getLogger(getClass.getName)
  /**
   * Declared before credentials because class values initialize in textual order, and the
   * credentials block reads this path during construction.
   */
  private val currentDirectory = new File( "." ).getCanonicalPath

  // Local sources are tried first; otherwise the credentials file is copied from S3 and removed there afterwards.
  private val credentials:Option[RedshiftCredentials] = {
    var cred:Option[RedshiftCredentials] = None
    if(conf.listOflocalsources.isEmpty){
      log.warn("Not local credentials file provided.")
      // Removing any stale temporary copy first means a failed S3 copy leaves no old file for
      // xtractCredentials to parse.
      Try(better.files.File(s"$currentDirectory/redshiftCredentials.txt.tmp").delete())
      log.warn(s"aws s3 cp s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt $currentDirectory/redshiftCredentials.txt.tmp" )
      // The !! call throws on a non-zero exit status and Try discards that. A failed copy then
      // shows only as false in the next log line and as None from parsing.
      Try(s"aws s3 cp s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt $currentDirectory/redshiftCredentials.txt.tmp" !!)
      log.warn(s"Successfully retrieved redshift credentials : ${new File(s"$currentDirectory/redshiftCredentials.txt.tmp").exists()}")
      cred = xtractCredentials(s"$currentDirectory/redshiftCredentials.txt.tmp")
      log.warn(s"aws s3 rm s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt" )
      Try(s"aws s3 rm s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt" !!)
    }else if(conf.listOflocalsources.nonEmpty){
      log.warn("Trying to get the credentials from local source")
      val possibleCred = conf.listOflocalsources.map{pos=>
        xtractCredentials(pos)
      }
      // True when at least one local file parsed; the next step takes the first such result in
      // list order.
      if(possibleCred.map{x=>x.isDefined}.filter(f => f).nonEmpty){
        log.warn("Reading the redshift credentials from local file provided")
        cred = possibleCred.filter(_.isDefined).head
      }else{
        log.warn(s"Couldn't read credentials from any of the local files : ${conf.listOflocalsources.mkString(",")}")
        Try(better.files.File(s"$currentDirectory/redshiftCredentials.txt.tmp").delete())
        log.warn(s"aws s3 cp s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt $currentDirectory/redshiftCredentials.txt.tmp" )
        Try(s"aws s3 cp s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt $currentDirectory/redshiftCredentials.txt.tmp" !!)
        log.warn(s"Successfully retrieved redshift credentials : ${new File(s"$currentDirectory/redshiftCredentials.txt.tmp").exists()}")
        cred = xtractCredentials(s"$currentDirectory/redshiftCredentials.txt.tmp")
        log.warn(s"aws s3 rm s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt" )
        Try(s"aws s3 rm s3://${conf.credentialsBucket}/configs/redshiftCredentials.txt" !!)
      }
    }
    cred
  }

  /**
   * Returns None only when the file is absent. An existing file lacking any of the three keys
   * throws when indexing the empty filter result, and that exception escapes the constructor.
   */
  private def xtractCredentials(credentialFile:String):Option[RedshiftCredentials] = {
    log.warn(s"Trying to read credentials form file :$credentialFile")
    if(new File(credentialFile).exists()){
      log.warn("File exist , reading the information ... ")
      val redshiftSource = Source.fromFile(credentialFile)
      val redshiftCred= try redshiftSource.getLines().toList finally redshiftSource.close()
      // Value after "=", with its last character dropped and quotes removed
      val redshiftUserName = redshiftCred.filter(line => line.contains("REDSHIFT_USERNAME"))(0).split("=")(1).reverse.tail.reverse.replace("\"","")
      // The limit of 2 keeps everything after the first "=", so REDSHIFT_PASSWORD="ab=c"; yields
      // ab=c, whereas the username and bucket splits stop at a second "=".
      val redshiftUserPassword = redshiftCred.filter(line => line.contains("REDSHIFT_PASSWORD"))(0).split("=", 2)(1).reverse.tail.reverse.replace("\"","")
      val redshiftBucket = redshiftCred.filter(line => line.contains("REDSHIFT_BUCKET"))(0).split("=")(1).reverse.tail.reverse.replace("\"","")
      log.warn(s"Credentials retrieved for : $redshiftUserName - $redshiftBucket")
      Some(RedshiftCredentials(redshiftUserName,redshiftUserPassword,redshiftBucket))
    }
    else{
        None
      }
  }

  /**
   * Stays None when credentials are missing or the query/table pair is invalid; otherwise it holds
   * the loaded frame.
   */
  var data:Option[DataFrame] = None
  log.info(s"${query}")
  log.info(s"${table}")
  // Runs as part of the constructor, so the reader is built as soon as the object is created.
  credentials match {
    case None =>
      log.error("COULDN'T GET CREDENTIALS FOR REDSHIFT . NO DATA HAS BEEN RETRIEVED")
    case Some(cred) =>

      (query,table) match {
        // Query read; tempdir joins the main bucket with the REDSHIFT_BUCKET value held in
        // tempCluster as the connector's temporary S3 location.
        case (Some(q),None) =>
          log.info(s"Running : $q")
          data = Some(
            conf.session.sqlContext.read
              .format(conf.format)
              .option("jdbcdriver", conf.driverName)
              .option("url", s"jdbc:${conf.connexionType}://${conf.databaseCluster}:${conf.databasePort}/${conf.dataBaseName}?user=${cred.username}&password=${cred.password}")
              .option("query", q)
              .option("forward_spark_s3_credentials",true)
              .option("tempdir",s"s3a://${conf.mainBucket}/${cred.tempCluster}")
              .option("extracopyoptions",conf.region)
              .load()
          )
        // Same reader as the query case, but naming a table instead.
        case (None,Some(t)) =>
          log.info(s"Running : $t")
          data = Some(
            conf.session.sqlContext.read
              .format(conf.format)
              .option("jdbcdriver", conf.driverName)
              .option("url"       , s"jdbc:${conf.connexionType}://${conf.databaseCluster}:${conf.databasePort}/${conf.dataBaseName}?user=${cred.username}&password=${cred.password}")
              .option("table",t)
              .option("forward_spark_s3_credentials",true)
              .option("tempdir",s"s3a://${conf.mainBucket}/${cred.tempCluster}")
              .option("extracopyoptions",conf.region)
              .load()
          )
        case (None,None) =>
          log.error("Not query or table has being given to run.")
          data = None
        case (Some(_),Some(_)) =>
          log.error("Both query and table have been given; only one can run.")
          data = None
      }
  }

  /**
   * tempCluster holds the REDSHIFT_BUCKET value read from the credentials file.
   */
  case class RedshiftCredentials(username:String , password:String , tempCluster:String)
}

object GetRedshiftData {
  /**
   * Factory with the same defaults; pass exactly one of query or table, or data stays None.
   */
  def apply(conf: redshiftConfig,query:Option[String] = None,table:Option[String] = None): GetRedshiftData = new GetRedshiftData(conf,query,table)
}
