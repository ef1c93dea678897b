/*
 * One test per job: the main view is loaded with GroovyController on the FX thread, in a temporary
 * home, against the stand-in video service, and driven through its own buttons and links.
 */
package com.dorrator

import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.media.MediaPlayer.Status
import javafx.stage.Stage
import javafx.util.Duration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.util.concurrent.FutureTask

import static org.junit.jupiter.api.Assertions.*

class JobsTest {
    // Shared by every test: the HttpServer that VideoService.start returns, stopped once in
    // tearDown.
    static server
    // The app folder inside the temporary home, deleted before each test so that no saved login or
    // download carries over.
    static File appDir

    @BeforeAll
    static void setUp() {
        // The home is replaced before any Utils is created, because Utils takes its folders from
        // user.home when it is constructed, as mediaUrlIsLocalFileOnceDownloadedElseStream shows.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        // Port 0 lets the system choose a free port; the chosen one is read back from
        // server.address on the next line.
        server = VideoService.start(0)
        System.setProperty("apiUrl", "http://localhost:${server.address.port}")
        appDir = new File(new Utils().appDir)
        // The FX toolkit can be started only once per JVM, so this happens in BeforeAll and not
        // per test.
        Platform.startup {}
    }

    @AfterAll
    static void tearDown() {
        server.stop(0)
    }

    @BeforeEach
    void forgetUser() {
        // Without this, a user.json left by an earlier test would make start(false) show the
        // catalog instead of the login form.
        appDir.deleteDir()
    }

    // Queues the closure on the FX thread and blocks until it returns its value; a failure inside
    // comes back from get wrapped in an ExecutionException. Calling it from the FX thread itself
    // would block forever.
    static fx(Closure work) {
        def task = new FutureTask(work)
        Platform.runLater(task)
        return task.get()
    }

    // Polls the condition on the FX thread every 50 ms, up to 200 times (about 10 seconds), then
    // asserts it once more so that a timeout fails the test.
    static void waitFor(Closure condition) {
        for (int i = 0; i < 200 && !fx(condition); i++) {
            sleep(50)
        }
        assertTrue(fx(condition) as boolean)
    }

    // The login through a separate UserData writes user.json before the view loads, so the
    // controller's own UserData finds the saved user.
    static GroovyController start(boolean savedLogin = true) {
        if (savedLogin) {
            assertTrue(new UserData().login("alice", "wonderland"))
        }
        return fx {
            def loader = new FXMLLoader(GroovyController.getResource("main.fxml"))
            def stage = new Stage()
            stage.scene = new Scene(loader.load(), 1024, 700)
            stage.show()
            // The closure's last value is what fx returns.
            loader.controller
        }
    }

    // Searches node's whole subtree for the .button style class and returns the first button with
    // exactly this text, or null.
    static button(node, String text) {
        return fx { node.lookupAll(".button").find { it.text == text } }
    }

    // Walks root, then catalogs, then sections down to the video items, giving them in tree order.
    static leaves(GroovyController app) {
        return app.treeView.root.children*.children.flatten()*.children.flatten()
    }

    // Runs script in the WebView, so it must be called on the FX thread, as the waitFor closures
    // that use it are.
    static String page(GroovyController app) {
        return app.webView.engine.executeScript("document.body.innerHTML")
    }

    @Test
    void startShowsLoginFormThenCatalogOnceLoginIsSaved() {
        assertTrue(start(false).userPane.items[0] instanceof LoginController)
        def app = start()
        assertEquals([app.videoVBox, app.treeVBox], app.userPane.items)
        assertEquals(["Nature", "Science"], app.treeView.root.children*.value)
    }

    @Test
    void loginShowsCatalogOrInvalidMessage() {
        def app = start(false)
        // Fills both fields and fires Login in one FX turn; the outcome is then polled with
        // waitFor rather than read right after fire.
        def submit = { String password ->
            def form = app.userPane.items[0]
            def login = button(form, "Login")
            fx { form.username.text = "alice"; form.password.text = password; login.fire() }
        }
        submit("wrong")
        waitFor { app.userPane.items[0] instanceof LoginController && app.userPane.items[0].message.text == "Invalid Username and Password" }
        submit("wonderland")
        waitFor { app.userPane.items[0] == app.videoVBox }
        waitFor { page(app).contains("Tall Trees") }
        // UserData.login writes this file only when the service accepts the credentials.
        assertTrue(new File(appDir, "user.json").exists())
    }

