package com.telsavex.transformer.instrumentation

import org.objectweb.asm.Opcodes

/**
 * Constants used throughout the instrumentation process
 */
object Constants {
    /**
     * ASM API version
     */
    const val ASM_API_VERSION = Opcodes.ASM9

    /*
 *
 *      ASM:
 *      ASM is a code manipulation/generation library, that is used extensively for transforms
 *
 * */
}
