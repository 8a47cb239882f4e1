/*
 * Declares mutable settings for finding model configuration: a bucket name and local file paths.
 */
package com.valnelin.configs.spark_redshift

trait modelConfig {
    var configBucket:String
    var listOflocalsources: List[String] = Nil
}
