/*
 * Enumerates the languages the app offers, tying each language code to an Android string resource
 * for its display name, a drawable resource for its icon, and a data prefix. Every entry's data
 * prefix is exactly its code followed by an underscore, so the two must be changed together.
 */
package com.cylerix.econversation.entry

import com.cylerix.econversation.R

/**
 * The language and icon parameters hold generated R resource ids rather than text or images, so
 * they must be resolved through a Context before display; code holds a two-letter language code.
 */
enum class Language(val code: String, val language: Int, val icon: Int, val data: String) {
    Japanese("ja", R.string.language_ja, R.drawable.ic_ja, "ja_"),
    Chinese("zh", R.string.language_zh_CH, R.drawable.ic_zh_cn, "zh_"),
    Korean("ko", R.string.language_ko, R.drawable.ic_ko, "ko_"),
    Spanish("es", R.string.language_es, R.drawable.ic_es, "es_"),
    Russian("ru", R.string.language_ru, R.drawable.ic_ru, "ru_"),
    Portuguese("pt", R.string.language_pt, R.drawable.ic_pt, "pt_"),
    French("fr", R.string.language_fr, R.drawable.ic_fr, "fr_"),
    German("de", R.string.language_de, R.drawable.ic_de, "de_"),
    Italian("it", R.string.language_it, R.drawable.ic_it, "it_"),
    Polish("pl", R.string.language_pl, R.drawable.ic_pl, "pl_"),
    Croatian("hr", R.string.language_hr, R.drawable.ic_hr, "hr_"),
    Dutch("nl", R.string.language_nl, R.drawable.ic_nl, "nl_"),
    Greek("el", R.string.language_el, R.drawable.ic_el, "el_"),
    Swedish("sv", R.string.language_sv, R.drawable.ic_sv, "sv_"),
    Czech("cs", R.string.language_cs, R.drawable.ic_cs, "cs_"),
    Danish("da", R.string.language_da, R.drawable.ic_da, "da_"),
    Slovenian("sl", R.string.language_sl, R.drawable.ic_sl, "sl_"),
    Finnish("fi", R.string.language_fi, R.drawable.ic_fi, "fi_"),
    Norway("no", R.string.language_no, R.drawable.ic_no, "no_"),
    Hungarian("hu", R.string.language_hu, R.drawable.ic_hu, "hu_"),
    Romanian("ro", R.string.language_ro, R.drawable.ic_ro, "ro_"),
    Bulgarian("bg", R.string.language_bg, R.drawable.ic_bg, "bg_"),
    Ukraine("uk", R.string.language_uk, R.drawable.ic_uk, "uk_"),
    Turkish("tr", R.string.language_tr, R.drawable.ic_tr, "tr_"),
    Hindi("hi", R.string.language_hi, R.drawable.ic_hi, "hi_"),
    Arabic("ar", R.string.language_ar, R.drawable.ic_ar, "ar_"),
    Iran("fa", R.string.language_fa, R.drawable.ic_fa, "fa_"),
    Bangladesh("bn", R.string.language_bn, R.drawable.ic_bn, "bn_"),
    Ethiopia("am", R.string.language_am, R.drawable.ic_am, "am_"),
    SriLanka("si", R.string.language_si, R.drawable.ic_si, "si_"),
    SouthAfrica("zu", R.string.language_zu, R.drawable.ic_zu, "zu_"),
    Kenya("sw", R.string.language_sw, R.drawable.ic_sw, "sw_"),
    /**
     * Here the code and data prefix use "in" while the icon resource is named ic_id, so any lookup
     * keyed on the code must use "in".
     */
    Indonesian("in", R.string.language_in, R.drawable.ic_id, "in_"),
    Malay("ms", R.string.language_ms, R.drawable.ic_ms, "ms_"),
    Thai("th", R.string.language_th, R.drawable.ic_th, "th_"),
    Vietnamese("vi", R.string.language_vi, R.drawable.ic_vi, "vi_"),
    Philippines("tl", R.string.language_tl, R.drawable.ic_tl, "tl_"),
    Lao("lo", R.string.language_lo, R.drawable.ic_lo, "lo_"),
    Cambodia("km", R.string.language_km, R.drawable.ic_km, "km_"),
    /**
     * English uses the ic_other drawable instead of an icon named after its code.
     */
    English("en", R.string.language_en, R.drawable.ic_other, "en_")
}
