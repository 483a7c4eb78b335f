// Stand-in for Google Play Integrity, a Play service that cannot be reached here. Its token is
// Base64url of the package name, the cloud project number and the nonce: no verdict that a server
// could take as genuine. An invalid (not positive) project number fails the request.
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.Base64

object IntegrityManagerFactory {
  fun create(context: Context) = IntegrityManager(context.packageName)
}

class IntegrityManager(private val packageName: String) {
  fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
    val project = request.cloudProjectNumber ?: 0L
    if (project <= 0L) return Task(null, IllegalArgumentException("Invalid cloud project number $project"))
    val token = Base64.getUrlEncoder().withoutPadding()
        .encodeToString("$packageName:$project:${request.nonce}".toByteArray())
    return Task(IntegrityTokenResponse(token), null)
  }
}

class IntegrityTokenResponse(private val token: String) {
  fun token() = token
}

class IntegrityTokenRequest(val nonce: String, val cloudProjectNumber: Long?) {
  class Builder {
    private var nonce = ""
    private var cloudProjectNumber: Long? = null

    fun setNonce(nonce: String) = apply { this.nonce = nonce }

    fun setCloudProjectNumber(cloudProjectNumber: Long) = apply { this.cloudProjectNumber = cloudProjectNumber }

    fun build() = IntegrityTokenRequest(nonce, cloudProjectNumber)
  }

  companion object {
    fun builder() = Builder()
  }
}
