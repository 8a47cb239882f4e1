/*
 * Reads a small PostgreSQL table through GetRedshiftData, with the login taken from a local
 * credentials file or from configs/redshiftCredentials.txt in the credentials bucket. createTable
 * fills the table once before the tests, and each test builds its config on the shared
 * LocalSession session, pointed at localhost:5432.
 */
package com.valnelin.configs.spark_redshift.sessions.redshift

import java.io.File
import java.nio.file.{Files, Path}
import java.sql.DriverManager

import com.valnelin.LocalSession
import com.valnelin.configs.spark_redshift.redshiftConfig
import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object GetRedshiftDataTest {
  /**
   * The password contains an equals sign, and createTable logs in with the whole value.
   */
  val credentialLines = "REDSHIFT_USERNAME=\"redshift_user\"\nREDSHIFT_PASSWORD=\"redshift=pass\"\nREDSHIFT_BUCKET=\"temp\"\n"

  @BeforeClass def createTable(): Unit = {
    val connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dwh", "redshift_user", "redshift=pass")
    try {
      // Dropping the table first lets it be rebuilt with the same three rows on every run.
      connection.createStatement().execute("DROP TABLE IF EXISTS readings; CREATE TABLE readings (id int, amount int)")
      val insert = connection.prepareStatement("INSERT INTO readings VALUES (?, ?)")
      Seq(1 -> 10, 2 -> 20, 3 -> 30).foreach { case (id, amount) =>
        insert.setInt(1, id)
        insert.setInt(2, amount)
        insert.executeUpdate()
      }
    } finally connection.close()
  }
}

class GetRedshiftDataTest {
  import GetRedshiftDataTest._

  private def config(sources: List[String], bucket: String = "credentials-bucket") = new redshiftConfig {
    var mainBucket: String = "main-bucket"
    var credentialsBucket: String = bucket
    var session: SparkSession = LocalSession.session
    listOflocalsources = sources
    databaseCluster = "localhost"
    databasePort = "5432"
    driverName = "org.postgresql.Driver"
  }
  private def localCredentials: List[String] = {
    val file: Path = Files.createTempFile("redshiftCredentials", ".txt")
    Files.write(file, credentialLines.getBytes)
    // A path that does not exist leads the list, so the reads also show that the next existing
    // path is used.
    List("/no/such/credentials.txt", file.toString)
  }
  private val doubled = "SELECT id, amount * 2 AS doubled FROM readings ORDER BY id"

  @Test def queryAndTableReadWithLocalCredentials(): Unit = {
    val queried = GetRedshiftData(config(localCredentials), query = Some(doubled)).data.get
    assertEquals(Seq("id", "doubled"), queried.columns.toSeq)
    assertEquals(Seq(Row(1, 20), Row(2, 40), Row(3, 60)), queried.collect().toSeq)
    val table = GetRedshiftData(config(localCredentials), table = Some("readings")).data.get
    assertEquals(Set(Row(1, 10), Row(2, 20), Row(3, 30)), table.collect().toSet)
  }

  @Test def credentialsFromBucketAreReadThenRemovedThere(): Unit = {
    val remote = new File(sys.env("S3_STUB_DIR"), "credentials-bucket/configs/redshiftCredentials.txt")
    remote.getParentFile.mkdirs()
    Files.write(remote.toPath, credentialLines.getBytes)
    // With no local sources the login can only come from the bucket file, and the test then
    // expects that file to be gone.
    val data = GetRedshiftData(config(Nil), query = Some(doubled)).data
    assertEquals(3L, data.get.count())
    assertFalse(remote.exists())
  }

  @Test def noQueryOrNoCredentialsGiveNoData(): Unit = {
    assertEquals(None, GetRedshiftData(config(localCredentials)).data)
    // The first case names no query or table, so there is nothing to read. In the second case no
    // credentials are found, either locally or under empty-bucket, where nothing is written.
    assertEquals(None, GetRedshiftData(config(List("/no/such/credentials.txt"), "empty-bucket"), query = Some(doubled)).data)
  }
}
