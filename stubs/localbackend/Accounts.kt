// Stands in for the app's own REST backend (see LocalBackend.kt): accounts, sign-in, Google's
// OAuth endpoints, plans and payments, the app's start checks.
package localbackend

import java.net.URLEncoder
import java.util.Base64

private val s get() = LocalBackend.state

fun accountDto(user: User, recentlySignedUp: Boolean = false): Map<String, Any?> {
    val plan = s.plan(user.planId)!!
    val upcoming = user.upcomingPlanId?.let { s.plan(it) }
    return mapOf(
        "id" to user.id, "email" to user.email, "name" to user.name, "firstName" to user.firstName,
        "lastName" to user.lastName, "role" to user.role, "verified" to user.verified,
        "createdAt" to user.createdAt, "supportEmail" to "support@127.0.0.1",
        "accountType" to if (user.temporary) "TEMPORARY" else null,
        "profileImageUrl" to user.profileImageUrl, "subscriptionSource" to user.subscriptionSource,
        "recentlySignedUp" to recentlySignedUp,
        "documentsToAccept" to if (user.acceptedDocsVersion < s.documentsVersion && !user.temporary)
            s.documents.map { mapOf("type" to it, "version" to s.documentsVersion.toString(), "url" to "${s.baseUrl}/documents/$it") }
        else emptyList(),
        "subscription" to mapOf(
            "name" to plan.name, "isTrial" to false, "startDate" to user.startDate,
            "expirationDate" to user.expirationDate, "stopDate" to user.stopDate,
            "plan" to mapOf("id" to plan.id, "isFree" to plan.isFree, "googleProductId" to plan.googleProductId,
                "price" to plan.price, "permissions" to plan.permissions, "features" to plan.features.map { mapOf("name" to it) }),
            "upcomingPlanChange" to upcoming?.let {
                mapOf("plan" to mapOf("id" to it.id, "name" to it.name, "price" to it.price), "changeDate" to user.expirationDate)
            }))
}

private fun login(user: User, recentlySignedUp: Boolean = false) =
    mapOf("user" to accountDto(user, recentlySignedUp), "accessToken" to s.signIn(user))

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

private fun newUser(email: String, firstName: String, lastName: String, role: String?): User {
    if (!EMAIL.matches(email)) throw ApiException("000002", 400, "Email is not valid")
    if (s.userByEmail(email) != null) throw ApiException("100003", 400, "User with this email already exists")
    val user = User(s.newId(), email, firstName, lastName, role)
    s.users[user.id] = user
    // Invites and group memberships sent to this email before sign-up now point at the user
    s.contacts.values.forEach { list -> list.replaceAll { if (it.email.equals(email, true)) Contact(user.id, it.email) else it } }
    s.groups.values.forEach { g -> if (g.invited.removeIf { it.equals(email, true) }) g.contacts += user.id }
    return user
}

private fun sendVerification(user: User) {
    s.outbox += Email(user.email!!, "Verify your email", "${s.baseUrl}/verify/${hash(user.id + user.salt)}")
}

