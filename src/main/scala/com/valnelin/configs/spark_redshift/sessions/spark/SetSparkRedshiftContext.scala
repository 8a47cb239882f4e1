package com.valnelin.configs.spark_redshift.sessions.spark

import com.valnelin.configs.spark_redshift.sessionConfig
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

import scala.io.Source
import scala.util.{Failure, Success, Try}

/**
  * Builds or attaches to a Spark session and sets the AWS S3 credentials on it
  * @param config Session configuration
  */
class SetSparkRedshiftContext(config: sessionConfig) {

    @transient lazy val log: Logger = Logger.getLogger(getClass.getName)
    var session: SparkSession = _

    /**
      * If no AWS S3 credentials have given the system would try to find the on the machine locally.
      * @param possibleSources All the possible file sources where credentials can be found
      * @return if something has found would return a Map() with the credentials in Some() otherwise None
      */
    private def getCredentials(possibleSources:Option[List[String]]): Option[Map[String, String]] ={
        // With no source list, the credentials already in config are left as they are.
        possibleSources match {
            case Some(lista) ⇒ {

                var found:List[(String, String)] = List()

                lista.foreach(posibleLoc ⇒{
                    // A source that cannot be opened only prints its error, and the scan moves on
                    // to the next path.
                    Try(Source.fromFile(posibleLoc)) match {
                        case Success(d) ⇒ {
                            d.getLines.foreach(line ⇒ {
                                // Prepending and then toMap keeps the first match, so if two files
                                // both hold a key, the value from the earlier path wins.
                                if (line.contains("aws_access_key_id"))         found ::= ("awsKey", line.split("=")(1).trim)
                                else if (line.contains("aws_secret_access_key"))found ::= ("awsSecretKey", line.split("=")(1).trim)
                            })
                            d.close()
                        }
                        case Failure(e) ⇒ println(e.getMessage)
                    }
                })

                if (found.isEmpty){
                    log.warn(s"No credentials found locally")
                    None
                } else Some(found.toMap) //_1 -> key _2 -> value

            }
            case None ⇒ None //No local credentials locations have given
        }
    }

    //Start the configuration of the spark session / context
    config.existingSession match{

        /**
          * Does not attach to an existing session (Standalone)
          * Note: In this mode a Spark Session would run local[*]
          * Note: Serialization would be Kryo
          */
        case false ⇒

            log.info(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN CREATING A LOCAL ONE")

            val conf = new SparkConf()
              .setMaster("local[*]")
              .set("spark.executor.memory", config.executorMemory)
              .setAppName("default")
              .set("spark.files.overwrite", "true")
              .set("spark.driver.memory", config.executorMemory)
              .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
              .registerKryoClasses(config.kryoClassses)

            session = SparkSession.builder()
                .config(conf)
                .getOrCreate()

        /**
          * Does attach to an existing session (Cluster / Shell)
          * Note: In this mode the master, driver-memory and serialization would be given
          */
        case true ⇒

            log.info(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN ATTACHING TO THE EXISTING")

            // getOrCreate returns the active default session if one exists; otherwise it builds
            // one from whatever settings the launcher supplied.
            session = SparkSession.builder.getOrCreate()
    }

    log.warn("Try to find aws credentials locally")
    /**
     * This runs before the S3 block below, so locally found keys are the ones set on the Hadoop
     * configuration.
     */
    private val awsLocalCredentials = getCredentials(config.listOfLocalSources)
    awsLocalCredentials match{
        case Some(r) ⇒
            // A key missing from the files becomes None here, replacing any value already set in
            // config.
            config.awsKey       = r.get("awsKey")
            config.awsSecretKey = r.get("awsSecretKey")
        case None ⇒
    }

    //Set log level
    private val rootLogger = Logger.getRootLogger()
    // This is set after the session is built, so only later INFO output is hidden.
    rootLogger.setLevel(Level.WARN)

    //Set AWS credentials
    (config.awsKey,config.awsSecretKey) match {
        // Both keys are needed; one alone falls to the warning and nothing is set.
        case (Some(k), Some(s)) ⇒
            session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.access.key", k)
            session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.secret.key", s)
            session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.experimental.input.fadvise","random")

            // The same pair is set for the s3a, s3n and s3 schemes, so paths with any of these
            // prefixes use these credentials.
            session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsAccessKeyId", k)
            session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsSecretAccessKey", s)

            session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsAccessKeyId", k)
            session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsSecretAccessKey", s)

        case (_,_) ⇒ log.warn("NO CREDENTIALS FOR AWS S3 HAVE GIVEN!")
    }

}
object SetSparkRedshiftContext {

    def apply(config: sessionConfig): SetSparkRedshiftContext = new SetSparkRedshiftContext(config)
}
