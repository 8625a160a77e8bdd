/*
 * Detects Kotlin-compiled class bytes and derives a 64-bit key from class-name and descriptor
 * hashes.
 */
package com.telsavex.transformer.instrumentation

fun ByteArray.isKotlinBytecode(): Boolean {
    val magic = "Lkotlin/Metadata;".toByteArray()
    // Tries every offset for the full descriptor bytes, and empty input returns false.
    return (0..this.size-1).any { i ->
        this[i] == magic[0] && (1..magic.size-1).all { j->
            i+j < this.size && this[i+j] == magic[j]
        }
    }
}

fun calculateHashLong(className: String, functionDesc: String): Long {
    val fullClassName = className.replace("/",".")
    val fullClassNameWithoutSuffixes = fullClassName.removeSuffix(":CALL").removeSuffix(":RUN")
    val fqnHashLong: Long = calculateHash(fullClassNameWithoutSuffixes).toLong()
    val signatureHashLong: Long = calculateHash(functionDesc).toLong()
    // The class hash is sign-extended, so a negative one borrows from the upper half: class hash
    // -1 with descriptor hash 1 gives 0xFFFFFFFF.
    return (fqnHashLong + (signatureHashLong shl 32))
}

// Plain String.hashCode of the given value
fun calculateHash(string: String) = string.hashCode()
