/*
 * Turns an Android Address into one display line. buildAddressText strips the country, region,
 * locality, sub-locality and postal code out of a string, then tidies the leftover commas and
 * spaces. formatAddress runs it on both the feature name and the first address line, then picks
 * which result to return.
 */
package com.cydalin.geo.common.address

import android.location.Address
import app.log.KLog

object AddressFormatter {
    /**
     * Null or empty fields leave the text as is; otherwise every occurrence is removed wherever it
     * sits.
     */
    fun removeSubstring(text: String, toRemove: String?): String {
        if (toRemove.isNullOrEmpty()) return text
        return text.replace(toRemove, "")
    }

    private fun buildAddressText(str: String?, address: Address): String {
        if (str.isNullOrEmpty()) return ""
        var text: String = str
        text = removeSubstring(text, address.countryName)
        text = removeSubstring(text, address.countryCode)
        text = removeSubstring(text, address.adminArea)
        text = removeSubstring(text, address.locality)
        text = removeSubstring(text, address.subLocality)
        text = removeSubstring(text, "邮政编码: ${address.postalCode}") // 邮政编码
        text = removeSubstring(text, ", ${address.postalCode}") // 邮政编码


        // 清理特殊字符（如连续逗号、空格）
        text = text.replace(" ,", ",")
        // Example: "Main St, Paris, France" with locality Paris and country France becomes "Main
        // St, , " after removals, "Main St,, " after the step above, "Main St " here, and "Main
        // St" after trimming.
        while (text.contains(",,")) {
            text = text.replace(",,", "")
        }
        text = text.replace("  ", " ").trim() // 合并空格

        // 移除开头/结尾的多余字符
        if (text.startsWith(",")) {
            text = text.replaceFirst(",", "").trim()
        }
        if (text.endsWith(",")) {
            text = text.substring(0, text.length - 1).trim()
        }
        return text
    }

    fun formatAddress(result: Address): String {
        val text = result.getAddressLine(0)
        val featureName = result.featureName
        val sortAddress = buildAddressText(featureName,result)
        val allText = buildAddressText(text,result)
        // If cleanup empties the line or leaves a "+", the raw line is used. A null feature name,
        // one whose length changed when stripped, or one equal to subThoroughfare gives the
        // cleaned line. Otherwise the feature name is prepended unless it is already present.
        val realAddress = when {
            allText.isEmpty() || allText.contains("+") -> {
                text
            }
            featureName == null || featureName.length != sortAddress.length || featureName == result.subThoroughfare -> {
                allText
            }
            else -> {
                if (!allText.contains(featureName)) {
                    "$featureName, $allText"
                } else {
                    allText
                }
            }
        }
        KLog.info("realAddress=$realAddress featureName=$featureName sortAddress=$sortAddress allText=$text")
        return realAddress
    }
}
