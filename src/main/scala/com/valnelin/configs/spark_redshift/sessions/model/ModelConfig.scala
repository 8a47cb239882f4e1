/*
 * Builds a model's Typesafe Config once, at construction, from the settings passed in. Local paths
 * that exist are parsed, and the first one in list order wins. With no paths, or none on disk, the
 * AWS CLI copies the config from the bucket into a temporary file in the working directory, which
 * is then parsed. Try absorbs delete and copy failures, so parsing is still reached.
 */
package com.valnelin.configs.spark_redshift.sessions.model

import java.io.File
import com.valnelin.configs.spark_redshift.{modelConfig => baseModel}
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.log4j.Logger
import scala.util.Try
import sys.process._
class ModelConfig(conf: baseModel){
  @transient lazy val log = Logger.getLogger(getClass.getName)
  private val currentDirectory: String = new File(".").getCanonicalPath

  private def extractConfig(configPath: String) = {
    if (new File(configPath).exists()) {
      Some(ConfigFactory.parseFile(new File(configPath)))
    }else{
      None
    }
  }

  // Local sources are tried first; otherwise model.conf is downloaded from S3 into the working directory
  val configFile: Option[Config]  =
    if(conf.listOflocalsources.isEmpty){
      // Deleting the old temporary file first stops a failed copy from leaving an earlier config
      // to be parsed.
      Try(better.files.File(s"${currentDirectory}/model.conf.tmp").delete())
      log.warn(s"aws s3 cp s3://${conf.configBucket}/configs/model.conf ${currentDirectory}/model.conf.tmp")
      Try(
        Seq("aws", "s3", "cp", s"s3://${conf.configBucket}/configs/model.conf", s"${currentDirectory}/model.conf.tmp").!!
      )
      Some(ConfigFactory.parseFile(new File(s"${currentDirectory}/model.conf.tmp")))
    }else if(conf.listOflocalsources.nonEmpty) {
      log.warn(s"Trying to get the credentials from local source")
      val possibleConfigs = conf
        .listOflocalsources
        .map(pos => extractConfig(pos))
      // List order decides the result: with paths a.conf and b.conf where only b.conf exists,
      // b.conf's config is returned.
      if (possibleConfigs.map(_.isDefined).filter(b => b).nonEmpty) {
        possibleConfigs.filter(_.isDefined).head
      } else {
        Try(better.files.File(s"${currentDirectory}/model.conf.tmp").delete())
        log.warn(s"aws s3 cp s3://${conf.configBucket}/configs/model.conf ${currentDirectory}/model.conf.tmp")
        Try(
          Seq("aws", "s3", "cp", s"s3://${conf.configBucket}/configs/model.conf", s"${currentDirectory}/model.conf.tmp").!!
        )
        Some(ConfigFactory.parseFile(new File(s"${currentDirectory}/model.conf.tmp")))
      }

    }else{
      None
    }

}
object ModelConfig {
  def apply(conf: baseModel): ModelConfig =
    new ModelConfig(conf)
}
