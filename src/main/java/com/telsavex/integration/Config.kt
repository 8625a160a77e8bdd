package com.telsavex.integration

/** A config file to upload; [id] is set once PSTool has stored it. */
class Config(val path: String) {
    var id: String? = null
}
