// Stand-in for the Redshift data source that GetRedshiftData names, as no Redshift cluster can be had
// here: it reads the `query` or the `table` over JDBC from the `url`, with the driver named by
// `jdbcdriver`, through Spark's own JDBC source. The S3 unload options (tempdir,
// forward_spark_s3_credentials, extracopyoptions) are not used. Test sources only.
package com.databricks.spark.redshift

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProvider
import org.apache.spark.sql.sources.{BaseRelation, RelationProvider}

class DefaultSource extends RelationProvider {
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation =
    new JdbcRelationProvider().createRelation(sqlContext,
      Map("url" -> parameters("url"), "driver" -> parameters("jdbcdriver")) ++
        parameters.get("query").map("query" -> _) ++ parameters.get("table").map("dbtable" -> _))
}
