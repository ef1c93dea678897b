/*
 * Builds a JavaFX media player that is both the root and the controller of its own player.fxml
 * layout, and plays one media item at a time. The item's URL comes from Utils, and the player
 * offers a play/pause button, a time slider, a volume slider and an elapsed/total time label.
 * setupVideo swaps in a new MediaPlayer whose status callbacks change the button icon, and
 * updateValues pushes position and volume onto the controls. Slider drags flow back into the
 * player as seeks or volume changes. The FXML load in the constructor must finish, creating the
 * MediaView in initialize, before setupVideo is called.
 */
package com.dorrator

import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.beans.Observable
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.Slider
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaPlayer.Status
import javafx.scene.media.MediaView
import javafx.util.Duration

import org.apache.log4j.Logger

class DorraTorPlayer extends BorderPane {
	private static Logger log = Logger.getLogger(DorraTorPlayer.class)
	/**
	 * Both icons are loaded once relative to this class, and their two ImageViews are reused as
	 * the button graphic instead of being rebuilt on each toggle.
	 */
	private final Image PlayButtonImage = new Image(getClass().getResourceAsStream("resources/playbutton.png"))
	private final Image PauseButtonImage = new Image(getClass().getResourceAsStream("resources/pausebutton.png"))

	// Create ImageView objects from the Image objects
	ImageView imageViewPlay = new ImageView(PlayButtonImage)
	ImageView imageViewPause = new ImageView(PauseButtonImage)
	private final boolean repeat = false
	/**
	 * Set by the end-of-media handler and cleared by togglePlay after rewinding, so the next press
	 * restarts from the start time instead of staying at the end.
	 */
	private boolean atEndOfMedia = false
	private MediaPlayer mp
	private MediaView mediaView
	def selectedItem
	def utils = new Utils()
	def mainApp
	@FXML
	Pane mvPane
	@FXML
	HBox mediaBar

	@FXML
	Button playButton
	@FXML
	Label playTime
	/**
	 * Stays null until the first onReady, so updateValues and the time-slider seek do nothing
	 * before then. setupVideo does not reset it, so it keeps the previous item's value until the
	 * new item is ready.
	 */
	@FXML
	Duration duration
	@FXML
	Slider timeSlider
	@FXML
	Slider volumeSlider
	@FXML
	VBox videoVBox

	@FXML
	private ResourceBundle resources // Value injected by FXMLLoader

	@FXML
	private URL location // Value injected by FXMLLoader


