/*
 * Downloads one video from a URL while showing its progress, acting as a progress bar that lives
 * in a parent VBox. start() adds the bar to the box, binds its progress to a JavaFX Task and runs
 * that task on a background daemon thread. The task copies the response into a temporary .mp4,
 * reporting bytes copied through a CopyStreamAdapter listener. It then moves the file into the
 * video directory under the video id and marks that video downloaded in userData. Whatever the
 * outcome, the bar removes itself from the box on the FX thread.
 */
package com.dorrator

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.scene.control.ProgressBar
import javafx.scene.layout.VBox
import org.apache.commons.net.io.CopyStreamAdapter
import org.apache.commons.net.io.CopyStreamEvent
import org.apache.commons.net.io.CopyStreamListener
import org.apache.commons.net.io.Util

import java.nio.file.Files
import java.nio.file.StandardCopyOption

class Download extends ProgressBar {

    String videoTitle
    String remoteUrl
    VBox parentBox
    def videoId
    def userData
    def utils = new Utils()

    Download(def id, def title, def url, VBox box, def udata) {
        super()
        videoId = id
        userData = udata
        parentBox = box
        videoTitle = title
        remoteUrl = url
        // MAX_VALUE lets the bar stretch to the full width of its VBox.
        setMaxWidth(Double.MAX_VALUE)
        setPrefHeight(18)
    }

    def remove() {
        println('Attempting to remove progress bar from parent')
        parentBox.children.remove(this)
    }

    def start() {

        def task = new Task<Boolean>() {

            @Override
            public Boolean call() {

                updateMessage(videoTitle)
                Boolean result = false
                def url = new URL(remoteUrl)
                def conn = url.openConnection()
                // The content length is the total for the first progress update and the stream
                // size passed to copyStream.
                def length = conn.contentLength
                def adapter = new CopyStreamAdapter()
                def listener = new CopyStreamListener() {
                    @Override
                    void bytesTransferred(long totalBytesTransferred,
                                          int bytesTransferred, long streamSize) {
                        // Task.updateProgress may be called from this worker thread; JavaFX passes
                        // the value on to the bound bar.
                        updateProgress(totalBytesTransferred, streamSize)
                    }
                    @Override
                    void bytesTransferred(CopyStreamEvent event) {
                        updateProgress(event.totalBytesTransferred, event.streamSize)
                    }
                }
                adapter.addCopyStreamListener(listener)

                try {

                    // createTempFile adds its own random part after this timestamp prefix, so two
                    // downloads started in the same millisecond still get different files.
                    def name = "${System.currentTimeMillis()}"

                    File tmp = File.createTempFile(name, ".mp4")
                    tmp.deleteOnExit()
                    tmp.withOutputStream{ out ->
                        println('Starting the download')
                        updateProgress(0, length)
                        // Copies in 102400-byte buffers (1024 * 100), and the adapter notifies the
                        // listener as bytes are written.
                        conn.inputStream.withStream { input ->
                            Util.copyStream(input, out, 1024 * 100, length, adapter)
                        }
                        return true
                    }

                    // Runs after withOutputStream has closed the file. Files.move also copies
                    // across filesystems, and throws when the move fails.
                    Files.move(tmp.toPath(), new File(utils.videoDir, "${videoId}.mp4").toPath(),
                               StandardCopyOption.REPLACE_EXISTING)
                    userData.getVideo(videoId).downloaded = true
                    // Set only after the copy and the move finish without throwing, so a failed
                    // download returns false.
                    result = true

                } catch(Exception e) {
                    println("Exception!: ${e}")
                } finally {

                    // The bar leaves the list once the download ends, whatever the outcome
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Scene graph changes must run on the FX thread, hence runLater.
                            remove()
                        }
                    })
                }

                return result
            }

        }

        parentBox.children.add(this)
        progressProperty().bind(task.progressProperty())
        def task_thread = new Thread(task)
        // As a daemon, this thread does not keep the JVM alive on exit.
        task_thread.setDaemon(true)
        task_thread.start()
    }
}
