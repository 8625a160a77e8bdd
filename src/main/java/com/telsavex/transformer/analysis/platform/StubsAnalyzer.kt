/*
 * Indexes every class in a jar into storage from its declarations alone. Each .class entry is
 * parsed without method bodies and turned into a ClassAttributes record holding its methods,
 * fields, supertypes and abstract and interface flags. The record is then stored, and the return
 * value is the number of classes stored.
 */
package com.telsavex.transformer.analysis.platform

import com.telsavex.transformer.analysis.ClassAttributes
import com.telsavex.transformer.analysis.Language
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.Field
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import java.io.File
import java.util.jar.JarFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode

class StubsAnalyzer(private val path: File, private val storage: Storage, private val logger: Logger) {
    fun analyze(): Int {
        var numberOfClasses = 0
        JarFile(path).use { jar ->
            jar.entries().iterator().forEach { jarEntry ->
                if (!jarEntry.isDirectory && jarEntry.name.endsWith(".class")) {
                    // Reading happens outside the try, so an I/O failure here ends the whole scan
                    // rather than skipping the entry.
                    val bytecode = jar.getInputStream(jarEntry).readAllBytes()
                    val cn = ClassNode()

                    try {
                        val cr = ClassReader(bytecode)
                        // SKIP_CODE leaves out method bodies because only names and descriptors
                        // are kept.
                        cr.accept(cn, ClassReader.SKIP_CODE)
                        val methods = cn.methods.map { Method(cn.name, it.name, it.desc) }
                        val fields = cn.fields.map { Field(cn.name, it.name, it.desc) }
                        // Infix and binds tighter than >, so each flag tests the masked bit; an
                        // interface with access 0x0601 carries both ACC_ABSTRACT and
                        // ACC_INTERFACE, so both flags come out true.
                        val isAbstract = cr.access and Opcodes.ACC_ABSTRACT > 0
                        val isInterface = cr.access and Opcodes.ACC_INTERFACE > 0
                        val clazz = ClassAttributes(
                            cn.name,
                            cn.superName,
                            cn.interfaces,
                            methods,
                            fields,
                            isAbstract,
                            isInterface,
                            true,
                            Language.JAVA
                        )
                        storage.putClassAttributes(clazz)
                        numberOfClasses++
                    } catch (e: Exception) {
                        // A malformed entry is logged and not counted, so the returned total can
                        // be lower than the number of .class entries.
                        logger.debug("PSLogs: can't get methods for ${jarEntry.name.removeSuffix(".class")} (skipped)")
                    }
                }
            }
        }
        return numberOfClasses
    }
}
