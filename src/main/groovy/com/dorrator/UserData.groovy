/*
 * Holds the signed-in user, the video catalog and the selected video. A login asks the video
 * service for the user's details with Basic credentials, whose password is its sha1Hex, and saves
 * the answer under the app folder, so that the next start loads it without asking again.
 */
package com.dorrator

import groovy.json.JsonSlurper

import org.apache.log4j.Logger

class UserData {
    private static Logger log = Logger.getLogger(UserData)

    def utils = new Utils()
    def username
    /** catalog -> section -> video_id -> video, without the videos whose rent is not current */
    def videoCatalog = [:]
    def selectedVideoId

    File getUserFile() {
        return new File(utils.appDir, "user.json")
    }

    def loadUser() {
        if (userFile.exists()) {
            readDetails(userFile.text)
        }
    }

    boolean loggedIn() {
        return username != null
    }

    boolean login(def name, def password) {
        def authString = "${name}:${utils.sha1Hex(password)}".bytes.encodeBase64().toString()
        def details = utils.getCatalog(authString)
        if (details == null) {
            return false
        }
        readDetails(details)
        userFile.text = details
        return true
    }

    private void readDetails(String details) {
        def json = new JsonSlurper().parseText(details)
        new File(utils.videoDir).mkdirs()
        username = json.username
        videoCatalog = json.catalog.collectEntries { catalog, sections ->
            [catalog, sections.collectEntries { section, videos ->
                [section, videos.findAll { id, video -> !utils.videoExpired(video) }]
            }]
        }
        videos.each { it.downloaded = new File(utils.videoDir, "${it.video_id}.mp4").exists() }
        selectedVideoId = null
    }

    /** The videos in the order of the tree. */
    List getVideos() {
        return videoCatalog.values()*.values().flatten()*.values().flatten()
    }

    def getVideo(def id) {
        return videos.find { it.video_id == id }
    }

    def getSelectedVideo() {
        return selectedVideoId ? getVideo(selectedVideoId) : videos[0]
    }

    def logout() {
        log.debug("Logging out ${username}")
        username = null
        videoCatalog = [:]
        selectedVideoId = null
        userFile.delete()
    }
}
