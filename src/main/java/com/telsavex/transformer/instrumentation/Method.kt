package com.telsavex.transformer.instrumentation

data class Method(val className: String, val methodName: String, val methodDesc: String)
