package app.codes;

// ключи конфигурации вместе с их строковыми значениями
public enum ConfigKey {
    /**
     * The constant name and its text differ, for example TALTEZA_AUTO_COMMIT versus
     * "talteza:AutoCommit", so lookups by text must use value, not name().
     */
    TALTEZA_AUTO_COMMIT("talteza:AutoCommit"),
    TALTEZA_PROTOCOL_LEVEL("talteza:ProtocolLevel"),
    TALTEZA_COMMIT_TIMEOUT("talteza:CommitTimeout"),
    TALTEZA_PROCEED_TIMEOUT("talteza:ProceedTimeout"),
    TALTEZA_GUIDES("talteza:Guides"),
    TALTEZA_CARD_INSERTION_TIMEOUT("talteza:CardInsertionTimeout"),
    TALTEZA_CARD_REMOVAL_TIMEOUT("talteza:CardRemovalTimeout"),
    TALTEZA_AUTO_SHIFT_MANAGEMENT("talteza:AutoShiftManagement"),
    TALTEZA_AUTO_SHUTTER_MANAGEMENT("talteza:AutoShutterManagement"),
    TALTEZA_PARTIAL_APPROVAL("talteza:PartialApproval"),
    TALTEZA_DCC("talteza:Dcc"),
    TALTEZA_TIP("talteza:Tip"),
    TALTEZA_PARTIAL_COMMIT("talteza:PartialCommit"),
    TALTEZA_PROCEED_REQUIRED("talteza:ProceedRequired"),
    TALTEZA_ALLOW_CLOSED_CARD_INSERT("talteza:AllowClosedCardInsert"),
    TALTEZA_QRCTIMEOUT("talteza:QRCTimeout"),
    TALTEZA_LATE_CHECKIN_TIMEOUT("talteza:LateCheckinTimeout"),
    TALTEZA_FAST_NTF_MODE("talteza:FastNtfMode"),
    TALTEZA_PERSISTENT_STATE("talteza:PersistentState");


    /**
     * This text carries the "talteza:" prefix, and changing it changes which key name is produced.
     */
    public final String value;


    ConfigKey(String value) {
        this.value = value;
    }
}
