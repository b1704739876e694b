/*
 * Holds a fixed table of countries with their dial codes and answers lookups from it. Callers read
 * the list directly. Two fixed entries are picked from it at initialization. Its distinct dial
 * codes are indexed by length, so splitDialCode can peel a dial code off a digit string by trying
 * longer prefixes before shorter ones. A separate small map supplies sample national numbers by
 * region code. All tables are built once, when the object is first used, and are never changed
 * afterwards.
 */
package app.devicephone

/**
 * Being an object, its properties are initialized in declaration order on first access, so
 * countries must stay above every property that reads it or those properties would see it
 * uninitialized.
 */
internal object CountryCodes {
    /**
     * The third value of each entry is a digit string with no plus sign, one to three digits long,
     * and many entries share one, such as "1" for the United States, Canada and several others, or
     * "44" for the United Kingdom, Guernsey, Jersey and the Isle of Man, so a dial code alone does
     * not pick out a single entry.
     */
    val countries: List<Country> = listOf(
        Country("AF", "Afghanistan", "93"),
        Country("AL", "Albania", "355"),
        Country("DZ", "Algeria", "213"),
        Country("AS", "American Samoa", "1"),
        Country("AD", "Andorra", "376"),
        Country("AO", "Angola", "244"),
        Country("AI", "Anguilla", "1"),
        Country("AG", "Antigua & Barbuda", "1"),
        Country("AR", "Argentina", "54"),
        Country("AM", "Armenia", "374"),
        Country("AW", "Aruba", "297"),
        Country("AU", "Australia", "61"),
        Country("AT", "Austria", "43"),
        Country("AZ", "Azerbaijan", "994"),
        Country("BS", "Bahamas", "1"),
        Country("BH", "Bahrain", "973"),
        Country("BD", "Bangladesh", "880"),
        Country("BB", "Barbados", "1"),
        Country("BY", "Belarus", "375"),
        Country("BE", "Belgium", "32"),
        Country("BZ", "Belize", "501"),
        Country("BJ", "Benin", "229"),
        Country("BM", "Bermuda", "1"),
        Country("BT", "Bhutan", "975"),
        Country("BO", "Bolivia", "591"),
        Country("BA", "Bosnia & Herzegovina", "387"),
        Country("BW", "Botswana", "267"),
        Country("BR", "Brazil", "55"),
        Country("IO", "British Indian Ocean Territory", "246"),
        Country("VG", "British Virgin Islands", "1"),
        Country("BN", "Brunei", "673"),
        Country("BG", "Bulgaria", "359"),
        Country("BF", "Burkina Faso", "226"),
        Country("BI", "Burundi", "257"),
        Country("KH", "Cambodia", "855"),
        Country("CM", "Cameroon", "237"),
        Country("CA", "Canada", "1"),
        Country("CV", "Cape Verde", "238"),
        Country("KY", "Cayman Islands", "1"),
        Country("CF", "Central African Republic", "236"),
        Country("TD", "Chad", "235"),
        Country("CL", "Chile", "56"),
        Country("CN", "China", "86"),
        Country("CX", "Christmas Island", "61"),
        Country("CC", "Cocos (Keeling) Islands", "61"),
        Country("CO", "Colombia", "57"),
        Country("KM", "Comoros", "269"),
        Country("CG", "Congo - Brazzaville", "242"),
        Country("CD", "Congo - Kinshasa", "243"),
        Country("CK", "Cook Islands", "682"),
        Country("CR", "Costa Rica", "506"),
        Country("CI", "Côte d'Ivoire", "225"),
        Country("HR", "Croatia", "385"),
        Country("CU", "Cuba", "53"),
        Country("CW", "Curaçao", "599"),
        Country("CY", "Cyprus", "357"),
        Country("CZ", "Czechia", "420"),
        Country("DK", "Denmark", "45"),
        Country("DJ", "Djibouti", "253"),
        Country("DM", "Dominica", "1"),
        Country("DO", "Dominican Republic", "1"),
        Country("EC", "Ecuador", "593"),
        Country("EG", "Egypt", "20"),
        Country("SV", "El Salvador", "503"),
        Country("GQ", "Equatorial Guinea", "240"),
        Country("ER", "Eritrea", "291"),
        Country("EE", "Estonia", "372"),
        Country("SZ", "Eswatini", "268"),
        Country("ET", "Ethiopia", "251"),
        Country("FK", "Falkland Islands", "500"),
        Country("FO", "Faroe Islands", "298"),
        Country("FJ", "Fiji", "679"),
        Country("FI", "Finland", "358"),
        Country("FR", "France", "33"),
        Country("GF", "French Guiana", "594"),
        Country("PF", "French Polynesia", "689"),
        Country("GA", "Gabon", "241"),
        Country("GM", "Gambia", "220"),
        Country("GE", "Georgia", "995"),
        Country("DE", "Germany", "49"),
        Country("GH", "Ghana", "233"),
        Country("GI", "Gibraltar", "350"),
        Country("GR", "Greece", "30"),
        Country("GL", "Greenland", "299"),
        Country("GD", "Grenada", "1"),
        Country("GP", "Guadeloupe", "590"),
        Country("GU", "Guam", "1"),
        Country("GT", "Guatemala", "502"),
        Country("GG", "Guernsey", "44"),
        Country("GN", "Guinea", "224"),
        Country("GW", "Guinea-Bissau", "245"),
        Country("GY", "Guyana", "592"),
        Country("HT", "Haiti", "509"),
        Country("HN", "Honduras", "504"),
        Country("HK", "Hong Kong SAR China", "852"),
        Country("HU", "Hungary", "36"),
        Country("IS", "Iceland", "354"),
        Country("IN", "India", "91"),
        Country("ID", "Indonesia", "62"),
        Country("IR", "Iran", "98"),
        Country("IQ", "Iraq", "964"),
        Country("IE", "Ireland", "353"),
        Country("IM", "Isle of Man", "44"),
        Country("IL", "Israel", "972"),
        Country("IT", "Italy", "39"),
        Country("JM", "Jamaica", "1"),
        Country("JP", "Japan", "81"),
        Country("JE", "Jersey", "44"),
        Country("JO", "Jordan", "962"),
        Country("KZ", "Kazakhstan", "7"),
        Country("KE", "Kenya", "254"),
        Country("KI", "Kiribati", "686"),
        Country("XK", "Kosovo", "383"),
        Country("KW", "Kuwait", "965"),
        Country("KG", "Kyrgyzstan", "996"),
        Country("LA", "Laos", "856"),
        Country("LV", "Latvia", "371"),
        Country("LB", "Lebanon", "961"),
        Country("LS", "Lesotho", "266"),
        Country("LR", "Liberia", "231"),
        Country("LY", "Libya", "218"),
        Country("LI", "Liechtenstein", "423"),
        Country("LT", "Lithuania", "370"),
        Country("LU", "Luxembourg", "352"),
        Country("MO", "Macao SAR China", "853"),
        Country("MG", "Madagascar", "261"),
        Country("MW", "Malawi", "265"),
        Country("MY", "Malaysia", "60"),
        Country("MV", "Maldives", "960"),
        Country("ML", "Mali", "223"),
        Country("MT", "Malta", "356"),
        Country("MH", "Marshall Islands", "692"),
        Country("MQ", "Martinique", "596"),
        Country("MR", "Mauritania", "222"),
        Country("MU", "Mauritius", "230"),
        Country("YT", "Mayotte", "262"),
        Country("MX", "Mexico", "52"),
        Country("FM", "Micronesia", "691"),
        Country("MD", "Moldova", "373"),
        Country("MC", "Monaco", "377"),
        Country("MN", "Mongolia", "976"),
        Country("ME", "Montenegro", "382"),
        Country("MS", "Montserrat", "1"),
        Country("MA", "Morocco", "212"),
        Country("MZ", "Mozambique", "258"),
        Country("MM", "Myanmar (Burma)", "95"),
        Country("NA", "Namibia", "264"),
        Country("NR", "Nauru", "674"),
        Country("NP", "Nepal", "977"),
        Country("NL", "Netherlands", "31"),
        Country("NC", "New Caledonia", "687"),
        Country("NZ", "New Zealand", "64"),
        Country("NI", "Nicaragua", "505"),
        Country("NE", "Niger", "227"),
        Country("NG", "Nigeria", "234"),
        Country("NU", "Niue", "683"),
        Country("NF", "Norfolk Island", "672"),
        Country("KP", "North Korea", "850"),
        Country("MK", "North Macedonia", "389"),
        Country("MP", "Northern Mariana Islands", "1"),
        Country("NO", "Norway", "47"),
        Country("OM", "Oman", "968"),
        Country("PK", "Pakistan", "92"),
        Country("PW", "Palau", "680"),
        Country("PS", "Palestine", "970"),
        Country("PA", "Panama", "507"),
        Country("PG", "Papua New Guinea", "675"),
        Country("PY", "Paraguay", "595"),
        Country("PE", "Peru", "51"),
        Country("PH", "Philippines", "63"),
        Country("PL", "Poland", "48"),
        Country("PT", "Portugal", "351"),
        Country("PR", "Puerto Rico", "1"),
        Country("QA", "Qatar", "974"),
        Country("RE", "Réunion", "262"),
        Country("RO", "Romania", "40"),
        Country("RU", "Russia", "7"),
        Country("RW", "Rwanda", "250"),
        Country("WS", "Samoa", "685"),
        Country("SM", "San Marino", "378"),
        Country("ST", "São Tomé & Príncipe", "239"),
        Country("SA", "Saudi Arabia", "966"),
        Country("SN", "Senegal", "221"),
        Country("RS", "Serbia", "381"),
        Country("SC", "Seychelles", "248"),
        Country("SL", "Sierra Leone", "232"),
        Country("SG", "Singapore", "65"),
        Country("SX", "Sint Maarten", "1"),
        Country("SK", "Slovakia", "421"),
        Country("SI", "Slovenia", "386"),
        Country("SB", "Solomon Islands", "677"),
        Country("SO", "Somalia", "252"),
        Country("ZA", "South Africa", "27"),
        Country("KR", "South Korea", "82"),
        Country("SS", "South Sudan", "211"),
        Country("ES", "Spain", "34"),
        Country("LK", "Sri Lanka", "94"),
        Country("BL", "St. Barthélemy", "590"),
        Country("SH", "St. Helena", "290"),
        Country("KN", "St. Kitts & Nevis", "1"),
        Country("LC", "St. Lucia", "1"),
        Country("MF", "St. Martin", "590"),
        Country("PM", "St. Pierre & Miquelon", "508"),
        Country("VC", "St. Vincent & Grenadines", "1"),
        Country("SD", "Sudan", "249"),
        Country("SR", "Suriname", "597"),
        Country("SE", "Sweden", "46"),
        Country("CH", "Switzerland", "41"),
        Country("SY", "Syria", "963"),
        Country("TW", "Taiwan", "886"),
        Country("TJ", "Tajikistan", "992"),
        Country("TZ", "Tanzania", "255"),
        Country("TH", "Thailand", "66"),
        Country("TL", "Timor-Leste", "670"),
        Country("TG", "Togo", "228"),
        Country("TK", "Tokelau", "690"),
        Country("TO", "Tonga", "676"),
        Country("TT", "Trinidad & Tobago", "1"),
        Country("TN", "Tunisia", "216"),
        Country("TR", "Türkiye", "90"),
        Country("TM", "Turkmenistan", "993"),
        Country("TC", "Turks & Caicos Islands", "1"),
        Country("TV", "Tuvalu", "688"),
        Country("UG", "Uganda", "256"),
        Country("UA", "Ukraine", "380"),
        Country("AE", "United Arab Emirates", "971"),
        Country("GB", "United Kingdom", "44"),
        Country("US", "United States", "1"),
        Country("UY", "Uruguay", "598"),
        Country("UZ", "Uzbekistan", "998"),
        Country("VU", "Vanuatu", "678"),
        Country("VA", "Vatican City", "39"),
        Country("VE", "Venezuela", "58"),
        Country("VN", "Vietnam", "84"),
        Country("VI", "U.S. Virgin Islands", "1"),
        Country("WF", "Wallis & Futuna", "681"),
        Country("EH", "Western Sahara", "212"),
        Country("YE", "Yemen", "967"),
        Country("ZM", "Zambia", "260"),
        Country("ZW", "Zimbabwe", "263"),
    )

