/*
 * Lists delivery channels, each with a short display label, such as "Snap" for SNAPCHAT.
 */
package com.ellatra.app.domain

enum class DeliveryChannel(val label: String) {
    QR("QR"),
    EMAIL("Email"),
    WHATSAPP("WhatsApp"),
    MESSENGER("Messenger"),
    TELEGRAM("Telegram"),
    SNAPCHAT("Snap"),
    SMS("SMS"),
}
