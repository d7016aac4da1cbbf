/*
 * Plays named sound files from a sounds folder under the data path, preferring a language-specific
 * subfolder, through a fixed pool of 50 MediaPlayer slots. Every public play call goes through
 * playSound, which takes a free slot, starts playback and, when asked, blocks until it ends;
 * completion releases the player and frees its slot. Trip-cost announcements hold lock for the
 * whole sequence, so their parts play back to back and other sounds wait. The siren player is
 * remembered so stopSiren can end it, and status and enabled gate the free-order sounds.
 */
package rhen.taxiandroid.system

import android.media.AudioManager
import android.media.MediaPlayer
import java.io.File
import java.math.BigDecimal
import app.currency.format.CurrencyCode
import app.currency.format.Localizations
import app.currency.format.Language
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.TaxometrSounds

class SoundPlayer constructor(pathToData: String) {
    /**
     * Last status passed to setStatus; playFree compares it with the new status.
     */
    private var status = 0
    /**
     * Volatile because startSiren sets it on the caller's thread while releasePlayer clears it,
     * which can run from a completion callback.
     */
    @Volatile private var sirenPlayer: MediaPlayer? = null
    private val basePath: String = pathToData
    /**
     * When false, playFree and playFreePreview skip server-triggered sounds.
     */
    private var enabled = true
    /**
     * Chosen once at construction; its language code names the per-language subfolder, and it
     * supplies the formatter that spells amounts as sound names.
     */
    private val numberSpeaker: Language
    private val logger = LoggerFactory.getLogger(SoundPlayer::class.java)

    init {
        numberSpeaker = Localizations.current()
    }

    /**
     * Joins basePath, sounds/, an optional language folder and name.ext; basePath is used as is,
     * so it needs its own trailing separator. E.g. basePath /data/x/, language en, name beep, ext
     * wav gives /data/x/sounds/en/beep.wav.
     */
    private fun buildSoundPath(name: String, ext: String?, withSpeaker: Boolean): String {
        val speaker = numberSpeaker.languageCode
        val speakerStr = if (withSpeaker) "$speaker/" else ""
        return "${basePath}sounds/$speakerStr$name.$ext"
    }

    /**
     * Tries language wav, language mp3, shared wav, then shared mp3; if none exists the last
     * candidate is returned, and the caller checks existence again.
     */
    private fun findSoundFile(name: String): File {
        var file = File(buildSoundPath(name, "wav", true))
        if (!file.exists())
            file = File(buildSoundPath(name, "mp3", true))
        if (!file.exists())
            file = File(buildSoundPath(name, "wav", false))
        if (!file.exists())
            file = File(buildSoundPath(name, "mp3", false))
        return file
    }

    /**
     * Returns the started player, or null when the file is missing, no slot is free or setup
     * throws. With wait, the polling loop runs while lock is still held, so other playSound calls
     * block until this sound ends.
     */
    private fun playSound(name: String, wait: Boolean): MediaPlayer? {
        val file = findSoundFile(name)
        if (!file.exists()) {
            logger.info("Ошибка в SoundPlayer.  Не найден звуковой файл. Путь: $file. ")
            return null
        }
        var player: MediaPlayer? = null
        // All slot searches run under lock, so the 50-slot pool is filled once and a slot is never
        // handed out twice. A slot is taken and freed under the pool's own monitor, held only for
        // that, so a completion's release never waits for an announcement that holds lock.
        synchronized(lock) {
            try {
                // pool of 50 player slots, filled on first use
                if (players.size == 0)
                    for (i in 0..49)
                        players.add(null)
                var i = 0
                // Takes the lowest free slot; the player is prepared synchronously and started
                // before it is stored, so an occupied slot always holds a started player.
                while (i <= 49) {
                    if (players[i] == null) {
                        player = MediaPlayer()
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                        player.setDataSource(file.path)
                        player.prepare()
                        // Completion frees the slot, so callers of non-waiting sounds need no
                        // cleanup.
                        player.setOnCompletionListener { mp: MediaPlayer -> onPlaybackComplete(mp) }
                        synchronized(players) {
                            player.start()
                            players[i] = player
                        }
                        break
                    }
                    i++
                }
                if (player == null) {
                    logger.info("Ошибка в SoundPlayer.  Не найден ни один свобоный плеер. Путь: $file. ")
                    return null
                }
            } catch (ex: Exception) {
                logger.info("Ошибка в SoundPlayer.  Путь: $file. ", ex)
                // A player built before the exception never reached a slot, so it is released here
                // directly.
                player?.release()
                return null
            }
            // Polls every 50 ms; the loop also ends when isPlaying or sleep throws, e.g. once the
            // completion listener has released the player or the thread is interrupted.
            if (wait) {
                while (true)
                    try {
                        if (!player.isPlaying)
                            break
                        Thread.sleep(50)
                    } catch (ex: Exception) {
                        break
                    }
            }
        }
        return player
    }

