/*
 * Rewrites the bytecode of each method in a visited class. Calls and type references to classes
 * under com/telsavex/transformer/module are pointed at android/os/Trace or the androidutil
 * FrameCounter and UserSession classes. Reads of certain static fields are replaced with constants
 * taken from the instrumentation config. PSTraceClassVisitor wraps every method it forwards in a
 * PSTraceMethodVisitor, which filters instructions one at a time before passing them down the
 * chain. The config is read once from the context and shared by all method visitors of the class.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class PSTraceClassVisitor(classVisitor: ClassVisitor, context: Context) :
    ClassVisitor(Opcodes.ASM9, classVisitor) {

    private val config = context.config

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {

        // The downstream visitor is fetched first and then wrapped, so instructions reach it only
        // after these rewrites; no method is skipped, constructors and static initializers
        // included.
        val methodVisitor: MethodVisitor =
            super.visitMethod(access, methodName, methodDesc, signature, exceptions)
        return PSTraceMethodVisitor(Opcodes.ASM9, methodVisitor, access, methodName, methodDesc, config)
    }

    private class PSTraceMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        methodName: String,
        desc: String,
        private val config : InstrumentationConfig
    ) : AdviceAdapter(api, mv, access, methodName, desc) {

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            // Every static method on the module Trace class is redirected by owner alone, keeping
            // name and descriptor, so android/os/Trace must declare a method with that exact
            // signature.
            if (opcode == Opcodes.INVOKESTATIC && owner == "com/telsavex/transformer/module/Trace") {
                super.visitMethodInsn(
                    opcode,
                    "android/os/Trace", // Replace owner with new package
                    name,
                    descriptor,
                    isInterface
                )
            }
            else if (opcode == Opcodes.INVOKESPECIAL && owner == "com/telsavex/transformer/module/FrameCounter") {
                // Only INVOKESPECIAL calls, such as the constructor call after NEW, are redirected
                // for FrameCounter. Parameter types in the descriptor are renamed too, e.g.
                // (Lcom/telsavex/transformer/module/UserSession;)V becomes
                // (Lcom/telsavex/androidutil/usersession/UserSession;)V, so a constructor taking a
                // UserSession still resolves.
                super.visitMethodInsn(
                    opcode,
                    "com/telsavex/androidutil/framecounter/FrameCounter",
                    name, descriptor.replace("com/telsavex/transformer/module/UserSession","com/telsavex/androidutil/usersession/UserSession"), isInterface)
            }
            else if ((opcode == Opcodes.INVOKESPECIAL  || opcode == Opcodes.INVOKEVIRTUAL) && owner == "com/telsavex/transformer/module/UserSession") {
                // Unlike the FrameCounter branch, the descriptor is kept as is here, so module
                // types appearing in UserSession method signatures are not renamed.
                super.visitMethodInsn(
                    opcode,
                    "com/telsavex/androidutil/usersession/UserSession",
                    name,
                    descriptor,
                    isInterface
                )
            }
            else {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            }
        }

        // Handle NEW and other type instructions
        override fun visitTypeInsn(opcode: Int, type: String?) {
            // This matches on type for any opcode, so NEW, CHECKCAST, INSTANCEOF and ANEWARRAY are
            // all renamed. NEW must name the same class as the renamed constructor call in
            // visitMethodInsn, or the object would be created as one type and initialized as
            // another.
            if (type == "com/telsavex/transformer/module/FrameCounter") {
                // Replace NEW call for FrameCounter with the new one
                super.visitTypeInsn(opcode, "com/telsavex/androidutil/framecounter/FrameCounter")
            } else
            if (type == "com/telsavex/transformer/module/UserSession") {
                // Replace NEW call for UserSession with the new one
                super.visitTypeInsn(opcode, "com/telsavex/androidutil/usersession/UserSession")
            } else {
                super.visitTypeInsn(opcode, type)
            }
        }

        // Handle GETSTATIC instructions for static field access
        override fun visitFieldInsn(opcode: Int, owner: String?, name: String?, descriptor: String?) {
            // Only GETSTATIC is rewritten; PUTSTATIC and instance field accesses pass through
            // unchanged.
            if (opcode == Opcodes.GETSTATIC) {
                // This matches on field name alone, whatever the owner or descriptor. A matched
                // branch drops the original read, and the constant pushed in its place leaves the
                // stack depth unchanged.
                when (name) {
                    APP_BUILD_DATA -> {
                        changeFieldString(config.buildID)
                    }

                    USER_SESSION_CLEAR_PICTURE_ENABLED_NAME -> {
                        changeField(config.userSessionClearPictureEnabled)
                    }

                    FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD_NAME -> {
                        changeFieldNumber(config.frameRenderingDelaySamplingThreshold)
                    }

                    FRAME_COUNTER_ENABLED_NAME -> {
                        changeField(config.frameCounterEnabled)
                    }

                    SAVING_ENABLED_FIELD_NAME -> {
                        changeField(config.savingEnabled)
                    }

                    FRAME_SAMPLE_RATE_NAME -> {
                        changeFieldNumber(config.frameSampleRate)
                    }

                    FRAME_SAMPLE_FLUSH_RATE_NAME -> {
                        changeFieldNumber(config.frameSampleFlushRate)
                    }

                    FRAME_SAMPLE_SCALING_NAME -> {
                        changeFieldNumber(config.frameSampleScaling)
                    }

                    BUILD_ID -> {
                        // When location map settings or buildId is null, the original field read
                        // is kept. changeFieldString returns Unit and never null, so the elvis
                        // branch runs only when a value is missing.
                        config.locationMapSettings?.buildId?.let { changeFieldString(it) }
                            ?: super.visitFieldInsn(opcode, owner, name, descriptor)
                    }

                    SAVING_SLICES_ENABLED_NAME -> {
                        changeField(config.savingSlicesEnabled)
                    }

                    FRAME_CAPTURING_OFF_MAIN_NAME -> {
                        changeField(config.frameCapturingOffMainEnabled)
                    }

                    TRACE_FORMAT -> {
                        config.locationMapSettings?.traceFormat()
                            ?.let { changeFieldString(it) }
                            ?: super.visitFieldInsn(opcode, owner, name, descriptor)
                    }

                    FRAME_SAMPLE_PRE_COMPRESS_ENABLED_NAME -> {
                        changeField(config.frameSamplePreCompressEnabled)
                    }

                    APPLICATION_TOKEN_NAME -> {
                        // A null token leaves the original field read in place, as with BUILD_ID.
                        config.applicationToken?.let { changeFieldString(it) }
                            ?: super.visitFieldInsn(opcode, owner, name, descriptor)
                    }

                    VERSION -> {
                        changeFieldString(config.version)
                    }

                    SAVING_CLASSES_ENABLED_FIELD_NAME -> {
                        changeField(config.savingClassesEnabled)
                    }

                    USER_SESSION_REMOTE_LOGGING_ENABLED_NAME -> {
                        changeField(config.userSessionRemoteLoggingEnabled)
                    }

                    else -> {
                        super.visitFieldInsn(opcode, owner, name, descriptor)
                    }
                }
            } else {
                super.visitFieldInsn(opcode, owner, name, descriptor)
            }
        }

        /**
         * Booleans are ints on the JVM stack, so true pushes ICONST_1 and false pushes ICONST_0,
         * matching a read of a Z field.
         */
        private fun changeField(value: Boolean) {
            mv.visitInsn(if (value) ICONST_1 else ICONST_0)
        }

        private fun changeFieldNumber(value: Number) {
            // LDC accepts an Integer, Float, Long or Double here, and the boxed type must match
            // the descriptor of the field read it replaces.
            mv.visitLdcInsn(value)
        }

        private fun changeFieldString(value: String) {
            mv.visitLdcInsn(value)
        }
    }
}

