// Stands in for the app's own REST backend (see LocalBackend.kt): the storage behind the pre-signed
// URLs, recordings, assessments and LiveKit conferences.
package localbackend

private val s get() = LocalBackend.state

private val MIME = mapOf("mp4" to "video/mp4", "webm" to "video/webm", "3gp" to "video/3gpp", "mkv" to "video/x-matroska",
    "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "webp" to "image/webp", "gif" to "image/gif")

fun recordingDto(x: Recording) = mapOf(
    "id" to x.id, "name" to x.name, "groupId" to x.groupId, "sessionId" to x.sessionId, "userId" to x.userId,
    "fileSize" to x.fileSize, "fileExtension" to x.fileExtension, "mimeType" to x.mimeType, "createdAt" to x.createdAt,
    "updatedAt" to x.updatedAt, "status" to x.status, "type" to "screen_recorded", "thumbnailUrl" to null,
    "uploadUrl" to if (x.status == "finished") null else s.presign(x.fileKey), "shared" to x.shared)

fun assessmentDto(x: Assessment) = mapOf("id" to x.id, "name" to x.template.name, "questionCount" to x.template.questions.size,
    "createdAt" to x.createdAt, "updatedAt" to x.updatedAt, "sessionId" to x.sessionId, "templateId" to x.template.id,
    "status" to x.status, "assessmentId" to x.id, "questions" to x.template.questions)

fun paperDto(p: Paper) = mapOf("id" to p.id, "name" to p.assessment.template.name,
    "questionCount" to p.assessment.template.questions.size, "assessmentId" to p.assessment.id,
    "sessionId" to p.assessment.sessionId, "userId" to p.userId, "templateId" to p.assessment.template.id,
    "createdAt" to p.createdAt, "updatedAt" to p.updatedAt, "startedAt" to p.startedAt, "submittedAt" to p.submittedAt,
    "status" to p.status,
    "questions" to p.assessment.template.questions.map { q -> q + ("answer" to p.answers[q["id"]]) },
    "user" to s.users[p.userId]?.let { mapOf("id" to it.id, "name" to it.name, "profileImageUrl" to (it.profileImageUrl ?: "")) })

private fun listDto(items: List<Any?>) = mapOf("data" to items, "meta" to mapOf("take" to items.size, "pageCount" to 1,
    "hasNextPage" to false, "hasPreviousPage" to false, "page" to 1, "itemCount" to items.size))

private fun recording(user: User, id: String, ownerOnly: Boolean = true): Recording {
    val x = s.recordings[id] ?: throw ApiException("201001", 404, "Recording not found")
    val visible = x.userId == user.id || !ownerOnly && (user.id in x.sharedWith ||
        x.shared && x.groupId?.let { s.groups[it] }?.let { user.id in it.contacts } == true)
    if (!visible) throw ApiException("000004", 403, "Access denied")
    return x
}

private fun assessment(id: String) = s.assessments[id] ?: throw ApiException("000003", 404, "Assessment not found")

/** A paper by its id; a participant's app also asks for its own paper by the assessment's id (the board, once the assessment ends). */
private fun paper(user: User, id: String) = s.assessments.values.flatMap { it.papers }
    .firstOrNull { it.id == id && (it.userId == user.id || it.assessment.ownerId == user.id) || it.assessment.id == id && it.userId == user.id }
    ?: throw ApiException("000003", 404, "Assessment paper not found")

private fun writeAssessment(x: Assessment) =
    Realtime.write("sessions_v3/${x.sessionId}/assessment", mapOf("id" to x.id, "status" to x.status))

/** The API secret the backend shares with its LiveKit server, which signs the access tokens. */
private val LIVEKIT_SECRET = hash(java.util.UUID.randomUUID().toString())

/** A LiveKit access token: a JWT granting the user to join the conference's room, signed with the secret. */
private fun credentials(user: User, x: Conference): Map<String, Any?> {
    fun b64(bytes: ByteArray) = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    val now = System.currentTimeMillis() / 1000
    // The claims carry no iss with an API key, which a LiveKit server reads to find the secret for
    // checking the signature, and LIVEKIT_SECRET is made fresh on each run, so no LiveKit server
    // could verify these tokens, unlike those from a backend set up with a real LiveKit key and
    // secret.
    val body = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(json(mapOf("sub" to user.id, "name" to user.name,
        "iat" to now, "exp" to now + 6 * 3600, "video" to mapOf("room" to x.id, "roomJoin" to true))).toString().toByteArray())
    val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply { init(javax.crypto.spec.SecretKeySpec(LIVEKIT_SECRET.toByteArray(), "HmacSHA256")) }
    return mapOf("participantId" to user.id, "conferenceId" to x.id, "token" to body + "." + b64(mac.doFinal(body.toByteArray())))
}

fun mediaRoutes() {
    val r = LocalBackend::route
    // Storage: PUT needs the signature of a pre-signed URL; the file is then readable without it.
    r("PUT", "storage/.+") { c, _ ->
        val key = c.path.drop(1).joinToString("/")
        if (s.uploadSignatures[key] == null || s.uploadSignatures[key] != c.query["signature"])
            Raw(403, "text/plain", "Signature does not match".toByteArray())
        else if (c.exchange.requestHeaders.containsKey("Authorization"))
            Raw(400, "text/plain", "Only one auth mechanism allowed".toByteArray())
        else {
            s.files[key] = StoredFile(c.bytes, c.exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream")
            Raw(200, "text/plain", ByteArray(0))
        }
    }
    r("GET", "storage/.+") { c, _ ->
        val file = s.files[c.path.drop(1).joinToString("/")]
        if (file == null) Raw(404, "text/plain", "Not found".toByteArray()) else Raw(200, file.contentType, file.bytes)
    }

    r("GET", "recording") { c, _ ->
        val user = s.me(c)
        s.recordings.values.filter { runCatching { recording(user, it.id, ownerOnly = false) }.isSuccess }.map { recordingDto(it) }
    }
    r("POST", "recording") { c, _ ->
        val user = s.me(c)
        val plan = s.plan(user.planId)!!
        if (s.recordings.values.count { it.userId == user.id } >= plan.num("maxRecordingsCount"))
            throw ApiException("130013", 403, "You reached the recording limit of your plan")
        val fileName = c.need("fileName")
        val ext = fileName.substringAfterLast(".", "mp4").lowercase()
        val x = Recording(s.newId(), user.id, fileName.substringBeforeLast("."), ext, MIME[ext] ?: "video/mp4")
        x.createdAt = c.str("createdDate")?.toLong() ?: x.createdAt
        x.groupId = c.str("groupId"); x.sessionId = c.str("sessionId")
        s.recordings[x.id] = x
        recordingDto(x)
    }
    r("GET", "recording/{}/uploadUrl") { c, a -> mapOf("uploadUrl" to s.presign(recording(s.me(c), a[0]).fileKey)) }
    r("PUT", "recording/{}/uploaded") { c, a ->
        val x = recording(s.me(c), a[0])
        val file = s.files[x.fileKey] ?: throw ApiException("301001", 404, "The recording file was not uploaded")
        x.status = "finished"; x.fileSize = file.bytes.size.toLong(); x.updatedAt = System.currentTimeMillis()
        recordingDto(x)
    }
    r("PUT", "recording/{}/name") { c, a ->
        recordingDto(recording(s.me(c), a[0]).also { it.name = c.need("name"); it.updatedAt = System.currentTimeMillis() })
    }
    r("PUT", "recording/{}/groupId") { c, a ->
        val user = s.me(c)
        val groupId = c.str("groupId")
        if (groupId != null && s.groups[groupId]?.ownerId != user.id) throw ApiException("110002", 404, "Group not found")
        recordingDto(recording(user, a[0]).also { it.groupId = groupId; it.updatedAt = System.currentTimeMillis() })
    }
    r("POST", "recording/{}/share-in-group") { c, a ->
        val x = recording(s.me(c), a[0])
        if (x.groupId == null) throw ApiException("201002", 400, "The recording is in no group")
        recordingDto(x.also { it.shared = c.bool("shared") ?: true; it.updatedAt = System.currentTimeMillis() })
    }
    r("POST", "recording/{}/copy") { c, a ->
        val user = s.me(c)
        val from = recording(user, a[0], ownerOnly = false)
        val x = Recording(s.newId(), user.id, from.name, from.fileExtension, from.mimeType)
        s.files[from.fileKey]?.let { s.files[x.fileKey] = it; x.status = "finished"; x.fileSize = it.bytes.size.toLong() }
        s.recordings[x.id] = x
        recordingDto(x)
    }
    r("POST", "recording/{}/share-with-users") { c, a ->
        val x = recording(s.me(c), a[0])
        x.sharedWith += c.list("addContactIds"); x.sharedWith -= c.list("removeContactIds").toSet()
        recordingDto(x)
    }
    r("GET", "recording/{}/url") { c, a ->
        val x = recording(s.me(c), a[0], ownerOnly = false)
        if (x.fileKey !in s.files) throw ApiException("301001", 404, "The recording file was not uploaded")
        s.fileUrl(x.fileKey)
    }
    r("GET", "recording/{}/users") { c, a ->
        recording(s.me(c), a[0]).sharedWith.mapNotNull { s.users[it] }.map { mapOf("id" to it.id, "email" to it.email, "name" to it.name) }
    }
    r("DELETE", "recording/{}") { c, a ->
        val x = recording(s.me(c), a[0])
        s.recordings.remove(x.id); s.files.remove(x.fileKey)
        mapOf("success" to true)
    }

    // Assessments: templates are made on the backend's web side (LocalBackend.addTemplate)
    r("GET", "assessment-template") { c, _ ->
        val user = s.me(c)
        listDto(s.templates.values.filter { it.ownerId == user.id }.map {
            mapOf("id" to it.id, "name" to it.name, "questionCount" to it.questions.size, "createdAt" to it.createdAt,
                "updatedAt" to it.createdAt, "status" to if (it.published) "published" else "draft")
        })
    }
    r("GET", "assessment-template/{}") { c, a ->
        val t = s.templates[a[0]]?.takeIf { it.ownerId == s.me(c).id } ?: throw ApiException("000003", 404, "Template not found")
        mapOf("id" to t.id, "name" to t.name, "questionCount" to t.questions.size, "questions" to t.questions,
            "createdAt" to t.createdAt, "updatedAt" to t.createdAt)
    }
    r("POST", "assessment") { c, _ ->
        val user = s.me(c)
        val t = s.templates[c.need("templateId")]?.takeIf { it.ownerId == user.id } ?: throw ApiException("000003", 404, "Template not found")
        if (!t.published) throw ApiException("310006", 400, "The template is not published")
        val x = s.sessions[c.need("sessionId")]?.takeIf { it.ownerId == user.id } ?: throw ApiException("000003", 404, "Board not found")
        if (s.assessments.values.any { it.sessionId == x.id && it.status == "in-progress" })
            throw ApiException("310004", 400, "The board has a started assessment")
        val assessment = Assessment(s.newId(), t, x.id, user.id)
        s.assessments[assessment.id] = assessment
        writeAssessment(assessment)
        assessmentDto(assessment)
    }
    r("GET", "assessment") { c, _ ->
        val user = s.me(c)
        listDto(s.assessments.values.filter { it.sessionId == c.query["filters[sessionId]"] && it.ownerId == user.id }.map { assessmentDto(it) })
    }
    r("GET", "assessment/{}") { c, a -> s.me(c); assessmentDto(assessment(a[0])) }
    r("GET", "assessment/{}/paper") { c, a ->
        val x = assessment(a[0]).takeIf { it.ownerId == s.me(c).id } ?: throw ApiException("000004", 403, "Access denied")
        listDto(x.papers.map { paperDto(it) })
    }
    r("POST", "assessment/{}/start") { c, a ->
        val x = assessment(a[0]).takeIf { it.ownerId == s.me(c).id } ?: throw ApiException("000004", 403, "Access denied")
        if (x.status != "created") throw ApiException("310001", 400, "The assessment has started")
        val now = System.currentTimeMillis()
        c.list("participants").filter { it in s.users }.forEach { x.papers += Paper(s.newId(), x, it).also { p -> p.startedAt = now } }
        x.status = "in-progress"; x.updatedAt = now
        writeAssessment(x)
        assessmentDto(x)
    }
    r("POST", "assessment/{}/end") { c, a ->
        val x = assessment(a[0]).takeIf { it.ownerId == s.me(c).id } ?: throw ApiException("000004", 403, "Access denied")
        if (x.status == "created") throw ApiException("310003", 400, "The assessment has not started")
        if (x.status == "completed") throw ApiException("310002", 400, "The assessment is completed")
        x.status = "completed"; x.updatedAt = System.currentTimeMillis()
        x.papers.forEach { it.status = "completed" }
        writeAssessment(x)
        assessmentDto(x)
    }
    r("POST", "assessment-paper/{}/submit") { c, a ->
        val p = paper(s.me(c), a[0])
        if (p.submittedAt != null) throw ApiException("310005", 400, "The paper is submitted")
        // The app sends what was answered when the owner ends it; the paper keeps its assessment's status
        (c.body["answers"] as? kotlinx.serialization.json.JsonArray)?.forEach { answer ->
            @Suppress("UNCHECKED_CAST") val m = answer.plain() as Map<String, Any?>
            p.answers[m["questionId"].toString()] = m
        }
        p.submittedAt = System.currentTimeMillis(); p.updatedAt = p.submittedAt!!
        paperDto(p)
    }
    r("GET", "assessment-paper") { c, _ ->
        val user = s.me(c)
        listDto(s.assessments.values.filter { it.sessionId == c.query["filters[sessionId]"] }
            .flatMap { it.papers }.filter { it.userId == user.id }.map { paperDto(it) })
    }
    r("GET", "assessment-paper/{}") { c, a -> paperDto(paper(s.me(c), a[0])) }
    r("GET", "assessment-paper/by-assessment/{}") { c, a ->
        val user = s.me(c)
        paperDto(assessment(a[0]).papers.firstOrNull { it.userId == user.id } ?: throw ApiException("310003", 404, "No paper for you in this assessment"))
    }

    // LiveKit conferences
    r("POST", "livekit/conference/create") { c, _ ->
        val user = s.me(c)
        val x = s.sessions[c.need("sessionId")]?.takeIf { it.ownerId == user.id } ?: throw ApiException("000003", 404, "Board not found")
        if (!s.plan(user.planId)!!.can("voice")) throw ApiException("130001", 403, "Your plan has no calls")
        val conference = Conference(s.newId(), x.id, c.str("mutedOnJoin") == "true")
        s.conferences[x.id] = conference
        x.mutedOnJoin = conference.mutedOnJoin
        // The session's conference node is written once the call starts: a call the app is joining
        // ends itself when the node says the call is not in progress
        credentials(user, conference)
    }
    r("POST", "livekit/conference/start") { c, _ ->
        val user = s.me(c)
        val conference = s.conferences[c.need("sessionId")]?.takeIf { s.sessions[it.sessionId]?.ownerId == user.id }
            ?: throw ApiException("000003", 404, "Conference not found")
        conference.status = "in_progress"
        Realtime.write("sessions_v3/${conference.sessionId}/conference", mapOf("provider" to "livekit", "status" to conference.status))
        mapOf("success" to true, "conferenceId" to conference.id)
    }
    r("GET", "livekit/conference/access-token") { c, _ ->
        val user = s.me(c)
        val conference = s.conferences[c.query["sessionId"]]?.takeIf { it.status == "in_progress" }
            ?: throw ApiException("000003", 404, "No call in progress")
        credentials(user, conference)
    }
    r("POST", "livekit/conference/stop") { c, _ ->
        val user = s.me(c)
        val conference = s.conferences[c.need("sessionId")]?.takeIf { s.sessions[it.sessionId]?.ownerId == user.id }
            ?: throw ApiException("000003", 404, "Conference not found")
        conference.status = "finished"
        Realtime.write("sessions_v3/${conference.sessionId}/conference", mapOf("provider" to "livekit", "status" to conference.status))
        mapOf("success" to true)
    }
}
