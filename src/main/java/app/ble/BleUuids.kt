/*
 * Defines the fixed Bluetooth LE UUIDs as one singleton: five primary services, two extra
 * services, a standalone characteristic and seven further characteristics, each grouped into
 * lists. getAllUuids joins the groups into one list, and the two predicates check a UUID against
 * the primary or the extra service list. @JvmField and @JvmStatic let Java callers read these as
 * static fields and methods.
 */
package app.ble

import java.util.UUID

object BleUuids {
    @JvmField
    val primaryServiceUuid: UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255126")
    @JvmField
    val secondaryServiceUuid: UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255128")
    @JvmField
    val tertiaryServiceUuid: UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255127")
    @JvmField
    val quaternaryServiceUuid: UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255129")
    @JvmField
    val quinaryServiceUuid: UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255130")
    /**
     * List order follows the declared names, not the UUID suffixes: the secondary entry ends in
     * 128 and the tertiary in 127. isAirService matches against this list, so any UUID added here
     * counts as an Air service.
     */
    @JvmField
    val primaryServiceUuids: List<UUID> = listOf(
        primaryServiceUuid,
        secondaryServiceUuid,
        tertiaryServiceUuid,
        quaternaryServiceUuid,
        quinaryServiceUuid
    )

    @JvmField
    val extraServiceUuid: UUID = UUID.fromString("134441A1-384E-4100-9C1D-D0CFF27C5A60")
    @JvmField
    val extraServiceUuidAlt: UUID = UUID.fromString("2d9d68c9-52fa-407b-8a8f-ca406ac390b7")
    /**
     * isPinPlusService checks membership here. A null argument gives false, because the list holds
     * no null.
     */
    @JvmField
    val extraServiceUuids: List<UUID> = listOf(extraServiceUuid, extraServiceUuidAlt)

    /**
     * characteristicUuid is not part of characteristicUuids, so getAllUuids adds it on its own.
     */
    @JvmField
    val characteristicUuid: UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255125")
    @JvmField
    val characteristicUuidA: UUID = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0")
    @JvmField
    val characteristicUuidB: UUID = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F1")
    @JvmField
    val characteristicUuidC: UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B")
    @JvmField
    val characteristicUuidD: UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4C")
    @JvmField
    val characteristicUuidE: UUID = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BF9")
    @JvmField
    val characteristicUuidF: UUID = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BFA")
    @JvmField
    val characteristicUuidG: UUID = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BFB")
    @JvmField
    val characteristicUuids: List<UUID> = listOf(
        characteristicUuidA,
        characteristicUuidB,
        characteristicUuidC,
        characteristicUuidD,
        characteristicUuidE,
        characteristicUuidF,
        characteristicUuidG
    )

    /**
     * Each call builds a new mutable list, so changing the result leaves the object's lists
     * untouched.
     */
    @JvmStatic
    fun getAllUuids(): List<UUID> {
        // The order is five primary services, two extra services, the lone characteristic and then
        // seven characteristics, giving 15 entries with no deduplication.
        val uuids = mutableListOf<UUID>()
        uuids.addAll(primaryServiceUuids)
        uuids.addAll(extraServiceUuids)
        uuids.add(characteristicUuid)
        uuids.addAll(characteristicUuids)
        return uuids
    }

    /**
     * The PIN+ readers offer one of the extra services.
     */
    @JvmStatic
    fun isPinPlusService(uuid: UUID?): Boolean = uuid in extraServiceUuids

    /**
     * The readers of the Air family, which also connect by cable, offer one of the primary services.
     */
    @JvmStatic
    fun isAirService(uuid: UUID?): Boolean = uuid in primaryServiceUuids
}
