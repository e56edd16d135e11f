/*
 * Driver lead record that normalizes the phone, stamps its creation time, and renders itself as
 * plain text or Telegram text.
 */
package com.company.didi.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class DiDiDriver(
    var city: String,
    var phone: String,
    var name: String = ""
) {

    /**
     * Set once at construction; hh is the 12-hour clock.
     */
    var date: String = SimpleDateFormat("hh:mm:ss dd.MM.yyyy", Locale.getDefault())
        .run { format(Date()) }

    var requestNumber: Int = 0
        set(value) {
            // Stores one more than assigned, so setting 4 prints "№ 5".
            field = value + 1
        }

    init {
        // For example, +79001234567 becomes 89001234567.
        phone = phone.replace("+7", "8")
    }

    override fun toString(): String {
        return """
            |Водитель: 
            |   Телефон: $phone
            |   Город: $city
            |   Имя: $name
            """.trimMargin()
    }

    open fun toTelegramString(): String {
        return  "№ $requestNumber" +
                " %0A Водитель: " +
                "%0A  Телефон: $phone" +
                " %0A  Город: $city" +
                " %0A  Имя: $name" +
                " %0A "
    }
}
