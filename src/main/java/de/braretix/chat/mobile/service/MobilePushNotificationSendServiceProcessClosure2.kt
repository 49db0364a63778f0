package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileScheduledPushNotification

internal class MobilePushNotificationSendServiceProcessClosure2(service: MobilePushNotificationSendService) :
    (List<MobileScheduledPushNotification>) -> MobilePushNotificationSendService.SendResult by service::sendPushNotifications