    /**
     * first throws NoSuchElementException when nothing matches, and since this runs during object
     * initialization, dropping the US row from countries would make every access to CountryCodes
     * fail.
     */
    val usCountry: Country = countries.first { it.code == "US" }
    /**
     * The same rule holds here: the CN row must stay in countries or initialization of the whole
     * object fails.
     */
    val chinaCountry: Country = countries.first { it.code == "CN" }

    /**
     * Distinct dial codes keyed by digit count: for this list the length-1 set is {"1", "7"}, "44"
     * sits in the length-2 set and "355" in the length-3 set. There is no key 4, which
     * splitDialCode absorbs through orEmpty. The first toSet drops codes shared by several
     * countries before grouping, and the last one turns each grouped list into a set for
     * membership checks.
     */
    private val prefixesByLength: Map<Int, Set<String>> =
        countries.map { it.dialCode }
            .toSet()
            .groupBy { it.length }
            .mapValues { it.value.toSet() }

    /**
     * Keys must be uppercase ISO codes because getExampleNumber uppercases its argument before the
     * lookup, so a lowercase key here would never be found. Values are national numbers without
     * the dial code, and US and CA share the same sample.
     */
    private val exampleNumbers: Map<String, String> = mapOf(
        "US" to "2015550123",   // 10 digits — NANP
        "CA" to "2015550123",
        "CN" to "13123456789",
        "GB" to "7400123456",
        "IN" to "8123456789",
        "JP" to "9012345678",
        "KR" to "1012345678",
        "DE" to "15123456789",
        "FR" to "612345678",
        "ES" to "612345678",
        "IT" to "3123456789",
        "RU" to "9123456789",
        "AU" to "412345678",
        "BR" to "11987654321",
        "MX" to "5512345678",
        "ID" to "81234567890",
        "SG" to "81234567",
        "HK" to "51234567",
        "TW" to "912345678",
    )

