// Stands in for the app's own REST backend (see LocalBackend.kt): its in-memory data.
package localbackend

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class Plan(
    val id: String, val name: String, val description: String, val googleProductId: String?,
    val basePlanId: String?, val price: String, val period: String?, val group: String,
    val permissions: Map<String, Any>, val features: List<String>
) {
    val isFree get() = googleProductId == null
    fun toPlanDto() = mapOf(
        "id" to id, "googleProductId" to googleProductId, "name" to name, "description" to description,
        "basePlanId" to basePlanId, "isRecommended" to !isFree, "permissions" to permissions,
        "planGroupReference" to group,
        "features" to features.map { mapOf("icon" to CHECK_ICON, "text" to it, "showNew" to false, "showComingSoon" to false) })
    fun num(key: String) = (permissions[key] as Number).toInt()
    fun can(key: String) = permissions[key] as Boolean
}

/** A plan feature's icon: an SVG, Base64-encoded as the backend sends it. */
private val CHECK_ICON = java.util.Base64.getEncoder().encodeToString(("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24'>" +
    "<path d='M4 12l5 5L20 6' stroke='#2E7D32' stroke-width='3' fill='none'/></svg>").toByteArray())

class User(val id: String, var email: String?, var firstName: String, var lastName: String, var role: String?) {
    var passwordHash: String? = null
    var salt = UUID.randomUUID().toString()
    var verified = false
    val createdAt = System.currentTimeMillis()
    var temporary = false
    var profileImageUrl: String? = null
    var pushToken: String? = null
    var planId = FREE_PLAN
    var subscriptionSource: String? = null
    var purchaseToken: String? = null
    var startDate = 0L
    var expirationDate = 0L
    var stopDate = 0L
    var upcomingPlanId: String? = null
    var acceptedDocsVersion = 0
    val toursSeen = mutableMapOf<String, Int>()
    val name get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")

    /** A paid plan that was bought and not stopped keeps renewing, which blocks deleting the account. */
    val hasRunningSubscription get() = planId != FREE_PLAN && stopDate == 0L

    fun setPassword(password: String) { passwordHash = hash(salt + password) }
    fun checkPassword(password: String) = passwordHash != null && passwordHash == hash(salt + password)
}

class Session(val id: String, val ownerId: String, var code: String) {
    var name: String? = null
    var groupId: String? = null
    var thumbnailUrl: String? = null
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    var startDate: Long? = null
    var endTime: Long? = null
    var shared = false
    var finished = false
    var width = 1920; var height = 1080; var dpi = 4.0
    var chat = true
    var drawingEnabledOnJoin = true
    var allowParticipantsPageNavigation = true
    var mutedOnJoin = false
    val participants = linkedSetOf<String>()
    val invitedContacts = linkedSetOf<String>()
    val invitedEmails = linkedSetOf<String>()
    var publicLinkCode: String? = null
}

class Group(val id: String, val ownerId: String, var name: String) {
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    val contacts = linkedSetOf<String>()
    val invited = linkedSetOf<String>()
}

/** Someone a user works with: a registered user (id = user id) or, until they sign up, an email. */
class Contact(val id: String, val email: String)

class Recording(val id: String, val userId: String, var name: String, val fileExtension: String, val mimeType: String) {
    var groupId: String? = null
    var sessionId: String? = null
    var createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    var status = "initialized"
    var shared = false
    var fileSize = 0L
    val sharedWith = linkedSetOf<String>()
    val fileKey get() = "recordings/$id.$fileExtension"
}

class StoredFile(val bytes: ByteArray, val contentType: String)

class Template(val id: String, val ownerId: String, val name: String, val published: Boolean, val questions: List<Map<String, Any?>>) {
    val createdAt = System.currentTimeMillis()
}

class Assessment(val id: String, val template: Template, val sessionId: String, val ownerId: String) {
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    var status = "created"
    val papers = mutableListOf<Paper>()
}

class Paper(val id: String, val assessment: Assessment, val userId: String) {
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    var startedAt: Long? = null
    var submittedAt: Long? = null
    var status = "in-progress"
    val answers = mutableMapOf<String, Map<String, Any?>>()
}

class Conference(val id: String, val sessionId: String, var mutedOnJoin: Boolean) {
    var status = "created"
}

class Email(val to: String, val subject: String, val link: String)

const val FREE_PLAN = "free"

class BackendState(val baseUrl: String) {
    val users = linkedMapOf<String, User>()
    val tokens = mutableMapOf<String, String>()
    val sessions = linkedMapOf<String, Session>()
    /** Deleted session id -> the users who had it. */
    val deletedSessions = mutableMapOf<String, Set<String>>()
    val groups = linkedMapOf<String, Group>()
    /** Owner id -> their contacts. */
    val contacts = mutableMapOf<String, MutableList<Contact>>()
    val recordings = linkedMapOf<String, Recording>()
    val files = mutableMapOf<String, StoredFile>()
    /** Storage key -> the signature its pre-signed upload URL carries. */
    val uploadSignatures = mutableMapOf<String, String>()
    val templates = linkedMapOf<String, Template>()
    val assessments = linkedMapOf<String, Assessment>()
    val conferences = mutableMapOf<String, Conference>()
    /** The mail the backend sent (verification, password reset, invites). */
    val outbox = mutableListOf<Email>()
    /** Reset-password token -> user id. */
    val resetTokens = mutableMapOf<String, String>()
    /** Google's accounts that can sign in on this device (a test's own call adds them). */
    val googleAccounts = mutableListOf<Pair<String, String>>()
    /** OAuth authorization code -> (Google email, PKCE code challenge). */
    val googleAuthCodes = mutableMapOf<String, Pair<String, String?>>()
    /** Server auth code from the token exchange -> Google email. */
    val googleServerCodes = mutableMapOf<String, String>()
    /**
     * The database URL is a plain-HTTP path on this local server, whereas a Firebase Realtime
     * Database is reached over HTTPS on its own Firebase host.
     */
    val databaseUrl = "$baseUrl/rtdb"

