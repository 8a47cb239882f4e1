/*
 * Declares the settings a Spark-to-Redshift session reads: credentials and tuning values that
 * implementers must supply, plus mutable defaults for the cluster endpoint and JDBC driver.
 */
package com.valnelin.configs

trait sessionConfig {
  var awsKey           : String
  var awsSecretKey     : String
  var executorMemory   : String
  var kryoClassses     : Array[Class[_]]
  var redshiftUserName : String
  var redshiftUserPassword: String
  var redshiftTempCluster: String

  var databaseCluster: String = "dwh-cluster.example"
  var databasePort   : String = "5439"
  var dataBaseName   : String = "dwh"
  var driverName     : String = "com.amazon.redshift.jdbc42.Driver"
  var connexionType  : String = "postgresql"
  var region         : String = "region 'us-east-2'"

  /**
   * Built once when the trait initialises, so later changes to host, port or database vars leave
   * it unchanged; the password is masked.
   */
  var urlToString    : String = "jdbc:" + connexionType + "://" + databaseCluster + ":" + databasePort + "/" + dataBaseName + "?user=" + redshiftUserName + "&password=********"
}
