/*
 * Checks where ModelConfig finds model.conf: the first listed local path that exists, or else
 * configs/model.conf in the config bucket, which resolves to a folder under S3_STUB_DIR. load
 * unwraps configFile with get, so a missing file fails the test.
 */
package com.valnelin.configs.spark_redshift.sessions.model

import java.io.File
import java.nio.file.Files

import com.valnelin.configs.spark_redshift.modelConfig
import org.junit.Assert._
import org.junit.Test

class ModelConfigTest {
  private def load(sources: List[String]) = ModelConfig(new modelConfig {
    var configBucket: String = "model-bucket"
    listOflocalsources = sources
  }).configFile.get

  @Test def firstExistingLocalFileWins(): Unit = {
    val file = Files.createTempFile("model", ".conf")
    Files.write(file, "model { name = local, trees = 7 }".getBytes)
    // The missing path is listed first, so a pass shows that it is skipped.
    val config = load(List("/no/such/model.conf", file.toString))
    assertEquals("local", config.getString("model.name"))
    assertEquals(7, config.getInt("model.trees"))
  }

  @Test def withoutLocalSourcesModelConfIsCopiedFromConfigBucket(): Unit = {
    val remote = new File(sys.env("S3_STUB_DIR"), "model-bucket/configs/model.conf")
    remote.getParentFile.mkdirs()
    Files.write(remote.toPath, "model { name = remote }".getBytes)
    assertEquals("remote", load(Nil).getString("model.name"))
  }
}
