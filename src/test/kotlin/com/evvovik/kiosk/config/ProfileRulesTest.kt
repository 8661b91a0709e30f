/*
 * Plain unit checks, without Robolectric, for Profile.parse and toJson, UrlPolicy's origin rules
 * and StaffPin's hashing and format rules. Each case pairs an input with the exact value or error
 * message expected, so any change to a parser message has to be made here too.
 */
package com.evvovik.kiosk.config

import org.junit.Assert.*
import org.junit.Test

/** Rules of the setup code, the origin allowlist and the staff PIN. */
class ProfileRulesTest {
    @Test
    fun profilesParseAndRoundTrip() {
        val net = Profile("https://shop.example/k", listOf("https://pay.example:8443"), PrinterConnection.NETWORK,
            "10.0.0.5", 9101, 512, colorAccent = 0xFF7E4EF3.toInt(), colorBackground = 0xFF101010.toInt())
        val bt = Profile("https://shop.example", connection = PrinterConnection.BLUETOOTH, paperWidthDots = 384,
            bluetoothAddress = "AA:BB:CC:DD:EE:FF", bluetoothName = "Till")
        assertEquals(net, Profile.parse(""" {"kioskUrl":" https://shop.example/k ","allowedOrigins":["HTTPS://Pay.example:8443/x?y"],
            "printer":{"connection":"network","host":" 10.0.0.5 ","port":9101,"paperWidthDots":512},
            "colors":{"accent":"#7e4ef3","background":"101010"}} """))
        assertEquals(bt, Profile.parse("""{"kioskUrl":"https://shop.example","printer":{"connection":"bluetooth",
            "address":"aa-bb-cc-dd-ee-ff","name":" Till ","paperWidthDots":384}}"""))
        for (p in listOf(net, bt, Profile("https://shop.example"))) assertEquals(p, Profile.parse(p.toJson()))
    }

    @Test
    fun badSetupCodesSayWhy() {
        // Holds a valid kioskUrl member, so each case below fails only on the part under test.
        val u = """"kioskUrl":"https://a.example""""
        val list = "allowedOrigins must be a list of website addresses"
        // "[1]" is valid JSON but not an object, "#FFF" is refused for being short, and 580 is not
        // one of the three paper widths. The code string is passed as the assertion message, so a
        // failure names its case.
        mapOf(
            "{nope" to "Setup code is not valid JSON",
            "[1]" to "Setup code must be a JSON object",
            """{"printer":{}}""" to "kioskUrl is missing",
            """{"kioskUrl":"http://a.example"}""" to "Kiosk address must start with https://",
            """{$u,"allowedOrigins":"https://b.example"}""" to list,
            """{$u,"allowedOrigins":[7]}""" to list,
            """{$u,"allowedOrigins":["b.example"]}""" to "Not a website address: b.example",
            """{$u,"allowedOrigins":["http://b.example"]}""" to "Must start with https://: http://b.example",
            """{$u,"printer":{"connection":"serial"}}""" to "printer.connection must be \"usb\", \"network\" or \"bluetooth\"",
            """{$u,"printer":{"connection":"network","host":" "}}""" to "printer.host is required for a network printer",
            """{$u,"printer":{"address":"AA:BB:CC"}}""" to "printer.address must be a Bluetooth address like AA:BB:CC:DD:EE:FF",
            """{$u,"printer":{"connection":"bluetooth"}}""" to "printer.address is required for a Bluetooth printer",
            """{$u,"printer":{"connection":"network","host":"h","port":65536}}""" to "printer.port must be 1-65535",
            """{$u,"printer":{"paperWidthDots":580}}""" to "printer.paperWidthDots must be 576, 512 or 384",
            """{$u,"colors":{"background":"#FFF"}}""" to "colors.background must be a colour like #7E4EF3",
        ).forEach { (code, message) ->
            assertEquals(code, message, assertThrows(IllegalArgumentException::class.java) { Profile.parse(code) }.message)
        }
    }

    @Test
    fun originsMatchExactly() {
        assertEquals("https://shop.example", UrlPolicy.originOf(" HTTPS://Shop.Example:443/a?b "))
        listOf("ftp://shop.example", "https:shop", "not a url").forEach { assertNull(it, UrlPolicy.originOf(it)) }
        val allowed = setOf("https://shop.example")
        assertTrue(UrlPolicy.isAllowed("https://shop.example/pay?x=1", allowed))
        listOf("https://shop.example.evil.com/", "https://shop.example@evil.com/", "https://pay.shop.example",
            "http://shop.example", "https://shop.example:444").forEach { assertFalse(it, UrlPolicy.isAllowed(it, allowed)) }
        listOf("https://a.example", "http://localhost:8080", "http://127.0.0.1").forEach { assertTrue(it, UrlPolicy.isSecureEnough(it)) }
        listOf("http://a.example", "http://localhost.evil.com").forEach { assertFalse(it, UrlPolicy.isSecureEnough(it)) }
    }

    /**
     * Only the exact PIN verifies, not its prefix. A valid format is four to eight ASCII digits; a
     * trailing newline and Arabic-Indic digits both fail, and hash throws on a bad format.
     */
    @Test
    fun staffPinHashesAndVerifies() {
        val stored = StaffPin.hash("2468")
        assertTrue(StaffPin.verify("2468", stored))
        assertFalse(StaffPin.verify("2469", stored))
        listOf("1234", "12345678").forEach { assertTrue(it, StaffPin.isValidFormat(it)) }
        listOf("123", "123456789", "12a4", "1234\n", "١٢٣٤").forEach { assertFalse(it, StaffPin.isValidFormat(it)) }
        assertThrows(IllegalArgumentException::class.java) { StaffPin.hash("12 34") }
        assertFalse(StaffPin.verify("246", stored))
    }
}
