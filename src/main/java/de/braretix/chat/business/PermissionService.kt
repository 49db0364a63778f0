/*
 * Turns chat lifecycle events into permission messages: one permission item per chat, a second
 * asset item per chat, and role replacements that map each chat role to the roles of its
 * participants. The public methods build sealed instruction objects and hand them to
 * executeInstructions, which sends each one through the matching producer and then blocks once on
 * all returned offsets. The republish path works differently: it streams every chat from the
 * repositories inside producer republish callbacks and returns a closure that the caller runs
 * later to wait. Chat role keys always come from permissionRole, which combines a chat id with a
 * PermissionType name.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.model.DbChatParticipantDto
import de.braretix.chat.util.chunked
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.toStream
import de.braretix.permission.client.kafka.MultiRoleAssignmentProducer
import de.braretix.permission.client.kafka.PermissionItemProducer
import de.braretix.permission.client.kafka.WaitForOffsetException
import de.braretix.permission.client.kafka.WaitForOffsets
import de.braretix.permission.client.model.Role
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.Optional

@Service
class PermissionService(
  private val chatRepository: ChatRepository,
  private val chatParticipantRepository: ChatParticipantRepository,
  private val multiRoleAssignmentProducer: MultiRoleAssignmentProducer,
  private val permissionItemProducer: PermissionItemProducer,
) {
  fun addPermissionItemForNewChat(
    chatId: ChatId,
    tenantId: TenantId,
  ) {
    // Both items are published before any waiting happens. The chat item takes the tenant item as
    // its parent, and the asset item takes the chat item as its parent.
    executeInstructions(
      AddChatInstruction(chatId, tenantId),
      AddChatAssetsInstruction(chatId),
    )
  }

  fun removePermissionsForDeletedChat(chatId: ChatId) {
    LOG.debug("Removing role replacements and item for deleted chat $chatId")
    // Every role of the chat is mapped to an empty list. This replacement is published ahead of
    // the two item deletions, in the same batch.
    executeInstructions(
      PublishReplacementsInstruction(emptyRoleReplacementsOf(chatId)),
      DeleteChatInstruction(chatId),
      DeleteChatAssetsInstruction(chatId),
    )
  }

  fun replaceRolePermissionsForChat(chatId: ChatId) {
    LOG.debug("Publishing new role replacements for chat $chatId")
    replaceRolePermissionsForChats(setOf(chatId))
  }

  fun replaceRolePermissionsForChats(chatIds: Set<ChatId>) {
    val participantReplacements = chatParticipantRepository
      .findDtoByChatIds(chatIds.map { it.value })
      .flattenValues()
      .let { toRoleReplacements(it) }

    // With map addition, the right-hand entry wins on equal keys. So if a chat has roles for two
    // permission types and participants in only one, that role gets its participant list and the
    // other role keeps an empty list.
    val replacements = toEmptyRoleReplacements(chatIds) + participantReplacements
    executeInstructions(PublishReplacementsInstruction(replacements))
  }

  /**
   * The streams are read inside this read-only transaction, but the waiting is deferred to the
   * returned closure. Each WaitForOffsets is null when nothing was published, so the closure skips
   * it.
   */
  @Transactional(readOnly = true)
  fun republishPermissions(): () -> Unit {
    LOG.debug("Republishing permission items for chats")
    val chatWaitForOffsets = republishAllChatItems()

    LOG.debug("Republishing permission items for chat assets")
    val chatAssetWaitForOffsets = republishAllChatAssets()

    LOG.debug("Republishing participants role replacements")
    val participantWaitForOffsets = republishAllParticipantRoles()

    return {
      chatWaitForOffsets?.waitForOffsets()
      chatAssetWaitForOffsets?.waitForOffsets()
      participantWaitForOffsets?.waitForOffsets()
    }
  }

  private fun republishAllChatItems(): WaitForOffsets? {
    // The stream is closed by use. Only the WaitForOffsets from the last published chat is kept,
    // so the closure waits on that one alone.
    return chatRepository.streamAll().use { chats ->
      var lastWaitForOffsets: WaitForOffsets? = null
      permissionItemProducer.republish("CHAT") {
        chats.forEach { chat ->
          lastWaitForOffsets = execute(AddChatInstruction(ChatId(chat.id), TenantId(chat.tenantId)))
        }
      }
      lastWaitForOffsets
    }
  }

  private fun republishAllChatAssets(): WaitForOffsets? {
    return chatRepository.streamAll().use { chats ->
      var lastWaitForOffsets: WaitForOffsets? = null
      permissionItemProducer.republish("CHAT_ASSET") {
        chats.forEach { chat ->
          lastWaitForOffsets = execute(AddChatAssetsInstruction(ChatId(chat.id)))
        }
      }
      lastWaitForOffsets
    }
  }

  private fun republishAllParticipantRoles(): WaitForOffsets? {
    var lastWaitForOffsets: WaitForOffsets? = null
    multiRoleAssignmentProducer.republishForAllItemRoles("CHAT") {
      var chatCount = 0
      var participantsCount = 0
      // The ids are read in chunks of 1000, with one participant lookup and one replacement
      // message per chunk. For 2500 chats that gives chunks of 1000, 1000 and 500, and the logged
      // chat counts are 1000, 2000 and 2500. Chats without participants add no keys here, unlike
      // in replaceRolePermissionsForChats.
      chatRepository.streamAllIds().use { chatIds ->
        chatIds
          .chunked(1000)
          .forEach { chunk ->
            val participants = chatParticipantRepository.findDtoByChatIds(chunk).values.flatten()
            lastWaitForOffsets = execute(PublishReplacementsInstruction(toRoleReplacements(participants)))

            participantsCount += participants.size
            chatCount += chunk.size

            LOG.info(
              "Wrote chat roles replacement instruction into permission kafka topic (Summery: chats = {}, " +
                "participants = {})",
              chatCount,
              participantsCount,
            )
          }
      }
    }
    return lastWaitForOffsets
  }

  private sealed interface PermissionInstruction

  private data class AddChatInstruction(val chatId: ChatId, val tenantId: TenantId) : PermissionInstruction

  private data class AddChatAssetsInstruction(val chatId: ChatId) : PermissionInstruction

  private data class DeleteChatInstruction(val chatId: ChatId) : PermissionInstruction

  private data class DeleteChatAssetsInstruction(val chatId: ChatId) : PermissionInstruction

  private data class PublishReplacementsInstruction(
    val replacements: Map<Role, List<Role>>,
  ) : PermissionInstruction

  private fun executeInstructions(vararg instructions: PermissionInstruction) {
    // With no instructions, the method returns without building a WaitForOffsets.
    if (instructions.isEmpty()) return

    try {
      // All instructions are published first, and then the code waits once on their combined
      // offsets.
      instructions
        .map {
          when (it) {
            is AddChatInstruction -> execute(it)
            is AddChatAssetsInstruction -> execute(it)
            is DeleteChatInstruction -> execute(it)
            is DeleteChatAssetsInstruction -> execute(it)
            is PublishReplacementsInstruction -> execute(it)
          }
        }
        .let { WaitForOffsets(it.toStream()).waitForOffsets() }
    } catch (ex: WaitForOffsetException) {
      // The exception is logged and not rethrown, so callers return normally even when the wait
      // fails.
      LOG.error("error while waiting for response from permission service", ex)
    }
  }

  private fun execute(instruction: AddChatInstruction): WaitForOffsets {
    return permissionItemProducer.publishItem(
      instruction.chatId.toPermissionItemId(),
      Optional.of(instruction.tenantId.toPermissionItemId()),
    )
  }

  private fun execute(instruction: AddChatAssetsInstruction): WaitForOffsets {
    // The asset item is keyed by the chat's asset id and parented to the chat item.
    return permissionItemProducer.publishItem(
      instruction.chatId.toAssetPermissionId(),
      Optional.of(instruction.chatId.toPermissionItemId()),
    )
  }

  private fun execute(instruction: DeleteChatInstruction): WaitForOffsets {
    return permissionItemProducer.publishDeletedItem(instruction.chatId.toPermissionItemId())
  }

  private fun execute(instruction: DeleteChatAssetsInstruction): WaitForOffsets {
    return permissionItemProducer.publishDeletedItem(instruction.chatId.toAssetPermissionId())
  }

  private fun execute(instruction: PublishReplacementsInstruction): WaitForOffsets {
    return multiRoleAssignmentProducer.publishRoleReplacements(instruction.replacements)
  }

  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(PermissionService::class.java)

    private fun emptyRoleReplacementsOf(chatId: ChatId) = toEmptyRoleReplacements(setOf(chatId))

    private fun toEmptyRoleReplacements(chatIds: Set<ChatId>): Map<Role, List<Role>> {
      // This yields one key per PermissionType for each chat, and each key maps to an empty list.
      return chatIds
        .flatMap { allRolesIn(it) }
        .associateWith { listOf() }
    }

    private fun allRolesIn(chatId: ChatId): List<Role> {
      return PermissionType.values().map { permissionRole(chatId, it) }
    }

    private fun toRoleReplacements(
      participants: List<DbChatParticipantDto>,
    ): Map<Role, List<Role>> {
      // Participants are grouped by the role of their chat and permission type. Participant roles
      // keep their input order, and duplicates are kept.
      return participants
        .groupBy(
          keySelector = { getChatRole(it) },
          valueTransform = { getParticipantRole(it) },
        )
    }

    private fun getChatRole(chatRole: DbChatParticipantDto): Role {
      return permissionRole(ChatId(chatRole.chatId), chatRole.permissionType)
    }

    private fun getParticipantRole(participantRole: DbChatParticipantDto): Role {
      return ParticipantId.fromCanonicalId(participantRole.participantId).toRole()
    }

    /**
     * The role name is the enum constant name, scoped to the chat's permission item id.
     */
    fun permissionRole(chatId: ChatId, permissionType: PermissionType): Role {
      return Role.itemRole(permissionType.name, chatId.toPermissionItemId())
    }
  }
}
