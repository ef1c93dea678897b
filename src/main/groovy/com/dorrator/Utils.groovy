/*
 * Gives the player its local storage paths and a few helpers for talking to the video service and
 * judging videos. The base directory is a shared macOS folder or the user's home, chosen by the
 * mac flag, with the app and video folders added on top. getMediaUrl builds on getVideoDir, so
 * changing the path getters also changes local file URLs.
 */
package com.dorrator

import org.apache.log4j.Logger

import java.security.MessageDigest
import java.math.BigInteger

class Utils {
	private static Logger log = Logger.getLogger(Utils)

	// Forward slash is used as the separator on every platform
	String file_separator = "/"
	boolean mac = false
	
	public final String macDir = "/Users/Shared/Library/Application Support/"
	/**
	 * Backslashes become forward slashes, so C:\Users\a becomes C:/Users/a/.
	 */
	public final String winDir = System.getProperty("user.home").replaceAll("\\\\", "/") + file_separator

    public final String appName = "ivMediaPlayer"
	public final String apiUrl = System.getProperty("apiUrl", "https://api.mediavendor.example/v1")

	def getHome() {
		return mac ? macDir : winDir
	}
	
	def getAppDir() {
		return "${home}${appName}${file_separator}" 
	}
	
	def getVideoDir() {
		return "${appDir}videos${file_separator}"
	}

	/**
	 * Returns the response body as text only on HTTP 200; any other status or an exception yields
	 * null.
	 */
	def getCatalog(authString) {
		def ret = null

		def ctype = mac ? "mac" : "pc"
		def url = "${apiUrl}/user_details?device=computer:${ctype}"
		try {
			def conn = url.toURL().openConnection()
			conn.setRequestProperty('Authorization', "Basic $authString")

			if (conn.responseCode == 200) {
				ret = conn.content.text
			} else {
				log.debug("Auth failed")
				log.debug("${conn.responseCode}: ${conn.responseMessage}")
			}
		} catch (Exception e) {
			log.error("Can't connect!, returning null", e)
		}

		return ret
	}

	def sha1Hex(str_val) {
		   def messageDigest = MessageDigest.getInstance('SHA1')
		   messageDigest.update(str_val.getBytes())
		   // Signum 1 keeps the number positive, and padding restores leading zeros, so the result
		   // is always 40 hex digits.
		   return new BigInteger(1, messageDigest.digest()).toString(16).padLeft(40, '0')
	}
	
	def getMediaUrl(item) {
		def vd = getVideoDir()
		def prefix = vd.startsWith('/') ? "file://" : "file:/"
		def filestr = "${prefix}${vd}${item.video_id}.mp4".replaceAll(" ", "%20")
		return item.downloaded ? filestr
					: item.download_url
	}
	
	def videoExpired(video) {
		boolean result = false
		// Calculate start and end dates
		def now = new Date()
		// Missing rent dates fall back to distant bounds so they never cause expiry; the quoted Z
		// is literal, so times parse in the local zone.
		def rentStart = Date.parse("yyyy-MM-dd'T'HH:mm:ss'Z'", video.rent_start_date ?: "2000-01-01T00:00:00Z")
		def rentEnd = Date.parse("yyyy-MM-dd'T'HH:mm:ss'Z'", video.rent_end_date ?: "2100-01-01T00:00:00Z")
		// Without end_date, reusing rentEnd makes the third check repeat the second.
		def endDate = (video.end_date) ? Date.parse("yyyy-MM-dd'T'HH:mm:ss'Z'", video.end_date)
										: rentEnd  // Just to make equivalent

		// Check expiration times against current time
		if ((now.before(rentStart)) || (now.after(rentEnd)) || (now.after(endDate))) {
			log.debug "Expired video (${video.title}) due to start/end dates: $rentStart / $rentEnd"
			result = true
		}
		return result
	}
	
}
