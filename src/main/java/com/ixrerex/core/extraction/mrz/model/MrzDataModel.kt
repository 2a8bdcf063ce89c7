package com.ixrerex.core.extraction.mrz.model

/**
 * The data read from a document's MRZ: document number, birth and expiry dates (yyMMdd) and the
 * issuing country's MRZ code, which may be missing.
 */
class MrzDataModel(
    val documentNumber: String,
    val dateOfBirth: String,
    val dateOfExpiry: String,
    var issuingCountry: String? = null
)
