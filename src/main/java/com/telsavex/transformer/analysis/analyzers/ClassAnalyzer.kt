/*
 * Reads class bytecode with ASM, skipping method bodies, and stores a ClassAttributes record of
 * its name, superclass, interfaces, method and field signatures, access flags and language. Each
 * record is stored with isPlatformClass false.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.ClassAttributes
import com.telsavex.transformer.analysis.Language
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.Field
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.isKotlinBytecode
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode

class ClassAnalyzer(storage: Storage, private val logger: Logger): BaseAnalyzer(storage) {

    override fun analyze(bytecode: ByteArray) {
        val cr = ClassReader(bytecode)
        val cn = ClassNode()
        try {
            // SKIP_CODE visits only declarations, which is all the signature lists need.
            cr.accept(cn, ClassReader.SKIP_CODE)
        } catch (e: NoClassDefFoundError) {
            logger.info("PSLogs NoClassDefFoundError: ${e.message}")
        } catch (e: Throwable) {
            logger.info("PSLogs: can't get methods for ${cr.className} (skipped)")
            return
        }

        val methods = cn.methods.map { Method(cn.name, it.name, it.desc) }
        val fields = cn.fields.map { Field(cn.name, it.name, it.desc) }
        fields.forEach {
            logger.debug(it.toString())
        }
        // Language is chosen by isKotlinBytecode; anything else counts as Java.
        val language = if (bytecode.isKotlinBytecode()) Language.KOTLIN else Language.JAVA
        // Flags come from the raw access word; the class file format requires interfaces to carry
        // ACC_ABSTRACT too, so interfaces report both.
        val isAbstract = (cr.access and Opcodes.ACC_ABSTRACT) > 0
        val isInterface = (cr.access and Opcodes.ACC_INTERFACE) > 0
        val attr = ClassAttributes(
            className = cr.className,
            superName = cr.superName,
            interfaces = cr.interfaces.toList(),
            methods = methods,
            fields = fields,
            isAbstract = isAbstract,
            isInterface = isInterface,
            isPlatformClass = false,
            language = language
        )
        storage.putClassAttributes(attr)
    }
}
