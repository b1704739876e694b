package com.fenridor.music.android

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Choosing a creation-home template opens the composer filled with its prompt, ready to create (J33). */
@RunWith(RobolectricTestRunner::class)
class TemplateComposerStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aTemplateFillsTheComposer() {
        driver.server.addTemplate("Summer Road", "a bright summer pop song about a road trip")
        driver.startSignedIn("13800000033")
        driver.clickTag("bottom_nav_create")
        driver.awaitText("Summer Road")
        // clickTag takes the last node tagged template_card, which is this template's card because
        // only one template is seeded.
        driver.clickTag("template_card")
        driver.awaitText("a bright summer pop song about a road trip")
        driver.awaitTag("create_submit")
        driver.awaitText(driver.app.getString(R.string.credits_order_title, 20))
    }
}
