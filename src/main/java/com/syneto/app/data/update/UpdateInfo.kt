/*
 * One release as the version feed describes it; VersionFeed.parse builds it.
 */
package com.syneto.app.data.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val changelog: String,
    val minSupported: Int,
)
