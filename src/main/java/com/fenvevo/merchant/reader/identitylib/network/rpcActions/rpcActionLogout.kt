package com.fenvevo.merchant.reader.identitylib.network.rpcActions

import com.fenvevo.merchant.reader.network.rpcActions.rpcAction

/**
 * Ends the old login's session on the backend.
 */
class rpcActionLogout : rpcAction("auth", "logout")
