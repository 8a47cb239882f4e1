/*
 * Checks Stats output: add keeps entries in order, and saveAsCsv writes one name,values line per
 * entry, either locally or through a session to s3a. save writes an object file that reads back as
 * the same entries.
 */
package com.valnelin.spark.utils

import java.io.File
import java.nio.file.Files

import com.valnelin.LocalSession
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class StatsTest {
  private def stats(entries: OneStat[Int]*): Stats[Int] = {
    val s = new Stats[Int]()
    s.elemnsOfStatst ++= entries
    s
  }
  private val merged = stats(OneStat("rows", List(3))).add(stats(OneStat("columns", List(1, 2))))
  /**
   * JUnit makes a new instance for each test, so each test gets its own key in bucket stats, which
   * the s3a file system places at stored.
   */
  private val key = s"stats/run-${System.nanoTime}"
  private val stored = new File(sys.env("S3_STUB_DIR"), key)

  @Test def entriesSavedLocallyOneLineEach(): Unit = {
    val file = Files.createTempFile("stats", ".csv").toFile
    merged.saveAsCsv(file.toString)
    assertEquals(List("rows,3", "columns,1 2"), Source.fromFile(file).getLines.toList)
    assertEquals("rows -- 3\n columns -- 1 2\n", merged.toString)
  }

  @Test def csvThroughSessionReplacesEarlierOutputOnS3(): Unit = {
    stats(OneStat("old", List(0))).saveAsCsv(key, Some(LocalSession.session))
    merged.saveAsCsv(key, Some(LocalSession.session))
    // Spark writes the CSV as part- files in a folder, so only those files are read. The old entry
    // being absent shows that the folder was replaced.
    val lines = stored.listFiles.filter(_.getName.startsWith("part-")).flatMap(Source.fromFile(_).getLines)
    assertEquals(Set("rows,3", "columns,1 2"), lines.toSet)
  }

  @Test def objectFileOnS3ReadsBackAsEntries(): Unit = {
    merged.save(key, Some(LocalSession.session))
    val back = LocalSession.session.sparkContext.objectFile[OneStat[Int]](s"s3a://$key").collect()
    assertEquals(merged.elemnsOfStatst.toSet, back.toSet)
  }
}
