/*
 * Collects Rx subscriptions in one CompositeDisposable and disposes all of them together when a
 * lifecycle passed to bind reaches ON_DESTROY.
 */
package com.elvotia.nanoapp.extension

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** Holds subscriptions and disposes them when the bound lifecycle is destroyed. */
class AutoDisposable {
    private val disposables = CompositeDisposable()

    /**
     * Each call adds another observer, so binding two lifecycles disposes everything on whichever
     * is destroyed first.
     */
    fun bind(lifecycle: Lifecycle) {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) disposables.dispose()
        })
    }

    /**
     * Once the composite is disposed, RxJava disposes anything added to it later straight away.
     */
    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }
}
