/*
 * Checks that SetSparkRedshiftContext, started the way LocalSession starts it, runs on local[*].
 * It should also copy AWS keys from a credentials file into the Hadoop configuration under the
 * s3a, s3n and s3 names.
 */
package com.valnelin.configs.spark_redshift.sessions.spark

import java.nio.file.Files

import com.valnelin.LocalSession
import org.junit.Assert._
import org.junit.Test

class SetSparkRedshiftContextTest {

  /**
   * The lines are joined with newlines into a temp file, listed after a missing path, so the
   * existing file is the one read.
   */
  private def standalone(credentialLines: String*): SetSparkRedshiftContext = {
    val file = Files.createTempFile("credentials", "")
    Files.write(file, credentialLines.mkString("\n").getBytes)
    SetSparkRedshiftContext(LocalSession.config(List("/no/such/credentials", file.toString)))
  }

  @Test def keysFromLocalFileAreSetForEveryScheme(): Unit = {
    val session = standalone("[default]", "aws_access_key_id = AKIDFULL", "aws_secret_access_key = secretFull").session
    val conf = session.sparkContext.hadoopConfiguration
    assertEquals("local[*]", session.sparkContext.master)
    Seq("fs.s3a.access.key", "fs.s3n.awsAccessKeyId", "fs.s3.awsAccessKeyId").foreach(k => assertEquals("AKIDFULL", conf.get(k)))
    Seq("fs.s3a.secret.key", "fs.s3n.awsSecretAccessKey", "fs.s3.awsSecretAccessKey").foreach(k => assertEquals("secretFull", conf.get(k)))
  }

  @Test def keyIdAloneLeavesS3KeysUnset(): Unit = {
    // Only the key id is written, with no secret, and the test expects none of the access key
    // settings to take it.
    val conf = standalone("aws_access_key_id = AKIDALONE").session.sparkContext.hadoopConfiguration
    Seq("fs.s3a.access.key", "fs.s3n.awsAccessKeyId", "fs.s3.awsAccessKeyId").foreach(k => assertNotEquals("AKIDALONE", conf.get(k)))
  }
}
