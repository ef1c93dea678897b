/*
 * Shows a login form whose layout comes from login.fxml, with this BorderPane as both FXML root
 * and controller. The constructor keeps the parent, loads the layout and can show an
 * invalid-credentials message; login hands the typed username and password to the parent's
 * doLogin.
 */
package com.dorrator

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane

import org.apache.log4j.Logger

class LoginController extends BorderPane {
    private static Logger log = Logger.getLogger(LoginController.class)

    def parentController
    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources
    @FXML
    private URL location
    @FXML
    private PasswordField password
    @FXML
    Label message
    @FXML
    private TextField username

    /**
     * Loads login.fxml with this node as root and controller; shows an error message if showError is set.
     */
    LoginController(showError , parent) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("login.fxml"))
        fxmlLoader.setRoot(this)
        fxmlLoader.setController(this)
        parentController = parent
        try {
            // load() fills the @FXML fields, so message is usable only after it; an IOException is
            // rethrown unchecked.
            fxmlLoader.load()
            if(showError) {
                message.text = "Invalid Username and Password"
            }
        } catch (IOException e) {
            throw new RuntimeException(e)
        }
    }

    @FXML
    void login(ActionEvent event) {
        try {
            parentController.doLogin(username.text, password.text)
        }
        catch (Exception e) {
            // Any exception from doLogin, whatever its cause, shows this same text.
            message.text = "Username and Password Required"
        }
    }

    @FXML
    void initialize() {
    }
}
