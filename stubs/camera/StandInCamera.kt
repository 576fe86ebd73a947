/*
 * Stand-in camera (test code, not part of the app).
 *
 * The real camera is a USB device speaking PTP/MTP; it is not rebuilt here. Under Robolectric this
 * file makes one appear: to UsbManager as an attached still-image device (device list, permission,
 * openDevice) and to android.mtp.MtpDevice (open, device info, storage ids, object handles and
 * infos, thumbnails, whole and partial objects, events), so that camera/CameraLink runs unchanged.
 * What it reports comes from the folder it is given:
 *  - cards: the subfolders of the folder, in name order, when the folder holds no file itself;
 *    otherwise the folder is the one card;
 *  - objects: every file and subfolder of a card (subfolders as associations), handles given in
 *    order of appearance, older files first; name, size, dates (last modified), format (from the
 *    extension), thumbnail (the EXIF thumbnail, else a scaled decode of the file);
 *  - events: while a session is open, a file that appears is announced as ObjectAdded once nothing
 *    has written it for 300 ms, a file that vanishes as ObjectRemoved;
 *  - maker and model: the EXIF Make/Model of the first photo that has them, else the folder name.
 *
 * Use: @Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class]), then
 *     val camera = StandInCamera(folder); camera.plugIn(context)   // ... camera.unplug(context)
 */
package com.ellatra.stubs.camera

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.ExifInterface
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpDeviceInfo
import android.mtp.MtpEvent
import android.mtp.MtpObjectInfo
import android.os.CancellationSignal
import android.os.Parcelable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

