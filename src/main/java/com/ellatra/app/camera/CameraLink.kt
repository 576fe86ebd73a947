package com.ellatra.app.camera

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.ellatra.app.R
import com.ellatra.app.util.Exif
import com.ellatra.app.util.Geometry
import com.ellatra.app.util.ImageDecode

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "EllaTra"
private const val ACTION_USB_PERMISSION = "com.ellatra.app.USB_PERMISSION"
private const val PAGE_SIZE = 40
/**
 * The attempt count and the 12 s watchdog are repeated as literals in attemptWatchdog. Change them
 * together.
 */
private const val OPEN_ATTEMPTS = 2
// Si un intento de apertura tarda más de esto, se cierran el device y la conexión desde fuera.
private const val ATTEMPT_WATCHDOG_MS = 12_000L
// Pausa entre soltar y reabrir el device.
private const val RECYCLE_DELAY_MS = 2_500L
private const val SETTLE_MS = 1_000L
// Margen máximo para que los storages aparezcan tras detectar la cámara.
private const val STORAGE_WAIT_MS = 9_000L

/**
 * Pilote le boîtier en mode PTP (MTP) : connexion USB, cartes mémoire, vignettes
 * et lecture des images.
 *
 * Un boîtier Sony branché en stockage de masse n'expose pas d'interface "still image" :
 * il n'est pas pris en charge et un message d'aide est affiché.
 */
