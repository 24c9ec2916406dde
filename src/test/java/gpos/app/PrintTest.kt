/*
 * Checks what the print bridge sends to three local listening printers and the message it shows.
 * Each test builds a Shop and points the main, kitchen and bar printers at the listeners through
 * updateSettings. It then calls one PrintInterface method, waits for the toast through result()
 * and decodes the captured job with text(). Receipts and prechecks go to the main printer, kitchen
 * tickets follow item categories, and saved settings carry over to a new activity.
 */
package gpos.app

import gpos.stubs.NetPrinter
import gpos.stubs.TillServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    /**
     * Port 0 lets each listener take a free local port, which shop() then writes into the
     * settings.
     */
    private val main = NetPrinter()
    private val kitchen = NetPrinter()
    private val bar = NetPrinter()
    private var server: TillServer? = null

    @After
    fun close() {
        listOf(main, kitchen, bar).forEach { it.close() }
        server?.stop()
    }

    // A shop whose main, kitchen and bar printers are the stand-ins, set as the page sets them.
    private fun shop(extra: String = "") = Shop().apply {
        // extra is pasted inside the object just before the closing brace, so it must start with a
        // comma, as in ,"bar_printer_enabled":"false".
        printer.updateSettings("""{"main_printer_ip":"127.0.0.1","main_printer_port":${main.port},
            "kitchen_printer_ip":"127.0.0.1","kitchen_printer_port":${kitchen.port},
            "bar_printer_ip":"127.0.0.1","bar_printer_port":${bar.port}$extra}""")
    }

    /**
     * Waits for job + 1 captured jobs so that index job exists, and fails the test if they don't
     * arrive within five seconds. The text is read as CP866 because the Cyrillic lines are matched
     * in that encoding.
     */
    private fun NetPrinter.text(job: Int): String {
        assertTrue(awaitJobs(job + 1))
        return String(jobs[job], charset("CP866"))
    }

    /**
     * Every job is expected to begin with these bytes.
     */
    private val init = "\u001B@\u001Bt\u0011"
    /**
     * The printed date and time change on each run, so only their shape is matched.
     */
    private val time = Regex("""\d\d\.\d\d\.\d{4} \d\d:\d\d""")

    @Test
    fun receiptPrintsItemsDiscountAndTotalInCp866() {
        val shop = shop()
        // Worked totals: 2 × 1.50 = 3.00; 1 × 3.00 less 10% (0.30) = 2.70; 3.00 + 2.70 = 5.70.
        // Each row is the name padded to 22, then quantity, price and sum right-aligned in 10, 8
        // and 8 characters.
        val order = """{"order_number":"12","items":[
            {"product_name":"Чай","quantity":2,"unit_price":1.5},
            {"product_name":"Торт","quantity":1,"unit_price":3,"discount_percent":10}]}"""
        shop.printer.printReceipt(order, false)
        assertEquals("Чек отправлен", shop.result())
        val receipt = main.text(0)
        assertTrue(receipt.startsWith(init))
        // Receipts and prechecks share this ending, which differs from the kitchen ticket's.
        assertTrue(receipt.endsWith("\u001Bd\u0004\u001DV\u0000"))
        assertTrue(receipt.contains("Чай".padEnd(22) + "      2.00    1.50    3.00\n"))
        assertTrue(receipt.contains("Торт".padEnd(22) + "      1.00    3.00    2.70\n"))
        assertTrue(receipt.contains("скидка -10.0% (0.30)\n"))
        assertTrue(receipt.contains("-0.30\n"))
        assertTrue(receipt.contains(" ".repeat(15) + "5.70\n"))
        assertTrue(time.containsMatchIn(receipt))
        assertFalse(receipt.contains("КОПИЯ СЧЕТА"))

        shop.printer.printReceipt(order, true)
        // Waits for the copy job before reading the second capture.
        shop.result()
        assertTrue(main.text(1).contains("КОПИЯ СЧЕТА"))
    }

    @Test
    fun kitchenTicketSkipsDisabledPrinter() {
        server = TillServer().start()
        // Only the bar is disabled here; the server supplies the categories that route each item.
        val shop = shop(""","bar_printer_enabled":"false"""")
        shop.printer.printKitchenReceipt("""{"order_number":"7","items":[
            {"product_name":"Суп","quantity":2,"category_id":1},
            {"product_name":"Пиво","quantity":1,"category_id":2}]}""")
        assertEquals("Кухонные бегунки отправлены", shop.result())
        val ticket = kitchen.text(0)
        assertTrue(ticket.startsWith(init))
        assertTrue(ticket.endsWith("\u001DVB\u0004"))
        assertTrue(ticket.contains("Суп"))
        assertFalse(ticket.contains("Пиво"))
        assertTrue(time.containsMatchIn(ticket))
        // The listener records only connections that send bytes, so 0 means nothing reached the
        // bar and the category-2 item was printed nowhere.
        assertEquals(0, bar.jobs.size)
    }

    @Test
    fun precheckPrints() {
        val shop = shop()
        shop.printer.printPrecheck("""{"order_number":"5","items":[{"product_name":"Кофе","quantity":3,"unit_price":2}]}""")
        assertEquals("Предчек отправлен", shop.result())
        val precheck = main.text(0)
        assertTrue(precheck.startsWith(init))
        assertTrue(precheck.endsWith("\u001Bd\u0004\u001DV\u0000"))
        assertTrue(precheck.contains("ПРЕДЧЕК"))
        assertTrue(precheck.contains("Кофе".padEnd(22) + "      3.00    2.00    6.00\n"))
        assertTrue(precheck.contains(" ".repeat(15) + "6.00\n"))
    }

    @Test
    fun rawDataReachesPrinterInEachForm() {
        val shop = shop()
        shop.printer.printRawData("""{"isBase64":true,"data":"AQID"}""")
        shop.result()
        shop.printer.printRawData("""{"data":[4,5,255]}""")
        shop.result()
        shop.printer.printShiftReport("""{"text":"Смена"}""")
        assertEquals("Отчет отправлен", shop.result())
        assertTrue(main.awaitJobs(3))
        assertEquals(listOf(1, 2, 3), main.jobs[0].map { it.toInt() })
        // Bytes come in either as base64 or as a JSON number array; 255 reads back as -1 because a
        // Kotlin Byte is signed.
        assertEquals(listOf(4, 5, -1), main.jobs[1].map { it.toInt() })
        // The shift report text arrives as UTF-8, not CP866.
        assertEquals("Смена", String(main.jobs[2], Charsets.UTF_8))

        shop.printer.printRawData("""{"text":""}""")
        assertEquals("Ошибка: Нет данных для печати", shop.result())
    }

    @Test
    fun checkPrinterTellsListeningFromClosed() {
        val shop = Shop()
        shop.printer.checkPrinter("127.0.0.1", main.port)
        assertEquals(" доступен", shop.result())
        val closed = NetPrinter().apply { close() }
        shop.printer.checkKitchenPrinter("127.0.0.1", closed.port)
        assertTrue(shop.result()!!.startsWith("Кухонный принтер не отвечает"))
    }

    @Test
    fun savedSettingsSurviveNewActivityAndDisabledMainRefusesReceipt() {
        // The first activity saves the settings; the second reads them back with no updateSettings
        // of its own, and the values come back as strings.
        shop(""","main_printer_enabled":"false","receipt_restaurant_name":"Кафе"""")
        val next = Shop()
        val settings = JSONObject(next.printer.getSettings()).getJSONObject("settings")
        assertEquals(main.port, settings.getInt("main_printer_port"))
        assertEquals("false", settings.getString("main_printer_enabled"))
        assertEquals("Кафе", settings.getString("receipt_restaurant_name"))

        next.printer.printReceipt("""{"items":[]}""", false)
        assertEquals("Основной принтер отключен", next.result())
        assertEquals(0, main.jobs.size)
    }
}
