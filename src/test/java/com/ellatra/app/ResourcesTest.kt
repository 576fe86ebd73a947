/*
 * Checks the packaged resources under Robolectric. Each field of each class nested in R must
 * resolve to an entry of the same name and type. Every string must be non-empty in French and
 * English, and each plural must read differently for one and two. The font, the legal documents in
 * both languages and a fixed-size asset must all be present.
 */
package com.ellatra.app

import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** Each id of the tracked R.java names its own resource in the table that aapt made. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Copies the current configuration and changes only the locale, so lookups use that language's
     * qualified resources.
     */
    private fun inLanguage(tag: String): Context =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale(tag)) })

    private fun ids(type: Class<*>) = type.fields.map { it.name to it.getInt(null) }

    @Test
    fun everyIdGivesTheResourceItNames() {
        for (type in R::class.java.classes) for ((name, id) in ids(type)) {
            // Style fields use an underscore where the entry name has a dot, so a field Theme_App
            // is compared with Theme.App.
            val expected = if (type == R.style::class.java) name.replace('_', '.') else name
            assertEquals(expected, app.resources.getResourceEntryName(id))
            assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
        }
    }

    @Test
    fun stringsAndPluralsExistInFrenchAndEnglish() {
        val fr = inLanguage("fr").resources
        val en = inLanguage("en").resources
        for ((name, id) in ids(R.string::class.java)) {
            assertTrue(name, fr.getString(id).isNotEmpty() && en.getString(id).isNotEmpty())
        }
        // A single string that differs between the languages shows that French is really served
        // and not the default.
        assertNotEquals(fr.getString(R.string.action_cancel), en.getString(R.string.action_cancel))
        for ((_, id) in ids(R.plurals::class.java)) {
            // Each plural must give different English text for one and for two.
            assertNotEquals(en.getQuantityString(id, 1, 1), en.getQuantityString(id, 2, 2))
        }
    }

    @Test
    fun fontAndAssetsAreShipped() {
        assertTrue(app.resources.getFont(R.font.berkshire_swash_regular) != null)
        val legal = app.assets.list("legal")!!.toSet()
        for (doc in listOf("cgu", "confidentialite", "cgv", "mentions-legales", "droit-image")) {
            assertTrue(doc, "$doc.md" in legal && "$doc-en.md" in legal)
        }
        val lut = app.assets.open("flash/gala.lut").use { it.readBytes() }
        // The asset must be exactly 33 × 33 × 33 × 3 = 107,811 bytes long.
        assertEquals(33 * 33 * 33 * 3, lut.size)
    }
}
