package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileScheduledPushNotification

internal class MobilePushNotificationSendServiceProcessClosure(service: MobilePushNotificationSendService) :
    (List<MobileScheduledPushNotification>) -> List<MobileScheduledPushNotification> by service::prepareApnsPushNotifications
