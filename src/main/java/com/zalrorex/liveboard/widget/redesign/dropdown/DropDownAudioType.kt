/*
 * Shows the audio devices that are currently available as a selectable list in a drop-down, and
 * reports the user's pick as an AudioTypes value. showExistingDevices matches each AudioDevice to
 * its entry in the audioDevices map and builds a fresh ListItemAdapter for the RecyclerView. It
 * marks the active device as selected and routes item selection to onAudioDeviceSelectedListener.
 * The list view is looked up once in init, so later calls only replace the adapter.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ListItemAdapter
import com.zalrorex.liveboard.pages.dialogs.ListItemData
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.twilio.audioswitch.AudioDevice
import kotlin.reflect.KClass

@StabilityInferred(parameters = 0)
class DropDownAudioType(context: Context, attrs: AttributeSet?) : DropDownBase(context, attrs) {
    private var listItems: RecyclerView? = null
    private var listItemAdapter: ListItemAdapter? = null
    override var colorScheme: ColorScheme? = null
    /**
     * Read only when an item is tapped, so it may be set before or after showExistingDevices;
     * while null, taps do nothing.
     */
    var onAudioDeviceSelectedListener: ((AudioTypes) -> Unit)? = null


    companion object{
        // Each list entry paired with the audio device class it stands for
        val audioDevices: Map<ListItemData, KClass<out AudioDevice>> = mapOf(
            ListItemData(AudioTypes.WIREDHEADSET.value, R.drawable.ic_wired_headset) to
                    AudioDevice.WiredHeadset::class, ListItemData(
                AudioTypes.BLUETOOTH.value, R.drawable.ic_bluetooth) to
                    AudioDevice.BluetoothHeadset::class, ListItemData(
                AudioTypes.SPEAKERPHONE.value, R.drawable.ic_speaker) to
                    AudioDevice.Speakerphone::class, ListItemData(
                AudioTypes.EARPIECE.value, R.drawable.ic_speaker_phone) to
                    AudioDevice.Earpiece::class
        )
    }

    init {
        initXMLProperties(context)
        initXMLListeners(attrs, context)

    }

    /**
     * Nothing to reset here, because the selection state lives in the adapter that
     * showExistingDevices builds.
     */
    override fun setItemsDefaultState() {
    }

    private fun initXMLProperties(context: Context) {
        listItems =
            LayoutInflater.from(context).inflate(R.layout.drop_down_audio_type, this)
                .findViewById(R.id.audio_devices)
    }

    private fun initXMLListeners(attrs: AttributeSet?, context: Context) {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.DropDownBase,
            0, 0
        )
        setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DROP_DOWN_corner_radius)

    }

    fun showExistingDevices(activeAudioDevices: List<AudioDevice>, activeDevice: AudioDevice?){
        val deviceList: MutableList<ListItemData> = ArrayList(activeAudioDevices.size)

        for(device in activeAudioDevices){
            // Devices are matched to list entries by class simple name
            val typeIndex = audioDevices.values.indexOfFirst {
                it.java.simpleName == device.javaClass.simpleName
            }
            // Example: a BluetoothHeadset device matches values index 1, so the Bluetooth entry is
            // added; deviceList keeps the order of activeAudioDevices.
            deviceList.add(audioDevices.keys.toMutableList()[typeIndex])
        }

        // This lines up with deviceList because each device adds exactly one entry; indexOf gives
        // -1 when activeDevice is null or absent.
        val selectedItem = activeAudioDevices.indexOf(activeDevice)

        listItemAdapter = ListItemAdapter(deviceList, showUnselectIcon = true)
        listItemAdapter?.selectedItemPosition = selectedItem
        listItems?.adapter = listItemAdapter
        // Maps the tapped entry's label back to its enum, e.g. "Speaker" gives SPEAKERPHONE; a
        // label that matches none of the four cases is ignored.
        listItemAdapter?.onItemSelected = {
            when(it){
                AudioTypes.WIREDHEADSET.value -> onAudioDeviceSelectedListener?.invoke(AudioTypes.WIREDHEADSET)
                AudioTypes.BLUETOOTH.value -> onAudioDeviceSelectedListener?.invoke(AudioTypes.BLUETOOTH)
                AudioTypes.SPEAKERPHONE.value -> onAudioDeviceSelectedListener?.invoke(AudioTypes.SPEAKERPHONE)
                AudioTypes.EARPIECE.value -> onAudioDeviceSelectedListener?.invoke(AudioTypes.EARPIECE)
            }

        }

    }


    enum class AudioTypes(val value: String) {
        WIREDHEADSET("Wired Headset"),
        BLUETOOTH("Bluetooth"),
        SPEAKERPHONE("Speaker"),
        EARPIECE("Phone")
    }

}
