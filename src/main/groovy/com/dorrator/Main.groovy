/*
 * Starts the player: loads the main view, whose controller is GroovyController, into a window.
 */
package com.dorrator

import javafx.application.Application
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.stage.Stage

class Main extends Application {
    @Override
    void start(Stage stage) {
        stage.title = new Utils().appName
        stage.scene = new Scene(FXMLLoader.load(getClass().getResource("main.fxml")), 1024, 700)
        stage.show()
    }

    static void main(String[] args) {
        launch(Main, args)
    }
}
