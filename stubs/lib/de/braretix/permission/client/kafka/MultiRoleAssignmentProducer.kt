// Stands in for the permission client library: publishes which roles hold an item role (replacing the former holders).
package de.braretix.permission.client.kafka

import de.braretix.permission.client.model.Role
import org.springframework.kafka.core.KafkaTemplate

class MultiRoleAssignmentProducer(
    private val kafkaTemplate: KafkaTemplate<String, String>,
) {
    fun publishRoleReplacements(replacements: Map<Role, List<Role>>): WaitForOffsets =
        WaitForOffsets(
            replacements.entries.stream().map { (role, holders) ->
                kafkaTemplate.sendPermissionRecord(TOPIC, role.value, holders.map(Role::value))
            }
        )

    fun republishForAllItemRoles(itemType: String, publishAll: () -> Unit) =
        kafkaTemplate.republish(TOPIC, itemType, publishAll)

    companion object {
        const val TOPIC = "just.permission.roleAssignments"
    }
}