    @Test
    void selectingTitleLoadsPageAndMediaWithoutExpiredVideos() {
        def app = start()
        // Only three titles, since readDetails drops every video whose rent is not current.
        assertEquals(["Tall Trees", "River Run", "Night Sky"], leaves(app)*.value*.toString())
        def night = leaves(app)[2]
        // A section node is not a video, so selecting it must leave selectedVideoId null.
        fx { app.treeView.selectionModel.select(night.parent) }
        assertNull(app.userData.selectedVideoId)
        fx { app.treeView.selectionModel.select(night) }
        waitFor { page(app).contains("Night Sky") && page(app).contains("Download") }
        // A video not yet downloaded plays straight from its download_url.
        assertEquals(night.value.myMap.download_url, app.dorraTorPlayer.mp.media.source)
    }

    @Test
    void playButtonPlaysAndPauses() {
        def app = start()
        def player = app.dorraTorPlayer
        // Firing play before the media is READY would test nothing, so the test waits first.
        waitFor { player.mp.status == Status.READY }
        fx { player.playButton.fire() }
        waitFor { player.mp.status == Status.PLAYING && player.playButton.graphic == player.imageViewPause }
        fx { player.playButton.fire() }
        waitFor { player.mp.status == Status.PAUSED && player.playButton.graphic == player.imageViewPlay }
    }

    @Test
    void formatTimeShowsHoursOnlyWhenNeeded() {
        // The player is a JavaFX control, so it is built on the FX thread. 95.4 s gives 01:35 with
        // the fraction dropped; hours appear only from one hour up; an UNKNOWN total drops the
        // part after the slash.
        def player = fx { new DorraTorPlayer() }
        assertEquals("01:35/03:20", player.formatTime(Duration.seconds(95.4), Duration.seconds(200)))
        assertEquals("1:02:05/2:00:00", player.formatTime(Duration.seconds(3725), Duration.hours(2)))
        assertEquals("1:02:05", player.formatTime(Duration.seconds(3725), Duration.UNKNOWN))
    }

    @Test
    void downloadCopiesFileOnceAndMarksVideo() {
        def app = start()
        waitFor { page(app).contains("Download") }
        // both clicks and the count run in one FX turn, before the first bar can leave the box
        assertEquals(1, fx {
            app.webView.engine.executeScript("var a = document.getElementById('download'); a.click(); a.click()")
            app.downloadBox.children.size()
        })
        // Finishing a download both marks the video and takes its progress bar out of the box.
        waitFor { app.userData.getVideo("v1").downloaded && app.downloadBox.children.empty }
        assertTrue(new File(appDir, "videos/v1.mp4").exists())
        // Selecting the same video again rebuilds its page and media from the updated downloaded
        // flag, now a file: URL.
        fx { app.treeView.selectionModel.select(leaves(app)[0]) }
        waitFor { page(app).contains("(Downloaded)") }
        assertTrue(app.dorraTorPlayer.mp.media.source.startsWith("file:"))
    }

    @Test
    void downloadThatCannotBeMovedIsNotMarked() {
        def app = start()
        waitFor { page(app).contains("Download") }
        // a folder that is not empty where the file goes makes the move fail
        assertTrue(new File(appDir, "videos/v1.mp4/kept").mkdirs())
        fx { app.webView.engine.executeScript("document.getElementById('download').click()") }
        // The bar leaves the box whether or not the move succeeds.
        waitFor { app.downloadBox.children.empty }
        assertFalse(app.userData.getVideo("v1").downloaded)
    }

    @Test
    void fullScreenMovesPlayerThereAndBack() {
        def app = start()
        def player = app.dorraTorPlayer
        def fullScreen = button(player, "Full Screen")
        fx { fullScreen.fire() }
        // The first press shows newStage with the media pane as its centre; the second hides it
        // and gives the pane back to the player.
        assertTrue(app.newStage.showing)
        assertSame(player.mvPane, app.newStage.scene.root.center)
        fx { fullScreen.fire() }
        waitFor { !app.newStage.showing }
        assertSame(player.mvPane, player.center)
    }

    @Test
    void logoutShowsLoginFormAndForgetsUser() {
        def app = start()
        def logout = button(app.treeVBox, "Logout")
        fx { logout.fire() }
        // These are checked right after fire, without waitFor, so logout finishes within that FX
        // turn.
        assertTrue(app.userPane.items[0] instanceof LoginController)
        assertFalse(new File(appDir, "user.json").exists())
        assertFalse(app.userData.loggedIn())
    }
}
