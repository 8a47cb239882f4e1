/*
 * Holds mutable settings for reading from Redshift through Spark. An implementer must supply the
 * buckets and the session, while the connector format, host, port, database, driver and region
 * have defaults.
 */
package com.valnelin.configs.spark_redshift

import org.apache.spark.sql.SparkSession

trait redshiftConfig {
    /**
     * Abstract, like the next two fields, so any concrete class must define it.
     */
    var mainBucket: String
    var credentialsBucket: String
    var session: SparkSession
    var listOflocalsources: List[String] = List("/tmp/redshiftCredentials.txt")
    var format: String = "com.databricks.spark.redshift"
    var databaseCluster: String =
        "warehouse-cluster.example"
    var databasePort:String = "5439"
    var dataBaseName:String = "dwh"
    var driverName:String = "com.amazon.redshift.jdbc42.Driver"
    var connexionType: String = "postgresql"
    var region:String = "us-east-2"
    /**
     * Query, table, credentials and temp location stay None until a caller sets them.
     */
    var query: Option[String] = None
    var table: Option[String] = None
    var redshiftUserName: Option[String] = None
    var redshiftUserPassword: Option[String] = None
    var redshiftTempCluster: Option[String] = None
    /**
     * Interpolated once at initialization, so reassigning cluster, port or database name later
     * does not change this URL.
     */
    var urlToString:String = s"jdbc:${connexionType}://${databaseCluster}:${databasePort}/${dataBaseName}"
}
