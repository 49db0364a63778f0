// Stands in for the platform's people service (port 8091): publishes the data file's profiles, user groups and
// memberships to Kafka (just.persons, just.people.userGroup, just.people.userGroupMembers) in the formats the chat
// service's ProfileService and UserGroupService read, answers the membership checksum, and hands profile documents
// to the search stand-in.
package de.braretix.stubs.http

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Instant
import java.util.Properties
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer

class PeopleService(port: Int, private val data: StubData, private val kafkaBootstrap: String, private val searchUrl: String) {
    private val server = httpServer(port)
    private val startedAt = Instant.now()

    init {
        server.createContext("/internal/user-groups/members/checksum") { exchange ->
            exchange.handle(NAME) {
                if (requestMethod == "GET") respond(200, "text/plain", membershipChecksum()) else notFound()
            }
        }
    }

    fun start() {
        server.start()
        log(NAME, "listening on ${server.address.port}")
        Thread({ retrying("publish to Kafka", ::publishToKafka) }, "people-kafka").apply { isDaemon = true }.start()
        Thread({ retrying("index profiles", ::indexProfiles) }, "people-search").apply { isDaemon = true }.start()
    }

    // as UserGroupMemberRepository.getUserGroupMembershipChecksum: MD5 of the sorted "groupId@profileId" joined by ","
    private fun membershipChecksum(): String {
        val memberships = memberships().sorted()
        if (memberships.isEmpty()) return ""
        val md5 = MessageDigest.getInstance("MD5").digest(memberships.joinToString(",").toByteArray())
        return md5.joinToString("") { "%02x".format(it) }
    }

    private fun memberships(): List<String> =
        data.userGroups.flatMap { group -> group.members.map { "${group.canonicalId}@PROFILE,$it" } }

    private fun publishToKafka() {
        val props = Properties().apply {
            put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrap)
            put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer::class.java)
            put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer::class.java)
            put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 10_000)
        }
        KafkaProducer<String, String>(props).use { producer ->
            data.profiles.forEach { profile ->
                val value = mapOf(
                    "id" to profile.canonicalId,
                    "tenantId" to "TENANT,${profile.tenantId}",
                    "firstName" to profile.firstName,
                    "lastName" to profile.lastName,
                    "active" to (profile.status == "ACTIVE" || profile.status == "BLOCKED"),
                    "blocked" to (profile.status == "BLOCKED" || profile.status == "INACTIVE_BLOCKED"),
                    "deleted" to (profile.status == "DELETED"),
                )
                producer.send(ProducerRecord(PERSONS_TOPIC, profile.canonicalId, json.writeValueAsString(value))).get()
            }
            data.userGroups.forEach { group ->
                val value = mapOf(
                    "id" to group.canonicalId,
                    "tenantId" to "TENANT,${group.tenantId}",
                    "name" to group.name,
                    "isAllTenantUsersGroup" to group.isAllTenantUsersGroup,
                )
                producer.send(ProducerRecord(USER_GROUP_TOPIC, group.canonicalId, json.writeValueAsString(value))).get()
            }
            memberships().forEach { key ->
                producer.send(ProducerRecord(USER_GROUP_MEMBERS_TOPIC, key, "true")).get()
            }
        }
        log(NAME, "published ${data.profiles.size} profiles, ${data.userGroups.size} user groups, ${memberships().size} memberships")
    }

    private fun indexProfiles() {
        val documents = data.profiles.filter { it.status != "DELETED" }.map { profile ->
            mapOf(
                "id" to profile.canonicalId,
                "title" to "${profile.firstName} ${profile.lastName}",
                "justApp" to "PEOPLE",
                "searchType" to "PROFILE",
                "tenantId" to "TENANT,${profile.tenantId}",
                "createdAt" to startedAt.toString(),
                "updatedAt" to startedAt.toString(),
                "userVisibleId" to profile.canonicalId,
                "onlyVisibleForRoles" to emptyList<String>(),
                "categoricSearchFields" to emptyMap<String, List<String>>(),
            )
        }
        val request = HttpRequest.newBuilder(URI.create("$searchUrl/internal/search/documents"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(documents)))
            .build()
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() in 200..299) { "search answered ${response.statusCode()}" }
        log(NAME, "handed ${documents.size} profile documents to search")
    }

    private fun retrying(what: String, block: () -> Unit) {
        repeat(30) { attempt ->
            try {
                return block()
            } catch (e: Exception) {
                log(NAME, "$what failed (attempt ${attempt + 1}): $e")
                Thread.sleep(2_000)
            }
        }
    }

    companion object {
        const val NAME = "people"
        const val PERSONS_TOPIC = "just.persons"
        const val USER_GROUP_TOPIC = "just.people.userGroup"
        const val USER_GROUP_MEMBERS_TOPIC = "just.people.userGroupMembers"
    }
}