    private fun onPlaybackComplete(mp: MediaPlayer) {
        releasePlayer(mp)
    }

    private fun playAfterTripCost(afterTripCost: String?) {
        playSound(afterTripCost ?: afterTripCostSound, true)
    }

    private fun playBeforeTripCost(beforeTripCost: String?) {
        playSound(beforeTripCost ?: beforeTripCostSound, true)
    }


    /**
     * Release errors are swallowed so the slot and any siren reference are still cleared.
     */
    private fun releasePlayer(player: MediaPlayer?) {
        synchronized(players) {
            val i = players.indexOf(player)
            try {
                player?.release()
            } catch (ignored: Exception) {
            }
            if (player === sirenPlayer)
                sirenPlayer = null
            players[i] = null
        }
    }

    private val welcomeSound = "welcome"
    private val beforeTripCostSound = "beforetripcost"
    private val afterTripCostSound = "aftertripcost"

    fun playAccept() {
        playSound("accept", false)
    }

    fun playBeep() {
        playSound("beep", false)
    }

    /**
     * playSound takes lock reentrantly, so the parts never interleave with other sounds. The pay
     * cost is spoken, after a 500 ms pause, only when it differs numerically from the full cost;
     * compareTo ignores scale, so 150.0 and 150.00 count as equal and are spoken once.
     */
    fun announceTripCost(costFull: BigDecimal, costToPay: BigDecimal, currency: CurrencyCode, sounds: TaxometrSounds?) {
        synchronized(lock) {
            val speaker = numberSpeaker.formatterFor(currency)
            // Custom before and after sound names from sounds override the defaults; a null sounds
            // object or a null name falls back to beforetripcost and aftertripcost.
            playBeforeTripCost(if (sounds != null) sounds.beforeTripCost else null)
            playSound("announcefullcost", true)
            for (sound: String in speaker.spell(costFull))
                playSound(sound, true)
            if (costToPay.compareTo(costFull) != 0) {
                try {
                    Thread.sleep(500)
                } catch (ignored: InterruptedException) {
                }
                playSound("announcepaycost", true)
                for (sound: String in speaker.spell(costToPay))
                    playSound(sound, true)
            }
            playAfterTripCost(if (sounds != null) sounds.afterTripCost else null)
        }
    }

    fun playError() {
        playSound("err", false)
    }

    fun playFree(newStatus: Int, playServer: Boolean) {
        // && binds tighter than ||, so this plays when server-triggered while enabled, or whenever
        // the stored status equals newStatus regardless of enabled. E.g. playServer false, status
        // 3, newStatus 3 plays; status 2 does not.
        if (playServer && enabled || status == newStatus)
            playSound("free", false)
    }

    fun playFreePreview(playServer: Boolean) {
        if (playServer && enabled)
            playSound("freepredvar", false)
    }

    fun playPhoto() {
        playSound("photo", false)
    }

    fun startSiren() {
        // The sound is not waited on, so the reference is set right after start; releasePlayer
        // resets it once the siren completes or is stopped.
        sirenPlayer = playSound("siren", false)
    }

    fun startSirenPreview() {
        sirenPlayer = playSound("sirenpredv", false)
    }

    /**
     * Parses the currency code on the caller's thread, then announces on a new thread so the
     * caller is not blocked for the spoken sequence.
     */
    fun announceTripCostAsync(costFull: BigDecimal, costToPay: BigDecimal, currencyCode: String?, sounds: TaxometrSounds?) {
        val currency = CurrencyCode.of(currencyCode)
        object : Thread() {
            override fun run() {
                announceTripCost(costFull, costToPay, currency, sounds)
            }
        }.start()
    }

    fun playSoundName(name: String?) {
        // A null name plays the welcome sound.
        playSound(name ?: welcomeSound, false)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setStatus(status: Int) {
        this.status = status
    }

    /**
     * stop does not trigger the completion listener, so the release here is what frees the siren's
     * slot.
     */
    fun stopSiren() {
        // Under the pool's monitor, so a siren that ends at this moment is released only once.
        synchronized(players) {
            val player: MediaPlayer? = sirenPlayer
            if (player != null) {
                player.stop()
                releasePlayer(player)
            }
        }
    }

    /**
     * Serializes slot searches, waiting playback and whole announcements; kept apart from the
     * players monitor that guards slot contents.
     */
    private val lock = Object()
    /**
     * Empty until the first playSound fills it with 50 nulls; a null entry marks a free slot.
     */
    private val players: ArrayList<MediaPlayer?> = ArrayList()

}