/**
 * These are the field names matched against GETSTATIC reads in PSTraceMethodVisitor.
 */
const val VERSION = "VERSION"
const val SAVING_ENABLED_FIELD_NAME = "SAVING_ENABLED"
const val SAVING_CLASSES_ENABLED_FIELD_NAME = "SAVING_CLASSES_ENABLED"
const val SAVING_SLICES_ENABLED_NAME = "SAVING_SLICES_ENABLED"
const val FRAME_COUNTER_ENABLED_NAME = "FRAME_COUNTER_ENABLED"
const val FRAME_SAMPLE_RATE_NAME = "FRAME_SAMPLE_RATE"
const val FRAME_SAMPLE_FLUSH_RATE_NAME = "FRAME_SAMPLE_FLUSH_RATE"
const val FRAME_SAMPLE_PRE_COMPRESS_ENABLED_NAME = "FRAME_SAMPLE_PRE_COMPRESS_ENABLED"
const val FRAME_SAMPLE_SCALING_NAME = "FRAME_SAMPLE_SCALING"
const val FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD_NAME =
    "FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD"
const val FRAME_CAPTURING_OFF_MAIN_NAME = "FRAME_CAPTURING_OFF_MAIN"
const val BUILD_ID = "BUILD_ID"
const val TRACE_FORMAT = "TRACE_FORMAT"
const val APP_BUILD_DATA = "APP_BUILD_DATA"

const val USER_SESSION_REMOTE_LOGGING_ENABLED_NAME = "USER_SESSION_REMOTE_LOGGING_ENABLED"
const val APPLICATION_TOKEN_NAME = "APPLICATION_TOKEN"
const val USER_SESSION_CLEAR_PICTURE_ENABLED_NAME = "USER_SESSION_CLEAR_PICTURE_ENABLED"
