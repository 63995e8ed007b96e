/*
 * Function object mapping any item, including null, to null.
 */
package com.example.securechat.ui

object ItemsDefaultKey: (Any?) -> Nothing?{
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
