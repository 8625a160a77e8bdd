/*
 * Gives analyzers shared queries over the class attributes kept in storage: walking superclass
 * chains and full interface sets, and deciding whether a method resolves to a platform class or
 * interface. Every lookup goes through getClassAttributes, so a class not yet stored is a dead end
 * that stops a walk or yields false. Subclasses supply analyze and may override metrics.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.ClassAttributes
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.util.analysis.AnalyzerStep

abstract class BaseAnalyzer(val storage: Storage) : AnalyzerStep {
    abstract override fun analyze(bytecode: ByteArray)

    open fun getMetrics(): Map<String, Int> {
        return mapOf()
    }

    fun removeClass(className: String) {
        storage.removeClassAttributes(className)
    }

    fun getClassAttributes(className: String): ClassAttributes? {
        return storage.getClassAttributes(className)
    }

    fun getFullClassInterfacesRecursively(className: String): List<String> {
        return getFullClassInterfacesRecursively(className, mutableListOf())
    }

    fun getSuperClassesRecursively(className: String): List<String> {
        return getSuperClassesRecursively(className, mutableListOf())
    }

    fun clear() {
        storage.clear()
    }

    private fun obtained(className: String): Boolean {
        return storage.contains(className)
    }

    fun isClassImplementsRunnable(owner: String): Boolean {
        // Matches the interface anywhere in the inherited set, but also requires the owner itself
        // to be present in storage.
        val interfaces = getFullClassInterfacesRecursively(owner)
        return interfaces.contains("java/lang/Runnable") && obtained(owner)
    }

    fun isClassImplementsCallable(owner: String): Boolean {
        val interfaces = getFullClassInterfacesRecursively(owner)
        return interfaces.contains("java/util/concurrent/Callable") && obtained(owner)
    }

    /**
     * Walks up from curClass and returns true only if targetClass is reached before some class on
     * the way, curClass included, declares the same name and descriptor; e.g. C extends B extends
     * A with m declared in B gives false for target A.
     */
    fun isDefinedInSuperclassRecursively(curClass: String, targetClass: String, method: Method): Boolean {
        if (curClass == targetClass) {
            return true
        }
        val attr = getClassAttributes(curClass) ?: return false
        if (attr.methods.firstOrNull { it.methodName == method.methodName && it.methodDesc == method.methodDesc } != null) {
            return false
        }
        val superClass = attr.superName ?: return false
        return isDefinedInSuperclassRecursively(superClass, targetClass, method)
    }

    /**
     * Finds the nearest class in the chain declaring the method and reports its platform flag; an
     * unknown class ends the walk with false.
     */
    fun isDefinedInPlatformClassRecursively(curClass: String, method: Method): Boolean {
        val attr = getClassAttributes(curClass) ?: return false
        if (attr.methods.firstOrNull { it.methodName == method.methodName && it.methodDesc == method.methodDesc } == null) {
            val superClass = attr.superName ?: return false
            return isDefinedInPlatformClassRecursively(superClass, method)
        } else {
            return attr.isPlatformClass
        }
    }

    /**
     * Recursively traverses a class's interface hierarchy, including inherited interfaces from superclasses,
     * to check if the given method is explicitly available through platform-provided interface.
     */
    fun isAccessibleFromPlatform(method: Method): Boolean {
        val interfaces = getFullClassInterfacesRecursively(method.className)

        for (interfaceName in interfaces) {
            val attr = getClassAttributes(interfaceName) ?: continue
            // Accepts interfaces flagged as platform or under android/, but never those under
            // androidx/ or java/.
            if ((attr.isPlatformClass || attr.className.startsWith("android/")) &&
                !(attr.className.startsWith("androidx/") || attr.className.startsWith("java/"))
            ) {
                val isMethodDefined = attr.methods.any { it.methodName == method.methodName && it.methodDesc == method.methodDesc }
                if (isMethodDefined) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Collects depth-first: a class's direct interfaces, then each one's super-interfaces, then
     * the same for its superclass; an interface reached along two paths is listed twice.
     */
    private fun getFullClassInterfacesRecursively(className: String, acc: MutableList<String>): List<String> {
        val attr = getClassAttributes(className)
        val interfaces = attr?.interfaces ?: listOf()
        acc.addAll(interfaces)
        for (interfaceName in interfaces) {
            getFullClassInterfacesRecursively(interfaceName, acc)
        }
        val superClass = attr?.superName ?: return acc
        // Guards only against a class naming itself as its superclass.
        if (superClass == className) {
            return acc
        }
        return getFullClassInterfacesRecursively(superClass, acc)
    }

    private fun getSuperClassesRecursively(className: String, acc: MutableList<String>): List<String> {
        val attr = getClassAttributes(className) ?: return acc
        val superClass = attr.superName ?: return acc
        // The superclass is added before its attributes are looked up, so the last entry may be an
        // unstored class such as java/lang/Object.
        acc.add(superClass)
        return getSuperClassesRecursively(superClass, acc)
    }
}