    // The backend's configuration
    var minSupportedVersion = mutableMapOf<String, Any?>("code" to 1, "version" to "1.0.0")
    var targetVersion = mutableMapOf<String, Any?>("code" to 1, "version" to "1.0.0")
    /** The documents every account accepts; accepting stores the version. */
    var documentsVersion = 1
    val documents = listOf("terms", "privacy")
    val deleteReasons = mutableListOf("I no longer need the app", "It is too expensive", "Missing features")
    /** Feature tour -> (version, step image names). */
    val featureTours = mutableMapOf("graph" to (1 to listOf("graph_1", "graph_2")),
        "image" to (1 to listOf("image_1")), "livekit" to (1 to listOf("livekit_1", "livekit_2")))
    /** Unleash's feature toggles, as its frontend API gives them: name -> {enabled, variant{name,enabled,payload{type,value}}}. */
    val toggles = linkedMapOf<String, Map<String, Any?>>()
    val pathShapes = mutableListOf(
        mapOf("id" to "triangle", "name" to "Triangle", "pathData" to "M12,2 L22,22 L2,22 Z", "viewBoxWidth" to 24, "viewBoxHeight" to 24),
        mapOf("id" to "diamond", "name" to "Diamond", "pathData" to "M12,2 L22,12 L12,22 L2,12 Z", "viewBoxWidth" to 24, "viewBoxHeight" to 24))
    val plans = listOf(
        Plan(FREE_PLAN, "Free", "Basic boards", null, null, "0", null, "free",
            permissions(voice = false, boards = 5, groups = 1, recordings = 5, participants = 2), listOf("5 boards")),
        Plan("pro-monthly", "Pro", "Unlimited boards and calls", "liveboard.pro.monthly", "monthly", "9.99", "P1M", "pro",
            permissions(voice = true, boards = 1000, groups = 100, recordings = 100, participants = 30), listOf("Unlimited boards", "Voice calls")),
        Plan("pro-yearly", "Pro", "Unlimited boards and calls", "liveboard.pro.yearly", "yearly", "99.99", "P1Y", "pro",
            permissions(voice = true, boards = 1000, groups = 100, recordings = 100, participants = 30), listOf("Unlimited boards", "Voice calls")))

    private fun permissions(voice: Boolean, boards: Int, groups: Int, recordings: Int, participants: Int) = mapOf(
        "voice" to voice, "serverRecording" to voice, "localRecording" to true, "canEditRecording" to true,
        "canDeleteRecording" to true, "maxRecordingsCount" to recordings, "boardsCount" to boards,
        "sharedBoardsCount" to boards, "maxSessionParticipants" to participants, "maxSessionPagesCount" to 50,
        "canControlDrawingAccess" to voice, "pdfExport" to voice, "pdfImport" to voice, "isEnterprise" to false,
        "isUpgradable" to !voice, "canCreateSession" to true, "canEditSession" to true, "canJoinSessionByCode" to true,
        "canShareSession" to true, "canDeleteSession" to true, "canCreateGroup" to true, "canEditGroup" to true,
        "canDeleteGroup" to true, "groupsCount" to groups, "sessionQuestions" to voice)

    init {
        // The feature tours' step images: a plain placeholder, one solid circle on a light card
        val card = java.awt.image.BufferedImage(320, 200, java.awt.image.BufferedImage.TYPE_INT_RGB)
        card.createGraphics().apply {
            color = java.awt.Color(0xE3EAF2); fillRect(0, 0, 320, 200)
            color = java.awt.Color(0x4A7BB7); fillOval(110, 50, 100, 100)
        }
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(card, "png", it) }.toByteArray()
        featureTours.values.flatMap { it.second }.forEach { image ->
            listOf("small", "large").forEach { files["tours/$image-$it.png"] = StoredFile(png, "image/png") }
        }
    }

    fun plan(id: String) = plans.firstOrNull { it.id == id }

    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(24)

    fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun signIn(user: User): String = newToken().also { tokens[it] = user.id }

    /** The signed-in user of a request, or 100004. */
    fun me(call: Call): User = call.bearer?.let { tokens[it] }?.let { users[it] }
        ?: throw ApiException("100004", 401, "Invalid bearer token")

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** A pre-signed URL to PUT a file to; the stored file is read back at the URL without its query. */
    fun presign(key: String): String {
        val signature = newToken()
        uploadSignatures[key] = signature
        return "$baseUrl/storage/$key?signature=$signature"
    }

    fun fileUrl(key: String) = "$baseUrl/storage/$key"

    companion object {
        private val random = SecureRandom()
    }
}

fun hash(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
