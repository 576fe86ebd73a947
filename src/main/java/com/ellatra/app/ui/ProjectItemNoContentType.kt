/*
 * A function that ignores its argument and always returns null.
 */
package com.ellatra.app.ui

internal object ProjectItemNoContentType : Function1<Any?, Nothing?>
{
    override fun invoke(item: Any?): Nothing?
    {
        return null
    }
}
