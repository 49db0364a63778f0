/*
 * Device platform, part of a push token id together with the token.
 */
package de.braretix.chat.mobile.model

enum class MobilePlatform {
    ANDROID,
    IOS,
}
