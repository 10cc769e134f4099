/*
 * Holds the fixed set of calculation methods and turns a stored id back into one of them. A method
 * with a null isha angle has its isha time set as a number of minutes after maghrib. The list all
 * sets the order of the methods, and byId searches that list.
 */
package com.syneto.app.prayer

object CalcMethods {

    // الهيئة المصرية العامة للمساحة — الافتراضي
    val EGYPTIAN = CalcMethod("egyptian", "الهيئة المصرية العامة للمساحة", 19.5, 17.5, null, "الافتراضي لمصر")

    /**
     * This method has a null isha angle and 90 minutes, so compute places isha 90 minutes after
     * maghrib.
     */
    val UMM_AL_QURA = CalcMethod("umm_al_qura", "أم القرى - مكة المكرمة", 18.5, null, 90, "السعودية")

    val MWL = CalcMethod("mwl", "رابطة العالم الإسلامي", 18.0, 17.0, null, "عام")

    val ISNA = CalcMethod("isna", "الجمعية الإسلامية لأمريكا الشمالية", 15.0, 15.0, null, "أمريكا الشمالية")

    val KARACHI = CalcMethod("karachi", "جامعة العلوم الإسلامية بكراتشي", 18.0, 18.0, null, "باكستان والهند")

    val DUBAI = CalcMethod("dubai", "الإمارات العربية المتحدة", 18.2, 18.2, null, "الإمارات")

    val KUWAIT = CalcMethod("kuwait", "الكويت", 18.0, 17.5, null, "الكويت")

    val QATAR = CalcMethod("qatar", "قطر", 18.0, null, 90, "قطر")

    val SINGAPORE = CalcMethod("singapore", "سنغافورة ومحيطها", 20.0, 18.0, null, "جنوب شرق آسيا")

    val TURKEY = CalcMethod("turkey", "تركيا - رئاسة الشؤون الدينية", 18.0, 17.0, null, "تركيا")

    val all = listOf(EGYPTIAN, UMM_AL_QURA, MWL, ISNA, KARACHI, DUBAI, KUWAIT, QATAR, SINGAPORE, TURKEY)

    /**
     * The first method whose id matches is returned. A null or unknown id falls back to EGYPTIAN,
     * so callers never get null.
     */
    fun byId(id: String?): CalcMethod = all.find { it.id == id } ?: EGYPTIAN
}
