/*
 * JavaFX controller that swaps a split pane between a login form, a spinner while logging in, and
 * the main view, which holds a catalog tree, an HTML description page and a video player. Choosing
 * a tree leaf sets the selected video id and rebuilds the page and player. A click on the page's
 * "download" element starts at most one Download per video id. Login runs on a background thread
 * and returns to the FX thread through Platform.runLater. Full screen moves the player's panes
 * into a separate stage and moves them back when that stage leaves full screen.
 */
package com.dorrator

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Task
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.Scene
import javafx.scene.control.SplitPane
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.web.WebView
import javafx.stage.Stage

import org.apache.log4j.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.events.EventListener

/**
 * FXML Controller class
 *
 */
public class GroovyController implements Initializable {
    private static Logger log = Logger.getLogger(GroovyController)
    
    /**
     * Maps video_id to its Download; nothing here removes entries, so each id is downloaded at
     * most once per controller instance.
     */
    def downloads = [:]
    
    def utils = new Utils()
    
    def userData = new UserData()
    /**
     * True while the player panes are shown in newStage; set by toggleFullScreen and cleared by
     * onFullScreen.
     */
    private boolean fullScreen = false
    private Stage newStage
    private def loginSpinner = new Spinner()
    
    @FXML
    BorderPane videoBorderPane
    
    @FXML
    SplitPane userPane
    
    @FXML
    Pane mainPane
    
    @FXML
    WebView webView
    
    @FXML
    TreeView treeView
    
    @FXML
    VBox videoVBox
    
    @FXML
    VBox treeVBox
    
    @FXML
    VBox downloadBox
        
    @FXML
    DorraTorPlayer dorraTorPlayer

    @FXML
    private ResourceBundle resources

    @FXML
    private URL location
    
