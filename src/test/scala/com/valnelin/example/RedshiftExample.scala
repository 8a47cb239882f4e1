/*
 * Makes one full pass: starts a new Spark session, queries the database with the first argument,
 * shows the rows, and prints the model configuration if one is found. It then writes the row count
 * and the column names as stats. Bucket names, host and port come from environment variables, with
 * fixed fallbacks.
 */
package com.valnelin.example

import com.typesafe.config.ConfigRenderOptions
import com.valnelin.configs.spark_redshift.{modelConfig, redshiftConfig, sessionConfig}
import com.valnelin.configs.spark_redshift.sessions.model.ModelConfig
import com.valnelin.configs.spark_redshift.sessions.redshift.GetRedshiftData
import com.valnelin.configs.spark_redshift.sessions.spark.SetSparkRedshiftContext
import com.valnelin.spark.utils.{OneStat, Stats}
import org.apache.spark.sql.SparkSession

/**
  * Runs the library's jobs once: RedshiftExample "SQL query" [stats file]. The README says how to
  * prepare the table, the credentials file and model.conf, and names the settings read from the
  * environment.
  */
object RedshiftExample {
  def main(args: Array[String]): Unit = {
    val env = sys.env
    val spark = SetSparkRedshiftContext(new sessionConfig {
      var executorMemory: String = "1g"
      var kryoClassses: Array[Class[_]] = Array()
      existingSession = false
    }).session

    val data = GetRedshiftData(new redshiftConfig {
      var mainBucket: String = env.getOrElse("MAIN_BUCKET", "main-bucket")
      var credentialsBucket: String = env.getOrElse("CREDENTIALS_BUCKET", "credentials-bucket")
      var session: SparkSession = spark
      databaseCluster = env.getOrElse("REDSHIFT_HOST", "localhost")
      databasePort = env.getOrElse("REDSHIFT_PORT", "5432")
      driverName = "org.postgresql.Driver"
    }, query = args.headOption).data
    data.foreach(_.show())

    val model = ModelConfig(new modelConfig {
      var configBucket: String = env.getOrElse("CONFIG_BUCKET", "config-bucket")
    }).configFile
    model.foreach(config => println(s"Model configuration: ${config.root.render(ConfigRenderOptions.concise)}"))

    val stats = new Stats[String]()
    data.foreach { rows =>
      // count runs the query again on the database, because the DataFrame is not cached.
      stats.elemnsOfStatst += OneStat("rows", List(rows.count.toString))
      stats.elemnsOfStatst += OneStat("columns", rows.columns.toList)
    }
    // With no session given, saveAsCsv writes to a local path, which is /tmp/stats.csv when there
    // is no second argument.
    stats.saveAsCsv(args.lift(1).getOrElse("/tmp/stats.csv"))
    print(s"Stats:\n $stats")
    spark.stop()
  }
}
