/*
 * Maps three-letter currency codes to display symbols in one static HashMap, filled by an
 * anonymous subclass's instance initializer when the class loads. Lookups are plain get calls, so
 * an unlisted code gives null. The map is public and mutable, so a put from any caller changes the
 * symbol every later lookup sees.
 */
package com.galnotra.sdk;

import java.util.HashMap;
import java.util.Map;

public class CurrencySymbols {

    /**
     * The double-brace form puts each entry once, in the order listed; if a key were repeated, its
     * last value would be kept.
     */
    public static Map<String, String> currencySymbols = new HashMap<String, String>() {
        {
            // Many codes share a bare dollar sign, so the symbol alone cannot tell USD from CAD or
            // AUD. Only some dollar currencies get a prefixed form such as HK$ or NT$.
            put("USD", "$");
            put("NAD", "$");
            put("BND", "$");
            put("SGD", "$");
            put("AUD", "$");
            put("FJD", "$");
            put("NZD", "$");
            put("BSD", "$");
            put("BBD", "$");
            put("BZD", "BZ$");
            put("TWD", "NT$");
            put("HKD", "HK$");
            put("DOP", "RD$");
            put("CAD", "$");
            put("MXN", "$");
            put("ARS", "$");
            put("TTD", "TT$");
            put("SBD", "$");
            put("CUC", "$");
            put("SVC", "$");
            put("CUP", "₱");
            put("BMD", "$");
            put("LRD", "$");
            put("UYU", "$U");
            put("CLP", "$");
            put("KYD", "$");
            put("GYP", "$");
            put("ZWD", "Z$");
            put("COP", "$");
            put("GYD", "$");
            put("SRD", "$");
            put("JMD", "J$");
            put("XCD", "$");
            put("CVE", "$");
            // The pound sign is likewise shared by GBP, EGP, SYP and others, and again by LBP and
            // the three codes at the end of the table.
            put("GBP", "£");
            put("GIP", "£");
            put("SHP", "£");
            put("FKP", "£");
            put("SSP", "£");
            put("SYP", "£");
            put("EGP", "£");
            // Fr is shared by the nine franc codes listed here, while CHF maps to its own code
            // instead of a sign.
            put("BIF", "Fr");
            put("CDF", "Fr");
            put("DJF", "Fr");
            put("GNF", "Fr");
            put("KMF", "Fr");
            put("RWF", "Fr");
            put("XOF", "Fr");
            put("XAF", "Fr");
            put("XPF", "Fr");
            put("CHF", "CHF");
            // Kr is shared by the four codes that follow, so formatting cannot tell them apart by
            // symbol.
            put("ISK", "Kr");
            put("DKK", "Kr");
            put("NOK", "Kr");
            put("SEK", "Kr");
            put("EUR", "€");
            put("INR", "₹");
            put("NPR", "₨");
            put("IDR", "Rp");
            put("PKR", "₨");
            put("MUR", "₨");
            put("SCR", "₨");
            put("KES", "Sh");
            put("TZS", "Sh");
            put("UGX", "Sh");
            put("SOS", "S");
            // This value starts with a tab character before the sign, so the stored string is two
            // characters long.
            put("AFN", "\t؋");
            put("AED", "د.إ");
            put("OMR", "ر.ع.");
            put("AZN", "₼");
            put("BHD", "ب.د");
            put("BTN", "Nu.");
            put("KPW", "₩");
            put("KRW", "₩");
            put("PHP", "₱");
            put("GEL", "₾");
            // The same лв string is used for KZT, KGS, BGN and UZS.
            put("KZT", "лв");
            put("KHR", "៛");
            put("KGS", "лв");
            put("QAR", "ر.ق");
            put("KWD", "د.ك");
            put("LAK", "₭");
            put("LBP", "£");
            put("MVR", "ރ.");
            put("MYR", "RM");
            put("BDT", "৳");
            put("MNT", "₮");
            put("MMK", "Ks");
            put("JPY", "¥");
            put("CNY", "¥");
            put("SAR", "ر.س");
            put("LKR", "₨");
            put("TJS", "ЅМ");
            put("THB", "฿");
            put("TMM", "m");
            // IRR and YER map to one identical sign.
            put("IRR", "﷼");
            put("YER", "﷼");
            put("IQD", "ع.د");
            put("ILS", "₪");
            put("JOD", "د.ا");
            put("VND", "₫");
            put("MTL", "₤");
            put("TRY", "₺");
            put("AMD", "֏");
            // Single letters are reused by unrelated codes: P for MOP and BWP, and L for MDL, LSL,
            // HNL and WST.
            put("MOP", "P");
            put("ALL", "Lek");
            put("BYN", "Br");
            put("BAM", "КМ");
            put("BGN", "лв");
            put("PLN", "zł");
            put("RUB", "₽");
            put("CZK", "Kč");
            put("HRK", "kn");
            put("RON", "lei");
            put("MKD", "ден");
            put("MDL", "L");
            put("CSD", "ДИН");
            put("SKK", "Sk");
            put("UAH", "₴");
            put("HUF", "Ft");
            put("PRB", "р.");
            put("DZD", "د.ج");
            put("AOA", "Kz");
            put("BWP", "P");
            put("GMD", "D");
            put("GHS", "₵");
            put("LYD", "ل.د");
            put("MGA", "Ar");
            put("MWK", "MK");
            put("MRO", "UM");
            put("MZN", "MT");
            put("LSL", "L");
            put("ZAR", "R");
            put("NGN", "₦");
            put("STN", "Db");
            put("SLL", "Le");
            put("TND", "د.ت");
            put("ZMK", "ZK");
            put("MAD", "د.م.");
            put("EHP", "Ptas.");
            put("PAB", "B/.");
            put("HTG", "G");
            put("HNL", "L");
            put("GTQ", "Q");
            put("CRC", "₡");
            put("AWG", "ƒ");
            put("ANG", "ƒ");
            put("NIO", "C$");
            put("BOB", "$b");
            put("BRL", "R$");
            put("PYG", "Gs");
            put("PEN", "S/.");
            // VES and VEF both map to Bs.
            put("VES", "Bs");
            put("PGK", "K");
            put("WST", "L");
            put("SZL", "T");
            put("TOP", "T$");
            put("VUV", "Vt");
            put("VEF", "Bs");
            put("UZS", "лв");
            put("TVD", "$");
            put("RSD", "Дин.");
            put("JEP", "£");
            put("IMP", "£");
            put("GGP", "£");

        }
    };
}
