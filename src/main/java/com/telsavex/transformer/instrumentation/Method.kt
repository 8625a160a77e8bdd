package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer

/**
 * A Method is identified by owner class, name and descriptor, and all three take part in equality.
 */
data class Method(val className: String, val methodName: String, val methodDesc: String)

/*
    Checks that the given class, method name and descriptor match this method exactly
 */
fun Method.accept(className: String, methodName: String, methodDesc: String) = this.className == className
    && this.methodName == methodName
    && this.methodDesc == methodDesc

/*
    Checks that name and descriptor match and that the method is defined
    somewhere in the superclass chain of the given class, starting at this method's class
 */
fun Method.acceptSubclass(
    className: String,
    methodName: String,
    methodDesc: String,
    analyzer: BaseAnalyzer
) = methodName == this.methodName
    && methodDesc == this.methodDesc
    && analyzer.isDefinedInSuperclassRecursively(className, this.className, Method(className, methodName, methodDesc))

//this is a simple combination of acceptDefinedInPlatform and acceptInterface
fun Method.acceptPlatform(className: String, methodName: String, methodDesc: String, analyzer: BaseAnalyzer): Boolean =
    acceptDefinedInPlatform(className, methodName, methodDesc, analyzer) ||
        acceptInterface(className, methodName, methodDesc, analyzer)

// Matches when this method's class is among the class's interfaces and the method is defined in a platform class
fun Method.acceptDefinedInPlatform(className: String, methodName: String, methodDesc: String, analyzer: BaseAnalyzer) =
    methodName == this.methodName &&
        methodDesc == this.methodDesc &&
        analyzer.getFullClassInterfacesRecursively(className).contains(this.className) &&
        analyzer.isDefinedInPlatformClassRecursively(className, Method(className, methodName, methodDesc))

// Matches when the given class is an interface that extends this method's class
fun Method.acceptInterface(className: String, methodName: String, methodDesc: String, analyzer: BaseAnalyzer): Boolean {
    // This is fetched before the name check, so the lookup runs on every call. A null result, for
    // a class the analyzer cannot describe, counts as no match.
    val attr = analyzer.getClassAttributes(className)
    // && short-circuits, so the recursive interface walk runs only after name, descriptor and the
    // interface flag all pass.
    return methodName == this.methodName &&
        methodDesc == this.methodDesc &&
        attr != null &&
        attr.isInterface &&
        analyzer.getFullClassInterfacesRecursively(className).contains(this.className)
}
