package ixrerex.nfc

import org.jmrtd.BACKey

/**
 * Access key of a passport chip, made from the document number and the birth and expiry dates
 * (yyMMdd) of the MRZ; JMRTD derives the BAC and PACE keys from it.
 */
class s(documentNumber: String, dateOfBirth: String, dateOfExpiry: String) :
    BACKey(documentNumber, dateOfBirth, dateOfExpiry)
