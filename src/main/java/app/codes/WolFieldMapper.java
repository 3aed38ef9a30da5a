/*
 * Resolves WOL data-field labels to WakeOnLanDataField constants. The static block pairs each of
 * 21 fields with its label and inverts those pairs into the label-keyed table read by fromLabel.
 * Both tables are filled once at class initialization, and nothing shown changes them afterwards.
 */
package app.codes;

import app.model.WakeOnLanDataField;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the WOL data-field label to its WakeOnLanDataField.
 */
public abstract class WolFieldMapper {

    private static final Map<WakeOnLanDataField, String> labelByField = new HashMap<>();
    /**
     * Filled only from labelByField, so a field missing from the static block cannot be looked up;
     * two fields with the same label would leave just one reachable, chosen by HashMap iteration
     * order.
     */
    private static final Map<String, WakeOnLanDataField> fieldByLabel = new HashMap<>();

    static {
        labelByField.put(WakeOnLanDataField.WOLALT_ID, "WOLAltID");
        labelByField.put(WakeOnLanDataField.WOLTRX_MATCH, "WOLTrxMatch");
        labelByField.put(WakeOnLanDataField.WOLTRX_ID, "WOLTrxId");
        labelByField.put(WakeOnLanDataField.WOLTRX_IDENT_TIME, "WOLTrxIdentTime");
        labelByField.put(WakeOnLanDataField.WOLUSER_ALIAS, "WOLUserAlias");
        labelByField.put(WakeOnLanDataField.WOLCARD_ALIAS, "WOLCardAlias");
        // Labels are matched exactly as written, with mixed casing such as "ECR" and "Hst" inside
        // them, so lookups that use other casing will not match.
        labelByField.put(WakeOnLanDataField.WOLAGR_DATA_TO_ECRINDICATOR, "WOLAgrDataToECRIndicator");
        labelByField.put(WakeOnLanDataField.WOLAGR_REQ_ADD_VASDATA_INDICATOR, "WOLAgrReqAddVASDataIndicator");
        labelByField.put(WakeOnLanDataField.WOLAGR_RES_DATA_TO_HST_INDICATOR, "WOLAgrResDataToHstIndicator");
        labelByField.put(WakeOnLanDataField.WOLAMT_VASPRG, "WOLAmtVASPrg");
        labelByField.put(WakeOnLanDataField.WOLVASPRG_CTNR, "WOLVASPrgCtnr");
        labelByField.put(WakeOnLanDataField.WOLVASPRG_ID, "WOLVASPrgID");
        labelByField.put(WakeOnLanDataField.WOLVASPRG_NAME, "WOLVASPrgName");
        labelByField.put(WakeOnLanDataField.WOLVASPRG_MTCH_ID, "WOLVASPrgMtchID");
        labelByField.put(WakeOnLanDataField.WOLVASSPEC_ID, "WOLVASSpecID");
        labelByField.put(WakeOnLanDataField.WOLDATA_TO_ECRIND, "WOLDataToECRInd");
        labelByField.put(WakeOnLanDataField.WOLREQ_ADD_VASDATA_IND, "WOLReqAddVASDataInd");
        labelByField.put(WakeOnLanDataField.WOLADD_VASDATA_COM_MD, "WOLAddVASDataComMd");
        labelByField.put(WakeOnLanDataField.WOLRES_DATA_TO_HST_IND, "WOLResDataToHstInd");
        labelByField.put(WakeOnLanDataField.WOLADD_VASDATA, "WOLAddVASData");
        labelByField.put(WakeOnLanDataField.WOLSUPPORT_VER, "WOLSupportVer");
        for (Map.Entry<WakeOnLanDataField, String> e : labelByField.entrySet()) {
            fieldByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * "WOLTrxId" gives WOLTRX_ID, but "WOLTrxID" or null gives null.
     */
    public static WakeOnLanDataField fromLabel(String label) {
        return fieldByLabel.get(label);
    }

}
