// Stands in for the platform services around the chat service: starts every HTTP stand-in of this program
// (people 8091, search 8092, permission 8093, drive 8094, Juno 8095, notification 8096, ejabberd HTTPS 5443),
// all reading one data file (STUBS_DATA, default stubs/data.json relative to the repo root).
package de.braretix.stubs.http

import java.io.File

fun main() {
    val dataPath = System.getProperty("STUBS_DATA") ?: System.getenv("STUBS_DATA") ?: "stubs/data.json"
    val data = StubData.read(dataPath)
    log("stubs", "data from $dataPath: ${data.profiles.size} profiles, ${data.userGroups.size} user groups")

    SearchService(8092, data).start()
    PermissionService(8093, data).start()
    DriveService(8094).start()
    JunoService(8095).start()
    NotificationService(8096, data).start()
    EjabberdService(5443, data, File("stubs/run/ejabberd.p12"), "changeit".toCharArray()).start()
    PeopleService(8091, data, "localhost:9092", "http://localhost:8092").start()

    Thread.currentThread().join()
}
