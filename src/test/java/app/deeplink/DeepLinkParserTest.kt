/*
 * Checks DeepLinkParser in both directions: parse turns a link string into an Intent2 value, and
 * toUri builds a link for a Market. The tests pin the accepted link shapes and the links that must
 * fall back to Intent2.Unknown. They also check that a Page survives toUri followed by parse
 * unchanged, and that parseForMarket rejects for OVERSEAS a link built for MAINLAND.
 */
package app.deeplink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeepLinkParserTest {
    @Test
    fun pushAndShareLinksParseIntoTheirTargets() {
        assertEquals(Intent2.Tab("profile"), DeepLinkParser.parse("happyshrimp://tab?target=profile"))
        // The scheme matches regardless of case and a slash after the host is accepted. The id
        // value's %20 is decoded before it lands in params, and the mode string maps to
        // PageMode.SHEET.
        assertEquals(
            Intent2.Page("song", Intent2.PageMode.SHEET, mapOf("id" to "s 1")),
            DeepLinkParser.parse("HappyShrimp://page/?target=song&mode=sheet&id=s%201"),
        )
        // The url parameter arrives percent-encoded and is compared decoded.
        assertEquals(
            Intent2.Web("https://www.app-cn.example/help", "Help"),
            DeepLinkParser.parse("happyshrimp://web?url=https%3A%2F%2Fwww.app-cn.example%2Fhelp&title=Help"),
        )
    }

    @Test
    fun linksOutsideTheRulesAreUnknown() {
        // Each link must come back as Unknown; the message given to assertTrue is the link itself,
        // so a failure names the one that slipped through.
        listOf(
            "sampleapp://tab?target=profile",                        // another scheme
            "happyshrimp://tab",                                     // no target
            "happyshrimp://page?target=create&prompt=%20",           // blank creation prompt
            "happyshrimp://web?url=https%3A%2F%2Fevil.example%2F",   // host not registered, not external
            "happyshrimp://web?url=javascript%3Aalert(1)",
        ).forEach { assertTrue(it, DeepLinkParser.parse(it) is Intent2.Unknown) }
        // The same unregistered host is accepted once external=true is given, and the result
        // carries external = true and no title.
        assertEquals(
            Intent2.Web("https://evil.example/", external = true),
            DeepLinkParser.parse("happyshrimp://web?url=https%3A%2F%2Fevil.example%2F&external=true"),
        )
    }

    @Test
    fun toUriRoundTripsAndMarketPicksTheScheme() {
        val page = Intent2.Page("playlist", params = mapOf("name" to "夏天 & 海", "id" to "a-b_c.d~"))
        val uri = DeepLinkParser.toUri(page, Market.MAINLAND)
        // The space, ampersand and non-ASCII text in name are percent-encoded while - _ . ~ in id
        // stay as they are, and the query follows the map's insertion order.
        assertEquals("happyshrimp://page?target=playlist&name=%E5%A4%8F%E5%A4%A9%20%26%20%E6%B5%B7&id=a-b_c.d~", uri)
        assertEquals(page, DeepLinkParser.parse(uri))
        assertEquals(page, DeepLinkParser.parseForMarket(uri, Market.MAINLAND))
        assertTrue(DeepLinkParser.parseForMarket(uri, Market.OVERSEAS) is Intent2.Unknown)
    }
}
