/*
 * Bundles the country, ID-type and side confidence arrays and wraps each in its model at
 * construction. Reassigning an array afterwards leaves its model as it was.
 */
package ixrerex.docclassifier

class DocumentConfidences(
    var countryConfidences: FloatArray = FloatArray(0),
    var idTypeConfidences: FloatArray = FloatArray(0),
    var sideConfidences: FloatArray = FloatArray(0)
) {
    var sideModel: SideResult = SideResult(sideConfidences)
    var countryModel: CountryConfidences = CountryConfidences(countryConfidences)
    var idTypeModel: IdTypeResult = IdTypeResult(idTypeConfidences)
}
