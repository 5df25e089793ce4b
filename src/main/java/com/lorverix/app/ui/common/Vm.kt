/*
 * Builds or retrieves a ViewModel for a composable, handing the app container to the caller's
 * constructor lambda; the store owner keeps one instance per class and key, so make runs only when
 * no instance exists yet.
 */
package com.lorverix.app.ui.common

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorverix.app.AppContainer

/**
 * Resolve a `ViewModel` built from the [AppContainer] provided through [LocalContainer], using an
 * initializer factory and the current [LocalViewModelStoreOwner].
 */
@Composable
inline fun <reified VM : ViewModel> containerViewModel(
    key: String? = null,
    noinline make: (AppContainer) -> VM,
): VM {
    val container = LocalContainer.current
    // The factory is rebuilt on every recomposition but is only consulted when the store lacks an
    // instance.
    val factory = InitializerViewModelFactoryBuilder()
        .apply { addInitializer(VM::class) { make(container) } }
        .build()
    // Throws IllegalStateException when no store owner is in scope.
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // Owners with a default factory supply their own creation extras; any other owner gets none.
    val creationExtras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(VM::class, owner, key, factory, creationExtras)
}
