/*
 * Resolves a PSTool filter item to its text. The token is required, and the location comes from
 * the item's file id or else from the configured tag plus the item's file name.
 */
package com.telsavex.transformer.util.config

import com.telsavex.transformer.util.BuildException
import com.telsavex.transformer.util.getConfigPSTagLocation
import com.telsavex.transformer.util.getConfigPSToken
import com.telsavex.transformer.util.location.PSLocation
import java.util.Properties

class ConfigurationException(cause: Throwable) : Exception(cause)

class ConfigLoader(private val log: (String) -> Unit) {
    fun loadFilterPSTool(item: Configuration.FilterItemSpec, properties: Properties?): String {
        val token = getConfigPSToken(properties, log) ?: throw BuildException("PSTool token is not specified")
        // psfileid wins when both are set; the tag is read and required only when there is no file
        // id.
        val location = item.psfileid?.let { PSLocation.fromId(it) } ?: PSLocation.fromTag(
            getConfigPSTagLocation(properties, log) ?: throw BuildException("PSTool config tag is not specified"),
            item.psfilename
        )
        log("Loading PSTool filter ${item.psfileid ?: item.psfilename} of project ${location.project}")
        return location.loadFilter(token)
    }
}