class CameraLink(internal val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ioLock = Mutex()   // sérialise les lectures d'images (RAW, export, plein format)

    private val _state = MutableStateFlow<LinkState>(LinkState.NoDevice)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    internal val _photos = MutableStateFlow<List<CapturedPhoto>>(emptyList())
    val photos: StateFlow<List<CapturedPhoto>> = _photos.asStateFlow()

    /** Journal horodaté des événements (200 derniers). */
    private val _journal = MutableStateFlow<List<LogLine>>(emptyList())
    val journal: StateFlow<List<LogLine>> = _journal.asStateFlow()

    private var started = false
    private var mtp: MtpDevice? = null
    private var connection: UsbDeviceConnection? = null
    private val opening = AtomicBoolean(false)
    private var sessionJob: Job? = null
    private var eventJob: Job? = null

    // ── Navigation entre les cartes ────────────────────────────────────────
    private var cardHandles = emptyList<Int>()   // handles de la carte AFFICHÉE
    private var loadedCount = 0
    private var loadingPage = false
    /** Cartes repérées, par storage ID MTP. */
    private val _cards = MutableStateFlow<List<CardSlot>>(emptyList())
    val cards: StateFlow<List<CardSlot>> = _cards.asStateFlow()
    /** Carte dont les vignettes sont affichees. null = aucune. */
    internal val _selectedCard = MutableStateFlow<Int?>(null)
    val selectedCard: StateFlow<Int?> = _selectedCard.asStateFlow()
    /** Handles de chaque carte, par storage ID. */
    internal var handlesByCard = emptyMap<Int, List<Int>>()

    // ── USB ───────────────────────────────────────────────────────────────
    @Volatile private var activeVendorId = 0
    private var onAttached: (() -> Unit)? = null
    fun setOnAttached(block: () -> Unit) { onAttached = block }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    val device = intent.usbDevice()
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (granted && device != null) {
                        log(context.getString(R.string.cam_usb_granted), LogLine.Level.GOOD)
                        openSession(device)
                    } else {
                        log(context.getString(R.string.cam_usb_denied_log), LogLine.Level.ERROR)
                        _state.value = LinkState.Failed(context.getString(R.string.cam_usb_denied_state))
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    log(context.getString(R.string.cam_device_attached), LogLine.Level.INFO)
                    onAttached?.invoke()
                    connect()
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    log(context.getString(R.string.cam_usb_detached), LogLine.Level.WARN)
                    // Session resources are freed first, then the state shows no device.
                    teardown()
                    _state.value = LinkState.NoDevice
                }
            }
        }
    }

    fun start() {
        if (!started) {
            started = true
            val filter = IntentFilter().apply {
                addAction(ACTION_USB_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            ContextCompat.registerReceiver(
                context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            log(context.getString(R.string.cam_ready))
        }
        // A repeated start reconnects only when there is no session.
        if (mtp == null) {
            if (findCamera() != null) connect() else _state.value = LinkState.NoDevice
        }
    }

    fun stop() {
        if (!started) return
        started = false
        // unregisterReceiver throws if the receiver is not registered.
        runCatching { context.unregisterReceiver(receiver) }
        teardown()
        // Only the children are cancelled, so the scope stays usable for the next start.
        scope.coroutineContext.cancelChildren()
    }

    // ── Démarrage / libération de session ─────────────────────────────────────

    private fun teardown() {
        // The session and event jobs are cancelled before the device and connection are closed.
        // Photos and state are not touched here.
        sessionJob?.cancel(); sessionJob = null
        opening.set(false)
        eventJob?.cancel(); eventJob = null
        runCatching { mtp?.close() }; mtp = null
        runCatching { connection?.close() }; connection = null
        _cards.value = emptyList()
        _selectedCard.value = null
        handlesByCard = emptyMap()
        activeVendorId = 0
        refreshRunning = false
        _refreshing.value = false
    }

    internal fun findCamera(): UsbDevice? {
        val all = usbManager.deviceList.values
        // A device with a still-image interface is preferred. Any Canon device is the fallback.
        return all.firstOrNull { it.isStillImageDevice() }
            ?: all.firstOrNull { it.vendorId == VENDOR_CANON }
    }

    /** Boîtier Sony branché en stockage de masse plutôt qu'en PTP. */
    private fun findMassStorageSony(): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { device ->
            device.vendorId == VENDOR_SONY && !device.isStillImageDevice() &&
                (0 until device.interfaceCount).any {
                    device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                }
        }

    private fun refreshIdleState() {
        if (mtp != null) return
        val camera = findCamera()
        _state.value = if (camera != null) LinkState.Released(camera.describe()) else LinkState.NoDevice
    }

    /** Se connecte au boîtier détecté, en demandant l'autorisation USB si besoin. */
    fun connect() {
        // No new connection is made while a session exists or one is being opened.
        if (mtp != null || opening.get()) return
        val camera = findCamera()
        if (camera == null) {
            val sony = findMassStorageSony()
            if (sony != null) {
                fail(context.getString(R.string.cam_sony_mass_storage, sony.describe()))
            } else {
                log(context.getString(R.string.cam_no_device_to_consult), LogLine.Level.WARN)
                _state.value = LinkState.NoDevice
            }
            return
        }
        val name = camera.describe()
        if (usbManager.hasPermission(camera)) {
            openSession(camera)
        } else {
            log(context.getString(R.string.cam_requesting_permission, name))
            _state.value = LinkState.PermissionNeeded(name)
            requestPermission(camera)
        }
    }

    /**
     * Reprise en cas de blocage : ferme la session, réinitialise le périphérique USB
     * si l'autorisation est acquise, puis se reconnecte.
     */
    fun forceRecover() {
        scope.launch {
            val camera = findCamera()
            if (camera == null) {
                connect()
                return@launch
            }
            log(context.getString(R.string.cam_force_recover), LogLine.Level.INFO)
            // The old session is closed first, and the reset uses a fresh connection that is
            // closed at once.
            teardown()
            if (usbManager.hasPermission(camera)) {
                val conn = runCatching { usbManager.openDevice(camera) }.getOrNull()
                if (conn != null) {
                    // If the call throws, the result is -1 and is logged as a failed reset.
                    val rc = runCatching { UsbNative.resetSafe(conn.fileDescriptor) }.getOrDefault(-1)
                    runCatching { conn.close() }
                    log(
                        context.getString(
                            if (rc == 0) R.string.cam_usb_reset_ok else R.string.cam_usb_reset_fail,
                        ),
                        if (rc == 0) LogLine.Level.GOOD else LogLine.Level.WARN,
                    )
                    // A pause of 1.8 s follows the reset before reconnecting.
                    delay(1800)
                }
            }
            connect()
        }
    }

    /**
     * Ferme la session PTP et la connexion USB sans réinitialiser le boîtier ;
     * l'état repasse à Released (boîtier toujours branché) ou NoDevice.
     */
    fun release() {
        if (mtp != null) log(context.getString(R.string.cam_released), LogLine.Level.GOOD)
        teardown()
        refreshIdleState()
    }

    private fun requestPermission(device: UsbDevice) {
        // The package is set so the broadcast is explicit and reaches the receiver registered as
        // not exported.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // From API 31 a mutability flag is required. The system adds the device and the grant
        // result to this intent, so it has to be mutable.
        val flags = if (Build.VERSION.SDK_INT >= 31) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else PendingIntent.FLAG_UPDATE_CURRENT
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
    }

    private fun openSession(device: UsbDevice) {
        // Only one opening runs at a time. The flag is cleared in the finally below and in
        // teardown, so a cancelled or finished job never leaves it set.
        if (mtp != null || !opening.compareAndSet(false, true)) return
        _state.value = LinkState.Connecting(device.describe())
        sessionJob = scope.launch {
            try {
                delay(SETTLE_MS)
                for (i in 1..OPEN_ATTEMPTS) {
                    // Each attempt asks findCamera again so that a device listed afresh, for
                    // example after a USB reset, is the one opened. The device passed in is used
                    // only when no camera is found.
                    if (!isActive) return@launch
                    val current = findCamera() ?: device
                    if (!usbManager.hasPermission(current)) {
                        _state.value = LinkState.PermissionNeeded(current.describe())
                        requestPermission(current)
                        return@launch
                    }
                    val conn = usbManager.openDevice(current)
                    if (conn == null) {
                        log(context.getString(R.string.cam_usb_open_failed, i, OPEN_ATTEMPTS), LogLine.Level.WARN)
                        delay(RECYCLE_DELAY_MS); continue
                    }

                    val opened = MtpDevice(current)
                    // Recyclage si l'Open Session ne se termine pas.
                    val sessionDone = Ref.BooleanRef()
                    // If open and the card wait have not finished after 12 s, both the session and
                    // its connection are closed so this attempt does not stay blocked. The loop
                    // then moves on to the next attempt.
                    val watchdog = launch { attemptWatchdog(sessionDone, i, opened, conn) }
                    // Ouverture et attente des cartes restent sous la surveillance du watchdog.
                    val (ok, ready) = try {
                        val isOpen = opened.open(conn)
                        isOpen to (isOpen && awaitStorageIds(opened))
                    } finally {
                        // Set in finally, so the watchdog never closes a session that finished in
                        // time, even when open or the card wait throws.
                        sessionDone.element = true
                        watchdog.cancel()
                    }
                    if (!ok) {
                        runCatching { conn.close() }
                        log(context.getString(R.string.cam_ptp_refused, i, OPEN_ATTEMPTS), LogLine.Level.WARN)
                        delay(RECYCLE_DELAY_MS); continue
                    }

                    if (!ready) {
                        log(context.getString(R.string.cam_no_card_recycle, i, OPEN_ATTEMPTS), LogLine.Level.WARN)
                        runCatching { opened.close() }
                        runCatching { conn.close() }
                        delay(RECYCLE_DELAY_MS); continue
                    }

                    // Une autre ouverture a pu aboutir entre-temps : on jette alors la nouvelle session.
                    if (!isActive || mtp != null) {
                        runCatching { opened.close() }
                        runCatching { conn.close() }
                        return@launch
                    }
                    // connection, mtp and activeVendorId are set only after the session is open
                    // and at least one card is visible. A session that is still opening is never
                    // published.
                    connection = conn
                    mtp = opened
                    activeVendorId = current.vendorId

                    val info = runCatching { opened.deviceInfo }.getOrNull()
                    val name = info?.model?.trim().orEmpty()
                        .ifEmpty { current.productName ?: context.getString(R.string.cam_camera_fallback) }
                    log(context.getString(R.string.cam_ptp_opened, name), LogLine.Level.GOOD)
                    info?.let { log(context.getString(R.string.cam_firmware, it.version, it.serialNumber)) }
                    _state.value = LinkState.Connected(
                        model = name,
                        manufacturer = info?.manufacturer?.trim(),
                        serial = info?.serialNumber?.trim(),
                        listeningLive = false,
                    )
                    loadCardsWithRetry(opened)
                    eventJob = scope.launch { listenForShots(opened) }
                    return@launch
                }
                // Reached only after every attempt has failed. The permission branch returns
                // earlier, so it never ends in fail.
                if (mtp == null && isActive) fail(noStorageAdvice(findCamera() ?: device))
            } finally {
                opening.set(false)
            }
        }
    }

    /** Attend qu'au moins une carte soit visible, jusqu'a 9000 ms. */
    private suspend fun awaitStorageIds(device: MtpDevice): Boolean {
        val deadline = SystemClock.elapsedRealtime() + STORAGE_WAIT_MS
        var waitMs = 400L
        while (SystemClock.elapsedRealtime() < deadline && currentCoroutineContext().isActive) {
            val ids = runCatching { device.storageIds }.getOrNull()
            if (ids != null && ids.isNotEmpty()) return true
            delay(waitMs)
            // At most about 9 s in all. The wait grows by half each time and is capped at 2 s.
            waitMs = minOf((waitMs * 3) / 2, 2000L) // 400, 600, 900, 1350, 2000...
        }
        return false
    }

    /**
     * Les cartes sont visibles, mais leur index interne peut ne pas etre pret :
     * getObjectHandles revient alors vide. On reessaie.
     */
    internal suspend fun loadCardsWithRetry(device: MtpDevice) {
        // 5 tentatives espacees de 1,2 s.
        val retries = 5
        repeat(retries) { attempt ->
            if (mtp !== device) return // session remplacee entre-temps
            if (discoverCards(device)) return
            // discoverCards can take a while, so the session is checked again before the warning
            // is logged.
            if (mtp !== device) return
            log(context.getString(R.string.cam_not_indexed, attempt + 1), LogLine.Level.WARN)
            delay(1200)
        }
        if (mtp === device) log(context.getString(R.string.cam_cards_no_photos), LogLine.Level.WARN)
    }

    private fun fail(reason: String) {
        log(reason, LogLine.Level.ERROR)
        teardown()
        _state.value = LinkState.Failed(reason)
    }

    private fun noStorageAdvice(device: UsbDevice): String = when (device.vendorId) {
        VENDOR_CANON -> context.getString(R.string.cam_advice_canon)
        VENDOR_SONY -> context.getString(R.string.cam_advice_sony, device.describe())
        else -> context.getString(R.string.cam_advice_generic, device.describe())
    }

    private fun dateOf(device: MtpDevice, handle: Int): Long {
        val info = runCatching { device.getObjectInfo(handle) }.getOrNull() ?: return 0L
        // Les dossiers n'ont pas de date utile.
        if (info.format == MtpConstants.FORMAT_ASSOCIATION) return 0L
        return if (info.dateModified > 0) info.dateModified else info.dateCreated
    }

    /** Ordonne les handles du plus recent au plus ancien, en ne lisant que quelques dates.
     *  On suppose qu'une carte se remplit dans un sens : on compare les dates des
     *  12 premieres et des 12 dernieres entrees pour savoir lequel.
     *  Renvoie aussi la date la plus recente trouvee (0 si aucune).
     */
    private fun orderByRecency(device: MtpDevice, handles: List<Int>): Pair<List<Int>, Long> {
        if (handles.isEmpty()) return emptyList<Int>() to 0L
        // Only the 12 first and 12 last handles are read. Zero dates are dropped, and a side with
        // no date counts as 0.
        val head = handles.take(12).mapNotNull { dateOf(device, it).takeIf { d -> d > 0L } }.maxOrNull() ?: 0L
        val tail = handles.takeLast(12).mapNotNull { dateOf(device, it).takeIf { d -> d > 0L } }.maxOrNull() ?: 0L
        val newest = maxOf(head, tail)
        // Sans aucune date, on trie par handle decroissant.
        val ordered = when {
            newest == 0L -> handles.sortedWith(UnsignedIdDescending())
            // The list is reversed only when the tail is strictly newer. On a tie it keeps its
            // order.
            tail > head  -> handles.reversed()
            else         -> handles
        }
        return ordered to newest
    }

    private fun discoverCards(device: MtpDevice): Boolean {
        val cardIds = runCatching { device.storageIds }.getOrNull()
        if (cardIds == null || cardIds.isEmpty()) {
            log(context.getString(R.string.cam_no_card_visible), LogLine.Level.WARN)
            return false
        }

        // Insertion order follows storageIds, so labels, byCard and the sample below all list the
        // cards in the same order.
        val byCard = linkedMapOf<Int, List<Int>>()
        val labels = ArrayList<CardSlot>()
        // n numbers the cards from 1, in storageIds order, for their labels.
        var n = 0
        for (storage in cardIds) {
            n++
            // Objets a la racine de la carte ; si rien, on redemande avec le parent 0xFFFFFFFF.
            val list = runCatching { device.getObjectHandles(storage, 0, 0) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?: runCatching { device.getObjectHandles(storage, 0, -1) }.getOrNull()
            val handles = list?.toList() ?: emptyList()
            val (ordered, newest) = orderByRecency(device, handles)
            byCard[storage] = ordered
            labels.add(CardSlot(storage, context.getString(R.string.cam_card_label, n), ordered.size, newest))
        }
        // false makes loadCardsWithRetry try again after 1.2 s, up to 5 times.
        if (labels.none { it.count > 0 }) {
            log(context.getString(R.string.cam_cards_zero_objects, labels.size), LogLine.Level.WARN)
            return false
        }

        // Vérifie que quelques objets sont lisibles avant d'afficher les cartes :
        // les handles peuvent exister alors que leurs informations ne le sont pas encore.
        val sample = byCard.values.firstOrNull { it.isNotEmpty() }?.take(3) ?: emptyList()
        // Only up to 3 handles of the first non-empty card are probed. One readable object is
        // enough.
        if (sample.isNotEmpty()) {
            val index = sample.firstNotNullOfOrNull { handle ->
                runCatching { device.getObjectInfo(handle) }.getOrNull()
            }
            if (index == null) {
                log(context.getString(R.string.cam_objects_unreadable), LogLine.Level.WARN)
                return false
            }
        }

        // The card map and labels are replaced only once the checks have passed. A failed
        // discovery leaves the previous ones in place.
        handlesByCard = byCard
        _cards.value = labels
        log(context.getString(R.string.cam_cards_summary, labels.size, labels.joinToString { "${it.label} (${it.count})" }))

        // On part de la carte qui a les photos les plus recentes, et non de la
        // premiere : sur un SD2 vide on doit tomber sur le SD1 plein.
        val first = labels.maxByOrNull { it.newestAt }?.id ?: labels.firstOrNull()?.id ?: cardIds.first()
        loadCard(device, first)
        return true
    }

    // ── Navigation manuelle entre les cartes ───────────────────────────────

    /** Indique qu'un rafraichissement de la liste des cartes est en cours. */
    internal val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()
    @Volatile internal var refreshRunning = false

    /** Relit les cartes du boîtier connecté, ou tente une connexion s'il n'y en a pas. */
    fun refresh() {
        // Cleared in refreshFrom's finally and in teardown, so a refresh is never blocked for good.
        if (refreshRunning) return
        refreshRunning = true
        _refreshing.value = true

        // The session is captured now, so the launched work targets the device current at call
        // time.
        val device = mtp
        scope.launch { refreshFrom(device) }

        // Filet de securite : l'indicateur retombe au bout de 12 s quoi qu'il arrive.
        scope.launch {
            delay(12_000)
            _refreshing.value = false
        }
    }

    /** L'operateur choisit quelle carte afficher. */
    fun selectCard(storageId: Int) {
        val device = mtp ?: return
        // Selecting the card already shown keeps its loaded pages.
        if (_selectedCard.value == storageId) return
        loadCard(device, storageId)
    }

    internal fun loadCard(device: MtpDevice, storageId: Int) {
        _selectedCard.value = storageId
        // Switching cards restarts paging from zero and empties the list.
        cardHandles = handlesByCard[storageId] ?: emptyList()
        loadedCount = 0
        _photos.value = emptyList()
        val label = _cards.value.firstOrNull { it.id == storageId }?.label ?: context.getString(R.string.cam_card_word)
        if (cardHandles.isEmpty()) {
            log(context.getString(R.string.cam_card_empty, label), LogLine.Level.WARN)
        } else {
            log(context.getString(R.string.cam_card_objects, label, cardHandles.size))
            loadPage(device)
        }
    }

    /** Charge les 40 vignettes suivantes. */
    fun loadMore() {
        val device = mtp ?: return
        scope.launch { loadPage(device) }
    }

    private fun loadPage(device: MtpDevice) {
        // The guard stops overlapping pages. With 95 handles the pages cover 0–40, 40–80, then
        // 80–95.
        if (loadingPage || loadedCount >= cardHandles.size) return
        loadingPage = true
        val end = minOf(loadedCount + PAGE_SIZE, cardHandles.size)
        val page = cardHandles.subList(loadedCount, end).toList()
        // The counter moves forward before ingesting. Skipped objects (folders, videos, unreadable
        // ones) still count, so there can be fewer photos than loadedCount.
        loadedCount = end

        for (handle in page) ingest(device, handle, live = false, append = true)
        // Remet la liste dans l'ordre apres chaque page.
        _photos.update { it.sortedWith(CapturedAtDescending()) }

        loadingPage = false
        log(context.getString(R.string.cam_thumbnails_loaded, _photos.value.size, loadedCount, cardHandles.size))
    }

    // ── Ecoute des evenements PTP ─────────────────────────────────────────────

    private suspend fun listenForShots(device: MtpDevice) {
        _state.update { if (it is LinkState.Connected) it.copy(listeningLive = true) else it }
        log(context.getString(R.string.cam_listening_active), LogLine.Level.GOOD)

        while (currentCoroutineContext().isActive) {
            val event = try {
                device.readEvent(null) // bloquant : attend le prochain événement PTP
            } catch (e: Throwable) {
                // Cancelling the job also ends the blocking read. The failure state is set only
                // while the coroutine is still active.
                if (currentCoroutineContext().isActive) {
                    log(context.getString(R.string.cam_event_stream_interrupted, e.message ?: ""), LogLine.Level.ERROR)
                    _state.value = LinkState.Failed(context.getString(R.string.cam_link_lost))
                }
                return
            }
            when (event.eventCode) {
                // Nouvelle prise : handle de l'objet ajouté.
                EVENT_OBJECT_ADDED -> {
                    // If objectHandle throws, the first event parameter is used instead. A handle
                    // of 0 is ignored.
                    val handle = runCatching { event.objectHandle }
                        .getOrElse { runCatching { event.parameter1 }.getOrDefault(0) }
                    if (handle != 0) ingest(device, handle, live = true)
                }
                EVENT_OBJECT_REMOVED -> log(context.getString(R.string.cam_object_removed))
                EVENT_STORE_ADDED    -> log(context.getString(R.string.cam_card_inserted))
                EVENT_STORE_REMOVED  -> log(context.getString(R.string.cam_card_removed), LogLine.Level.WARN)
                else -> Log.d(TAG, String.format("Evenement PTP 0x%04X ignore", event.eventCode))
            }
        }
    }

    private fun ingest(device: MtpDevice, handle: Int, live: Boolean, append: Boolean = false) {
        // A handle already shown is never added twice, whether it comes from a page or an event.
        if (_photos.value.any { it.handle == handle }) return
        val t0 = SystemClock.elapsedRealtime()

        val info = runCatching { device.getObjectInfo(handle) }.getOrNull()
        if (info == null) {
            log(context.getString(R.string.cam_object_unreadable, handle), LogLine.Level.WARN)
            return
        }

        // Dossiers et vidéos sont ignorés.
        if (info.format == MtpConstants.FORMAT_ASSOCIATION) return
        val name = info.name ?: context.getString(R.string.cam_unnamed)
        val ext = name.substringAfterLast('.', "").lowercase()
        if (info.format in CapturedPhoto.VIDEO_FORMATS || ext in CapturedPhoto.VIDEO_EXTENSIONS) {
            Log.d(TAG, "Clip vidéo ignoré : $name"); return
        }

        // getThumbnail renvoie la miniature fournie par le boîtier.
        val raw = runCatching { device.getThumbnail(handle) }.getOrNull()
        var thumb: Bitmap? = raw?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

        val isJpegByFormat = info.format == MtpConstants.FORMAT_EXIF_JPEG ||
            info.format == MtpConstants.FORMAT_JFIF || ext == "jpg" || ext == "jpeg"

        // The header is read only when the camera gave no thumbnail and the object is not a JPEG,
        // and at most 320 000 bytes are read.
        val (orientation, rating) = if (thumb == null && !isJpegByFormat) {
            // Pas de miniature : vignette tirée du JPEG embarqué au début du fichier,
            // orientation et note lues dans le même en-tête.
            val head = readHead(device, handle, 320_000)
            val embeddedJpeg = head?.let { ImageDecode.embeddedJpeg(it) }
            thumb = embeddedJpeg?.let { ImageDecode.sampled(it, 360) }
            val or = head?.let { Exif.orientationAndRating(it) }
            (or?.first ?: 0) to (or?.second ?: 0)
        } else {
            // Miniature disponible (ou JPEG) : orientation et note lues dans l'EXIF.
            val or = orientationAndRatingOf(device, handle, raw, isJpegByFormat)
            or.first to or.second
        }

        // Applique l'orientation EXIF à la vignette.
        thumb = thumb?.let { if (orientation != 0) Geometry.rotate(it, orientation) else it }

        // Retire les bandes noires de la vignette.
        thumb = thumb?.let { Geometry.trimLetterbox(it) }

        val ms = SystemClock.elapsedRealtime() - t0
        // compressedSize is an Int. Masking reads it as unsigned 32-bit, so 3 000 000 000 bytes
        // reported as -1 294 967 296 becomes 3 000 000 000 again. capturedAt prefers dateCreated,
        // while dateOf prefers dateModified.
        val photo = CapturedPhoto(
            handle = handle,
            name = name,
            sizeBytes = info.compressedSize.toLong() and 0xFFFFFFFFL,
            formatCode = info.format,
            capturedAt = if (info.dateCreated > 0) info.dateCreated else info.dateModified,
            thumbnail = thumb,
            thumbLatencyMs = ms,
            live = live,
            orientation = orientation,
            cameraRating = rating,
        )
        if (rating > 0) Log.d(TAG, "Note boitier $name = $rating etoile(s)")
        // append : ajout en fin de liste (pagination), sinon en tête (nouvelle prise).
        _photos.update { list -> if (append) list + photo else listOf(photo) + list }

        if (live) {
            val level = if (thumb != null) LogLine.Level.GOOD else LogLine.Level.WARN
            log(context.getString(R.string.cam_shot, photo.name, photo.formatLabel, ms), level)
        }
    }

    /**
     * (orientation, note étoiles). L'orientation de la miniature prime ; à défaut, celle de
     * l'en-tête de l'image. La note vient toujours de l'en-tête.
     */
    private fun orientationAndRatingOf(
        device: MtpDevice, handle: Int, thumb: ByteArray?, isJpeg: Boolean,
    ): Pair<Int, Int> {
        val inExif = thumb?.let { Exif.orientationDegrees(it) }
        // For a JPEG, 64 KiB covers an APP1 (EXIF) segment, whose length field cannot exceed 65
        // 535. RAW headers get 320 000 bytes.
        val head = readHead(device, handle, if (isJpeg) 65_536 else 320_000)
        // Une seule lecture EXIF ramene orientation ET note.
        val fromImage = head?.let { Exif.orientationAndRating(it) }
        val exifOrientation = fromImage?.first
        val rating = fromImage?.second ?: 0
        // The thumbnail's orientation wins, then the image header's, then 0. The rating comes only
        // from the header.
        return (inExif ?: exifOrientation ?: 0) to rating
    }

    /** Les maxBytes premiers octets d'un objet, ou null. Silencieux : l'appelant decide du log. */
    private fun readHead(device: MtpDevice, handle: Int, maxBytes: Int): ByteArray? {
        val buffer = ByteArray(maxBytes)
        val got = runCatching { device.getPartialObject(handle, 0L, maxBytes.toLong(), buffer) }.getOrNull()
        if (got == null || got <= 0L) return null
        // The buffer is trimmed to the bytes actually read.
        return if (got.toInt() == maxBytes) buffer else buffer.copyOf(got.toInt())
    }

    /**
     * Aperçu JPEG d'une photo : lit des fenêtres croissantes depuis le début de l'objet
     * jusqu'à y trouver une image (le JPEG lui-même, ou celui embarqué dans un RAW)
     * de plus de 60 ko.
     */
    internal fun previewJpeg(device: MtpDevice, photo: CapturedPhoto): ByteArray? {
        // Each window re-reads from offset 0 into a new buffer. For a 25 MB RAW whose embedded
        // JPEG needs more than 12 MB, three reads are made (4, 12 and 32 MB), and the last one
        // returns 25 MB < 32 MB and ends the loop.
        for (size in longArrayOf(4_000_000L, 12_000_000L, 32_000_000L, 64_000_000L)) {
            // En dessous, l'image trouvée n'est qu'une miniature.
            val threshold = 60_000

            var buffer = ByteArray(size.toInt())
            val got = runCatching { device.getPartialObject(photo.handle, 0L, size, buffer) }.getOrNull()
            // Lecture partielle refusée : on tente l'objet entier.
            if (got == null) return wholeObjectJpeg(device, photo)
            if (got <= 0L) return null
            if (got.toInt() != buffer.size) buffer = buffer.copyOf(got.toInt())

            val body = if (photo.isJpeg) buffer else ImageDecode.embeddedJpeg(buffer)
            if (body != null && body.size > threshold) {
                log(context.getString(R.string.cam_preview_extracted,
                    photo.name, buffer.size / 1000), LogLine.Level.GOOD)
                return body
            }
            // Objet lu en entier : une fenêtre plus grande n'apporterait rien.
            if (got < size) break
        }
        return null
    }

    /** Aperçu tiré de l'objet entier (200 Mo au plus), quand la lecture partielle échoue. */
    private fun wholeObjectJpeg(device: MtpDevice, photo: CapturedPhoto): ByteArray? {
        // The 200 MB ceiling also keeps toInt exact.
        if (photo.sizeBytes !in 1L..200_000_000L) return null
        val bytes = runCatching { device.getObject(photo.handle, photo.sizeBytes.toInt()) }
            .getOrNull() ?: return null
        return if (photo.isJpeg) bytes else ImageDecode.embeddedJpeg(bytes)
    }

    /**
     * Le RAW brut (CR2/CR3/NEF/ARW/...) d'une photo, lu par blocs avec progression.
     * Refusé pour les JPEG et au-delà de 500 Mo ; null si la lecture est incomplète.
     */
    suspend fun fetchRawBytes(photo: CapturedPhoto, onProgress: (Float) -> Unit = {}): ByteArray? =
        withContext(Dispatchers.IO) {
        val device = mtp ?: return@withContext null
        if (photo.isJpeg) return@withContext null
        // 500 MB stays below Int.MAX_VALUE (2 147 483 647), so size.toInt in readObjectChunked is
        // exact.
        if (photo.sizeBytes !in 1L..500_000_000L) {
            log(context.getString(R.string.cam_raw_size_unknown, photo.name), LogLine.Level.WARN)
            return@withContext null
        }
        // The timeout sits inside the lock, so time spent waiting behind another image read is not
        // counted toward the 120 s.
        val bytes = ioLock.withLock {
            withTimeoutOrNull(120_000) {
                rawBytesOnDevice(device, photo, photo.sizeBytes, onProgress)
            }
        } ?: return@withContext null
        // Une lecture tronquée est signalée plutôt que renvoyée.
        if (bytes.size.toLong() != photo.sizeBytes) {
            log(context.getString(R.string.cam_raw_truncated,
                photo.name, bytes.size, photo.sizeBytes), LogLine.Level.WARN)
            return@withContext null
        }
        bytes
    }

    internal fun readJpeg(device: MtpDevice, photo: CapturedPhoto): ByteArray? =
        (if (photo.isJpeg && photo.sizeBytes in 1L..200_000_000L) {
            runCatching { device.getObject(photo.handle, photo.sizeBytes.toInt()) }.getOrNull()
        } else null) ?: previewJpeg(device, photo)

    /** JPEG pour l'export, lu sous le même verrou que les autres lectures d'images. */
    suspend fun fetchExportBytes(photo: CapturedPhoto): ByteArray? =
        withContext(Dispatchers.IO) {
        val device = mtp ?: return@withContext null
        ioLock.withLock {
            withTimeoutOrNull(30_000) { exportBytesOnDevice(device, photo) }
        }
    }

    /** JPEG prêt à l'envoi : l'objet lui-même, ou l'aperçu embarqué d'un RAW. */
    suspend fun fetchJpeg(photo: CapturedPhoto): ByteArray? =
        withContext(Dispatchers.IO) {
        val device = mtp ?: return@withContext null
        val bytes = ioLock.withLock {
            withTimeoutOrNull(30_000) { jpegBytesOnDevice(device, photo) }
        }
        if (bytes != null) {
            log(context.getString(R.string.cam_ready_to_send, photo.name, bytes.size / 1000), LogLine.Level.GOOD)
        } else {
            log(context.getString(R.string.cam_send_failed, photo.name), LogLine.Level.ERROR)
        }
        bytes
    }

    /** Lit un objet par blocs de 4 Mo en rapportant la progression. */
    internal suspend fun readObjectChunked(
        device: MtpDevice, handle: Int, size: Long, onProgress: (Float) -> Unit,
    ): ByteArray? {
        val total = size.toInt()
        val out = ByteArray(total)
        val chunk = ByteArray(4_000_000)
        var offset = 0
        while (offset < total) {
            // getPartialObject blocks and does not suspend. Checking between chunks lets the
            // callers' withTimeoutOrNull and cancellation stop the read at the next 4 MB boundary.
            currentCoroutineContext().ensureActive()
            // For 10 000 000 bytes the requests are 4 000 000, 4 000 000, then 2 000 000.
            val want = minOf(total - offset, chunk.size).toLong()
            val got = runCatching { device.getPartialObject(handle, offset.toLong(), want, chunk) }.getOrNull()
            // If nothing has been read yet, the whole object is fetched instead. Otherwise the
            // bytes read so far are returned, and fetchRawBytes rejects them as truncated.
            if (got == null) {
                // Repli : un getObject direct si rien n'a encore été lu.
                return if (offset == 0) runCatching { device.getObject(handle, total) }.getOrNull()
                else out.copyOf(offset)
            }
            // A read of 0 or less stops the loop. The result is then shorter than size.
            if (got <= 0) break
            System.arraycopy(chunk, 0, out, offset, got.toInt())
            offset += got.toInt()
            onProgress(offset.toFloat() / total)
        }
        return if (offset < total) out.copyOf(offset) else out
    }

    /**
     * Image décodée (côté long 3072 px) et orientée, pour l'édition, avec la durée de
     * chargement en ms.
     */
    suspend fun loadFullSize(photo: CapturedPhoto, onProgress: (Float) -> Unit = {}): Pair<Bitmap?, Long> =
        withContext(Dispatchers.IO) {
        val device = mtp ?: return@withContext (null to 0L)
        val started = SystemClock.elapsedRealtime()
        val raw = ioLock.withLock {
            withTimeoutOrNull(45_000) {
                // JPEG lu en entier (avec progression), sinon aperçu embarqué.
                fullSizeJpegOnDevice(device, photo, onProgress)
            }
        }
        if (raw == null) {
            log(context.getString(R.string.cam_preview_unavailable, photo.name), LogLine.Level.WARN)
            return@withContext (null to SystemClock.elapsedRealtime() - started)
        }
        // The orientation stored with the photo is used unless it is 0. Then it is read from the
        // decoded bytes' EXIF.
        val rot = photo.orientation.takeIf { it != 0 } ?: Exif.orientationDegrees(raw) ?: 0
        // The longest side is decoded at 3072 px at most, before rotation.
        var b = ImageDecode.sampled(raw, 3072)
        if (b != null && rot != 0) b = Geometry.rotate(b, rot)
        val ms = SystemClock.elapsedRealtime() - started
        log(context.getString(R.string.cam_loaded_for_edit, photo.name, ms, raw.size / 1000), LogLine.Level.GOOD)
        b to ms
    }

    internal fun log(text: String, level: LogLine.Level = LogLine.Level.INFO) {
        Log.i(TAG, text)
        // The newest entry comes first, and only 200 are kept.
        _journal.update { (listOf(LogLine(System.currentTimeMillis(), text, level)) + it).take(200) }
    }

    private companion object {
        // Identifiants USB des fabricants.
        const val VENDOR_CANON = 0x04A9
        const val VENDOR_SONY = 0x054C

        // Codes d'événements PTP.
        const val EVENT_OBJECT_ADDED = 0x4002
        const val EVENT_OBJECT_REMOVED = 0x4003
        const val EVENT_STORE_ADDED = 0x4004
        const val EVENT_STORE_REMOVED = 0x4005

        fun UsbDevice.isStillImageDevice(): Boolean =
            (0 until interfaceCount).any {
                getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE
            }

        /**
         * With no usable name, the IDs are shown in hex, for example vendor 0x04A9 and product
         * 0x0001 give "USB 04A9:0001".
         */
        fun UsbDevice.describe(): String =
            listOfNotNull(manufacturerName?.trim(), productName?.trim())
                .filter { it.isNotEmpty() }
                .joinToString(" ")
                .ifEmpty { String.format("USB %04X:%04X", vendorId, productId) }

        fun Intent.usbDevice(): UsbDevice? =
            if (Build.VERSION.SDK_INT >= 33)
                getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            else @Suppress("DEPRECATION") getParcelableExtra(UsbManager.EXTRA_DEVICE)
    }
}
