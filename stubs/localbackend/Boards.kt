// Stands in for the app's own REST backend (see LocalBackend.kt): boards (sessions), public links,
// invites, groups and contacts.
package localbackend

private val s get() = LocalBackend.state

/**
 * Every board reports the same fixed firebaseConfig: the instance name "default" and the local
 * server's database path from BackendState, not a Firebase database host.
 */
fun sessionDto(x: Session) = mapOf(
    "id" to x.id, "name" to x.name, "ownerId" to x.ownerId, "code" to x.code, "thumbnailUrl" to x.thumbnailUrl,
    "updatedAt" to x.updatedAt, "createdAt" to x.createdAt, "startDate" to x.startDate, "endTime" to x.endTime,
    "groupId" to x.groupId, "shared" to x.shared, "finished" to x.finished,
    "displayMetrics" to mapOf("width" to x.width, "height" to x.height, "dpi" to x.dpi),
    "chat" to x.chat, "drawingEnabledOnJoin" to x.drawingEnabledOnJoin, "mutedOnJoin" to x.mutedOnJoin,
    "trackPresence" to true, "invites" to mapOf("contacts" to x.invitedContacts, "emails" to x.invitedEmails),
    "firebaseConfig" to mapOf("firebaseInstance" to "default", "firebaseDatabaseUrl" to s.databaseUrl))

private val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/** A 5-character code no other session has. */
private fun newCode(): String {
    while (true) {
        val code = (1..5).map { CODE_CHARS.random() }.joinToString("")
        if (s.sessions.values.none { it.code == code || it.publicLinkCode == code }) return code
    }
}

private fun canSee(user: User, x: Session) = x.ownerId == user.id || user.id in x.participants ||
    user.id in x.invitedContacts || x.invitedEmails.any { it.equals(user.email, true) } ||
    x.groupId?.let { s.groups[it] }?.let { user.id in it.contacts } == true

private fun session(user: User, id: String, ownerOnly: Boolean = false): Session {
    val x = s.sessions[id] ?: throw ApiException("000003", 404, "Board not found")
    if (if (ownerOnly) x.ownerId != user.id else !canSee(user, x)) throw ApiException("000004", 403, "Access denied")
    return x
}

private fun touched(x: Session) = sessionDto(x.also { it.updatedAt = System.currentTimeMillis() })

private fun writeOptions(x: Session) = Realtime.write("sessions_v3/${x.id}/options", mapOf("chat" to x.chat,
    "drawingEnabledOnJoin" to x.drawingEnabledOnJoin, "allowParticipantsPageNavigation" to x.allowParticipantsPageNavigation,
    "mutedOnJoin" to x.mutedOnJoin))

fun deleteSession(x: Session) {
    s.sessions.remove(x.id)
    s.deletedSessions[x.id] = x.participants + x.ownerId
}

/** The owner's contact for an email: the registered user's id, else an id kept for the email. */
private fun contactFor(owner: User, email: String): Contact {
    val list = s.contacts.getOrPut(owner.id) { mutableListOf() }
    list.firstOrNull { it.email.equals(email, true) }?.let { return it }
    val contact = Contact(s.userByEmail(email)?.id ?: s.newId(), email)
    list += contact
    return contact
}

private fun contactIds(owner: User, ids: List<String>, emails: List<String>): List<String> {
    val own = s.contacts[owner.id].orEmpty()
    ids.forEach { id -> if (own.none { it.id == id }) throw ApiException("000003", 404, "Contact $id not found") }
    return ids + emails.map { contactFor(owner, it.trim()).id }
}

private fun share(c: Call, id: String): Any {
    val x = session(s.me(c), id, ownerOnly = true)
    x.chat = c.bool("chat") ?: x.chat
    x.drawingEnabledOnJoin = c.bool("drawingEnabledOnJoin") ?: x.drawingEnabledOnJoin
    x.allowParticipantsPageNavigation = c.bool("allowParticipantsPageNavigation") ?: x.allowParticipantsPageNavigation
    x.shared = true; x.finished = false; x.endTime = null
    x.startDate = System.currentTimeMillis()
    writeOptions(x)
    Realtime.write("sessions_v3/${x.id}/startTime", x.startDate)
    Realtime.write("sessions_v3/${x.id}/endTime", null)
    return touched(x)
}

