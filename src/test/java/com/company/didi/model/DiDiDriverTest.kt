/*
 * Checks how DiDiDriver rewrites the phone and builds its Telegram text, how countDigits skips
 * separators, and how JSONParser reads the pinned message from the JSON that getChat answers.
 */
package com.company.didi.model

import com.company.didi.util.JSONParser
import com.company.didi.util.countDigits
import com.company.didi.message.PinnedMessage
import org.junit.Assert.assertEquals
import org.junit.Test

class DiDiDriverTest {

    @Test
    fun phoneTakesEightForPlusSevenAndTheNumberIsOneMoreThanTheNumberGiven() {
        val driver = DiDiDriver("Москва", "+79121234567", "Иван")
        // A request number of 4 is shown as "№ 5" in the text below.
        driver.requestNumber = 4
        assertEquals("89121234567", driver.phone)
        // Lines are joined with %0A escapes, which Telegram.sendMessage passes on unchanged.
        assertEquals(
            "№ 5 %0A Водитель: %0A  Телефон: 89121234567 %0A  Город: Москва %0A  Имя: Иван %0A ",
            driver.toTelegramString()
        )
    }

    @Test
    fun countDigitsSkipsSeparators() {
        assertEquals(11, "+7 (912) 123-45-67".countDigits())
    }

    @Test
    fun parsePinnedMessageReadsGetChatsAnswer() {
        val chat = """{"ok":true,"result":{"id":-100,"type":"supergroup","pinned_message":{"message_id":12,"text":"41"}}}"""
        assertEquals(PinnedMessage(12, "41"), JSONParser.parsePinnedMessage(chat))
    }
}
