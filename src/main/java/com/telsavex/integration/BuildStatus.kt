/*
 * Outcome of a build run, with UNK when no outcome could be determined.
 */
package com.telsavex.integration

enum class BuildStatus {
    SUCCESS,
    ERROR,
    UNK
}
