package com.lorverix.app.util

/**
 * 软件名称信息。
 */
object AppInfo {
    /** 软件名：英文原样展示。 */
    const val NAME = "Lorverix"
    /** 中文名仅品牌素材记录，不参与页面显示。 */
    const val NATIVE_NAME_NOTE = "Chinese name appears only in branding assets, never in-app text."
}