fun accountRoutes() {
    val r = LocalBackend::route
    r("POST", "auth/sign-up") { c, _ ->
        val password = c.need("password")
        if (password.length < 6) throw ApiException("000002", 400, "Password must have at least 6 characters")
        val user = newUser(c.need("email").trim(), c.need("firstName"), c.str("lastName") ?: "", c.str("role"))
        user.setPassword(password)
        if (c.bool("termsAndPrivacyAccepted") == true) user.acceptedDocsVersion = s.documentsVersion
        sendVerification(user)
        login(user)
    }
    r("POST", "auth/sign-in") { c, _ ->
        val user = s.userByEmail(c.need("email").trim())
        if (user == null || !user.checkPassword(c.need("password")))
            throw ApiException("100008", 400, "Invalid email or password")
        login(user)
    }
    r("POST", "auth/password/forgot") { c, _ ->
        val email = c.need("email").trim()
        val user = s.userByEmail(email) ?: throw ApiException("100001", 404, "No account with email $email")
        val token = s.newToken()
        s.resetTokens[token] = user.id
        s.outbox += Email(email, "Reset your password", "${s.baseUrl}/reset-password/$token")
        mapOf("success" to true, "message" to "We sent a link to reset your password to $email")
    }

    // Google's OAuth endpoints (AppAuth): the device's Google account authorizes, the token
    // exchange hands out the server auth code the app sends to auth/google/android.
    r("GET", "o/oauth2/auth") { c, _ ->
        val redirect = c.query["redirect_uri"] ?: throw ApiException("000002", 400, "redirect_uri is required")
        // Google shows an account chooser and a consent screen; here the first listed account is
        // granted at once with no prompt, and an empty list sends error=access_denied back to the
        // redirect.
        val account = s.googleAccounts.firstOrNull()
        val params = if (account == null) "error=access_denied" else {
            val code = s.newToken()
            s.googleAuthCodes[code] = account.first to c.query["code_challenge"]
            "code=$code"
        }
        val state = c.query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        Raw(302, "text/plain", ByteArray(0), mapOf("Location" to "$redirect?$params$state"))
    }
    r("POST", "o/oauth2/token") { c, _ ->
        val form = c.form()
        val grant = form["code"]?.let { s.googleAuthCodes.remove(it) }
        val verifier = form["code_verifier"]
        // Only the S256 method is checked and code_challenge_method is never read, so a plain
        // challenge that Google accepts fails here; client_id, client_secret and redirect_uri are
        // not compared either, though Google's token endpoint checks them.
        val challengeOk = grant?.second == null || verifier != null && grant.second ==
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        if (form["grant_type"] != "authorization_code" || grant == null || !challengeOk)
            Raw(400, "application/json", """{"error":"invalid_grant"}""".toByteArray())
        else {
            val serverCode = s.newToken()
            s.googleServerCodes[serverCode] = grant.first
            // server_code is not a field of Google's token response, and Google adds an id_token
            // for the openid scope, which this response lacks.
            Raw(200, "application/json", json(mapOf("access_token" to s.newToken(), "token_type" to "Bearer",
                "expires_in" to 3600, "scope" to "openid email profile", "server_code" to serverCode)).toString().toByteArray())
        }
    }
    r("POST", "auth/google/android") { c, _ ->
        val email = s.googleServerCodes.remove(c.need("code"))
            ?: throw ApiException("100007", 400, "Invalid Google code")
        val existing = s.userByEmail(email)
        val user = existing ?: newUser(email, s.googleAccounts.first { it.first == email }.second, "", c.str("role"))
        user.verified = true
        login(user, recentlySignedUp = existing == null)
    }

    r("GET", "me") { c, _ -> accountDto(s.me(c)) }
    r("PUT", "me/name") { c, _ ->
        val user = s.me(c)
        val name = c.need("name").trim()
        user.firstName = name.substringBefore(" "); user.lastName = name.substringAfter(" ", "")
        accountDto(user)
    }
    r("PUT", "me/password") { c, _ ->
        val user = s.me(c)
        val password = c.need("password")
        if (password != c.str("repeatedPassword")) throw ApiException("000002", 400, "Passwords do not match")
        if (password.length < 6) throw ApiException("000002", 400, "Password must have at least 6 characters")
        user.setPassword(password)
        accountDto(user)
    }
    r("GET", "me/profilePicture/credentials") { c, _ ->
        val user = s.me(c)
        val ext = (c.query["filename"] ?: "png").substringAfterLast(".")
        val key = "profile/${user.id}/${s.newId()}.$ext"
        mapOf("url" to s.presign(key), "fileName" to key.substringAfterLast("/"))
    }
    r("PUT", "me/profilePicture") { c, _ ->
        val user = s.me(c)
        val url = c.str("profilePictureUrl") ?: c.need("url")
        val key = url.substringBefore("?").removePrefix("${s.baseUrl}/storage/")
        if (key !in s.files) throw ApiException("301001", 404, "File not found")
        user.profileImageUrl = s.fileUrl(key)
        accountDto(user)
    }
    r("POST", "me/email/verification/resend") { c, _ ->
        val user = s.me(c)
        if (user.verified) throw ApiException("102002", 400, "Email is already verified")
        sendVerification(user)
        mapOf("success" to true)
    }
    r("POST", "me/pushNotificationToken") { c, _ ->
        val user = s.me(c)
        user.pushToken = c.str("pushNotificationToken") ?: c.need("token")
        accountDto(user)
    }
    r("POST", "me/terms-and-privacy-consent/update") { c, _ ->
        s.me(c).acceptedDocsVersion = s.documentsVersion
        mapOf("success" to true)
    }
    r("GET", "me/delete/reason") { c, _ -> s.me(c); mapOf("data" to s.deleteReasons) }
    r("POST", "me/delete") { c, _ ->
        val user = s.me(c)
        if (c.str("confirmed") != "true") throw ApiException("102003", 400, "Deleting the account was not confirmed")
        if (user.hasRunningSubscription)
            throw ApiException("120001", 400, "Stop your subscription before deleting the account")
        s.users.remove(user.id)
        s.tokens.values.removeIf { it == user.id }
        s.sessions.values.filter { it.ownerId == user.id }.forEach { deleteSession(it) }
        s.groups.values.removeIf { it.ownerId == user.id }
        s.recordings.values.removeIf { it.userId == user.id }
        mapOf("success" to true)
    }

    // Plans and payments
    r("GET", "plan/list") { c, _ ->
        s.me(c)
        mapOf("monthly" to s.plans.filter { it.period != "P1Y" }.map { it.toPlanDto() },
            "yearly" to s.plans.filter { it.period != "P1M" }.map { it.toPlanDto() })
    }
    r("GET", "plan/{}") { c, a ->
        s.me(c)
        (s.plan(a[0]) ?: throw ApiException("000003", 404, "Plan not found")).toPlanDto()
    }
    r("POST", "payment/google") { c, _ ->
        val user = s.me(c)
        val token = c.need("purchaseToken")
        val plan = s.plans.firstOrNull { it.googleProductId == c.need("productId") }
            ?: throw ApiException("123003", 400, "Invalid purchase token")
        if (s.users.values.any { it !== user && it.purchaseToken == token })
            throw ApiException("123001", 400, "This purchase belongs to another account")
        user.planId = plan.id; user.purchaseToken = token; user.subscriptionSource = "google"
        user.startDate = System.currentTimeMillis(); user.stopDate = 0; user.upcomingPlanId = null
        user.expirationDate = user.startDate + (if (plan.period == "P1Y") 365L else 30L) * 24 * 3600 * 1000
        accountDto(user)
    }
    r("POST", "payment/google/schedule-downgrade") { c, _ ->
        val user = s.me(c)
        val googleId = c.str("upcomingPlanGoogleId") ?: c.need("googleProductId")
        val plan = s.plans.firstOrNull { it.googleProductId == googleId } ?: throw ApiException("000003", 404, "Plan not found")
        user.upcomingPlanId = plan.id
        accountDto(user)
    }
    r("POST", "me/subscription/stop") { c, _ ->
        val user = s.me(c)
        if (user.planId != FREE_PLAN) user.stopDate = System.currentTimeMillis()
        accountDto(user)
    }
    r("GET", "payment/payment-method/default") { c, _ ->
        val user = s.me(c)
        user.subscriptionSource?.let { mapOf("type" to it) }
    }

    // App checks at start
    r("GET", "client/supported-versions") { c, _ ->
        if (c.query["clientOs"] != "android") throw ApiException("002002", 404, "No supported versions for ${c.query["clientOs"]}")
        mapOf("target" to s.targetVersion, "minSupported" to s.minSupportedVersion)
    }
    // Unleash's proxy (frontend API), kept here with the backend's configuration
    r("GET", "proxy") { _, _ ->
        Raw(200, "application/json", json(mapOf("toggles" to s.toggles.map { (name, toggle) -> toggle + ("name" to name) })).toString().toByteArray())
    }
    r("GET", "session/action-template/path-shape") { c, _ -> s.me(c); s.pathShapes }
    r("GET", "feature-tour") { c, _ -> featureTours(s.me(c)) }
    r("POST", "feature-tour") { c, _ ->
        val user = s.me(c)
        val feature = c.need("feature")
        if (feature !in s.featureTours) throw ApiException("000002", 400, "Unknown feature $feature")
        user.toursSeen[feature] = c.need("version").toInt()
        featureTours(user)
    }
    r("GET", "configuration/feature") { c, _ ->
        val user = s.me(c)
        val plan = s.plan(user.planId)!!
        val boards = s.sessions.values.count { it.ownerId == user.id }
        val recordings = s.recordings.values.count { it.userId == user.id }
        fun create(count: Int, limit: Int, allowed: Boolean) = mapOf("enabled" to (allowed && count < limit), "visible" to true,
            "upgradable" to plan.can("isUpgradable"), "showIcon" to (count >= limit), "limit" to limit, "count" to count)
        val on = mapOf("enabled" to true, "visible" to true)
        // PDF import and export: unlimited where the plan has them, else shut with the upgrade offer
        fun pdf(allowed: Boolean) = mapOf("create" to mapOf("enabled" to allowed, "visible" to true,
            "upgradable" to plan.can("isUpgradable"), "showIcon" to !allowed, "limit" to -1, "count" to 0))
        mapOf("board" to mapOf("create" to create(boards, plan.num("boardsCount"), plan.can("canCreateSession")),
                "edit" to on, "delete" to on, "move" to on, "importPDF" to pdf(plan.can("pdfImport")), "exportPdf" to pdf(plan.can("pdfExport"))),
            "recording" to mapOf("create" to create(recordings, plan.num("maxRecordingsCount"), true), "edit" to on, "delete" to on, "move" to on))
    }
}

private fun featureTours(user: User) = s.featureTours.mapValues { (feature, tour) ->
    mapOf("version" to tour.first, "hasUpdates" to ((user.toursSeen[feature] ?: 0) < tour.first),
        "steps" to tour.second.mapIndexed { i, image -> mapOf("label" to feature.replaceFirstChar { it.uppercase() } + " tour",
            "description" to "Step ${i + 1} of ${tour.second.size}",
            "imageUrls" to mapOf("androidSmall" to s.fileUrl("tours/$image-small.png"), "androidLarge" to s.fileUrl("tours/$image-large.png"))) })
}
