/*
 * Three TSS choices; NO_TSS_OPT_IN_OUT_DECISION marks an unmade choice, distinct from OPT_OUT.
 */
package com.torlatro.android.entities

enum class TssOptInOut {
    OPT_IN,
    OPT_OUT,
    NO_TSS_OPT_IN_OUT_DECISION
}
