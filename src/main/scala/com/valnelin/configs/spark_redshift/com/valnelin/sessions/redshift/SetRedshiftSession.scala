/*
 * Loads a Redshift source into an optional DataFrame through the session in redshiftConfig,
 * reading eagerly when the class is constructed. The JDBC URL, S3 temp directory and copy options
 * all come from the config. Exactly one of query or table must be set; any other combination logs
 * an error and yields None. The companion apply builds an instance and returns only its data.
 */
package com.valnelin.configs.spark_redshift.com.typeform.sessions.redshift

import com.valnelin.configs.spark_redshift.redshiftConfig
import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame

class GetRedshiftData (conf: redshiftConfig){
  @transient lazy val log = Logger.getLogger(getClass.getName)
  /**
   * Evaluated once at construction, so every access after that reuses the same DataFrame or None.
   */
  val data : Option[DataFrame] = {
    Option(conf.session) match {
      case Some(sess) =>
        (conf.query, conf.table) match {
          // Only a query was given, so the read runs that SQL instead of naming a table.
          case (Some(q),None) =>
            Some(sess.sqlContext
              .read.format(conf.format)
              .option("jdbcdriver", conf.driverName)
              .option("url", s"jdbc:${conf.connexionType}://${conf.databaseCluster}:${conf.databasePort}/${conf.dataBaseName}?user=${conf.redshiftUserName.get}&password=${conf.redshiftUserPassword.get}")
              .option("query", q)
              .option("forward_spark_s3_credentials", true)
              .option("tempdir", s"s3a://${conf.redshiftTempCluster.get}")
              .option("extracopyoptions", conf.region)
              .load()
            )
          // Only a table was given, so the read pulls that whole table; the other options match
          // the query case.
          case (None,Some(t)) =>
            Some(sess.sqlContext
              .read.format(conf.format)
              .option("jdbcdriver", conf.driverName)
              .option("url", s"jdbc:${conf.connexionType}://${conf.databaseCluster}:${conf.databasePort}/${conf.dataBaseName}?user=${conf.redshiftUserName.get}&password=${conf.redshiftUserPassword.get}")
              .option("table", t)
              .option("forward_spark_s3_credentials", true)
              .option("tempdir", s"s3a://${conf.redshiftTempCluster.get}")
              .option("extracopyoptions", conf.region)
              .load()
            )
          case (None,None) =>
            log.error(s"Not query or table has being given to run.")
            None
          // Giving both is rejected rather than preferring one of them.
          case (Some(_),Some(_)) =>
            log.error("Both query and table have been given; only one can run.")
            None
        }
    }
  }
}
object GetRedshiftData {
  def apply(conf: redshiftConfig) : Option[DataFrame] = {
    new GetRedshiftData(conf).data
  }
}
