/*
 * Command-line entry point: Clikt parses a single positional build command and hands it to a
 * Runner working in the current directory.
 */
package com.telsavex.integration.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.telsavex.integration.Runner

fun main(args: Array<String>) {
    Main().main(args)
}

class Main : CliktCommand(
    help = "Product Science Integration Tool"
) {
    private val command: String by argument(help = "Build command")
    override fun run() {
        Runner(command).run()
    }
}
