/*
 * Shows that work is going on, in place of the login form while a login runs.
 */
package com.dorrator

import javafx.scene.control.ProgressIndicator

class Spinner extends ProgressIndicator {
}
