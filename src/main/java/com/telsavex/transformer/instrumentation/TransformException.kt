/*
 * A plain Exception subclass that carries only a message and no cause.
 */
package com.telsavex.transformer.instrumentation

class TransformException(message: String) : Exception(message)
