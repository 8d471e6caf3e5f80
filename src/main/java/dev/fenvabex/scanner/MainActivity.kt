/*
 * Drives a document-scanning flow as a single Compose screen whose content is picked from the
 * current scanState: scan, store the pages locally, edit metadata by hand or by French dictation,
 * then deliver to a folder picked in the system picker or to Paperless servers. The
 * activity-result launchers are registered as fields, and each callback moves scanState or a
 * status field onward. Plain fields carry context across external round trips: pendingDictation
 * through the permission and recogniser screens, pendingNextcloudExport through the folder picker.
 * Disk and network calls run in lifecycleScope coroutines and report back by assigning the
 * observable status fields.
 */
package dev.fenvabex.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import dev.fenvabex.scanner.export.DocumentExporter
import dev.fenvabex.scanner.export.DocumentFileName
import dev.fenvabex.scanner.export.ExportDefaults
import dev.fenvabex.scanner.export.ExportPreferencesStore
import dev.fenvabex.scanner.metadata.DocumentMetadataDraft
import dev.fenvabex.scanner.metadata.FrenchDateParser
import dev.fenvabex.scanner.metadata.MetadataField
import dev.fenvabex.scanner.model.ExportFormat
import dev.fenvabex.scanner.paperless.PaperlessClient
import dev.fenvabex.scanner.paperless.PaperlessMetadataKind
import dev.fenvabex.scanner.paperless.PaperlessProfile
import dev.fenvabex.scanner.paperless.PaperlessProfileManager
import dev.fenvabex.scanner.paperless.PaperlessProfileStore
import dev.fenvabex.scanner.paperless.resolve
import dev.fenvabex.scanner.scan.DocumentScanner
import dev.fenvabex.scanner.scan.MlKitDocumentScanner
import dev.fenvabex.scanner.scan.ScannedDocument
import dev.fenvabex.scanner.security.AndroidKeystoreSecretStore
import dev.fenvabex.scanner.storage.ScanFileStore
import dev.fenvabex.scanner.ui.DestinationChooser
import dev.fenvabex.scanner.ui.ExportStatus
import dev.fenvabex.scanner.ui.MetadataEditor
import dev.fenvabex.scanner.ui.PaperlessMetadataScreen
import dev.fenvabex.scanner.ui.PaperlessProfileDraft
import dev.fenvabex.scanner.ui.PaperlessProfilesScreen
import dev.fenvabex.scanner.ui.ScanReview
import dev.fenvabex.scanner.ui.theme.FenvabexTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * LazyThreadSafetyMode.NONE skips locking. If the initialiser throws, Kotlin's lazy tries
     * again on the next access, so a later startScan can retry construction.
     */
    private val documentScanner: DocumentScanner by lazy(LazyThreadSafetyMode.NONE) {
        MlKitDocumentScanner()
    }

    private val scanFileStore by lazy { ScanFileStore(applicationContext) }
    private val documentExporter by lazy { DocumentExporter(applicationContext) }
    /**
     * Internal rather than private so helper actions such as SaveExportDefaultsAction, which
     * receive this activity, can reach it.
     */
    internal val exportPreferencesStore by lazy { ExportPreferencesStore(applicationContext) }
    private val paperlessProfileStore by lazy { PaperlessProfileStore(applicationContext) }
    internal val paperlessProfileManager by lazy {
        PaperlessProfileManager(paperlessProfileStore, AndroidKeystoreSecretStore(applicationContext))
    }
    /**
     * Built eagerly, unlike the lazy members above, because it needs no Context.
     */
    internal val paperlessClient = PaperlessClient()

    /**
     * Backed by Compose state, so every assignment recomposes the when in onCreate and can switch
     * the whole screen.
     */
    internal var scanState: ScanState by mutableStateOf(ScanState.Ready)
    private var voiceError: String? by mutableStateOf(null)
    internal var exportStatus: ExportStatus by mutableStateOf(ExportStatus.Idle)
    internal var paperlessStatus: String? by mutableStateOf(null)
    /**
     * Not Compose state: it only remembers which metadata field the dictation should fill while
     * the permission dialog and recogniser are open.
     */
    private var pendingDictation: MetadataField? = null
    /**
     * Holds the scan and format while the folder picker is open, because the picker result carries
     * only the tree URI.
     */
    private var pendingNextcloudExport: Pair<ScanState.ChoosingDestination, ExportFormat>? = null

    private val destinationFolderLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { treeUri ->
        val pending = pendingNextcloudExport
        // Cleared before the checks so a cancelled or finished pick can never reuse an earlier
        // export request.
        pendingNextcloudExport = null
        // The tree URI is null when the user backs out of the picker, and the status returns to
        // Idle rather than showing an error.
        if (treeUri == null || pending == null) {
            exportStatus = ExportStatus.Idle
            return@registerForActivityResult
        }
        val (state, format) = pending
        exportStatus = ExportStatus.Exporting
        lifecycleScope.launch {
            // Any exception thrown in exportToFolder, including its check and error calls, lands
            // in onFailure, and its message is shown when it has one.
            runCatching { exportToFolder(state, format, treeUri) }
                .onSuccess { exportStatus = ExportStatus.Success("Dossier Nextcloud exporté.") }
                .onFailure { error ->
                    exportStatus = ExportStatus.Error(
                        error.message ?: "Le dossier Nextcloud n’a pas pu être utilisé.",
                    )
                }
        }
    }

    private val microphonePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        if (isGranted) {
            // Only reached on a fresh grant; requestDictation launches directly when the
            // permission is already held.
            launchVoiceRecognition()
        } else {
            voiceError = "Le microphone est nécessaire uniquement pour la dictée. " +
                "La saisie manuelle reste disponible."
        }
    }

    /**
     * Ignores cancelled or empty recognitions, so the field keeps its typed value.
     */
    private val voiceLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Keeps only the first alternative the recogniser returns.
        val recognizedText = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?: return@registerForActivityResult
        applyDictation(recognizedText)
    }

    /**
     * Receives the scanner's IntentSender flow started in startScan.
     */
    private val scannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            // A non-OK result such as a user cancel returns to the home state instead of showing
            // an error.
            scanState = ScanState.Ready
            return@registerForActivityResult
        }

        val candidate = documentScanner.readResult(result.data)
        if (candidate == null) {
            scanState = ScanState.Error("Le résultat du scan est illisible.")
            return@registerForActivityResult
        }

        // Hands off to persistScan, which copies the result into app storage before showing it.
        persistScan(candidate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The UI is a single when over scanState, and each branch's callbacks assign scanState to
        // move between screens.
        setContent {
            FenvabexTheme {
                // Both flows start from empty values (no profiles, default ExportDefaults) until
                // their stores emit.
                val paperlessProfiles by paperlessProfileStore.profiles
                    .collectAsState(initial = emptyList())
                val exportDefaults by exportPreferencesStore.defaults
                    .collectAsState(initial = ExportDefaults())
                // Copying scanState into a local enables smart casts, and each lambda captures
                // that snapshot, so for example Editing.onChange copies from the state shown at
                // composition time.
                when (val state = scanState) {
                    is ScanState.Complete -> ScanReview(
                        scan = state.scan,
                        onScan = ::startScan,
                        onCorrect = {
                            scanState = ScanState.Editing(
                                scan = state.scan,
                                metadata = DocumentMetadataDraft(),
                            )
                        },
                    )
                    is ScanState.Editing -> MetadataEditor(
                        metadata = state.metadata,
                        voiceError = voiceError,
                        onChange = { scanState = state.copy(metadata = it) },
                        onDictate = ::requestDictation,
                        onContinue = {
                            exportStatus = ExportStatus.Idle
                            scanState = ScanState.ChoosingDestination(
                                scan = state.scan,
                                metadata = state.metadata,
                            )
                        },
                        onBack = {
                            scanState = ScanState.Complete(state.scan)
                        },
                    )
                    is ScanState.ChoosingDestination -> DestinationChooser(
                        exportStatus = exportStatus,
                        paperlessProfiles = paperlessProfiles,
                        exportDefaults = exportDefaults,
                        onExport = { format, sendToNextcloud, deliveryProfiles, saveAsDefaults ->
                            if (saveAsDefaults) {
                                // Saving the defaults runs in its own coroutine and is not
                                // awaited, so startDelivery below starts at once, whatever the
                                // save outcome.
                                lifecycleScope.launch {
                                    SaveExportDefaultsAction(this@MainActivity, format, sendToNextcloud, deliveryProfiles).save()
                                }
                            }
                            startDelivery(state, format, sendToNextcloud, deliveryProfiles)
                        },
                        onConfigurePaperless = {
                            paperlessStatus = null
                            scanState = ScanState.ConfiguringPaperless(state)
                        },
                        onBack = { scanState = ScanState.Editing(state.scan, state.metadata) },
                    )
                    is ScanState.ConfiguringPaperless -> PaperlessProfilesScreen(
                        profiles = paperlessProfiles,
                        status = paperlessStatus,
                        onSave = ::savePaperlessProfile,
                        onTest = ::testPaperlessProfile,
                        onDelete = { profile ->
                            lifecycleScope.launch { DeletePaperlessProfileAction(this@MainActivity, profile).delete() } },
                        onRevealToken = { profile ->
                            paperlessProfileManager.token(profile).orEmpty() },
                        onBack = { scanState = state.returnTo },
                    )
                    is ScanState.ResolvingPaperless -> PaperlessMetadataScreen(
                        resolution = state.resolution,
                        selections = state.selections,
                        status = paperlessStatus,
                        onSelect = { key, value ->
                            paperlessStatus = null
                            scanState = state.copy(selections = state.selections + (key to value))
                        },
                        onCreate = { key, name, kind ->
                            createPaperlessMetadata(state, key, name, kind)
                        },
                        onUpload = { uploadToPaperless(state) },
                        onBack = { scanState = ScanState.ChoosingDestination(state.scan, state.metadata) },
                    )
                    else -> ScannerHome(
                        state = state,
                        paperlessProfileCount = paperlessProfiles.size,
                        onConfigurePaperless = {
                            paperlessStatus = null
                            scanState = ScanState.ConfiguringPaperless(ScanState.Ready)
                        },
                        onScan = ::startScan,
                    )
                }
            }
        }
    }

    /**
     * Shows Preparing first, then either launches the scanner UI through scannerLauncher or moves
     * to Error.
     */
    internal fun startScan() {
        scanState = ScanState.Preparing
        // runCatching here only guards the lazy construction of the scanner; failures reported by
        // prepare arrive through onUnavailable instead.
        runCatching { documentScanner }.fold(
            onSuccess = {
                it.prepare(
                    activity = this,
                    onReady = { intentSender ->
                        scannerLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
                    },
                    onUnavailable = {
                        scanState = ScanState.Error(
                            "Le scanner n’est pas disponible. Vérifiez Google Play Services et votre connexion.",
                        )
                    },
                )
            },
            onFailure = {
                scanState = ScanState.Error(
                    "Le scanner Google n’est pas disponible sur cet appareil. " +
                        "Vérifiez Google Play Services.",
                )
            },
        )
    }

    /**
     * Shows Saving at once, then imports in a coroutine; on failure the exception is dropped and a
     * fixed message is shown.
     */
    private fun persistScan(candidate: ScannedDocument) {
        scanState = ScanState.Saving
        lifecycleScope.launch {
            scanState = runCatching { scanFileStore.import(candidate) }.fold(
                onSuccess = { ScanState.Complete(it) },
                onFailure = {
                    ScanState.Error("Le scan n’a pas pu être enregistré sur cet appareil.")
                },
            )
        }
    }

    /**
     * Stores the target field before any permission request so the permission callback and the
     * recogniser result can still find it.
     */
    internal fun requestDictation(field: MetadataField) {
        pendingDictation = field
        voiceError = null
        val permission = Manifest.permission.RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchVoiceRecognition()
        } else {
            microphonePermissionLauncher.launch(permission)
        }
    }

    /**
     * Builds a free-form recognition request fixed to French, matching the French UI strings.
     */
    private fun launchVoiceRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
            putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                "Dictez la valeur puis vérifiez-la",
            )
        }
        // runCatching turns a launch failure, such as no activity handling speech recognition,
        // into a message on the editor.
        runCatching { voiceLauncher.launch(intent) }
            .onFailure { voiceError = "Aucun moteur de reconnaissance vocale n’est disponible." }
    }

    /**
     * The dictated text replaces the whole field value rather than appending to it.
     */
    private fun applyDictation(value: String) {
        // If the user left the editor while dictating, the result is dropped, and pendingDictation
        // stays set until the next requestDictation overwrites it.
        val editing = scanState as? ScanState.Editing ?: return
        val field = pendingDictation ?: return
        val updated = when (field) {
            MetadataField.TITLE -> editing.metadata.copy(title = value)
            MetadataField.DATE -> editing.metadata.copy(date = value)
            MetadataField.CORRESPONDENT -> editing.metadata.copy(correspondent = value)
            MetadataField.DOCUMENT_TYPE -> editing.metadata.copy(documentType = value)
            MetadataField.TAGS -> editing.metadata.copy(tags = value)
        }
        // Cleared only after a successful apply, so a second recogniser result without a new
        // request is ignored.
        pendingDictation = null
        scanState = editing.copy(metadata = updated)
    }

    /**
     * Checks the PDF precondition before the picker opens, so the user is not asked for a folder
     * that would receive nothing.
     */
    internal fun exportWithSystemPicker(
        state: ScanState.ChoosingDestination,
        format: ExportFormat,
    ) {
        if (format == ExportFormat.PDF && state.scan.pdfFile == null) {
            exportStatus = ExportStatus.Error("Le scanner n’a pas produit de PDF.")
            return
        }
        pendingNextcloudExport = state to format
        // A null initial URI lets the picker open wherever it chooses.
        destinationFolderLauncher.launch(null)
    }

    /**
     * Writes the chosen format as new documents inside the picked folder; it runs on the caller's
     * coroutine and reports problems by throwing.
     */
    internal suspend fun exportToFolder(
        state: ScanState.ChoosingDestination,
        format: ExportFormat,
        treeUri: Uri,
    ) {
        // The tree URI is converted into the document URI of the tree's root, which createDocument
        // needs as the parent.
        val treeId = DocumentsContract.getTreeDocumentId(treeUri)
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeId)
        // An unparseable or blank date becomes an empty string, so the file names are built
        // without a date.
        val exportDate = FrenchDateParser.parse(state.metadata.date)?.toString().orEmpty()
        val files = when (format) {
            ExportFormat.PDF -> listOfNotNull(state.scan.pdfFile).map { file ->
                Triple(file, "application/pdf", DocumentFileName.pdf(state.metadata.title, exportDate))
            }
            // Page numbers are one-based with the total passed along: a three-page scan produces
            // names for pages 1, 2 and 3, each with pageCount 3.
            ExportFormat.JPEG -> state.scan.pageFiles.mapIndexed { index, file ->
                Triple(
                    file,
                    "image/jpeg",
                    DocumentFileName.jpeg(
                        title = state.metadata.title,
                        date = exportDate,
                        pageNumber = index + 1,
                        pageCount = state.scan.pageFiles.size,
                    ),
                )
            }
        }
        // Fires when a PDF export has no PDF or a JPEG export has no pages; the message reaches
        // the user through the picker callback's onFailure.
        check(files.isNotEmpty()) { "Aucun fichier à exporter." }
        // Files are created and copied one by one, so a failure partway through leaves the earlier
        // files in the folder.
        files.forEach { (source, mime, name) ->
            val destination = DocumentsContract.createDocument(contentResolver, parentUri, mime, name)
                ?: error("Impossible de créer $name dans le dossier choisi.")
            documentExporter.export(source, destination)
        }
    }

    /**
     * The status shows the saved profile's name as returned by the manager, or the manager's error
     * message.
     */
    internal fun savePaperlessProfile(draft: PaperlessProfileDraft) {
        lifecycleScope.launch {
            paperlessStatus = runCatching {
                paperlessProfileManager.save(draft.id, draft.name, draft.baseUrl, draft.token)
            }.fold(
                onSuccess = { "Profil « ${it.name} » enregistré." },
                onFailure = { error ->
                    error.message ?: "Impossible d’enregistrer ce profil."
                },
            )
        }
    }

    /**
     * The progress text is set before the coroutine so it appears immediately; testConnection
     * returns a Result, so no runCatching is needed.
     */
    internal fun testPaperlessProfile(draft: PaperlessProfileDraft) {
        paperlessStatus = "Connexion en cours…"
        lifecycleScope.launch {
            paperlessStatus = paperlessClient.testConnection(draft.baseUrl, draft.token).fold(
                onSuccess = { "Connexion réussie." },
                onFailure = { error -> error.message ?: "Connexion impossible." },
            )
        }
    }

    /**
     * Paperless takes priority. With profiles [A, B] and Nextcloud on, A is prepared now and [B]
     * plus the Nextcloud flag travel in the ResolvingPaperless state. The folder picker opens
     * directly only when no profile is selected, and with neither choice nothing happens.
     */
    private fun startDelivery(
        state: ScanState.ChoosingDestination,
        format: ExportFormat,
        sendToNextcloud: Boolean,
        paperlessProfiles: List<PaperlessProfile>,
    ) {
        val firstProfile = paperlessProfiles.firstOrNull()
        when {
            firstProfile != null -> preparePaperlessUpload(
                state = state,
                profile = firstProfile,
                remainingProfiles = paperlessProfiles.drop(1),
                sendToNextcloud = sendToNextcloud,
                format = format,
            )
            sendToNextcloud -> exportWithSystemPicker(state, format)
        }
    }

    /**
     * Fetches the server's metadata catalog, matches the draft metadata against it, and opens the
     * resolution screen with the automatic matches preselected. Problems stay on the destination
     * screen as an export error.
     */
    internal fun preparePaperlessUpload(
        state: ScanState.ChoosingDestination,
        profile: PaperlessProfile,
        remainingProfiles: List<PaperlessProfile> = emptyList(),
        sendToNextcloud: Boolean = false,
        format: ExportFormat = ExportFormat.PDF,
    ) {
        // The token lives in the secret store apart from the profile, so it can be missing even
        // though the profile is listed.
        val token = paperlessProfileManager.token(profile)
        if (token.isNullOrBlank()) {
            exportStatus = ExportStatus.Error("Le jeton de ce profil est introuvable. Modifiez le profil.")
            return
        }

        exportStatus = ExportStatus.Exporting
        lifecycleScope.launch {
            // metadataCatalog returns a Result, so network failures arrive in onFailure rather
            // than as exceptions.
            paperlessClient.metadataCatalog(profile.baseUrl, token).fold(
                onSuccess = { catalog ->
                    val resolution = catalog.resolve(state.metadata)
                    // Preselect every value that was matched automatically.
                    val automaticSelections = buildMap {
                        resolution.correspondent.automatic?.let { put("correspondent", it) }
                        resolution.documentType.automatic?.let { put("documentType", it) }
                        // Tag keys carry the tag's position: if tags 0 and 2 matched
                        // automatically, the map gets "tag-0" and "tag-2", and tag 1 waits for a
                        // manual choice.
                        resolution.tags.forEachIndexed { index, match ->
                            match.automatic?.let { put("tag-$index", it) }
                        }
                    }
                    exportStatus = ExportStatus.Idle
                    paperlessStatus = null
                    scanState = ScanState.ResolvingPaperless(
                        scan = state.scan,
                        metadata = state.metadata,
                        profile = profile,
                        resolution = resolution,
                        selections = automaticSelections,
                        remainingProfiles = remainingProfiles,
                        includeNextcloud = sendToNextcloud,
                        format = format,
                    )
                },
                onFailure = { error ->
                    exportStatus = ExportStatus.Error(
                        error.message ?: "Métadonnées Paperless inaccessibles.",
                    )
                },
            )
        }
    }

    /**
     * Picks the files for the chosen format, re-reads the token in case the profile changed since
     * resolution, then hands off to the five-argument uploadToPaperless in a coroutine.
     */
    private fun uploadToPaperless(state: ScanState.ResolvingPaperless) {
        val files = when (state.format) {
            ExportFormat.PDF -> listOfNotNull(state.scan.pdfFile)
            ExportFormat.JPEG -> state.scan.pageFiles
        }
        if (files.isEmpty()) {
            exportStatus = ExportStatus.Error("Le document à envoyer est introuvable.")
            return
        }
        val token = paperlessProfileManager.token(state.profile)
        if (token.isNullOrBlank()) {
            exportStatus = ExportStatus.Error("Le jeton de ce profil est introuvable. Modifiez le profil.")
            return
        }
        // The date stays null when unparseable and is passed that way to the upload, while the
        // file name receives an empty string instead.
        val date = FrenchDateParser.parse(state.metadata.date)?.toString()
        val fileName = DocumentFileName.pdf(state.metadata.title, date.orEmpty())
        exportStatus = ExportStatus.Exporting
        lifecycleScope.launch { uploadToPaperless(state, files, token, fileName, date) }
    }

    /**
     * Creates a missing correspondent, type or tag on the server, then selects it under the given
     * key if the user is still on the same resolution.
     */
    private fun createPaperlessMetadata(
        state: ScanState.ResolvingPaperless,
        key: String,
        name: String,
        kind: PaperlessMetadataKind,
    ) {
        // A missing token is reported on the resolution screen's own status line, not as an export
        // error.
        val token = paperlessProfileManager.token(state.profile)
        if (token.isNullOrBlank()) {
            paperlessStatus = "Le jeton de ce profil est introuvable."
            return
        }
        paperlessStatus = "Création en cours…"
        lifecycleScope.launch {
            // The status message is assigned even if the user has since left the screen; only the
            // selection update is guarded.
            paperlessStatus = paperlessClient.createMetadata(
                baseUrl = state.profile.baseUrl,
                token = token,
                kind = kind,
                name = name,
            ).fold(
                onSuccess = { created ->
                    // Applied to the screen as it is now, if it is still this resolution.
                    (scanState as? ScanState.ResolvingPaperless)
                        ?.takeIf { it.profile == state.profile && it.resolution == state.resolution }
                        ?.let { scanState = it.copy(selections = it.selections + (key to created)) }
                    "« ${created.name} » a été créé et sélectionné."
                },
                onFailure = { error ->
                    error.message ?: "La création a échoué."
                },
            )
        }
    }
}
