package com.pridenex.hynzz.addapp

/**
 * 应用信息数据类，用于持久化存储
 */
data class SavedAppInfo(
    val name: String,
    val packageName: String,
    val iconFileName: String?
)