	DorraTorPlayer() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("player.fxml"))
		fxmlLoader.setRoot(this)
		fxmlLoader.setController(this)

		try {
			fxmlLoader.load()
		} catch (IOException exception) {
			throw new RuntimeException(exception)
		}
	}

	void stop(){
		mp?.stop()
	}

	/**
	 * The old player is stopped and disposed first, and all callbacks are attached before the new
	 * player is handed to the MediaView.
	 */
	void setupVideo(item) {
		mp?.stop()
		mp?.dispose()
		playButton.setGraphic(imageViewPlay)
		mp = new MediaPlayer(new Media(utils.getMediaUrl(item)))

		mp.currentTimeProperty().addListener(new ChangeListener<Duration>() {
					public void changed(
							ObservableValue<? extends Duration> observable,
							Duration oldValue, Duration newValue) {
						updateValues()
					}
				})
		mp.setOnPlaying(new Runnable() {

					public void run() {
						println("onPlaying called for mp: "+mp)
						playButton.setGraphic(imageViewPause)
					}
				})
		mp.setOnPaused(new Runnable() {

					public void run() {
						println("onPaused called for mp: "+mp)
						playButton.setGraphic(imageViewPlay)
					}
				})
		mp.setOnReady(new Runnable() {
					public void run() {
						println("onReady called for mp: "+mp)
						duration = mp.getMedia().getDuration()
						updateValues()
						playButton.setGraphic(imageViewPlay)
					}
				})
		
		// repeat is final and false, so playback runs once and the end handler's branch always
		// runs.
		mp.setCycleCount(repeat ? MediaPlayer.INDEFINITE : 1)
		mp.setOnEndOfMedia(new Runnable() {
					public void run() {
						if (!repeat) {
							mp.stop()
							playButton.setGraphic(imageViewPlay)
							atEndOfMedia = true
						}
					}
				})
		mediaView.setMediaPlayer(mp)
	}
	/**
	 * UNKNOWN and HALTED never start playback and only rewind if the media has ended. PAUSED,
	 * READY and STOPPED start playback, and any other status, such as PLAYING, pauses. The play or
	 * pause call and the icon change are deferred with Platform.runLater.
	 */
	@FXML
	public void togglePlay(Event event) {
		updateValues()
		Status status = mp.getStatus()
		println("In toggle play with status: "+ status+", mp: "+mp+", this: "+this+", event: "+event)
		if (status == Status.UNKNOWN || status == Status.HALTED) {
			// only rewind if at the end; no playback in these states
			if (atEndOfMedia) {
				mp.seek(mp.getStartTime())
				atEndOfMedia = false
				updateValues()
			}
			return
		}
		if (status == Status.PAUSED
		|| status == Status.READY
		|| status == Status.STOPPED) {
			// rewind
			if (atEndOfMedia) {
				mp.seek(mp.getStartTime())
				atEndOfMedia = false
				updateValues()
			}
			println("calling mp.play")
			Platform.runLater(new Runnable() {
						public void run() {
							mp.play()
							playButton.setGraphic(imageViewPause)
						}
					})
		} else {
			println("calling mp.pause")
			Platform.runLater(new Runnable() {
						public void run() {
							mp.pause()
							playButton.setGraphic(imageViewPlay)
						}
					})
		}
	}

	@FXML
	public void toggleFullScreen(ActionEvent event) {
		mainApp.toggleFullScreen(event)
	}

	/**
	 * Does nothing until every control is injected and duration is known. The updates run inside
	 * Platform.runLater so they reach the controls on the FX thread.
	 */
	protected void updateValues() {
		if (playTime != null && timeSlider != null && volumeSlider != null
		&& duration != null) {
			Platform.runLater(new Runnable() {
						public void run() {
							Duration currentTime = mp.getCurrentTime()
							playTime.setText(formatTime(currentTime, duration))
							timeSlider.setDisable(duration.isUnknown())
							if (!timeSlider.isDisabled() && duration.greaterThan(Duration.ZERO) && !timeSlider.isValueChanging()) {
								// Duration.divide gives the ratio in milliseconds, so 30s of 120s
								// gives 0.25, and the slider is set to 25. The slider is not moved
								// while the user drags it.
								timeSlider.setValue((currentTime.divide(duration)).toMillis() * 100.0)
							}
							if (!volumeSlider.isValueChanging()) {
								// Volume in the 0.0 to 1.0 range maps to 0 to 100, so 0.5 gives
								// 50.
								volumeSlider.setValue(Math.round(mp.getVolume() * 100))
							}
						}
					})
		}
	}
	/**
	 * Seconds are floored before splitting. For example, 95.4s elapsed of 200s gives
	 * "01:35/03:20". The hours field appears only when the total duration reaches an hour, and
	 * without a positive duration only the elapsed time is shown.
	 */
	private String formatTime(Duration elapsed, Duration duration) {
		int intElapsed = (int) Math.floor(elapsed.toSeconds())
		int elapsedHours = intElapsed / (60 * 60)
		if (elapsedHours > 0) {
			intElapsed -= elapsedHours * 60 * 60
		}
		int elapsedMinutes = intElapsed / 60
		int elapsedSeconds = intElapsed - elapsedMinutes * 60
		if (duration.greaterThan(Duration.ZERO)) {
			int intDuration = (int) Math.floor(duration.toSeconds())
			int durationHours = intDuration / (60 * 60)
			if (durationHours > 0) {
				intDuration -= durationHours * 60 * 60
			}
			int durationMinutes = intDuration / 60
			int durationSeconds = intDuration - durationMinutes * 60
			if (durationHours > 0) {
				return String.format("%d:%02d:%02d/%d:%02d:%02d",
						elapsedHours, elapsedMinutes, elapsedSeconds,
						durationHours, durationMinutes, durationSeconds)
			} else {
				return String.format("%02d:%02d/%02d:%02d", elapsedMinutes,
						elapsedSeconds, durationMinutes, durationSeconds)
			}
		} else {
			if (elapsedHours > 0) {
				return String.format("%d:%02d:%02d", elapsedHours,
						elapsedMinutes, elapsedSeconds)
			} else {
				return String.format("%02d:%02d", elapsedMinutes,
						elapsedSeconds)
			}
		}
	}


	@FXML
	public void initialize() {
		// The MediaView is created in code here rather than in the FXML. Its fit width then tracks
		// the pane width.
		mediaView = new MediaView()
		mvPane.getChildren().add(mediaView)
		mvPane.setHeight(275)
		mvPane.widthProperty().addListener(new ChangeListener() {
					@Override
					public void changed(ObservableValue observable,
							Object oldValue, Object newValue) {
						mediaView.setFitWidth(newValue)
						mvPane.setHeight(mediaView.getFitHeight())
					}

				})

		// A seek happens only while the user drags, so the setValue calls in updateValues cause no
		// seeks. A value of 25 seeks to 25% of the duration.
		timeSlider.valueProperty().addListener(new InvalidationListener() {

					public void invalidated(Observable ov) {
						if (timeSlider.isValueChanging()) {
							if (duration != null) {
								mp.seek(duration
										.multiply(timeSlider.getValue() / 100.0))
							}
							updateValues()
						}
					}
				})

		volumeSlider.valueProperty().addListener(new InvalidationListener() {

					public void invalidated(Observable ov) {
					}
				})
		// The volume is applied only during a user drag, so the slider's own updates do not feed
		// back. A value of 80 sets the volume to 0.8.
		volumeSlider.valueProperty().addListener(
				new ChangeListener<Number>() {
					public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if (volumeSlider.isValueChanging()) {
							mp.setVolume(volumeSlider.getValue() / 100.0)
						}
					}
				})

	}
}
