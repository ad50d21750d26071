/*
 * Runs a Twilio Voice conference call as a ConferenceService subclass. startCall sends this
 * service an intent carrying the session id and call options. joinConference launches a coroutine
 * that fetches a conference token and builds ConnectOptions with session, auth, record and mute
 * params. It then connects at once if audio focus is held, keeps the options for
 * focusGainedAfterDelay if focus is delayed, or reports failure. The call listener moves state to
 * CONNECTED, or releases data on failure or disconnect. leaveConference sets DISCONNECTING, which
 * both the join coroutine and onConnected check, so a call finishing after the user left is
 * dropped.
 */
package com.zalrorex.liveboard.network.conference

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.CallOptions
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.util.LogUtils
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TwilioConferenceService : ConferenceService()
{
    companion object
    {
        // Builds an explicit intent for this service with a start action and both values as
        // extras; startService delivers it without binding.
        fun startCall(context: Context, sessionId: String, callOptions: CallOptions)
        {
            context.startService(Intent(context, TwilioConferenceService::class.java).apply {
                action = "liveboard.action.start_call"
                putExtra("extra.session_id", sessionId)
                putExtra("extra.call_options", callOptions)
            })
        }
    }

    /**
     * Set by Voice.connect and nulled by the failure and disconnect callbacks and by releaseData,
     * so a non-null value means a call object is live.
     */
    private var activeCall: Call? = null

    //Twilio connection options kept until delayed audio focus is gained
    private var connectOptions: ConnectOptions? = null 

    /**
     * Returns immediately; the Job is discarded, so a pending join is stopped only through the
     * DISCONNECTING check, not by cancelling.
     */
    override fun joinConference(sessionId: String, record: Boolean, mutedOnJoin: Boolean) {
        joinConferenceAsync(sessionId, record, mutedOnJoin)
    }

    private fun joinConferenceAsync(sessionId: String, record: Boolean, mutedOnJoin: Boolean): Job = launch {
        LogUtils.log("Trying to get conference token. sessionId: $sessionId", TwilioConferenceService::class.java)
        // Throws before any token request when there is no current account or auth value; neither
        // the toast nor releaseData below runs on that path.
        val auth = AccountPreferences.current(this@TwilioConferenceService)?.auth?.get(this@TwilioConferenceService)
            ?: throw IllegalArgumentException("Not signed in")
        val client = ConferenceClient()
        // Suspends for the request, so state can change meanwhile, which is why DISCONNECTING is
        // checked before using the token.
        val tokenResult = client.getConferenceToken()
        if(tokenResult is Success<String>) {

            //JOIN after token is obtained. If the user left meanwhile then jump out.
            if (state == State.DISCONNECTING) {
                LogUtils.log("Join call terminated. sessionId: $sessionId", TwilioConferenceService::class.java)
                releaseData()
                return@launch
            }

            LogUtils.log("Get conference token succeeded. sessionId: $sessionId", TwilioConferenceService::class.java)

            val conferenceToken = tokenResult.data
            // Takes the text after the prefix, e.g. "Bearer abc.def" gives "abc.def"; a value
            // without "Bearer " has no index 1 and throws.
            val jwtToken = auth.split("Bearer ")[1]
            // The params travel with the connect request; the booleans go as the strings "true" or
            // "false".
            val params = HashMap<String, String>().apply {
                put("sessionId", sessionId)
                put("authToken", jwtToken)
                put("record", record.toString())
                put("mutedOnJoin", mutedOnJoin.toString())
            }
            this@TwilioConferenceService.isRecording = record

            val options = ConnectOptions.Builder(conferenceToken)
                .params(params)
                .build()
            // The when reads audioFocusState right after this call, so the branch taken depends on
            // what requestAudioFocus stored.
            requestAudioFocus()
            when (this@TwilioConferenceService.audioFocusState) {
                AudioFocusState.HAS_FOCUS -> {
                    if(!audioManager.isSpeakerphoneOn) audioManager.isSpeakerphoneOn = true
                    LogUtils.log("Trying to connect to call. sessionId $sessionId", TwilioConferenceService::class.java)
                    activeCall = Voice.connect(this@TwilioConferenceService, options, callListener())
                    // Pushes a mute chosen before the call existed, because the isMuted setter
                    // could only reach a null call then.
                    activeCall!!.mute(this@TwilioConferenceService.isMuted)
                }
                AudioFocusState.FOCUS_DELAYED -> {
                    //Connected in focusGainedAfterDelay once focus is obtained
                    connectOptions = options
                }
                else -> {
                    // Toast and listener run on the main thread because the coroutine may be
                    // running elsewhere; data is released afterwards.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@TwilioConferenceService, R.string.error_another_app_has_audio_focus, Toast.LENGTH_SHORT).show()
                        callStateListener?.onConnectFailed()
                    }
                    releaseData()
                }
            }
        }
        else if ( tokenResult is Failure<CallError>){
            // Token failure: shows the server's error message, reports failure and releases data,
            // leaving no call behind.
            withContext(Dispatchers.Main) {
                Toast.makeText(this@TwilioConferenceService, tokenResult.error.msg, Toast.LENGTH_SHORT).show()
                callStateListener?.onConnectFailed()
            }
            releaseData()
        }
    }

    override fun focusGainedAfterDelay() {
        // Does nothing if no options are waiting, e.g. after leaveConference cleared them;
        // clearing after connecting stops a later focus gain from opening a second call.
        connectOptions?.apply {
            activeCall = Voice.connect(this@TwilioConferenceService, this, callListener())
            activeCall!!.mute(this@TwilioConferenceService.isMuted)
            connectOptions = null
        }
    }

    //Leaving before being connected works
    override fun leaveConference() {
        LogUtils.log("Trying to leave call", TwilioConferenceService::class.java)
        if(state == State.CONNECTED){
            // onDisconnected will follow and release data, so nothing is released here.
            activeCall!!.disconnect()
            state = State.DISCONNECTING
            startOrUpdateForeground()
        }
        else if(state == State.CONNECTING){
            // No call exists yet, or it has not connected. The join coroutine checks DISCONNECTING
            // after the token arrives, and onConnected drops a call that connects afterwards.
            // Options still waiting for delayed focus are dropped and the data released here.
            state = State.DISCONNECTING
            startOrUpdateForeground()
            // Only the delayed-focus case has nobody else to clean up; a pending token is handled
            // by the join coroutine and a connecting call by onConnected.
            if (connectOptions != null) {
                connectOptions = null
                releaseData()
            }
        }
    }

    override fun setHoldCall(hold: Boolean) {
        if(activeCall != null) {
            activeCall!!.hold(hold)
        }
    }

    override fun getCallNotification(): Notification {
        // Passes whether the call is still connecting or already leaving, besides the mute flag.
        return notificationHelper.getTwilioCallNotification(this, this.isMuted, state == State.CONNECTING, state == State.DISCONNECTING)
    }

    override var isMuted: Boolean
        get() = super.isMuted
        set(value) {
            super.isMuted = value
            // Safe call so mute can be set before a call exists; the stored value is applied when
            // one connects.
            activeCall?.mute(value)
            // Refreshes the notification only during a call, so its mute display stays current.
            if(state != State.IDLE) startOrUpdateForeground()
        }

    override fun setMutedWithCallback(muted: Boolean) {
        isMuted = muted
        callStateListener?.onMuteStateChanged(isMuted)
    }

    override fun releaseData() {
        // Base cleanup runs first, then any remaining call is disconnected and dropped.
        super.releaseData()
        if(activeCall != null){
            activeCall!!.disconnect()
            activeCall = null
        }
    }

    private fun callListener (): Call.Listener {
        return object : Call.Listener {
            override fun onRinging(call: Call) {
            }

            override fun onConnectFailure(call: Call, error: CallException) {
                LogUtils.logException(error)
                val message = String.format(
                    Locale.getDefault(),
                    "Call Error: %d, %s",
                    error.errorCode,
                    error.message
                )
                Toast.makeText(this@TwilioConferenceService, message, Toast.LENGTH_SHORT).show()
                // Nulled before releaseData so the failed call is not disconnected again.
                activeCall = null
                callStateListener?.onConnectFailed()
                releaseData()
            }

            override fun onConnected(call: Call) {
                LogUtils.log("call connected", TwilioConferenceService::class.java)
                // The user left while connecting: the call is hung up and onDisconnected then
                // releases data.
                if(state == State.DISCONNECTING){
                    call.disconnect()
                }
                else{
                    state = State.CONNECTED
                    callStateListener?.onConnected()
                    startOrUpdateForeground()
                }
            }

            override fun onDisconnected(call: Call, error: CallException?) {
                if (error != null) {
                    LogUtils.logException(error)
                    val message = String.format(
                        Locale.getDefault(),
                        "Call Error: %d, %s",
                        error.errorCode,
                        error.message
                    )
                    LogUtils.log(message, TwilioConferenceService::class.java)
                    Toast.makeText(this@TwilioConferenceService, R.string.error_twillo_disconnected, Toast.LENGTH_LONG).show()
                }
                else{
                    LogUtils.log("call is disconnected", TwilioConferenceService::class.java)
                }
                // Nulled before releaseData so an already disconnected call is not disconnected
                // again.
                activeCall = null
                callStateListener?.onDisconnected()
                releaseData()
            }

            /**
             * Reconnect events leave state and notification unchanged.
             */
            override fun onReconnecting(call: Call, callException: CallException) {
            }

            override fun onReconnected(call: Call) {
            }
        }
    }
}
