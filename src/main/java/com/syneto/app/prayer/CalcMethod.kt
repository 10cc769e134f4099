package com.syneto.app.prayer

/**
 * طريقة حساب مواقيت الصلاة (زاويتا الفجر والعشاء أو دقائق العشاء بعد المغرب).
 */
data class CalcMethod(
    val id: String,
    val name: String,
    val fajrAngle: Double,
    val ishaAngle: Double?,      // null = صيغة العشاء بالدقائق
    val ishaMinutes: Int?,
    val note: String = ""
)
