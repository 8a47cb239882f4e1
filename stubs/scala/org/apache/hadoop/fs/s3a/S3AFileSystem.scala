// Stand-in for Hadoop's S3A file system (hadoop-aws), as Amazon S3 can't be reached here:
// s3a://bucket/key is the local file $S3_STUB_DIR/bucket/key (default /tmp/s3). Hadoop's default
// fs.s3a.impl names this class. Test sources only.
package org.apache.hadoop.fs.s3a

import java.io.{File, FileNotFoundException}
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path, RawLocalFileSystem}

class S3AFileSystem extends RawLocalFileSystem {
  private var bucketUri: URI = _
  private var bucketDir: File = _

  override def initialize(name: URI, conf: Configuration): Unit = {
    bucketUri = new URI(name.getScheme, name.getAuthority, "/", null, null)
    bucketDir = new File(sys.env.getOrElse("S3_STUB_DIR", "/tmp/s3"), name.getAuthority)
    bucketDir.mkdirs()
    super.initialize(name, conf)
  }

  override def getUri: URI = if (bucketUri == null) super.getUri else bucketUri

  override def pathToFile(path: Path): File = new File(bucketDir, path.toUri.getPath)

  // A local file status would carry the local path, so the status is built with the s3a path.
  override def getFileStatus(f: Path): FileStatus = {
    val file = pathToFile(f)
    if (!file.exists) throw new FileNotFoundException(s"No such file or directory: $f")
    new FileStatus(file.length, file.isDirectory, 1, getDefaultBlockSize(f), file.lastModified, makeQualified(f))
  }

  override def listStatus(f: Path): Array[FileStatus] =
    if (pathToFile(f).isDirectory) super.listStatus(f) else Array(getFileStatus(f))
}