class StandInCamera(
    private val folder: File,
    private val vendorId: Int = 0x04A9,
    private val productId: Int = 0x0001,
) {
    /** The user's answer when the app asks for permission to use the camera. */
    @Volatile var allowsPermission = true

    /** The device while plugged in, else null. */
    @Volatile var device: UsbDevice? = null
        private set

    private class Obj(val file: File, val storageId: Int, val parent: Int)

    private val cards = LinkedHashMap<File, Int>()          // card folder -> storage id
    private val objects = LinkedHashMap<Int, Obj>()         // handle -> object, in order of appearance
    private val handles = HashMap<File, Int>()
    private val events = ArrayDeque<Pair<Int, Int>>()       // (event code, handle) not read yet
    private var nextHandle = 1
    private var sessionOpen = false

    /** Plugs the camera in: listed by UsbManager, ACTION_USB_DEVICE_ATTACHED sent. */
    fun plugIn(context: Context, permitted: Boolean = false): UsbDevice {
        synchronized(this) {
            if (cards.isEmpty()) {
                val all = folder.listFiles().orEmpty()
                val sub = all.filter { it.isDirectory }.sortedBy { it.name }
                val roots = if (sub.isNotEmpty() && all.none { it.isFile }) sub else listOf(folder)
                roots.forEachIndexed { i, dir -> cards[dir] = ((i + 1) shl 16) or 1 }
            }
            scan(announce = false)
        }
        val exif = synchronized(this) { objects.values.map { it.file } }.filter { it.isFile }
            .firstNotNullOfOrNull { f -> exifOf(head(f))?.takeIf { it.getAttribute(ExifInterface.TAG_MODEL) != null } }
        val maker = exif?.getAttribute(ExifInterface.TAG_MAKE)?.trim()
        val model = exif?.getAttribute(ExifInterface.TAG_MODEL)?.trim() ?: folder.name
        val serial = folder.name
        val still = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)
        val config = UsbConfiguration(1, null, 0xC0, 50).apply { setInterfaces(arrayOf<Parcelable>(still)) }
        val usb = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(deviceCount.incrementAndGet()), vendorId, productId,
            UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, maker, model, "1.00", arrayOf(config), serial,
            false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String = serial
        })
        device = usb
        plugged[usb.deviceName] = this
        usbManager(context).addOrUpdateUsbDevice(usb, permitted)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        return usb
    }

    /**
     * Pulls the cable: gone from UsbManager, ACTION_USB_DEVICE_DETACHED sent, every MTP call fails.
     * A pending event read ends when the app closes its MtpDevice.
     */
    fun unplug(context: Context) {
        val usb = device ?: return
        device = null
        plugged.remove(usb.deviceName)
        usbManager(context).removeUsbDevice(usb)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
    }

    private fun usbManager(context: Context): ShadowUsbManager =
        Shadows.shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)

    // ── What the MtpDevice shadow asks ──────────────────────────────────────

    internal fun openSession() = synchronized(this) {
        scan(announce = false)
        events.clear()
        sessionOpen = true
    }

    internal fun closeSession() = synchronized(this) { sessionOpen = false }

    internal fun deviceInfo(): MtpDeviceInfo? {
        val usb = device ?: return null
        val info = ReflectionHelpers.callConstructor(MtpDeviceInfo::class.java)
        ReflectionHelpers.setField(info, "mManufacturer", usb.manufacturerName)
        ReflectionHelpers.setField(info, "mModel", usb.productName)
        ReflectionHelpers.setField(info, "mVersion", usb.version)
        ReflectionHelpers.setField(info, "mSerialNumber", folder.name)
        return info
    }

    internal fun storageIds(): IntArray? = synchronized(this) {
        if (device == null) null else cards.values.toIntArray()
    }

    /** [parent]: 0 = every object of the card, -1 (0xFFFFFFFF) = the card's root, else a folder's handle. */
    internal fun objectHandles(storageId: Int, format: Int, parent: Int): IntArray? = synchronized(this) {
        if (device == null) null
        else {
            scan(announce = sessionOpen)
            objects.filterValues { o ->
                (storageId == -1 || o.storageId == storageId) &&
                    (format == 0 || formatOf(o.file) == format) &&
                    (parent == 0 || o.parent == (if (parent == -1) 0 else parent))
            }.keys.toIntArray()
        }
    }

    internal fun objectInfo(handle: Int): MtpObjectInfo? {
        val o = find(handle) ?: return null
        val f = o.file
        val b = MtpObjectInfo.Builder()
            .setObjectHandle(handle).setStorageId(o.storageId).setParent(o.parent)
            .setName(f.name).setFormat(formatOf(f))
            .setDateCreated(f.lastModified()).setDateModified(f.lastModified())
        if (f.isDirectory) b.setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER)
        else b.setCompressedSize(f.length())
        return b.build()
    }

    internal fun thumbnail(handle: Int): ByteArray? {
        val f = find(handle)?.file?.takeIf { it.isFile } ?: return null
        val bytes = f.readBytes()
        exifOf(bytes)?.thumbnailBytes?.let { return it }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 160) sample *= 2
        val small = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        return ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    internal fun objectBytes(handle: Int): ByteArray? = find(handle)?.file?.takeIf { it.isFile }?.readBytes()

    internal fun partialObject(handle: Int, offset: Long, size: Long, buffer: ByteArray): Long {
        val f = find(handle)?.file?.takeIf { it.isFile } ?: throw IOException("object $handle not readable")
        RandomAccessFile(f, "r").use { file ->
            if (offset >= file.length()) return 0L
            val n = minOf(size, file.length() - offset, buffer.size.toLong()).toInt()
            file.seek(offset)
            file.readFully(buffer, 0, n)
            return n.toLong()
        }
    }

    /** Blocks until the folder changes; throws once [isOpen] turns false. */
    internal fun nextEvent(isOpen: () -> Boolean): MtpEvent {
        while (true) {
            synchronized(this) {
                if (!isOpen()) throw IOException("MTP session closed")
                if (device != null) scan(announce = sessionOpen)
                events.removeFirstOrNull()?.let { (code, handle) ->
                    val event = ReflectionHelpers.callConstructor(MtpEvent::class.java)
                    ReflectionHelpers.setField(event, "mEventCode", code)
                    ReflectionHelpers.setField(event, "mParameter1", handle)
                    return event
                }
            }
            Thread.sleep(100)
        }
    }

    private fun find(handle: Int): Obj? = synchronized(this) { if (device == null) null else objects[handle] }

    /** Brings the object table in line with the folder; queues events when [announce]. */
    private fun scan(announce: Boolean) {
        for ((handle, o) in objects.entries.toList()) {
            if (o.file.exists()) continue
            objects.remove(handle); handles.remove(o.file)
            if (announce) events.add(MtpEvent.EVENT_OBJECT_REMOVED to handle)
        }
        val now = System.currentTimeMillis()
        for ((root, storageId) in cards) walk(root, storageId, 0, announce, now)
    }

    private fun walk(dir: File, storageId: Int, parent: Int, announce: Boolean, now: Long) {
        val children = dir.listFiles()?.sortedWith(compareBy({ it.lastModified() }, { it.name })) ?: return
        for (f in children) {
            var handle = handles[f]
            if (handle == null) {
                // Still being written: announced on a later scan.
                if (announce && f.isFile && now - f.lastModified() < 300) continue
                handle = nextHandle++
                objects[handle] = Obj(f, storageId, parent)
                handles[f] = handle
                if (announce) events.add(MtpEvent.EVENT_OBJECT_ADDED to handle)
            }
            if (f.isDirectory) walk(f, storageId, handle, announce, now)
        }
    }

    private fun formatOf(f: File): Int = if (f.isDirectory) MtpConstants.FORMAT_ASSOCIATION
    else when (f.name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> MtpConstants.FORMAT_EXIF_JPEG
        "crw" -> 0xB101          // Canon's own PTP codes
        "cr2" -> 0xB103
        "cr3" -> 0xB108
        "dng" -> MtpConstants.FORMAT_DNG
        else -> MtpConstants.FORMAT_UNDEFINED
    }

    private fun head(f: File): ByteArray = f.inputStream().use { it.readNBytes(65_536) }

    private fun exifOf(bytes: ByteArray): ExifInterface? = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()

    companion object {
        private val deviceCount = AtomicInteger()
        /** Plugged cameras by USB device name. */
        internal val plugged = ConcurrentHashMap<String, StandInCamera>()
    }
}

