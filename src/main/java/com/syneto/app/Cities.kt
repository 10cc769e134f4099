/*
 * Holds a fixed in-memory table of cities with their coordinates and IANA time zone ids, and
 * answers two lookups over it. search filters the table by a substring of the city or country
 * name, and guessCountry maps a time zone id to a country by scanning for the first city in that
 * zone. Both read the same list in declaration order, so reordering or inserting entries changes
 * the order of search results and which country a shared zone resolves to.
 */
package com.syneto.app

/**
 * قاعدة بيانات المدن ضمن التطبيق (أوفلاين).
 * لكل مدينة إحداثيات ثابتة ومنطقتها الزمنية.
 */
object Cities {
    /**
     * Built once, when Cities is first accessed, and never modified afterwards. Latitude and
     * longitude are signed decimal degrees, negative south of the equator and west of Greenwich,
     * as in Sydney (-33.8688) or New York (-74.0060). Several cities can share one zone id, as
     * every Egyptian entry does with Africa/Cairo, and guessCountry returns the country of
     * whichever of those appears first.
     */
    val all: List<City> = listOf(
        // مصر
        City("القاهرة", "مصر", 30.0444, 31.2357, "Africa/Cairo"),
        City("الجيزة", "مصر", 30.0131, 31.2089, "Africa/Cairo"),
        City("الإسكندرية", "مصر", 31.2001, 29.9187, "Africa/Cairo"),
        City("شبرا الخيمة", "مصر", 30.1286, 31.2422, "Africa/Cairo"),
        City("بورسعيد", "مصر", 31.2653, 32.3019, "Africa/Cairo"),
        City("السويس", "مصر", 29.9668, 32.5498, "Africa/Cairo"),
        City("الإسماعيلية", "مصر", 30.5965, 32.2715, "Africa/Cairo"),
        City("كفر الشيخ", "مصر", 31.1107, 30.9388, "Africa/Cairo"),
        City("دمنهور", "مصر", 31.0341, 30.4682, "Africa/Cairo"),
        City("المنصورة", "مصر", 31.0409, 31.3785, "Africa/Cairo"),
        City("الزقازيق", "مصر", 30.5877, 31.5020, "Africa/Cairo"),
        City("طنطا", "مصر", 30.7865, 31.0004, "Africa/Cairo"),
        City("شبين الكوم", "مصر", 30.5542, 31.0090, "Africa/Cairo"),
        City("بنها", "مصر", 30.4660, 31.1848, "Africa/Cairo"),
        City("دمياط", "مصر", 31.4165, 31.8133, "Africa/Cairo"),
        City("الغردقة", "مصر", 27.2579, 33.8116, "Africa/Cairo"),
        City("سوهاج", "مصر", 26.5591, 31.6957, "Africa/Cairo"),
        City("المنيا", "مصر", 28.1099, 30.7503, "Africa/Cairo"),
        City("أسيوط", "مصر", 27.1809, 31.1837, "Africa/Cairo"),
        City("الأقصر", "مصر", 25.6872, 32.6396, "Africa/Cairo"),
        City("أسوان", "مصر", 24.0889, 32.8998, "Africa/Cairo"),
        City("قنا", "مصر", 26.1551, 32.7160, "Africa/Cairo"),
        City("بني سويف", "مصر", 29.0661, 31.0994, "Africa/Cairo"),
        City("الفيوم", "مصر", 29.3084, 30.8428, "Africa/Cairo"),
        City("شرم الشيخ", "مصر", 27.9158, 34.3300, "Africa/Cairo"),
        City("مرسى مطروح", "مصر", 31.3543, 27.2373, "Africa/Cairo"),
        City("العريش", "مصر", 31.1316, 33.7984, "Africa/Cairo"),
        City("الخارجة", "مصر", 25.4514, 30.5464, "Africa/Cairo"),

        // السعودية
        City("مكة المكرمة", "السعودية", 21.4225, 39.8262, "Asia/Riyadh"),
        City("المدينة المنورة", "السعودية", 24.4672, 39.6111, "Asia/Riyadh"),
        City("الرياض", "السعودية", 24.7136, 46.6753, "Asia/Riyadh"),
        City("جدة", "السعودية", 21.4858, 39.1925, "Asia/Riyadh"),

        // خليج + شام + عراق
        City("الكويت", "الكويت", 29.3759, 47.9774, "Asia/Kuwait"),
        City("دبي", "الإمارات", 25.2048, 55.2708, "Asia/Dubai"),
        City("أبو ظبي", "الإمارات", 24.4539, 54.3773, "Asia/Dubai"),
        City("الدوحة", "قطر", 25.2854, 51.5310, "Asia/Qatar"),
        City("المنامة", "البحرين", 26.2285, 50.5860, "Asia/Bahrain"),
        City("مسقط", "عمان", 23.5880, 58.3829, "Asia/Muscat"),
        City("عمّان", "الأردن", 31.9454, 35.9284, "Asia/Amman"),
        City("القدس", "فلسطين", 31.7683, 35.2137, "Asia/Hebron"),
        City("غزة", "فلسطين", 31.5017, 34.4668, "Asia/Gaza"),
        City("بيروت", "لبنان", 33.8938, 35.5018, "Asia/Beirut"),
        City("دمشق", "سوريا", 33.5138, 36.2765, "Asia/Damascus"),
        City("بغداد", "العراق", 33.3152, 44.3661, "Asia/Baghdad"),

        // شمال أفريقيا
        City("الخرطوم", "السودان", 15.5007, 32.5599, "Africa/Khartoum"),
        City("طرابلس", "ليبيا", 32.8872, 13.1913, "Africa/Tripoli"),
        City("تونس", "تونس", 36.8065, 10.1815, "Africa/Tunis"),
        City("الجزائر", "الجزائر", 36.7538, 3.0588, "Africa/Algiers"),
        City("الرباط", "المغرب", 34.0209, -6.8416, "Africa/Casablanca"),
        City("الدار البيضاء", "المغرب", 33.5731, -7.5898, "Africa/Casablanca"),

        // تركيا والبلقان
        City("إستانبول", "تركيا", 41.0082, 28.9784, "Europe/Istanbul"),
        City("أنقرة", "تركيا", 39.9334, 32.8597, "Europe/Istanbul"),
        City("سراييفو", "البوسنة", 43.8563, 18.4131, "Europe/Sarajevo"),

        // أوروبا
        City("لندن", "بريطانيا", 51.5074, -0.1278, "Europe/London"),
        City("باريس", "فرنسا", 48.8566, 2.3522, "Europe/Paris"),
        City("برلين", "ألمانيا", 52.5200, 13.4050, "Europe/Berlin"),
        City("موسكو", "روسيا", 55.7558, 37.6173, "Europe/Moscow"),

        // أمريكا الشمالية
        City("نيويورك", "الولايات المتحدة", 40.7128, -74.0060, "America/New_York"),
        City("تورونتو", "كندا", 43.6532, -79.3832, "America/Toronto"),

        // أستراليا وآسيا
        City("سيدني", "أستراليا", -33.8688, 151.2093, "Australia/Sydney"),
        City("جاكرتا", "إندونيسيا", -6.2088, 106.8456, "Asia/Jakarta"),
        City("كوالالمبور", "ماليزيا", 3.1390, 101.6869, "Asia/Kuala_Lumpur"),
        City("كراتشي", "باكستان", 24.8607, 67.0011, "Asia/Karachi"),
        City("لاهور", "باكستان", 31.5204, 74.3587, "Asia/Karachi"),
        City("إسلام آباد", "باكستان", 33.6844, 73.0479, "Asia/Karachi"),
        City("دلهي", "الهند", 28.6139, 77.2090, "Asia/Kolkata"),
        City("دكا", "بنغلاديش", 23.8103, 90.4125, "Asia/Dhaka"),

        // إفريقيا جنوب صحراء
        City("نيروبي", "كينيا", -1.2921, 36.8219, "Africa/Nairobi"),
        City("لاغوس", "نيجيريا", 6.5244, 3.3792, "Africa/Lagos"),
    )

    /** بحث جزئي عن مدينة باسمها أو باسم دولتها */
    fun search(query: String): List<City> {
        // Trimming makes a whitespace-only query behave like an empty one, and lets a name typed
        // with surrounding spaces, such as " طنطا ", still match.
        val q = query.trim()
        // An empty query applies no filter and returns the whole table, as the same list instance
        // rather than a copy.
        if (q.isEmpty()) return all
        // Matching is an exact, case-sensitive substring test with no normalization of Arabic
        // marks, and results keep table order. Querying مصر matches all 28 Egyptian entries
        // through their country field. Querying عمان matches مسقط through its country but not the
        // city عمّان, because the shadda breaks the substring.
        return all.filter { it.name.contains(q) || it.country.contains(q) }
    }

    /**
     * يخمّن دولة المستخدم من المنطقة الزمنية:
     * دولة أول مدينة تطابق المنطقة، أو null.
     */
    fun guessCountry(timezoneId: String): String? =
        all.firstOrNull { it.timezone == timezoneId }?.country
}