    /**
     * Initializes the controller class.
     */
    @FXML
    void initialize(URL url, ResourceBundle rb) {
        log.debug("Logging with log4j in initialize!")
        // Link the player back to this controller before showApp can reach setupVideo.
        dorraTorPlayer.mainApp = this
        userData.loadUser()
         
        // stage used for the full screen player, placed off screen
        newStage = new Stage()
        newStage.setX(-100000)
        newStage.setY(-100000)
        newStage.setFullScreen(true)
        // Fires both when entering and when leaving full screen, for example when the user presses
        // Escape; onFullScreen acts only on leaving.
        newStage.fullScreenProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                onFullScreen()
            }
        })
        
        treeView.showRoot = false
        treeView.selectionModel.selectedItemProperty().addListener(new ChangeListener<TreeItem>() {
            public void changed(ObservableValue<? extends TreeItem<String>> observableValue, TreeItem<String> oldItem,
                    TreeItem<String> newItem) {
               println("Selected: " + newItem?.getValue())
               def mv = newItem?.getValue()
           
               // Only leaves hold MapItem values; catalog and section nodes hold plain keys, so
               // selecting them changes nothing.
               if (mv instanceof MapItem) {
                  userData.selectedVideoId = mv.myMap.video_id
                  setupVideo()
               }
            }
        })
        
        // listener for download link click
        EventListener listener = new EventListener() {
            public void handleEvent(org.w3c.dom.events.Event ev) {
                def selectedItem = userData.selectedVideo
            
                // Skips videos already downloaded or already being downloaded, so repeated clicks
                // start no duplicate.
                if (!selectedItem.downloaded && !downloads[selectedItem.video_id]) {
                   println("Starting download for video id: ${selectedItem.video_id}")
                   def download = new Download(selectedItem.video_id, 
                                               selectedItem.title, 
                                               selectedItem.download_url, 
                                               downloadBox, 
                                               userData)
                   download.start() 
                   // Recording the download here is what makes the check above hold on later
                   // clicks.
                   downloads[selectedItem.video_id] = download
                }
            }
        }
        
        // Listener for webview document changes (we use it to handle download click)
        webView.engine.documentProperty().addListener(new ChangeListener<Document>() {
            public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
               if (newValue) {
                  // Each loadContent in setupVideo creates a new document, so the click listener
                  // must be attached again; the element is absent when the video is already
                  // downloaded.
                  Element el = newValue.getElementById("download")
                  if (el) {
                     el.addEventListener("click", listener, false)  
                  }   
               }
            }
        })

        if (userData.loggedIn()) {
          showApp()
        } else {
          showLogin()
        }
    }
    
    public def doLogin(def username, def password) {
       userPane.items.clear()
       userPane.items.add(loginSpinner)
       
       // Login runs off the FX thread; the finally block always replaces the spinner, and an
       // exception leaves loggedIn false, so the login form comes back with its error shown.
       def task = new Task<Boolean>() { 
            @Override
            public Boolean call() {
                def loggedIn = false
                try {
                   try {
                      loggedIn = userData.login(username, password)  
                   }
                   catch (Exception e) {
                      println("Exception!: $e")
                   }
                }
                finally {
                  Platform.runLater(new Runnable() {
                     public void run() {
                        if (loggedIn) {
                           showApp()
                        }
                        else {
                           showLogin(true)
                        }
                     }
                  }) 
                }     
                true
            }
        } 
        def thr = new Thread(task)
        // A daemon thread does not keep the JVM alive if login hangs at exit.
        thr.setDaemon(true)
        thr.start()
    }
    
    @FXML
    public void logout(Event event) {
       userData.logout()
       showLogin()
    }
    
    public def showLogin(boolean showError = false) {
       // Playback is stopped before the video view is removed from the pane.
       dorraTorPlayer.stop()
       userPane.items.clear()
       userPane.items.add(new LoginController(showError, this)) 
    }

    public def showApp() {
       // The root is reused on later calls, for example after logging in again, and its old
       // children are cleared so catalogs are not duplicated.
       def root = treeView.root
       if (!root) {
          root = new TreeItem("Catalogs")
          root.setExpanded(true)
          treeView.setRoot(root)
       }
       else {
          root.children.clear()
       }
       
       // The catalog is three levels deep, catalog to section to entries; only truthy entries
       // become leaves, wrapped in MapItem.
       userData.videoCatalog.each { k, v ->
          def c = new TreeItem(k)
          root.children.add(c)
          v.each {sk, sv ->
              def s = new TreeItem(sk)
              c.children.add(s)
              sv.each { vk, vv ->
                  if (vv) s.children.add(new TreeItem(new MapItem(vv))) 
              }
          } 
             
       }
       
       userPane.items.clear()
       userPane.items.add(videoVBox)
       userPane.items.add(treeVBox)
       // 0.7 puts the divider at 70% of the width, giving the video column most of the space.
       userPane.setDividerPositions(0.7)
       setupVideo()
    }
    
    public def setupVideo() {   
       def video = userData.selectedVideo
  
       // The anchor id "download" is the element the document listener looks for.
       def downloadStr = video.downloaded?"(Downloaded)":"<a href='#' id='download'>Download</a>"
       // Title and description are escaped because the string is loaded as HTML.
       def html = "<html><body><div>Title: <strong>${escapeHtml(video.title)}</strong> $downloadStr<br/>${escapeHtml(video.description)}</div></body></html>"
       webView.engine.loadContent(html)   
       
       return dorraTorPlayer.setupVideo(video)
    }

    /**
     * Null gives an empty string; otherwise each character is checked, so a<b & "c" becomes a&lt;b
     * &amp; &quot;c&quot;.
     */
    private static String escapeHtml(def value) {
        if (value == null) {
            return ""
        }
        def sb = new StringBuilder()
        value.toString().each { String ch ->
            switch (ch) {
                case '&': sb.append('&amp;'); break
                case '<': sb.append('&lt;'); break
                case '>': sb.append('&gt;'); break
                case '"': sb.append('&quot;'); break
                case "'": sb.append('&#39;'); break
                default: sb.append(ch)
            }
        }
        return sb.toString()
    }

    public void toggleFullScreen(ActionEvent event) {
        if (!fullScreen) {
            fullScreen = true
            newStage.setFullScreen(true)
              
            def newPlayer = new DorraTorPlayer()
            // A JavaFX node can have only one parent, so mvPane and mediaBar are detached before
            // the new player takes them.
            dorraTorPlayer.setCenter(null)
            dorraTorPlayer.setBottom(null)
            newPlayer.setCenter(dorraTorPlayer.mvPane)
            newPlayer.setBottom(dorraTorPlayer.mediaBar)

            newStage.setScene(new Scene(newPlayer))
            newStage.show()
        }
        else {
            // This triggers the fullScreenProperty listener, which runs onFullScreen to move the
            // panes back.
            newStage.setFullScreen(false)
        }
    }
   
    protected void onFullScreen() {
        if (!newStage.isFullScreen()) {
          fullScreen = false
          // The panes return to the embedded player at once, and closing the stage is deferred
          // with runLater.
          dorraTorPlayer.setCenter(dorraTorPlayer.mvPane)
          dorraTorPlayer.setBottom(dorraTorPlayer.mediaBar)
          Platform.runLater(new Runnable() {
              public void run() {
                 newStage.close()
              }
          })  
        }
    }   
}
