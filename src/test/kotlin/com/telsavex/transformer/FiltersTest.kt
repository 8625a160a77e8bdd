/*
 * Unit checks of the class filters: globs with supertype and method parts, inversion, and the
 * include, exclude and pinned combination. Also covers exact-name filters built from filter file
 * lines, and glob lists.
 */
package com.telsavex.transformer

import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.filters.InverseFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.LoggerFactory
import com.telsavex.transformer.util.filters.GlobListFilter
import com.telsavex.transformer.util.filters.SimpleFilter
import com.telsavex.transformer.util.transforms.FilterParams
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FiltersTest {
    private val none = listOf<String>()

    @Test
    fun `glob filter matches the class, its supertypes and the method part`() {
        val glob = GlobFilter("com.x.*", listOf("android.app.Activity"), listOf("com.x.Base"))
        // A package mismatch rejects the class even when it has the required supertype.
        assertNull(glob.accept("com/y/A", listOf("android/app/Activity"), none))
        // The right package without the extended type gives null.
        assertNull(glob.accept("com/x/A", listOf("java/lang/Object"), none))
        assertTrue(glob.accept("com/x/A", listOf("android/app/Activity"), none)!!.acceptAll())
        // A class is rejected when any of its supertypes is in the third list; the next check
        // shows that one of two entries is enough.
        assertNull(glob.accept("com/x/A", listOf("android/app/Activity", "com/x/Base"), none))
        assertNull(GlobFilter("com.x.*", none, listOf("com.x.Base", "com.x.Other")).accept("com/x/A", listOf("com/x/Base"), none))

        // A method part narrows the class to matching methods: on* with (I) accepts onClick(I)V
        // but not onClick(J)V.
        val method = GlobFilter("com.x.A::on*(I)").accept("com/x/A", none, none)!!
        assertFalse(method.acceptAll())
        assertTrue(method.accept("onClick", "(I)V"))
        assertFalse(method.accept("onClick", "(J)V"))

        // A trailing ~ takes the class and its nested classes (A$1), but not other names with the
        // same prefix (AB).
        val nested = GlobFilter("com.x.A~")
        assertNotNull(nested.accept("com/x/A", none, none))
        assertNotNull(nested.accept("com/x/A\$1", none, none))
        assertNull(nested.accept("com/x/AB", none, none))
    }

    @Test
    fun `inverse filter accepts what its filter leaves`() {
        // The inverse of a class-level glob accepts all methods of other classes and rejects the
        // glob's own classes.
        assertTrue(InverseFilter(GlobFilter("com.x.*")).accept("com/y/A", none, none)!!.acceptAll())
        assertNull(InverseFilter(GlobFilter("com.x.*")).accept("com/x/A", none, none))
        // For a method glob, the inverse keeps the class and flips the method test.
        val methods = InverseFilter(GlobFilter("com.x.A::get*(*")).accept("com/x/A", none, none)!!
        assertFalse(methods.accept("getName", "()Ljava/lang/String;"))
        assertTrue(methods.accept("setName", "(Ljava/lang/String;)V"))
    }

    @Test
    fun `include exclude filter keeps pinned methods over excludes`() {
        val filter = IncludeExcludeFilter(
            mutableListOf(GlobFilter("com.x.*"), GlobFilter("com.z.A::run(*")),
            mutableListOf(GlobFilter("com.x.A::get*(*"), GlobFilter("com.x.Gone")),
            mutableListOf(GlobFilter("com.x.A::getId(*"), GlobFilter("com.y.Pinned"), GlobFilter("com.z.A::stop(*"))
        )
        // com/x/A is included by com.x.* and get* is excluded, but getId is pinned, so it stays.
        val a = filter.accept("com/x/A", none, none)!!
        assertTrue(a.accept("run", "()V"))
        assertFalse(a.accept("getName", "()Ljava/lang/String;"))
        assertTrue(a.accept("getId", "()I"))
        assertNull(filter.accept("com/x/Gone", none, none))
        // A pinned class is accepted even when no include matches it, while com/y/Other, matched
        // by nothing, gives null.
        assertTrue(filter.accept("com/y/Pinned", none, none)!!.acceptAll())
        assertNull(filter.accept("com/y/Other", none, none))
        val z = filter.accept("com/z/A", none, none)!!
        // com/z/A joins its include (run) and its pin (stop), and other methods are left out.
        assertEquals(listOf(true, true, false), listOf("run", "stop", "other").map { z.accept(it, "()V") })
    }

    @Test
    fun `simple filter accepts the classes and methods of filter file lines`() {
        // Names are taken from the first field, and both dotted and slashed class forms are
        // accepted.
        val names = listOf(
            "com.x.A|1|2|3|4|5|6",
            "com/x/B::run()V|1|2|3|4|5|6",
            "com.x.B::add(II)|1|2|3|4|5|6"
        ).map { FilterParams(it).name }.toSet()
        val filter = SimpleFilter(names, LoggerFactory.createLogger())
        assertTrue(filter.accept("com/x/A", none, none)!!.acceptAll())
        val b = filter.accept("com/x/B", none, none)!!
        assertFalse(b.acceptAll())
        assertTrue(b.accept("run", "()V"))
        assertTrue(b.accept("add", "(II)I"))
        assertFalse(b.accept("add", "(JJ)J"))
        assertNull(filter.accept("com/x/C", none, none))

        assertFailsWith<IllegalArgumentException> { FilterParams("com.x.A|1|2") }
        // A wrong field count and a name with spaces are both rejected.
        assertFailsWith<IllegalArgumentException> { FilterParams("not a name|1|2|3|4|5|6") }
    }

    @Test
    fun `glob list filter joins the method filters of its globs`() {
        val filter = GlobListFilter(listOf(GlobFilter("com.x.A::a(*"), GlobFilter("com.x.*::b(*")))
        val methods = filter.accept("com/x/A", none, none)!!
        // a comes from the first glob and b from the second; c matches neither.
        assertEquals(listOf(true, true, false), listOf("a", "b", "c").map { methods.accept(it, "()V") })
        // When no glob accepts the class, the result is null, not an empty filter.
        assertNull(filter.accept("com/y/A", none, none))
    }
}
