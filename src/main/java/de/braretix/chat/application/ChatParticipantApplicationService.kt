/*
 * Handles chat participant reads and changes at the application layer. Each public method first
 * has the AuthorizationContext check the caller's right on the chat, then delegates to
 * ChatParticipantService. getParticipants and setParticipants both end by rebuilding the
 * participant set in findParticipantsForChatId. That method splits participant ids into profile
 * and user-group ids, loads each kind in one batch, and pairs every loaded entity with its
 * participant record in a DTO.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ParticipantDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileParticipantDto
import de.braretix.chat.application.model.UserGroupDto
import de.braretix.chat.application.model.UserGroupParticipantDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/** The application service for reading and changing chat participants. */
@Service
class ChatParticipantApplicationService(
    private val chatParticipantService: ChatParticipantService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
) {
    /** Returns the participants of the specified chat. */
    @Transactional
    @Throws(ValidationException::class, NotAllowedException::class)
    fun getParticipants(
        chatId: ChatId,
        authContext: AuthorizationContext,
    ): Set<ParticipantDto> {
        // Reading needs only read access, so the check runs before any participant data is loaded.
        authContext.checkReadChat(chatId)
        return findParticipantsForChatId(chatId)
    }

    /**
     * Changes the participants of the specified chat to be equal to the given [newParticipants]
     * map. Returns all participants after the change.
     */
    @Transactional
    @Throws(ValidationException::class, NotAllowedException::class)
    fun setParticipants(
        chatId: ChatId,
        newParticipants: Map<ParticipantId, PermissionType>,
        authContext: AuthorizationContext,
    ): Set<ParticipantDto> {
        // Setting participants needs manage or temporary manage rights, a stricter check than the
        // read check used by the other methods.
        authContext.checkManageOrTempManageChat(chatId)

        // The caller's profile id is passed along with the new map so the service knows who made
        // the change.
        chatParticipantService.setParticipants(chatId, newParticipants, authContext.profileId)

        // The participant set is reloaded after the write, so the result reflects what was stored
        // rather than echoing the input map.
        return findParticipantsForChatId(chatId)
    }

    /**
     * Lets the current user leave the specified chat.
     */
    fun leaveChat(
        chatId: ChatId,
        authContext: AuthorizationContext,
    ) {
        // Leaving requires only read access to the chat.
        authContext.checkReadChat(chatId)

        chatParticipantService.leaveChat(chatId, authContext.profileId)
    }

    private fun findParticipantsForChatId(
        chatId: ChatId,
    ): Set<ParticipantDto> {
        // Keyed by participant id. If the same id appears twice, associateBy keeps the last
        // record.
        val participants: Map<ParticipantId, ChatParticipant> =
            chatParticipantService.findByChatId(chatId).associateBy { it.participantId }
        // Ids are split by subtype so that profiles and user groups can each be fetched with a
        // single batch call.
        val profileIds =
            participants.keys.filterIsInstance<ProfileId>().toSet()
        val userGroupIds =
            participants.keys.filterIsInstance<UserGroupId>().toSet()

        val profileMap = profileService.findByIds(profileIds)
        val userGroupMap = userGroupService.findByIds(userGroupIds)
        // The when needs no else branch, so ProfileId and UserGroupId cover every ParticipantId
        // case. checkNotNull throws IllegalStateException if a participant's profile or group was
        // not found in the batch result.
        return participants.map { (participantId, participant) ->
            when (participantId) {
                is ProfileId ->
                    ProfileParticipantDto.toProfileParticipantDto(
                        ProfileDto.toProfileDto(
                            checkNotNull(profileMap[participantId]),
                        ),
                        participant,
                    )
                is UserGroupId ->
                    UserGroupParticipantDto.toUserGroupParticipantDto(
                        UserGroupDto.toUserGroupDto(
                            checkNotNull(userGroupMap[participantId]),
                        ),
                        participant,
                    )
            }
        }.toSet()
    }
}