fun boardRoutes() {
    val r = LocalBackend::route
    r("POST", "session") { c, _ ->
        val user = s.me(c)
        val plan = s.plan(user.planId)!!
        if (s.sessions.values.count { it.ownerId == user.id } >= plan.num("boardsCount"))
            throw ApiException("130005", 403, "You reached the board limit of your plan")
        val x = Session(s.newId(), user.id, newCode())
        x.name = c.str("name"); x.groupId = c.str("groupId")
        x.width = c.str("width")?.toInt() ?: x.width; x.height = c.str("height")?.toInt() ?: x.height
        x.dpi = c.str("dpi")?.toDouble() ?: x.dpi
        s.sessions[x.id] = x
        writeOptions(x)
        sessionDto(x)
    }
    r("GET", "session") { c, _ ->
        val user = s.me(c)
        val since = c.query["lastUpdated"]?.toLongOrNull() ?: 0
        val now = System.currentTimeMillis()
        val list = s.sessions.values.filter { canSee(user, it) && it.updatedAt > since }.map { sessionDto(it) }
        mapOf("data" to list, "totalCount" to list.size, "lastUpdated" to now)
    }
    r("GET", "session/deleted") { c, _ -> val user = s.me(c); s.deletedSessions.filterValues { user.id in it }.keys }
    r("DELETE", "session/{}") { c, a ->
        deleteSession(session(s.me(c), a[0], ownerOnly = true))
        mapOf("success" to true)
    }
    r("GET", "session/code/{}") { c, a ->
        s.me(c)
        sessionDto(s.sessions.values.firstOrNull { it.code.equals(a[0], true) }
            ?: throw ApiException("000001", 404, "There is no board with code ${a[0]}"))
    }
    r("POST", "session/{}/join") { c, a ->
        val user = s.me(c)
        val x = s.sessions[a[0]] ?: throw ApiException("000003", 404, "Board not found")
        if (x.ownerId != user.id) {
            if (!x.shared || x.finished) throw ApiException("000005", 403, "The board is not shared")
            if (user.id !in x.participants && x.participants.size + 1 >= s.plan(s.users[x.ownerId]!!.planId)!!.num("maxSessionParticipants"))
                throw ApiException("130004", 403, "The board has the most participants its owner's plan allows")
            x.participants += user.id
        }
        touched(x)
    }
    r("POST", "session/{}/finish") { c, a ->
        val x = session(s.me(c), a[0], ownerOnly = true)
        x.finished = true; x.shared = false; x.endTime = System.currentTimeMillis()
        Realtime.write("sessions_v3/${x.id}/endTime", x.endTime)
        touched(x)
    }
    r("POST", "session/{}/share") { c, a -> share(c, a[0]) }
    r("POST", "session/{}/reshare") { c, a -> share(c, a[0]) }
    r("PUT", "session/{}/name") { c, a -> touched(session(s.me(c), a[0], true).also { it.name = c.str("name") }) }
    r("PUT", "session/{}/groupId") { c, a ->
        val user = s.me(c)
        val groupId = c.str("groupId")
        if (groupId != null && s.groups[groupId]?.ownerId != user.id) throw ApiException("110002", 404, "Group not found")
        touched(session(user, a[0], true).also { it.groupId = groupId })
    }
    r("PUT", "session/{}/thumbnail") { c, a -> touched(session(s.me(c), a[0], true).also { it.thumbnailUrl = c.need("url").substringBefore("?") }) }
    r("POST", "session/{}/copy") { c, a ->
        val user = s.me(c)
        val from = session(user, a[0])
        val x = Session(s.newId(), user.id, newCode())
        x.name = from.name; x.width = from.width; x.height = from.height; x.dpi = from.dpi
        x.thumbnailUrl = from.thumbnailUrl
        x.groupId = from.groupId?.takeIf { s.groups[it]?.ownerId == user.id }
        s.sessions[x.id] = x
        sessionDto(x)
    }
    r("GET", "session/{}/upload/image/credentials") { c, a ->
        session(s.me(c), a[0])
        mapOf("url" to s.presign("sessions/${a[0]}/images/${s.newId()}.${(c.query["filename"] ?: "png").substringAfterLast(".")}"))
    }
    r("GET", "session/{}/upload/thumbnail/credentials") { c, a ->
        session(s.me(c), a[0], true)
        mapOf("url" to s.presign("sessions/${a[0]}/thumbnail/${s.newId()}.${(c.query["filename"] ?: "png").substringAfterLast(".")}"))
    }
    r("POST", "session/{}/invite") { c, a ->
        val user = s.me(c)
        val x = session(user, a[0], true)
        val ids = c.list("contactIds"); val emails = c.list("emails")
        contactIds(user, ids, emails)
        x.invitedContacts += ids; x.invitedEmails += emails
        (ids.mapNotNull { s.users[it] } + emails.mapNotNull { s.userByEmail(it) }).forEach { invited ->
            invited.pushToken?.let { Realtime.push(it, mapOf("sessionId" to x.id)) }
        }
        emails.filter { s.userByEmail(it) == null }.forEach { s.outbox += Email(it, "${user.name} invited you to a board", "${s.baseUrl}/join/${x.code}") }
        touched(x)
    }
    r("POST", "session/{}/invite/remove") { c, a ->
        val x = session(s.me(c), a[0], true)
        x.invitedContacts -= c.list("contactIds").toSet(); x.invitedEmails -= c.list("emails").toSet()
        // A joined participant named by id leaves the board: off its list and out of its database node.
        c.list("contactIds").filter { x.participants.remove(it) }.forEach { Realtime.write("sessions_v3/${x.id}/participants/$it", null) }
        touched(x)
    }
    r("PUT", "session/{}/chat") { c, a ->
        val x = session(s.me(c), a[0], true)
        x.chat = c.bool("chat") ?: throw ApiException("000002", 400, "chat is required")
        writeOptions(x); touched(x)
    }
    r("PUT", "session/{}/drawing-enabled-on-join") { c, a ->
        val x = session(s.me(c), a[0], true)
        x.drawingEnabledOnJoin = c.bool("drawingEnabledOnJoin") ?: throw ApiException("000002", 400, "drawingEnabledOnJoin is required")
        writeOptions(x); touched(x)
    }
    r("PUT", "session/{}/participants-page-navigation") { c, a ->
        val x = session(s.me(c), a[0], true)
        x.allowParticipantsPageNavigation = c.bool("allowParticipantsPageNavigation")
            ?: throw ApiException("000002", 400, "allowParticipantsPageNavigation is required")
        writeOptions(x); touched(x)
    }
    r("POST", "session/{}/publicLink") { c, a ->
        val x = session(s.me(c), a[0], true)
        val code = x.publicLinkCode ?: newCode().also { x.publicLinkCode = it }
        mapOf("url" to publicLinkUrl(code))
    }
    r("GET", "session/public-link/{}") { _, a -> publicLinkJoin(a[0]) }
    r("GET", "auth/publicLink/{}") { _, a -> publicLinkJoin(a[0]) }
    r("POST", "auth/publicLink/{}") { c, a ->
        val x = s.sessions.values.firstOrNull { it.publicLinkCode == a[0] || it.code.equals(a[0], true) }
            ?: throw ApiException("202001", 404, "Public link not found")
        if (!x.shared || x.finished) throw ApiException("000005", 403, "The board is not shared")
        val guest = User(s.newId(), null, c.need("name"), "", null).also { it.temporary = true }
        s.users[guest.id] = guest
        x.participants += guest.id
        mapOf("user" to accountDto(guest), "accessToken" to s.signIn(guest), "sessionId" to x.id)
    }

    // Groups and contacts
    fun groupDto(g: Group) = mapOf("id" to g.id, "name" to g.name, "ownerId" to g.ownerId, "createdAt" to g.createdAt,
        "updatedAt" to g.updatedAt, "contacts" to g.contacts, "invited" to g.invited, "colors" to emptyList<String>())
    fun group(user: User, id: String) = s.groups[id]?.takeIf { it.ownerId == user.id }
        ?: throw ApiException("110002", 404, "Group not found")
    fun addMembers(user: User, g: Group, c: Call) {
        contactIds(user, c.list("contactIds"), emptyList())
        g.contacts += c.list("contactIds")
        c.list("contactEmails").forEach { email ->
            val contact = contactFor(user, email.trim())
            if (s.users[contact.id] != null) g.contacts += contact.id else g.invited += contact.email
        }
        g.updatedAt = System.currentTimeMillis()
    }
    r("GET", "contacts") { c, _ ->
        val user = s.me(c)
        // A user works with the owners of the boards and groups they are invited to as well.
        val own = s.contacts[user.id].orEmpty()
        val owners = (s.sessions.values.filter { it.ownerId != user.id && canSee(user, it) }.map { it.ownerId } +
            s.groups.values.filter { user.id in it.contacts }.map { it.ownerId }).distinct()
            .filter { id -> own.none { it.id == id } }
            .mapNotNull { id -> s.users[id]?.let { Contact(id, it.email.orEmpty()) } }
        val list = (own + owners).map { k ->
            val u = s.users[k.id]
            mapOf("id" to k.id, "email" to k.email, "name" to u?.name, "profileImageUrl" to u?.profileImageUrl)
        }
        mapOf("totalCount" to list.size, "data" to list)
    }
    r("POST", "contacts/{}/groups/remove") { c, a ->
        val user = s.me(c)
        val contact = s.contacts[user.id]?.firstOrNull { it.id == a[0] } ?: throw ApiException("000003", 404, "Contact not found")
        c.list("groupIds").filter { id ->
            val g = group(user, id)
            (g.contacts.remove(contact.id) or g.invited.remove(contact.email)).also { if (it) g.updatedAt = System.currentTimeMillis() }
        }
    }
    r("GET", "groups") { c, _ ->
        val user = s.me(c)
        mapOf("my" to s.groups.values.filter { it.ownerId == user.id }.map { groupDto(it) },
            "invited" to s.groups.values.filter { user.id in it.contacts }.map { groupDto(it) })
    }
    r("POST", "groups") { c, _ ->
        val user = s.me(c)
        val plan = s.plan(user.planId)!!
        val name = c.need("name").trim()
        if (!plan.can("canCreateGroup") || s.groups.values.count { it.ownerId == user.id } >= plan.num("groupsCount"))
            throw ApiException("130006", 403, "You reached the group limit of your plan")
        if (s.groups.values.any { it.ownerId == user.id && it.name.equals(name, true) })
            throw ApiException("110001", 400, "A group named $name already exists")
        val g = Group(s.newId(), user.id, name)
        addMembers(user, g, c)
        s.groups[g.id] = g
        groupDto(g)
    }
    r("PUT", "groups/{}") { c, a ->
        val g = group(s.me(c), a[0])
        g.name = c.need("name").trim(); g.updatedAt = System.currentTimeMillis()
        groupDto(g)
    }
    r("POST", "groups/{}/contacts") { c, a ->
        val user = s.me(c)
        val g = group(user, a[0])
        addMembers(user, g, c)
        groupDto(g)
    }
    r("DELETE", "groups/{}") { c, a ->
        val user = s.me(c)
        val g = group(user, a[0])
        s.groups.remove(g.id)
        s.sessions.values.filter { it.groupId == g.id }.forEach {
            if (c.query["deleteBoards"] == "true") deleteSession(it) else touched(it.also { x -> x.groupId = null })
        }
        s.recordings.values.filter { it.groupId == g.id }.forEach { it.groupId = null }
        mapOf("success" to true)
    }
}

private fun publicLinkUrl(code: String) = "${s.baseUrl}/join/$code"

private fun publicLinkJoin(code: String): Any {
    val x = s.sessions.values.firstOrNull { it.publicLinkCode == code || it.code.equals(code, true) }
        ?: throw ApiException("202001", 404, "Public link not found")
    val linkCode = x.publicLinkCode ?: x.code
    return mapOf("id" to linkCode, "code" to x.code, "url" to publicLinkUrl(linkCode), "sessionId" to x.id)
}