    // ISO 3166-1 alpha-2 code → an example national number without the dial code.
    // Regions without an entry return null.
    fun getExampleNumber(isoCode: String): String? = exampleNumbers[isoCode.uppercase()]

    // Splits a digit string into (dial code, rest), trying the longest known dial code first.
    fun splitDialCode(rawDigits: String): Pair<String, String>? {
        // Four is one more than the longest dial code in the table, so with this data the first
        // pass only ever checks against an empty set. Trying longer lengths first means a longer
        // matching code wins over a shorter code that is its prefix.
        for (prefixLength in 4 downTo 1) {
            // The prefix must leave at least one digit after it, so an input that is only a dial
            // code, such as "44", or an empty string skips every pass that could match and returns
            // null.
            if (rawDigits.length <= prefixLength) continue
            val prefix = rawDigits.substring(0, prefixLength)
            // Worked example: for "447400123456" the prefixes "4474" and "447" are not found, then
            // "44" matches, giving ("44", "7400123456"). For "12015550123", "1201", "120" and "12"
            // all miss, and the one-digit pass gives ("1", "2015550123").
            if (prefix in prefixesByLength[prefixLength].orEmpty()) {
                // Only the dial code is returned, not a country, and that code may belong to
                // several entries in countries.
                return prefix to rawDigits.substring(prefixLength)
            }
        }
        // This is also reached when the input starts with a non-digit such as "+", since no dial
        // code in the table can match it.
        return null
    }
}
