package ixrerex.nfc

import org.jmrtd.lds.icao.MRZInfo

/**
 * One update of a chip read: the progress in percent; the result (100) carries the chip data, DG1
 * and, when the chip has it, DG11.
 */
class q(
    val progress: Int,
    val mrzInfo: MRZInfo? = null,
    val additionalPersonalDetails: AdditionalPersonalDetails? = null
)
