/*
 * Collects named value lists in a buffer, merged across instances by add, and writes them out.
 * Without a Spark session output is a local file; with one, the S3 prefix is cleared through the
 * AWS CLI before Spark writes it.
 */
package com.valnelin.spark.utils

import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession

import scala.util.Try
import java.io._
import scala.language.postfixOps
import scala.sys.process._

class Stats[T]() {
  @transient lazy val log = Logger.getLogger(getClass.getName)


  // Removes the output folder from S3 through the AWS CLI
  private def delete(file: String): Try[String] = {
    log.info(s"eleting the file ${file}")
    Try(s"aws s3 rm --recursive s3://${file}" !!)

  }
  var elemnsOfStatst = scala.collection.mutable.ListBuffer[OneStat[T]]()

  def add(s: Stats[T]): this.type = {
    elemnsOfStatst ++= s.elemnsOfStatst
    this
  }

  override def toString = {
    elemnsOfStatst.map(elem => s"${elem.name} -- ${elem.toString}\n") mkString (" ")
  }

  def saveAsCsv(file: String, sc: Option[SparkSession] = None, separator: String = ","): Unit = {
    // Each line is the name, the separator, then the values joined by spaces, e.g. name x with
    // values 1 and 2 gives x,1 2.
    val lines = elemnsOfStatst.map(elem => s"${elem.name}${separator}${elem.toString}")
    sc match {
      case None =>
        val f = new File(file)
        val bw = new BufferedWriter(new FileWriter(f))
        lines.foreach { line => bw.write(s"${line}\n") }
        bw.close()
      case Some(c) =>
        delete(file)
        c.sparkContext.parallelize(lines).saveAsTextFile(s"s3a://${file}")

    }
  }

  def save(file: String, sc: Option[SparkSession] = None) = {
    sc match {
      case None => saveAsCsv(file, None)
      case Some(c) => {
        delete(file)
        // Writes the OneStat entries themselves as serialized objects rather than CSV text.
        c.sparkContext.parallelize(elemnsOfStatst).saveAsObjectFile(s"s3a://${file}")
      }

    }

  }

}
