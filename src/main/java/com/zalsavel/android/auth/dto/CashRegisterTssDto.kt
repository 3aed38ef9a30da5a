/*
 * Wraps one TssVersion that is both written to and read from JSON; equality depends on that
 * version alone.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize
import com.torlatro.android.entities.TssVersion

import java.util.Objects

@Keep
class CashRegisterTssDto constructor(
    @JsonSerialize("version") @JsonDeserialize("version") val version: TssVersion
){

    /**
     * == calls TssVersion's own equals; hashCode below must keep hashing the same field so the two
     * stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other is CashRegisterTssDto && other.version == version;
    }

    override fun hashCode(): Int {
        return Objects.hash(version);
    }
}
