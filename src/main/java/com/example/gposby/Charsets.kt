/*
 * Holds one shared Charset for CP866 text, resolved once when the object is initialized.
 */
package com.example.gposby

import java.nio.charset.Charset

object Charsets {
    // Falls back to windows-1251 when CP866 is not available on the platform
    val CP_866: Charset =
        try { Charset.forName("CP866") } catch (e: Exception) { Charset.forName("windows-1251") }
}
