/*
 * Returns the shared LogManager instance that callers use for error logging.
 */
package app.device2

import app.log.LogManager

fun getLogger() = LogManager.getInstance()
