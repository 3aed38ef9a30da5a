/*
 * Keeps a list of prerequisites and publishes each rechecked version through LiveData. initialize
 * stores the list once, and updatePrerequisites passes it to Permission for rechecking and posts
 * the result. If the network is disconnected during initialize, a collector waits for a connection
 * and then triggers that recheck. Permission request results are saved to denied storage on the IO
 * dispatcher.
 */
package com.torlatro.sdk.core.requirements

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.Prerequisite

internal class RequirementsViewModel(
    private val permissions: Permission,
    private val networkModule: NetworkModule,
) : ViewModel() {

    private val deniedStorage: PermissionDeniedStorage = permissions.permissionDeniedStorage()
    private lateinit var prerequisites: List<Prerequisite>
    private var networkConnectionJob: Job? = null
    private val monitoredViewModelScope = viewModelScope.asMonitored

    private val _requirements = MutableLiveData<List<Prerequisite>>()
    val requirements: LiveData<List<Prerequisite>> get() = _requirements

    fun initialize(originalRequirements: List<Prerequisite>) {
        // Later calls are ignored, so the already rechecked list is not reset to the caller's
        // input.
        if (!::prerequisites.isInitialized) {
            prerequisites = originalRequirements.toList()

            if (networkModule.connection == com.torlatro.sdk.core.network.Connection.Disconnected) {
                monitorNetworkConnection()
            }
        }
    }

    fun isDeniedBefore(permission: Prerequisite.Permission) =
        deniedStorage.isDeniedBefore(permission)

    fun monitorNetworkConnection() {
        // Cancels any earlier collector so that at most one waits for a connection.
        networkConnectionJob?.cancel()
        networkConnectionJob = monitoredViewModelScope.launch {
            networkModule.connected.collect {
                if (it == com.torlatro.sdk.core.network.Connection.Connected) {
                    updatePrerequisites()
                    // One Connected value is enough, so the job cancels itself afterwards.
                    networkConnectionJob?.cancel()
                }
            }
        }
    }

    fun saveRequestPermissionResult(result: Map<String, Boolean>) {
        monitoredViewModelScope.launch(Dispatchers.IO) {
            deniedStorage.saveRequestPermissionResult(result)
        }
    }

    fun updatePrerequisites() {
        monitoredViewModelScope.launch {
            // Writes the rechecked list back so the next check starts from it; this throws if it
            // runs before initialize has set the list.
            prerequisites = permissions.checkApprovedPermissions(prerequisites)
            _requirements.postValue(prerequisites)
        }
    }

    class Factory(
        private val permission: Permission,
        private val networkModule: NetworkModule,
    ): ViewModelProvider.Factory {

        /**
         * The cast is unchecked: whatever class is requested, a RequirementsViewModel is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RequirementsViewModel(permission, networkModule) as T
    }
}
