/*
 * The rules that the jobs rest on: Utils' expiry, media URL, catalog and digest helpers, MapItem
 * and escapeHtml.
 */
package com.dorrator

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class RulesTest {

    @Test
    void videoExpiredOutsideRentOrAfterEndDate() {
        def utils = new Utils()
        // Expired when the rent has not started, when the rent has ended, or when the rent is on
        // but end_date has passed; a video with no dates is not expired.
        assertTrue(utils.videoExpired([rent_start_date: "2098-01-01T00:00:00Z"]))
        assertTrue(utils.videoExpired([rent_end_date: "2021-01-01T00:00:00Z"]))
        assertTrue(utils.videoExpired([rent_end_date: "2099-01-01T00:00:00Z", end_date: "2021-01-01T00:00:00Z"]))
        assertFalse(utils.videoExpired([:]))
    }

    @Test
    void mediaUrlIsLocalFileOnceDownloadedElseStream() {
        def home = System.getProperty("user.home")
        // Utils keeps the home it saw when constructed, so the real home is put back at once; the
        // space in it must appear as %20 in the file URL.
        System.setProperty("user.home", "/x/my home")
        def utils = new Utils()
        System.setProperty("user.home", home)
        assertEquals("file:///x/my%20home/ivMediaPlayer/videos/v1.mp4", utils.getMediaUrl([video_id: "v1", downloaded: true]))
        assertEquals("http://host/v1.mp4", utils.getMediaUrl([video_id: "v1", downloaded: false, download_url: "http://host/v1.mp4"]))
    }

    @Test
    void catalogIsBodyOnlyOn200() {
        def server = VideoService.start(0)
        // apiUrl is set before this Utils is created, so it talks to the server just started.
        System.setProperty("apiUrl", "http://localhost:${server.address.port}")
        def utils = new Utils()
        def auth = "alice:${utils.sha1Hex('wonderland')}".bytes.encodeBase64().toString()
        assertTrue(utils.getCatalog(auth).contains('"username":"alice"'))
        // A plain password instead of its sha1Hex gets 401, and a 401 gives null.
        assertNull(utils.getCatalog("alice:wonderland".bytes.encodeBase64().toString()))
        server.stop(0)
        // With the server stopped, getCatalog returns null rather than throwing.
        assertNull(utils.getCatalog(auth))
    }

    @Test
    void sha1HexKeepsLeadingZeros() {
        // This digest begins with a zero digit, so it fails if the hex form is not padded back to
        // all 40 digits.
        assertEquals("0ade7c2cf97f75d009975f4d720d1fa6c19f4897", new Utils().sha1Hex("9"))
    }

    @Test
    void mapItemIsStarredWhenDownloaded() {
        // The "** " prefix appears only when downloaded is true; a map without that key shows the
        // bare title.
        assertEquals("** Tall Trees", new MapItem([title: "Tall Trees", downloaded: true]).toString())
        assertEquals("Tall Trees", new MapItem([title: "Tall Trees"]).toString())
    }

    @Test
    void escapeHtmlEscapesMarkup() {
        assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", GroovyController.escapeHtml("a<b> & \"c\" 'd'"))
        // Null gives an empty string, not the text "null".
        assertEquals("", GroovyController.escapeHtml(null))
    }
}