/** android.mtp.MtpDevice talking to the plugged [StandInCamera] with the same USB device name. */
@Implements(MtpDevice::class)
class StandInMtpDevice {
    @RealObject private lateinit var real: MtpDevice
    @Volatile private var camera: StandInCamera? = null

    @Implementation
    fun open(connection: UsbDeviceConnection): Boolean {
        val cam = StandInCamera.plugged[real.deviceName] ?: return false
        cam.openSession()
        camera = cam
        return true
    }

    @Implementation
    fun close() {
        camera?.closeSession()
        camera = null
    }

    @Implementation
    fun getDeviceInfo(): MtpDeviceInfo? = camera?.deviceInfo()

    @Implementation
    fun getStorageIds(): IntArray? = camera?.storageIds()

    @Implementation
    fun getObjectHandles(storageId: Int, format: Int, objectHandle: Int): IntArray? =
        camera?.objectHandles(storageId, format, objectHandle)

    @Implementation
    fun getObjectInfo(objectHandle: Int): MtpObjectInfo? = camera?.objectInfo(objectHandle)

    @Implementation
    fun getThumbnail(objectHandle: Int): ByteArray? = camera?.thumbnail(objectHandle)

    @Implementation
    fun getObject(objectHandle: Int, objectSize: Int): ByteArray? = camera?.objectBytes(objectHandle)

    @Implementation
    @Throws(IOException::class)
    fun getPartialObject(objectHandle: Int, offset: Long, size: Long, buffer: ByteArray): Long =
        (camera ?: throw IOException("MTP session closed")).partialObject(objectHandle, offset, size, buffer)

    @Implementation
    @Throws(IOException::class)
    fun readEvent(signal: CancellationSignal?): MtpEvent =
        (camera ?: throw IOException("MTP session closed")).nextEvent { camera != null }
}

/** UsbManager as Robolectric has it, plus the permission dialog answered by the plugged camera. */
@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = StandInCamera.plugged[device.deviceName]?.allowsPermission == true
        if (granted) grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}
