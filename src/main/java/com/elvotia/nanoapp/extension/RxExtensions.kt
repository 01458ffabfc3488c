/*
 * Static entry point that lets Java callers hand a subscription to an AutoDisposable for disposal
 * on destroy.
 */
package com.elvotia.nanoapp.extension

import io.reactivex.rxjava3.disposables.Disposable

object RxExtensions {
    /** Ties the subscription to the screen's lifecycle. */
    @JvmStatic
    fun addTo(disposable: Disposable, autoDisposable: AutoDisposable) {
        autoDisposable.add(disposable)
    }
}
